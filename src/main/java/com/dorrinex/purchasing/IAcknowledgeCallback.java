package com.dorrinex.purchasing;

/**
 * Receives the outcome of consumePurchase and acknowledgePurchase.
 */
public interface IAcknowledgeCallback {

    void onSucceed();

    void onFailed(int code, String msg);
}
