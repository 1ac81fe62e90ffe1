package com.unity3d.ads.plugins;

/**
 * Receives the outcome of a plugin or platform initialization.
 */
public interface InitializedCallback {

    void OnInitialized(boolean success);
}
