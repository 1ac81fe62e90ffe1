/*
 * Reads the running package's version code from the package manager and stores it through
 * PreferenceDataStore, which must be initialized first; an unknown package only logs an error and
 * stores nothing.
 */
package com.dorrinex.analysis.appusage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Records this install's version code as the last install version code.
 */
public class AppVersion {
    private static final String TAG = "AppVersion";

    public static void initialized(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            PreferenceDataStore.setLastInstallVersionCode(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version code not found: " + e.getMessage());
        }
    }
}
