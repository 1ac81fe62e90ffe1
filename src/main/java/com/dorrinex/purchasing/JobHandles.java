/*
 * Static helpers that turn the billing client's callback-based queries into Tasks that complete
 * when the client answers. Each result listener maps the response code: OK completes the task with
 * the returned list, BILLING_UNAVAILABLE fails it with a BillingException coded 3003, and any
 * other code fails it with code -1 and the client's debug message appended. Callers chain on or
 * await the returned Task instead of passing listeners.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobHandles {

    /**
     * 查询商品详情
     *
     * @param productIds  商品ID
     * @param productType 商品类型
     */
    static Task<List<ProductDetails>> QueryProductDetails(BillingClient billingClient, String[] productIds, String productType) {
        // A null or empty id array returns an already completed Task that holds an empty list, and
        // the billing client is never called.
        if (productIds != null && productIds.length > 0) {
            TaskCompletionSource<List<ProductDetails>> queryProductsCompletionSource = new TaskCompletionSource<>();
            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Every id uses the same productType; for example, ids {"a","b"} with type inapp give
            // two Product entries in one request.
            for (String productId : productIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
            }
            queryProductDetailsParamsBuilder.setProductList(productList);
            billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
                    (billingResult, skuDetailsList) -> {
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK:
                                // Unlike setResult, trySetResult and trySetException return false
                                // instead of throwing if the source is already complete, so a
                                // repeated listener call cannot crash.
                                queryProductsCompletionSource.trySetResult(skuDetailsList);
                                break;
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                queryProductsCompletionSource.trySetException(new BillingException(3003, "商品信息获取失败：Billing 不可用"));
                                break;
                            default:
                                String errorMsg = "商品信息获取失败：" + billingResult.getDebugMessage();
                                queryProductsCompletionSource.trySetException(new BillingException(-1, errorMsg));
                                break;
                        }
                    });
            return queryProductsCompletionSource.getTask();
        } else {
            return Tasks.forResult(Collections.emptyList());
        }
    }

    /**
     * 查询用户拥有的商品
     *
     * @param productType 用户需要查的商品类型
     */
    static Task<List<Purchase>> QueryPurchases(BillingClient billingClient, String productType) {
        // Unlike QueryProductDetails, this has no input guard, so the query is always sent with
        // the given product type.
        TaskCompletionSource<List<Purchase>> queryProductsCompletionSource = new TaskCompletionSource<>();
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    queryProductsCompletionSource.trySetResult(purchases);
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    queryProductsCompletionSource.trySetException(new BillingException(3003, "商品信息获取失败：Billing 不可用"));
                    break;
                default:
                    String errorMsg = "商品信息获取失败：" + billingResult.getDebugMessage();
                    queryProductsCompletionSource.trySetException(new BillingException(-1, errorMsg));
                    break;
            }
        });
        // The Task stays pending until the listener runs, and no timeout is added here.
        return queryProductsCompletionSource.getTask();
    }

}
