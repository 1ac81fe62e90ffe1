/*
 * Drives AndroidBridge as the Unity side calls it: plugin set-up and its extra parameters, an
 * Initializer registered per platform id, platform initialization posted to the main looper, and
 * ad clients kept by client id, whose calls TestClient records in its initializer's list. It also
 * checks PluginManager's adaptive banner height, its one-per-class provider registry and messages
 * passing between Unity and Android through MediationJni. Calls on the Java side follow the
 * argument order clientId, platformId, adType, delegate for Platform_CreateClient, and the tests
 * use different platform and client ids.
 */
package com.unity3d.ads.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanbelor.plugins.toolkit.core.Toolkit;
import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.unity3d.ads.plugins.banner.IBannerClient;
import com.unity3d.ads.plugins.base.IAdClient;
import com.unity3d.ads.plugins.base.IBiddingAdClient;
import com.unity3d.ads.plugins.base.IUnityCallback;
import com.unity3d.ads.plugins.core.Platform;
import com.unity3d.ads.plugins.fullscreen.IFullScreenClient;
import com.unity3d.ads.plugins.jni.MediationJni;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class AndroidBridgeTest {

    /** Stands for an ad network adapter: records what reaches it. */
    static class TestInitializer extends Initializer {
        /**
         * Shared with every TestClient it creates, so one list shows the order of initialize and
         * client calls.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void initialize(Activity act, String appKey, InitializedCallback callback) {
            // Records the key, whether it ran on the main looper, and whether it got
            // UnityPlayer.currentActivity as its activity.
            calls.add("initialize " + appKey + " main=" + (Looper.myLooper() == Looper.getMainLooper()) + " " + (act == UnityPlayer.currentActivity));
            callback.OnInitialized(true);
        }

        @Override
        protected IAdClient createClientImpl(int adType, IUnityCallback delegate) {
            // Ad type 0 gets no client, which makes Platform_CreateClient return false.
            return adType == 0 ? null : new TestClient(calls);
        }

        @Override
        public Platform Platform() {
            return new Platform("test");
        }
    }

    /**
     * Implements the banner, full-screen, bidding and notifier interfaces, so one object answers
     * every Client_ call the tests make.
     */
    static class TestClient implements IBannerClient, IFullScreenClient, IBiddingAdClient, IAdNotifier {
        final List<String> calls;

        TestClient(List<String> calls) {
            this.calls = calls;
        }

        public void setExtraParameter(String group, String key, String value) { calls.add("extra " + group + " " + key + " " + value); }
        public boolean isReady(String placementId) { calls.add("isReady " + placementId); return true; }
        public void show(String placementId) { calls.add("show " + placementId); }
        public void destroy(String placementId) { calls.add("destroy " + placementId); }
        public void load(String placementId, int adSizeType, int width, int height) { calls.add("load " + placementId + " " + adSizeType + " " + width + "x" + height); }
        public void hide(String placementId) { calls.add("hide " + placementId); }
        public void load(String placementId) { calls.add("load " + placementId); }
        public void setInterceptAdCreativeRequest(String placementId, boolean isIntercept) { calls.add("intercept " + isIntercept); }
        /**
         * Always true, so a false from the bridge means the client id was not found.
         */
        public boolean isInterceptAdCreativeRequest(String placementId) { return true; }
        public void notifyLoadAdCreative(String placementId) { calls.add("loadCreative"); }
        public void notifyNotLoadAdCreative(String placementId) { calls.add("notLoadCreative"); }
        public void notifyWin(String token) { calls.add("win " + token); }
        public void notifyLoss(String token) { calls.add("loss " + token); }
    }

    /**
     * Success flags passed to the bridge's callbacks, in the order they arrive.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        // As UnityPlayerActivity does; the activity is not created, so the toolkit tracks none.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
    }

    /**
     * Posted tasks wait until this runs, as the empty call list before the first idle shows.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginInitializeNeedsAnActivityAndStoresDeviceInfo() throws Exception {
        // With no current activity, Plugin_Initialize reports false; with one, the second call
        // reports true.
        UnityPlayer.currentActivity = null;
        AndroidBridge.Plugin_Initialize(true, false, results::add);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        AndroidBridge.Plugin_Initialize(false, true, results::add);

        assertEquals(List.of(false, true), results);
        assertTrue(PluginManager.isDebugMode());
        assertFalse(PluginManager.isTestMode());
        // Initialization stores device info as JSON under this group and key.
        JSONObject info = new JSONObject(AndroidBridge.Plugin_GetExtraParameter("group_id_device_info", "key_device_info"));
        assertEquals(DeviceId.getDeviceId(Toolkit.getApplicationContext()), info.getString("device_id"));
    }

    @Test
    public void extraParametersByGroupAndKey() {
        // An unknown group or key gives null.
        assertNull(AndroidBridge.Plugin_GetExtraParameter("group", "key"));
        AndroidBridge.Plugin_SetExtraParameter("group", "key", "value");
        assertEquals("value", AndroidBridge.Plugin_GetExtraParameter("group", "key"));
        assertNull(AndroidBridge.Plugin_GetExtraParameter("group", "other"));

        assertFalse(PluginManager.adaptiveBanner());
        // The capital "TRUE" still turns the flag on, so the parse of this value ignores case.
        AndroidBridge.Plugin_SetExtraParameter(PluginManager.EXTRA_PARAMETER_GROUP_ID_CONFIGURATION, PluginManager.EXTRA_PARAMETER_KEY_ADAPTIVE_BANNER, "TRUE");
        assertTrue(PluginManager.adaptiveBanner());
    }

    @Test
    public void platformInitializesOnceOnTheMainThread() {
        TestInitializer initializer = new TestInitializer();
        AndroidBridge.registerInitializer(1, initializer);

        AndroidBridge.Platform_Initialize(1, "app-key", results::add);
        assertTrue("runs after the call returns", initializer.calls.isEmpty());
        idle();
        // A second initialize of the same platform does not run initialize again, yet it still
        // reports true.
        AndroidBridge.Platform_Initialize(1, "app-key", results::add);
        idle();

        assertEquals(List.of("initialize app-key main=true true"), initializer.calls);
        assertEquals(List.of(true, true), results);
        try {
            // An id with no registered initializer throws at once, before anything is posted.
            AndroidBridge.Platform_Initialize(99, "app-key", results::add);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported platform : 99", e.getMessage());
        }
    }

    @Test
    public void clientCallsReachTheStoredClient() {
        TestInitializer initializer = new TestInitializer();
        AndroidBridge.registerInitializer(2, initializer);
        // Client id 20 with ad type 0: the initializer returns no client, so creation fails.
        assertFalse(AndroidBridge.Platform_CreateClient(20, 2, 0, null));
        assertTrue(AndroidBridge.Platform_CreateClient(21, 2, 1, null));

        AndroidBridge.Client_SetExtraParameter(21, "g", "k", "v");
        assertTrue(AndroidBridge.Client_IsReady(21, "p"));
        AndroidBridge.Client_Load(21, "p", 1, 320, 50);
        AndroidBridge.Client_Load(21, "p");
        AndroidBridge.Client_Show(21, "p");
        AndroidBridge.Client_Hide(21, "p");
        AndroidBridge.Client_Destroy(21, "p");
        // Destroyed: the id is unknown now.
        assertFalse(AndroidBridge.Client_IsReady(21, "p"));
        // Calls to an unknown id are dropped without throwing and reach no client, as the call
        // list ends at the first destroy.
        AndroidBridge.Client_Show(21, "p");
        AndroidBridge.Client_Destroy(21, "p");

        assertEquals(List.of("extra g k v", "isReady p", "load p 1 320x50", "load p", "show p", "hide p", "destroy p"), initializer.calls);
    }

    @Test
    public void biddingCallsReachTheClient() {
        TestInitializer initializer = new TestInitializer();
        AndroidBridge.registerInitializer(3, initializer);
        AndroidBridge.Platform_CreateClient(30, 3, 1, null);

        // true goes to notifyWin and false to notifyLoss, each with the token.
        AndroidBridge.Client_NotifyWinOrLoss(30, "t1", true);
        AndroidBridge.Client_NotifyWinOrLoss(30, "t2", false);
        AndroidBridge.Client_SetInterceptAdCreativeRequest(30, "p", true);
        assertTrue(AndroidBridge.Client_IsInterceptAdCreativeRequest(30, "p"));
        // Unknown client id 31 gives false, although TestClient always answers true.
        assertFalse(AndroidBridge.Client_IsInterceptAdCreativeRequest(31, "p"));
        AndroidBridge.Client_NotifyLoadAdCreativeOrNot(30, "p", true);
        AndroidBridge.Client_NotifyLoadAdCreativeOrNot(30, "p", false);

        assertEquals(List.of("win t1", "loss t2", "intercept true", "loadCreative", "notLoadCreative"), initializer.calls);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void adaptiveBannerHeightInPixels() {
        // 411 dp wide: 411 * 50 / 320 = 64 dp, at 3 pixels a dp.
        assertEquals(192, PluginManager.GetAdaptiveBannerHeightInPx());
    }

    @Test
    public void oneProviderPerClass() {
        PluginManager.registerProvider(String.class, "first");
        // Registering again for the same class replaces the earlier provider.
        PluginManager.registerProvider(String.class, "second");
        assertEquals("second", PluginManager.retrieveProvider(String.class));
        // A class with no provider gives null; a null class or a null provider is rejected.
        assertNull(PluginManager.retrieveProvider(Integer.class));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.registerProvider(String.class, null));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.retrieveProvider(null));
    }

    @Test
    public void messagesAndCommandsReachUnityAndBack() {
        // With debug mode on, UnitySendMessage logs the call under the UnityPlayer tag as
        // object.method(argument).
        PluginManager._debugMode = true;
        PluginManager.UnitySendMessage("Ads", "OnLoaded", "p");
        assertEquals("UnitySendMessage Ads.OnLoaded(p)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // SendMessage2Unity returns whatever the registered receiver answers.
        MediationJni.setUnityCommandReceiver(command -> "unity got " + command);
        assertEquals("unity got show", PluginManager.getSendMessageBridge().SendMessage2Unity("show"));

        // This command gets null back, and its arrival is logged under PluginManager's tag.
        assertNull(MediationJni.sendCmd2Android("debugger://open"));
        assertTrue(ShadowLog.getLogsForTag(PluginManager.TAG).stream()
                .anyMatch(log -> log.msg.contains("receive message from Unity, command = [debugger://open]")));
    }
}
