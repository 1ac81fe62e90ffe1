package com.dorrinex.purchasing;

/**
 * Receives the billing connection's state from IPurchaseController.init.
 */
public interface IConnectionCallback {

    void onSucceed();

    void onFailed(int code, String msg);

    void onDisconnected();
}
