/*
 * Contract for a store billing connection: call init with a license key and connection callback,
 * then query products and purchases, buy, consume or acknowledge by SKU and order id, check
 * subscriptions and restore purchases, each reporting through its own callback.
 */
package com.dorrinex.purchasing;

public interface IPurchaseController {

    void init(String licenseKey, IConnectionCallback connectionCallback);

    boolean isConnected();

    void queryProductDetails(String[] skuList, String[] subscriptionProductIds, IQuerySkuDetailCallback callback);

    boolean isSubscriptionValid(String sku);

    void purchaseProduct(String productId, IPurchaseCallback callback);

    void consumePurchase(String sku, String orderId, IAcknowledgeCallback callback);

    void queryPurchases(String productType, IQueryPurchaseCallback callback);

    void acknowledgePurchase(String sku, String orderId, IAcknowledgeCallback callback);

    void restorePurchases(IRestoreCallback callback);

}
