package com.dorrinex.purchasing;

import com.android.billingclient.api.Purchase;

/**
 * Receives each purchase of IPurchaseController.queryPurchases, then the end of the query.
 */
public interface IQueryPurchaseCallback {

    void onDataLoad(Purchase purchase);

    void onSucceed(String productType);

    void onFailed(int code, String msg);
}
