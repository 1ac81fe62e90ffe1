package com.unity3d.ads.plugins.core;

/**
 * An ad network as an Initializer names it.
 */
public class Platform {

    public final String platformName;

    public Platform(String platformName) {
        this.platformName = platformName;
    }
}
