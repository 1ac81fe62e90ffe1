/*
 * Collects locale, device ids, brand, model and version from the toolkit's device mirror into a
 * JSON object. It stores the object's string form as one extra parameter through PluginManager,
 * and each call to update reads every value again.
 */
package com.unity3d.ads.plugins;

import android.util.Log;

import com.lanbelor.plugins.toolkit.device.IDeviceMirror;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the toolkit's device information as one JSON string in the plugin's extra parameters,
 * group {@link PluginManager#EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO}, key
 * {@link PluginManager#EXTRA_PARAMETER_KEY_DEVICE_INFO}.
 */
public final class AndroidDeviceMirror {

    private AndroidDeviceMirror() {
    }

    public static void update() {
        // Fully qualified because the toolkit class has the same simple name as this class.
        IDeviceMirror mirror = new com.lanbelor.plugins.toolkit.device.AndroidDeviceMirror();
        JSONObject info = new JSONObject();
        try {
            // A null value leaves its key out.
            info.put("locale_country", mirror.GetLocaleCounty());
            info.put("locale_display_country", mirror.GetLocaleDisplayCounty());
            info.put("locale_language", mirror.GetLocaleLanguage());
            info.put("device_id", mirror.GetDeviceId());
            info.put("ad_id", mirror.GetAdID());
            info.put("device_brand", mirror.GetDeviceBrand());
            info.put("device_model", mirror.GetDeviceModel());
            info.put("device_version_name", mirror.GetDeviceVersionName());
            info.put("device_version_code", mirror.GetDeviceVersionCode());
        } catch (JSONException e) {
            // A JSONException stops the remaining puts, but the fields already written are still
            // stored below.
            Log.e(PluginManager.TAG, "Device info could not be written", e);
        }
        // toString gives compact JSON; if no field was written, the stored value is {}.
        PluginManager.setExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_DEVICE_INFO,
                PluginManager.EXTRA_PARAMETER_KEY_DEVICE_INFO, info.toString());
    }
}
