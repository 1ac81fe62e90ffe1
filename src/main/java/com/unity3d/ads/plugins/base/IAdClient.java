package com.unity3d.ads.plugins.base;

/**
 * One ad instance of a platform, created by its Initializer and reached by id from AndroidBridge.
 */
public interface IAdClient {

    void setExtraParameter(String group, String key, String value);

    boolean isReady(String placementId);

    void show(String placementId);

    void destroy(String placementId);
}
