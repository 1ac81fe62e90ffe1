package com.dorrinex.purchasing;

import com.android.billingclient.api.Purchase;

/**
 * Receives each purchased item of IPurchaseController.restorePurchases, then the end of the
 * restore.
 */
public interface IRestoreCallback {

    void OnLoadData(String[] productIds, Purchase purchase);

    void OnSuccess();

    void OnFailed(int code, String msg);
}
