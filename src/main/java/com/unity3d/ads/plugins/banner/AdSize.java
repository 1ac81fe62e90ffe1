/*
 * An immutable width and height in dp; BANNER is the standard 320 by 50 size.
 */
package com.unity3d.ads.plugins.banner;

/**
 * A banner size in dp.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;

    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
