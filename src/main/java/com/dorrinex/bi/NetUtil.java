package com.dorrinex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtil {

    private NetUtil() {
    }

    /**
     * The active network's type name (WIFI, MOBILE, ...), or NONE when none is connected.
     */
    public static String getNetTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "NONE";
        }
        return networkInfo.getTypeName();
    }
}
