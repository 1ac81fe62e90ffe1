package com.unity3d.ads.plugins.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.unity3d.ads.plugins.banner.AdSize;

public final class Utils {

    private static final int ADAPTIVE_BANNER_MIN_HEIGHT_DP = 50;

    private static final int ADAPTIVE_BANNER_MAX_HEIGHT_DP = 90;

    private Utils() {
    }

    /**
     * The adaptive banner for the screen's current width: the standard 320x50 banner scaled to
     * that width, its height kept between 50 and 90 dp. Null without a context.
     */
    public static AdSize getAdaptiveAdSize(Context context) {
        if (context == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        int heightDp = Math.round(widthDp * AdSize.BANNER.getHeight() / 320f);
        heightDp = Math.max(ADAPTIVE_BANNER_MIN_HEIGHT_DP, Math.min(ADAPTIVE_BANNER_MAX_HEIGHT_DP, heightDp));
        return new AdSize(widthDp, heightDp);
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
