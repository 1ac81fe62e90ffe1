package com.unity3d.ads.plugins.base;

/**
 * The ad events delegate that Unity hands to a platform's client. The platform adapters define
 * what they call on it.
 */
public interface IUnityCallback {
}
