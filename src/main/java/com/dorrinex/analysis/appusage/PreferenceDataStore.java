package com.dorrinex.analysis.appusage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app usage records kept across starts, in the app's private preferences.
 */
public class PreferenceDataStore {
    private static final String PREFERENCES_NAME = "lib_app_usage";
    private static final String KEY_LAST_INSTALL_VERSION_CODE = "last_install_version_code";

    private static SharedPreferences sPreferences;

    public static void initialized(Context context) {
        sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The version code stored last, or -1 when none has been stored.
     */
    public static int getLastInstallVersionCode() {
        return sPreferences.getInt(KEY_LAST_INSTALL_VERSION_CODE, -1);
    }

    public static void setLastInstallVersionCode(int versionCode) {
        sPreferences.edit().putInt(KEY_LAST_INSTALL_VERSION_CODE, versionCode).apply();
    }
}
