/*
 * Walks one game session through the bridge and prints each step: plugin set-up and extra
 * parameters, an example adapter registered as platform 1, and a banner client that is loaded,
 * shown, hidden and destroyed. It then prints the adaptive banner height, messages both ways
 * through MediationJni, and the purchase controller's connect, product query and purchase. Adapter
 * output is indented under the bridge call that caused it. The main looper is idled after
 * Platform_Initialize and after the product query, so anything posted by those calls runs and
 * prints before the next step.
 */
package com.unity3d.ads.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrinex.purchasing.IConnectionCallback;
import com.dorrinex.purchasing.IPurchaseCallback;
import com.dorrinex.purchasing.IQuerySkuDetailCallback;
import com.dorrinex.purchasing.ProductMeta;
import com.dorrinex.purchasing.PurchaseController;
import com.unity3d.ads.plugins.banner.IBannerClient;
import com.unity3d.ads.plugins.base.IAdClient;
import com.unity3d.ads.plugins.base.IUnityCallback;
import com.unity3d.ads.plugins.core.Platform;
import com.unity3d.ads.plugins.jni.MediationJni;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The Unity host's part, as UnityPlayerActivity and the game's C# side do it, on the Android host
 * that Robolectric plays. Prints each answer on a line of its own; asserts nothing. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(HostRunner.class)
public class UnityHostExample {

    /** The game's Play licence key goes here; no purchase reaches it without the Play Store. */
    private static final String GAME_PUBLIC_KEY = "the game's base64 Play licence key";

    /** A small ad network adapter of the game's, with one banner. */
    static class ExampleAdapter extends Initializer {
        @Override
        protected void initialize(Activity act, String appKey, InitializedCallback callback) {
            // Success needs an activity, so a null current activity prints false.
            callback.OnInitialized(act != null);
        }

        @Override
        protected IAdClient createClientImpl(int adType, IUnityCallback delegate) {
            // Unlike TestInitializer, every ad type gets a banner client here, so client 100 is
            // created even with type 0.
            return new IBannerClient() {
                // isReady stays false until load has run, so the two Client_IsReady lines differ.
                boolean loaded;
                public void load(String placementId, int adSizeType, int width, int height) { loaded = true; print("  adapter: load", placementId + " " + width + "x" + height); }
                public void hide(String placementId) { print("  adapter: hide", placementId); }
                public void setExtraParameter(String group, String key, String value) { }
                public boolean isReady(String placementId) { return loaded; }
                public void show(String placementId) { print("  adapter: show", placementId); }
                public void destroy(String placementId) { print("  adapter: destroy", placementId); }
            };
        }

        @Override
        public Platform Platform() {
            return new Platform("example");
        }
    }

    /**
     * Prints one line of the form "call -> answer".
     */
    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // The activity is created here, so the toolkit tracks it as its latest activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();

        AndroidBridge.Plugin_Initialize(true, false, success -> print("Plugin_Initialize", success));
        // The value is stored as given, and the next line reads it back.
        AndroidBridge.Plugin_SetExtraParameter("configuration", "adaptive_banner", "true");
        print("Plugin_GetExtraParameter(configuration, adaptive_banner)", AndroidBridge.Plugin_GetExtraParameter("configuration", "adaptive_banner"));
        // Prints the device info JSON that Plugin_Initialize stored.
        print("Plugin_GetExtraParameter(group_id_device_info, key_device_info)", AndroidBridge.Plugin_GetExtraParameter("group_id_device_info", "key_device_info"));

        AndroidBridge.registerInitializer(1, new ExampleAdapter());
        AndroidBridge.Platform_Initialize(1, "example-app-key", success -> print("Platform_Initialize", success));
        // Platform_Initialize only posts the adapter's initialize; its callback prints during this
        // idle.
        idle();
        print("Platform_CreateClient", AndroidBridge.Platform_CreateClient(100, 1, 0, null));
        print("Client_IsReady", AndroidBridge.Client_IsReady(100, "banner"));
        AndroidBridge.Client_Load(100, "banner", 0, 320, 50);
        print("Client_IsReady", AndroidBridge.Client_IsReady(100, "banner"));
        AndroidBridge.Client_Show(100, "banner");
        AndroidBridge.Client_Hide(100, "banner");
        AndroidBridge.Client_Destroy(100, "banner");
        // Destroy removed client 100, so this asks about an unknown id and prints false.
        print("Client_IsReady after Client_Destroy", AndroidBridge.Client_IsReady(100, "banner"));
        print("GetAdaptiveBannerHeightInPx", PluginManager.GetAdaptiveBannerHeightInPx());

        MediationJni.setUnityCommandReceiver(command -> "Unity handled " + command);
        print("SendMessage2Unity(ping)", PluginManager.getSendMessageBridge().SendMessage2Unity("ping"));
        // This command is answered with null, so the line prints null.
        print("Unity's command debugger://open", MediationJni.sendCmd2Android("debugger://open"));

        // Connection results arrive through the callback, so isConnected is read right after init
        // returns, whatever the callback has reported.
        PurchaseController.Instance.init(GAME_PUBLIC_KEY, new IConnectionCallback() {
            public void onSucceed() { print("init", "onSucceed"); }
            public void onFailed(int code, String msg) { print("init", "onFailed " + code + " " + msg); }
            public void onDisconnected() { print("init", "onDisconnected"); }
        });
        print("isConnected", PurchaseController.Instance.isConnected());
        // Two id arrays are queried; results come through the callback, and the idle after it lets
        // posted results print.
        PurchaseController.Instance.queryProductDetails(new String[]{"coins"}, new String[]{"vip"}, new IQuerySkuDetailCallback() {
            public void onLoadData(ProductMeta productMeta) { print("queryProductDetails", "onLoadData " + productMeta.productId); }
            public void onSucceed() { print("queryProductDetails", "onSucceed"); }
            public void onFailed(int code, String msg) { print("queryProductDetails", "onFailed " + code + " " + msg); }
        });
        idle();
        // No idle follows, so this callback prints only if it fires before the test returns.
        PurchaseController.Instance.purchaseProduct("coins", new IPurchaseCallback() {
            public void onSucceed(String orderId, String productId, long purchaseTime) { print("purchaseProduct", "onSucceed " + orderId); }
            public void onFailed(int code, String errorMsg) { print("purchaseProduct", "onFailed " + code + " " + errorMsg); }
            public void onCanceled() { print("purchaseProduct", "onCanceled"); }
        });
    }
}
