/*
 * Implements IDeviceMirror by reading the default Locale, the android.os.Build fields and the
 * identifiers held by DeviceId, using the context from Toolkit.
 */
package com.lanbelor.plugins.toolkit.device;

import android.os.Build;

import com.lanbelor.plugins.toolkit.core.Toolkit;
import com.lanbelor.plugins.toolkit.device.core.DeviceId;

import java.util.Locale;

public class AndroidDeviceMirror implements IDeviceMirror {
    @Override
    public String GetLocaleCounty() {
        // Returns the ISO country code such as "US", or an empty string when the locale sets none.
        return Locale.getDefault().getCountry();
    }

    @Override
    public String GetLocaleDisplayCounty() {
        return Locale.getDefault().getDisplayCountry();
    }

    @Override
    public String GetLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String GetDeviceId() {
        return DeviceId.getDeviceId(Toolkit.getApplicationContext());
    }

    @Override
    public String GetAdID() {
        // May return null right after start, because DeviceId fetches the advertising id on a
        // background thread.
        return DeviceId.getDeviceAdID(Toolkit.getApplicationContext());
    }

    @Override
    public String GetDeviceBrand() {
        return Build.BRAND;
    }

    @Override
    public String GetDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String GetDeviceVersionName() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public int GetDeviceVersionCode() {
        return Build.VERSION.SDK_INT;
    }
}
