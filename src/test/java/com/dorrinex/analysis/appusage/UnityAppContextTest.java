/*
 * Robolectric tests of the application class UnityAppContext. They check what its start writes
 * under the analytics and crash-reporting log tags, and that time changes are reported until
 * onTerminate. They also check NetUtil's network type name and DeviceId's Amazon ad id read from
 * secure settings.
 */
package com.dorrinex.analysis.appusage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dorrinex.bi.NetUtil;
import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.unity3d.ads.plugins.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(HostRunner.class)
public class UnityAppContextTest {

    /**
     * Robolectric creates and starts this application before each test with fresh preferences, so
     * every test begins just after a first start.
     */
    private final UnityAppContext app = (UnityAppContext) RuntimeEnvironment.getApplication();

    /**
     * Analytics calls show up as log lines under the FirebaseAnalytics tag, one message per call,
     * in the order they were made.
     */
    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void firstStartLogsFirstOpenAndSetsUserIds() {
        String deviceId = DeviceId.getDeviceId(app);
        assertTrue(deviceId.startsWith("Z"));
        assertTrue(analytics().contains("setUserId " + deviceId));
        // Crashlytics receives the same device id, and that is its first logged call.
        assertEquals("setUserId " + deviceId, ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
        assertTrue(analytics().stream().anyMatch(msg -> msg.startsWith("logEvent lib_app_first_open ")
                && msg.contains(" lib_net_status=") && msg.matches(".* lib_event_timestamp=\\d+.*")));
    }

    @Test
    public void laterStartLogsNoFirstOpen() {
        // Clearing the log keeps only what this second onCreate writes, and that must contain no
        // first-open event.
        ShadowLog.clear();
        app.onCreate();
        assertTrue(analytics().stream().noneMatch(msg -> msg.contains("lib_app_first_open")));
    }

    @Test
    public void timeChangesAreReportedUntilTerminate() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Broadcasts are delivered on the main looper, so it is idled before the analytics log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(analytics().stream().anyMatch(msg -> msg.matches("logEvent lib_time_changed lib_event_timestamp=\\d+")));

        // After onTerminate the receiver is gone, so the later time change leaves the cleared log
        // empty.
        app.onTerminate();
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void netTypeNameOfTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // As a device names it; Robolectric's NetworkInfo has no name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", NetUtil.getNetTypeName(app));
        // A network that is active but not connected also reads as NONE, and so does having no
        // active network at all.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals("NONE", NetUtil.getNetTypeName(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("NONE", NetUtil.getNetTypeName(app));
    }

    @Test
    public void amazonAdIdFromSettings() {
        // No secure setting named advertising_id exists yet, so the id is null.
        assertNull(DeviceId.getAmazonAdId(app));
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-ad-id");
        assertEquals("amzn-ad-id", DeviceId.getAmazonAdId(app));
    }
}
