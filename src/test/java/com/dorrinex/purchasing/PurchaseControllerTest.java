/*
 * Robolectric tests of the singleton PurchaseController. Without a Play Store, the billing
 * connection fails and retries. With a mocked BillingClient placed in the controller's private
 * billingClient field, the tests check that: product queries yield ProductMeta; purchase results
 * map billing response codes to plugin codes; signatures are checked against a key pair made once
 * per run; cached purchases are consumed or acknowledged by product and token; and purchase
 * queries and restores report owned items. The real client is put back after each test.
 */
package com.dorrinex.purchasing;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.ads.plugins.HostRunner;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

@RunWith(HostRunner.class)
public class PurchaseControllerTest {

    /**
     * One RSA key pair for the whole run. Its public half, X.509-encoded and base64, is what init
     * receives, and its private half signs every purchase built below.
     */
    private static final KeyPair KEYS = newKeyPair();
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    private PurchaseController controller;
    /**
     * The client the controller created itself, saved so restoreRealClient can put it back after
     * tests that swap in the mock.
     */
    private BillingClient realClient;
    /** Answers as Play does, in the tests that put it in place. */
    private final BillingClient play = mock(BillingClient.class);

    @Before
    public void setUp() {
        // Unity's activity is set before the controller is first used.
        if (UnityPlayer.currentActivity == null) {
            // The activity is only built, not started; purchaseSucceedsOnlyWithAGoodSignature
            // checks that the billing flow is launched on this same instance.
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        }
        // Instance is one shared object, so every test works on the same controller.
        controller = PurchaseController.Instance;
        realClient = ReflectionHelpers.getField(controller, "billingClient");
    }

    @After
    public void restoreRealClient() {
        // Put back after every test, because the next test uses the same controller.
        ReflectionHelpers.setField(controller, "billingClient", realClient);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit keys; a generation failure becomes an AssertionError, which fails the
            // class's static setup.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A billing result with the given response code and a debug message naming it, for example
     * code 7 gives the message "code 7".
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    /**
     * Runs everything posted to the main looper, so callbacks queued there have fired before the
     * checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a Purchase from hand-written purchase JSON with the given product, token, purchase
     * state and acknowledged flag; the token also forms the order id, so token good gives
     * GPA.good. With signed false, the signature covers the JSON plus a trailing space, so it
     * decodes and verifies but does not match the JSON.
     */
    private static Purchase purchase(String productId, String token, int state, boolean acknowledged, boolean signed) throws Exception {
        String json = "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update((signed ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static ProductDetails product(String json) {
        // ProductDetails is built from its JSON by calling its String constructor through
        // reflection.
        return ReflectionHelpers.callConstructor(ProductDetails.class, ClassParameter.from(String.class, json));
    }

    /**
     * An Answer that gives the listener, argument 1, an OK result with this single product, inside
     * the mocked call itself.
     */
    private static Answer<Void> products(ProductDetails product) {
        return call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(BillingResponseCode.OK), List.of(product));
            return null;
        };
    }

    /**
     * The same for purchase queries: an OK result with the given list, delivered during the call.
     */
    private static Answer<Void> purchases(List<Purchase> purchases) {
        return call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
            return null;
        };
    }

    /**
     * Puts the test's Play in place and loads its products through query: "coins" (in-app) and
     * "vip" (subscription). The first purchase query answers with these purchases, later ones
     * with none.
     */
    private void usePlay(IQuerySkuDetailCallback query, List<Purchase> owned) {
        // The mock replaces the controller's own client until restoreRealClient runs.
        ReflectionHelpers.setField(controller, "billingClient", play);
        // Consecutive answers: the first product query gets coins, and Mockito repeats the last
        // answer, so the second and any later query get vip.
        doAnswer(products(product("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins (Game)\",\"name\":\"Coins\",\"description\":\"100 coins\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}")))
                .doAnswer(products(product("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP (Game)\",\"name\":\"VIP\",\"description\":\"VIP pass\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer\",\"basePlanId\":\"monthly\",\"offerTags\":[],\"pricingPhases\":"
                + "[{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$4.99\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}")))
                .when(play).queryProductDetailsAsync(any(), any());
        // Likewise, the first purchase query returns the owned list and every later one returns an
        // empty list.
        doAnswer(purchases(owned)).doAnswer(purchases(List.of())).when(play).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        when(play.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK));
        controller.init(PUBLIC_KEY, mock(IConnectionCallback.class));
        controller.queryProductDetails(new String[]{"coins"}, new String[]{"vip"}, query);
        // Idling runs anything the controller posted while handling the product answers.
        idle();
    }

    @Test
    public void withoutPlayStoreBillingIsUnavailable() {
        IConnectionCallback connection = mock(IConnectionCallback.class);
        controller.init(PUBLIC_KEY, connection);
        // Under Robolectric there is no Play Store billing service, so the real client reports
        // failure with code -1 straight away.
        verify(connection).onFailed(eq(-1), contains("Billing service unavailable"));
        // The reconnect comes after a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two failures: the first attempt, plus the retry that idling one second lets run.
        verify(connection, times(2)).onFailed(eq(-1), anyString());
        assertFalse(controller.isConnected());

        IQuerySkuDetailCallback query = mock(IQuerySkuDetailCallback.class);
        controller.queryProductDetails(new String[]{"coins"}, new String[0], query);
        idle();
        verify(query).onFailed(eq(-1), contains("Service connection is disconnected"));
        verify(query, never()).onSucceed();

        IPurchaseCallback purchase = mock(IPurchaseCallback.class);
        // Neither connected nor holding that product, the purchase fails with -1.
        controller.purchaseProduct("unknown", purchase);
        verify(purchase).onFailed(eq(-1), anyString());
    }

    @Test
    public void productsLoadAsProductMeta() {
        IQuerySkuDetailCallback query = mock(IQuerySkuDetailCallback.class);
        usePlay(query, List.of());

        ArgumentCaptor<ProductMeta> metas = ArgumentCaptor.forClass(ProductMeta.class);
        // Two products arrive in answer order, coins first and vip second, followed by a single
        // onSucceed.
        verify(query, times(2)).onLoadData(metas.capture());
        verify(query).onSucceed();
        ProductMeta coins = metas.getAllValues().get(0);
        ProductMeta vip = metas.getAllValues().get(1);
        // coins takes $0.99 from its one-time offer; vip has no one-time offer and takes $4.99
        // from its only pricing phase.
        assertEquals(List.of("coins", "inapp", "Coins (Game)", "100 coins", "$0.99"), List.of(coins.productId, coins.productType, coins.title, coins.description, coins.price));
        assertEquals(List.of("vip", "subs", "$4.99"), List.of(vip.productId, vip.productType, vip.price));
    }

    @Test
    public void purchaseSucceedsOnlyWithAGoodSignature() throws Exception {
        usePlay(mock(IQuerySkuDetailCallback.class), List.of());
        IPurchaseCallback callback = mock(IPurchaseCallback.class);
        controller.purchaseProduct("coins", callback);
        // The flow is launched on Unity's current activity, the one setUp put in place.
        verify(play).launchBillingFlow(same(UnityPlayer.currentActivity), any());

        // Each onPurchasesUpdated call is answered through the callback given to purchaseProduct;
        // a well-signed purchase yields its token, its order id and its purchase time of
        // 1700000000000.
        controller.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("coins", "good", 0, false, true)));
        verify(callback).onSucceed("good", "GPA.good", 1700000000000L);
        // The forged purchase was signed over different bytes, so verification fails and 3002 is
        // reported.
        controller.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("coins", "forged", 0, false, false)));
        verify(callback).onFailed(eq(3002), anyString());
        // With a null purchase list, only the response code decides which callback method runs.
        controller.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        verify(callback).onCanceled();
        controller.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);
        verify(callback).onFailed(eq(3001), anyString());
        controller.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE), null);
        verify(callback).onFailed(eq(3003), anyString());
        controller.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        verify(callback).onFailed(eq(3005), anyString());
        controller.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        verify(callback).onFailed(eq(-1), anyString());
    }

    @Test
    public void consumeAndAcknowledgeACachedPurchase() throws Exception {
        usePlay(mock(IQuerySkuDetailCallback.class), List.of());
        controller.purchaseProduct("coins", mock(IPurchaseCallback.class));
        // A good coins purchase with token t1 is now known to the controller, so consume and
        // acknowledge can find it by product and token.
        controller.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("coins", "t1", 0, false, true)));
        // Both Play calls answer OK through their listeners, inside the call.
        doAnswer(call -> {
            call.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            return null;
        }).when(play).acknowledgePurchase(any(), any());
        doAnswer(call -> {
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(BillingResponseCode.OK), "t1");
            return null;
        }).when(play).consumeAsync(any(), any());

        IAcknowledgeCallback acknowledge = mock(IAcknowledgeCallback.class);
        controller.acknowledgePurchase("coins", "t1", acknowledge);
        controller.acknowledgePurchase("coins", "unknown", acknowledge);
        verify(acknowledge).onSucceed();
        verify(acknowledge).onFailed(eq(3006), anyString());

        IAcknowledgeCallback consume = mock(IAcknowledgeCallback.class);
        // The token must come with its own product id: t1 under "other" fails with 3006, while the
        // same token under coins succeeds.
        controller.consumePurchase("other", "t1", consume);
        controller.consumePurchase("coins", "t1", consume);
        verify(consume).onFailed(eq(3006), anyString());
        verify(consume).onSucceed();
        // Consumed: the token is gone.
        controller.consumePurchase("coins", "t1", consume);
        verify(consume, times(2)).onFailed(eq(3006), anyString());
    }

    @Test
    public void queryPurchasesAndSubscriptionValidity() throws Exception {
        // Both are in purchase state 0; s1 is acknowledged and s2 is not.
        Purchase acknowledged = purchase("vip", "s1", 0, true, true);
        Purchase notAcknowledged = purchase("vip2", "s2", 0, false, true);
        usePlay(mock(IQuerySkuDetailCallback.class), List.of(acknowledged, notAcknowledged));
        IQueryPurchaseCallback callback = mock(IQueryPurchaseCallback.class);
        // No idle is needed here: the mocked query answers during the call, and the callback is
        // checked right away.
        controller.queryPurchases(BillingClient.ProductType.SUBS, callback);

        verify(callback).onDataLoad(acknowledged);
        verify(callback).onDataLoad(notAcknowledged);
        verify(callback).onSucceed(BillingClient.ProductType.SUBS);
        // After this query, vip counts as a valid subscription because it is acknowledged; vip2,
        // which is not acknowledged, does not.
        assertTrue(controller.isSubscriptionValid("vip"));
        assertFalse(controller.isSubscriptionValid("vip2"));
    }

    @Test
    public void restoreReportsPurchasedItemsOnly() throws Exception {
        Purchase owned = purchase("coins", "r1", 0, true, true);
        // The purchase JSON state 4 reads as pending, so only r1 is a purchased item. The first
        // purchase query returns both and any later one returns none, so each item is seen at most
        // once.
        usePlay(mock(IQuerySkuDetailCallback.class), List.of(owned, purchase("gems", "r2", 4, false, true)));
        IRestoreCallback callback = mock(IRestoreCallback.class);
        controller.restorePurchases(callback);
        idle();

        verify(callback).OnLoadData(new String[]{"coins"}, owned);
        // Exactly one OnLoadData call in all, so the pending r2 was left out.
        verify(callback).OnLoadData(any(), any());
        verify(callback).OnSuccess();
    }

    @Test
    public void securityRefusesMissingOrMalformedInput() throws Exception {
        Purchase good = purchase("coins", "v", 0, false, true);
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, good.getOriginalJson(), good.getSignature()));
        // An empty key is refused before any decoding.
        assertFalse(Security.verifyPurchase("", good.getOriginalJson(), good.getSignature()));
        // A key string that is not a usable X.509 RSA key makes verification return false instead
        // of throwing.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", good.getOriginalJson(), good.getSignature()));
        // A signature that is not base64 makes decoding throw IllegalArgumentException, which is
        // caught and reported as false.
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, good.getOriginalJson(), "%%%"));
    }
}
