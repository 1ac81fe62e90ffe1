/*
 * Each call checks PluginManager.isDebugMode at the moment of logging. String.valueOf logs a null
 * message as the text null, so Log never receives null.
 */
package com.unity3d.ads.plugins.utils;

import android.util.Log;

import com.unity3d.ads.plugins.PluginManager;

/**
 * The plugin's log, written only in debug mode.
 */
public final class L {

    private L() {
    }

    public static void i(String msg) {
        if (PluginManager.isDebugMode()) {
            Log.i(PluginManager.TAG, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        if (PluginManager.isDebugMode()) {
            Log.d(PluginManager.TAG, String.valueOf(msg));
        }
    }
}
