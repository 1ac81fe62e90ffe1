/*
 * Static logging helpers that pass a message to android.util.Log at verbose, info, debug, warn or
 * error level under one fixed tag, but only while Toolkit.isTestMode() returns true.
 */
package com.lanbelor.plugins.toolkit.log;

import android.util.Log;

import com.lanbelor.plugins.toolkit.core.Toolkit;

public class Logger {

    private Logger() {

    }

    private static final String TAG = "Lib_Toolkit => ";

    public static void v(String msg) {
        if (Toolkit.isTestMode()) {
            // String.valueOf turns a null msg into the text "null", so Log never receives a null
            // message.
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (Toolkit.isTestMode()) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        if (Toolkit.isTestMode()) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        if (Toolkit.isTestMode()) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (Toolkit.isTestMode()) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
