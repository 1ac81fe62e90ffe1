package com.unity3d.ads.plugins.fullscreen;

import com.unity3d.ads.plugins.base.IAdClient;

/**
 * Interstitial, rewarded and other full screen ads.
 */
public interface IFullScreenClient extends IAdClient {

    void load(String placementId);
}
