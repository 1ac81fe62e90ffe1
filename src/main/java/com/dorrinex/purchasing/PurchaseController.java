/*
 * Wraps the Google Play Billing client as a singleton that reports results to callback interfaces,
 * taking its activity from UnityPlayer. init starts the connection, and setup or disconnect
 * results retry with an exponential backoff. queryProductDetails fills a product cache, and
 * purchaseProduct needs that cache before it can launch a purchase. Purchase outcomes arrive in
 * onPurchasesUpdated; valid purchases are cached by purchase token, and queryPurchases also caches
 * by token. consumePurchase, acknowledgePurchase and isSubscriptionValid read only that token
 * cache, so a purchase or queryPurchases call must come before them.
 */
package com.dorrinex.purchasing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内购相关接口的实现，用于跟Unity的消息通知交互。
 */
public class PurchaseController implements IPurchaseController, PurchasesUpdatedListener, BillingClientStateListener {
    public static final String TAG = "PurchaseController";
    /**
     * Created eagerly when the class is initialized, so the constructor's builder receives
     * whatever Unity activity is current at that moment.
     */
    public static final PurchaseController Instance = new PurchaseController();

    /**
     * Backoff delay starts at 1000 ms, doubles after each scheduled retry and is capped at 900000
     * ms; a successful setup resets it to the start value.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // 计时器
    private final BillingClient billingClient; // 谷歌相关服务实例
    private final Map<String, ProductDetails> productsDetailsMap; // 商品缓存，以ProductId为key。
    /**
     * Keyed by purchase token; consumePurchase and acknowledgePurchase expect that token as their
     * receipt argument.
     */
    private final Map<String, Purchase> purchaseMap; // 订单缓存，以tnx为key。
    /**
     * Holds the same Purchase objects taken from purchaseMap, so a repeat consume of one cached
     * purchase is caught while its request is in flight.
     */
    private final Set<Purchase> purchaseConsumptionInProcess; // 正在进行中的订单消耗。用于避免消耗订单重复请求。

    private IConnectionCallback connectionCallback; // 监听回调接口
    private IPurchaseCallback purchaseCallback; // 购买回调接口
    /**
     * Used only by isSignatureValid; it stays null until init is called.
     */
    private String publicKey;

    // 私有化构造函数
    private PurchaseController() {
        // Registering this as listener routes every purchase result to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.getContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        this.productsDetailsMap = new HashMap<>();
        this.purchaseMap = new HashMap<>();
        this.purchaseConsumptionInProcess = new HashSet<>();
    }

    @Override
    public void init(String publicKey, IConnectionCallback callback) {
        // Key and callback are stored before startConnection so onBillingSetupFinished can report
        // to this callback.
        this.publicKey = publicKey;
        this.connectionCallback = callback;
        this.billingClient.startConnection(this);
    }

    @Override
    public void queryProductDetails(String[] consumableProductIDs
            , String[] subscriptionProductIDs
            , IQuerySkuDetailCallback callback) {
        Log.d(TAG, "Start queryProductDetails...");

        // SkuType.INAPP, 消耗品， 非消耗品
        // SkuType.SUBS, 订阅式物品

        // 异步查询商品信息列表
        Task<List<ProductDetails>> querySkuDetailsTask1 = JobHandles.QueryProductDetails(billingClient
                , consumableProductIDs
                , BillingClient.ProductType.INAPP);

        // Consumables and subscriptions are queried in parallel with the same helper, differing
        // only in product type.
        Task<List<ProductDetails>> querySkuDetailsTask2 = JobHandles.QueryProductDetails(billingClient
                , subscriptionProductIDs
                , BillingClient.ProductType.SUBS);

        // whenAllSuccess fails as a whole if either query fails; on success its results come in
        // argument order, INAPP list first, then SUBS.
        Tasks.<List<ProductDetails>>whenAllSuccess(querySkuDetailsTask1, querySkuDetailsTask2).addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                List<List<ProductDetails>> taskResults = task1.getResult();
                int resultCount = taskResults.size();
                // Empty inner lists do not trigger this branch; they simply produce onSucceed with
                // no onLoadData calls.
                if (resultCount <= 0) {
                    callback.onFailed(-1, "商品信息已损坏。");
                    return;
                }

                // 双列表，合成一条
                Log.d(TAG, "Query product detail succeed。");
                for (List<ProductDetails> item : taskResults) {
                    for (ProductDetails skuDetail : item) {
                        String productId = skuDetail.getProductId();
                        // Later entries with the same product id overwrite earlier ones, and each
                        // product is reported to onLoadData as it is cached.
                        productsDetailsMap.put(productId, skuDetail);
                        String skuType = skuDetail.getProductType();
                        Log.d(TAG, "id：" + productId + ",type =" + skuType);
                        callback.onLoadData(new ProductMeta(skuDetail));
                    }
                }

                // 合并完成
                callback.onSucceed();
            } else {
                Exception exeTask1 = task1.getException();
                String errorStr = "Query product detail failed：" + (exeTask1 == null ? "Unknown" : exeTask1.getMessage());
                Log.e(TAG, errorStr);
                // A BillingException carries its own response code through to the callback; any
                // other failure is reported as -1.
                if (exeTask1 instanceof BillingException) {
                    callback.onFailed(((BillingException) exeTask1).code, errorStr);
                } else {
                    callback.onFailed(-1, errorStr);
                }
            }
        });
    }

    @Override
    public void purchaseProduct(String id, IPurchaseCallback callback) {
        // Only products already loaded by queryProductDetails can be bought; otherwise the call
        // fails with -1 and no flow starts.
        ProductDetails productDetails = this.productsDetailsMap.get(id);
        if (productDetails == null) {
            callback.onFailed(-1, "发起内购失败：找不到商品信息");
            Log.e(TAG, "发起内购失败: + " + "发起内购失败：找不到商品信息");
            return;
        }

        // 设置购买回调产生点
        this.purchaseCallback = callback;
        // The callback above replaces any earlier one, so onPurchasesUpdated reports to whichever
        // purchaseProduct call was made last.
        Log.d(TAG, "发起购买商品: " + productDetails.getDescription());

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        String skuType = productDetails.getProductType();

        // 订阅式商品
        if (TextUtils.equals(skuType, BillingClient.ProductType.SUBS)) {
            // Subscriptions need an offer token: a null offer list fails with 3004, and a
            // non-empty list uses its first offer only.
            List<ProductDetails.SubscriptionOfferDetails> offerTokens = productDetails.getSubscriptionOfferDetails();
            if (offerTokens == null) {
                callback.onFailed(3004, "offer for subscription is null.");
                return;
            }
            // An empty offer list skips this step and builds the params without an offer token.
            if (offerTokens.iterator().hasNext()) {
                builder.setOfferToken(offerTokens.iterator().next().getOfferToken());
            }
        }

        // 商品列表构造
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(builder.build())).build();
        // The returned result only covers launching the flow; the purchase outcome arrives later
        // in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(this.getContext(), flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errorStr = "发起内购失败" + result.getDebugMessage();
            callback.onFailed(-1, errorStr);
            Log.e(TAG, errorStr);
        }
    }

    @Override
    public void consumePurchase(String productID, String receipt, IAcknowledgeCallback callback) {
        // 过滤非法提交
        Purchase purchase = this.purchaseMap.get(receipt);
        // receipt must be a purchase token already cached by queryPurchases or
        // processPurchaseList.
        if (purchase == null) {
            callback.onFailed(3006, "未找到购买的指定商品");
            return;
        }

        // get the related products, for subscription products, it is a list.
        List<String> products = purchase.getProducts();
        // A purchase may list several products; productID must be one of them, otherwise the
        // method falls through to the 3006 failure.
        for (String product : products) {
            if (TextUtils.equals(product, productID)) { // success
                final String purchaseToken = purchase.getPurchaseToken();
                final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

                // Double check
                if (this.purchaseConsumptionInProcess.contains(purchase)) {
                    Log.d(TAG, "消耗订单失败：有进行中的重复订单消耗");
                    callback.onFailed(-1, "消耗订单失败：有进行中的重复订单消耗");
                    return;
                }

                // Marked before the async call and unmarked first thing in its callback, whether
                // or not the consume succeeded, so a failed consume can be retried.
                this.purchaseConsumptionInProcess.add(purchase);
                billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken1) -> {
                    // 移除缓存
                    this.purchaseConsumptionInProcess.remove(purchase);

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "消耗订单成功：");
                        callback.onSucceed();
                        // Removing the token means later consume or acknowledge calls with this
                        // receipt fail with 3006.
                        this.purchaseMap.remove(purchaseToken); // 移除已消耗项
                    } else {
                        String errorStr = "消耗订单失败：" + billingResult.getDebugMessage();
                        Log.e(TAG, errorStr);
                        callback.onFailed(-1, errorStr);
                    }
                });
                // Only the first matching product triggers a consume; the purchase token covers
                // the whole purchase.
                return;
            }
        }

        // 未找到指定商品
        callback.onFailed(3006, "未找到购买的指定商品");
    }

    @Override
    public void acknowledgePurchase(String productID, String receipt, IAcknowledgeCallback callback) {
        // 过滤非法提交
        Purchase purchase = this.purchaseMap.get(receipt);
        if (purchase == null) {
            callback.onFailed(3006, "未找到购买的指定商品");
            return;
        }

        // get the related products, for subscription products, it is a list.
        List<String> products = purchase.getProducts();
        for (String product : products) {
            if (TextUtils.equals(product, productID)) { // success
                // The cached purchase is never replaced after a successful acknowledge here, so
                // isAcknowledged reflects the state from the last query or purchase update.
                if (purchase.isAcknowledged()) {
                    callback.onSucceed();
                    return;
                }

                String purchaseToken = purchase.getPurchaseToken();
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                billingClient.acknowledgePurchase(builder.build(), (billingResult) -> {
                    // OK maps to success, ITEM_NOT_OWNED to 3005, and every other code to -1.
                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.OK:
                            callback.onSucceed();
                            Log.v(TAG, "订单验证成功。");
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            callback.onFailed(3005, "订单验证失败：物品未拥有。");
                            break;
                        default:
                            callback.onFailed(-1, "订单验证失败：未知原因。");
                            Log.v(TAG, "订单验证失败：未知原因。");
                            break;
                    }
                });
                return;
            }
        }

        // 未找到指定商品
        callback.onFailed(3006, "未找到购买的指定商品");
    }

    @Override
    public void queryPurchases(String skuType, IQueryPurchaseCallback callback) {

        // 构建查询索引
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(skuType).build();
        // Each returned purchase is cached by token before it is passed to onDataLoad, so the
        // caller can use that token as a receipt right away; existing entries are never cleared
        // here.
        billingClient.queryPurchasesAsync(params, (billingResult, queriedPurchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase item : queriedPurchases) {
                    this.purchaseMap.put(item.getPurchaseToken(), item); // 缓存订单
                    callback.onDataLoad(item);
                }

                Log.i(TAG, "QueryPurchases for type " + skuType + " succeed!");
                callback.onSucceed(skuType);
            } else {
                String errorStr = billingResult.getDebugMessage();
                Log.e(TAG, "QueryPurchases failed:" + errorStr);
                callback.onFailed(-1, errorStr);
            }
        });
    }

    @Override
    public void restorePurchases(IRestoreCallback callback) {
        // Unlike queryPurchases, restore does not add results to purchaseMap, so restored
        // purchases cannot be consumed or acknowledged until queryPurchases caches them.
        Task<List<Purchase>> task1 = JobHandles.QueryPurchases(this.billingClient, BillingClient.ProductType.INAPP);
        Task<List<Purchase>> task2 = JobHandles.QueryPurchases(this.billingClient, BillingClient.ProductType.SUBS);

        Tasks.<List<Purchase>>whenAllSuccess(task1, task2).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                List<List<Purchase>> purchases = task.getResult();
                for (List<Purchase> purchaseList : purchases) {
                    for (Purchase item : purchaseList) {
                        // Only PURCHASED items are reported; pending or other states are skipped
                        // silently.
                        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // 通知回购
                            List<String> productIds = item.getProducts();
                            // The product list is copied into an array sized to match, so a
                            // purchase with two products yields a two-element array.
                            String[] out = new String[productIds.size()];
                            productIds.toArray(out);
                            callback.OnLoadData(out, item);
                        }
                    }
                }

                callback.OnSuccess();
            } else {
                Exception exception = task.getException();
                String errorStr = "恢复购买失败：" + exception.getMessage();
                Log.e(TAG, errorStr);
                if (exception instanceof BillingException) {
                    // As in queryProductDetails, BillingException codes pass through and other
                    // failures become -1.
                    callback.OnFailed(((BillingException) exception).code, errorStr);
                } else {
                    callback.OnFailed(-1, errorStr);
                }
            }
        });
    }

    /**
     * Makes no billing request: it scans only the cached purchases and returns true if any
     * acknowledged one lists productID, whatever its product type.
     */
    @Override
    public boolean isSubscriptionValid(String productID) {
        // 遍历在缓存中的订单
        for (Purchase item : this.purchaseMap.values()) {
            // 未落实，丢弃
            if (!item.isAcknowledged()) {
                continue;
            }

            // 遍历该订单内的商品
            for (String product : item.getProducts()) {
                if (product.equals(productID)) { // 找到并生效
                    Log.e(TAG, "订阅查找结果：生效中");
                    return true;
                }
            }
        }

        // 非生效状态，检测结束。
        Log.e(TAG, "订阅查找结果：无效");
        return false;
    }

    @Override
    public boolean isConnected() {
        // Reflects the client's current ready state, which drops after a disconnect until a
        // reconnect succeeds.
        return billingClient.isReady();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // 谷歌 IAP 服务通信实现

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "连接已断开。");
        // 重新连接
        this.retryBillingServiceConnectionWithExponentialBackoff();
        if (connectionCallback != null) {
            connectionCallback.onDisconnected();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult setupBillingResult) {
        // Timeout maps to 1000, disconnected to 1002, unavailable to 1003 and any other failure to
        // -1; every non-OK code schedules another connection attempt.
        int responseCode = setupBillingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                // 重新连接
                this.retryBillingServiceConnectionWithExponentialBackoff();
                if (connectionCallback != null)
                    connectionCallback.onFailed(1000, "初始化失败：连接超时");

                Log.e(TAG, "初始化失败：连接超时");
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                this.retryBillingServiceConnectionWithExponentialBackoff();
                if (connectionCallback != null)
                    connectionCallback.onFailed(1003, "初始化失败：服务不可用");

                Log.e(TAG, "初始化失败：服务不可用");
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                this.retryBillingServiceConnectionWithExponentialBackoff();
                if (connectionCallback != null)
                    connectionCallback.onFailed(1002, "初始化失败：连接已断开");

                Log.e(TAG, "初始化失败：连接已断开");
                break;

            case BillingClient.BillingResponseCode.OK:
                // Resetting here means the next disconnect starts again at a 1000 ms delay rather
                // than the last backed-off value.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                if (connectionCallback != null)
                    connectionCallback.onSucceed();

                Log.d(TAG, "初始化完成...");
                break;
            default:
                String errorStr = "初始化失败：" + setupBillingResult.getDebugMessage();
                this.retryBillingServiceConnectionWithExponentialBackoff();
                if (connectionCallback != null) connectionCallback.onFailed(-1, errorStr);

                Log.e(TAG, errorStr);
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e(TAG, "订单信息更新: " + billingResult.getDebugMessage());
        // Cancel goes to onCanceled; already owned maps to 3005, developer error to 3001, billing
        // unavailable to 3003, and other codes to -1.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    this.processPurchaseList(purchases);
                } else {
                    Log.e(TAG, "购买失败：获取订单列表失败");
                    purchaseCallback.onFailed(-1, "购买失败：获取订单列表失败");
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "用户取消购买");
                purchaseCallback.onCanceled();
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "购买失败：已拥有此物品");
                purchaseCallback.onFailed(3005, "购买失败：已拥有此物品");
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.i(TAG, "购买失败：应用内购参数错误");
                purchaseCallback.onFailed(3001, "购买失败：应用内购参数错误");
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.i(TAG, "购买失败：当前内购版本不支持");
                purchaseCallback.onFailed(3003, "购买失败：当前内购版本不支持");
                break;

            default:
                String errorStr = "购买失败：" + billingResult.getDebugMessage();
                Log.i(TAG, errorStr);
                purchaseCallback.onFailed(-1, errorStr);
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // 子过程
    private void processPurchaseList(List<Purchase> purchases) {
        if (purchases == null) {
            String error = "购买失败：空的订单列表。";
            purchaseCallback.onFailed(-1, error);
            Log.d(TAG, "订单处理失败：空的订单列表。");
            return;
        }

        // Each purchase is reported on its own, so a list of two items produces two callbacks on
        // the same purchaseCallback.
        for (Purchase item : purchases) {
            if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // 验证购买签名是否合法
                if (!this.isSignatureValid(item)) {
                    Log.e(TAG, "购买失败：非法签名。");
                    purchaseCallback.onFailed(3002, "购买失败：非法签名。");
                    continue;
                }

                String tnx = item.getPurchaseToken();
                // Caching by token lets the caller pass the token from onSucceed back as the
                // receipt for consume or acknowledge.
                this.purchaseMap.put(tnx, item);
                long purchaseTime = item.getPurchaseTime();
                purchaseCallback.onSucceed(tnx, item.getOrderId(), purchaseTime); // 回调通知
            } else {
                // 订单状态非法
                String error = "购买失败：未知原因。";
                purchaseCallback.onFailed(-1, error);
            }
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Checks the purchase's original JSON and signature against the key given to init.
        return Security.verifyPurchase(this.publicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The current delay is used first and then doubled for the next retry: 1000, 2000, 4000 ms
        // and so on; after 512000 ms the doubled 1024000 ms is capped to 900000.
        handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    private Activity getContext() {
        // Used both as the builder context in the constructor and as the activity that hosts the
        // billing flow.
        return UnityPlayer.currentActivity;
    }
}
