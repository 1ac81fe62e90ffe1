package com.unity3d.ads.plugins.base;

/**
 * A client whose creative download can wait for Unity's decision.
 */
public interface IBiddingAdClient extends IAdClient {

    void setInterceptAdCreativeRequest(String placementId, boolean isIntercept);

    boolean isInterceptAdCreativeRequest(String placementId);

    void notifyLoadAdCreative(String placementId);

    void notifyNotLoadAdCreative(String placementId);
}
