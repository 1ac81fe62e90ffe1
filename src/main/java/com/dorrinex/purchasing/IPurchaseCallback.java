/*
 * Receives the outcome of one purchase: success details, a failure code, or cancellation.
 */
package com.dorrinex.purchasing;

public interface IPurchaseCallback {

     void onSucceed(String orderId, String productId, long purchaseTime);

     void onFailed(int code, String errorMsg);

     void onCanceled();

}
