package com.dorrinex.purchasing;

/**
 * Receives each product of IPurchaseController.queryProductDetails, then the end of the query.
 */
public interface IQuerySkuDetailCallback {

    void onLoadData(ProductMeta productMeta);

    void onSucceed();

    void onFailed(int code, String msg);
}
