package com.unity3d.ads.plugins;

import android.os.Looper;

/**
 * Runs work on the main thread, where the platform SDKs expect their calls.
 */
public final class Handler {

    private Handler() {
    }

    /**
     * Posts to the main looper, so the runnable runs after the caller returns, even when the
     * caller is on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new android.os.Handler(Looper.getMainLooper()).post(runnable);
    }
}
