/*
 * Checks the toolkit's helpers on a Robolectric host started by HostRunner: the connectivity
 * monitor's listeners and the single network callback it registers, the device id and the sources
 * it is chosen from, the device mirror's locale and build answers, MD5 hex digests of strings,
 * bytes and files, and the logger's tag. The connectivity and device tests read the application
 * context that Toolkit holds after start. In the connectivity test, events are fed straight into
 * the registered callback, and the listener's record is compared once at the end.
 */
package com.lanbelor.plugins.toolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.lanbelor.plugins.toolkit.connectivity.ConnectivityMonitor;
import com.lanbelor.plugins.toolkit.connectivity.IConnectivityListener;
import com.lanbelor.plugins.toolkit.core.Toolkit;
import com.lanbelor.plugins.toolkit.device.AndroidDeviceMirror;
import com.lanbelor.plugins.toolkit.device.IDeviceMirror;
import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.lanbelor.plugins.toolkit.log.Logger;
import com.lanbelor.plugins.toolkit.utils.MD5Util;
import com.unity3d.ads.plugins.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(HostRunner.class)
public class ToolkitTest {

    /** Its bytes 0x90, 0xD2 and others have the high bit set: no sign may show through. */
    private static final String ABC_MD5 = "900150983CD24FB0D6963F7D28E17F72";

    @Test
    public void listenersHearNetworkChangesWhileAdded() {
        // The shadow exposes the callbacks registered with the system service, so the test can
        // take the monitor's callback and drive network events by hand.
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) Toolkit.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        List<String> heard = new ArrayList<>();
        IConnectivityListener listener = new IConnectivityListener() {
            public void OnConnected() { heard.add("connected"); }
            public void OnDisconnected() { heard.add("disconnected"); }
        };
        ConnectivityMonitor.addListener(listener);
        // A second add of the same listener must not register a second callback.
        ConnectivityMonitor.addListener(listener);
        assertEquals(1, manager.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = manager.getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        // Two losses in a row leave a single "disconnected" in the expected list, so the monitor
        // reports a change of state, not every event.
        callback.onLost(network);
        callback.onLost(network);
        // With the active network info cleared, onAvailable must still yield "connected", so the
        // report comes from the callback event itself.
        manager.setActiveNetworkInfo(null);
        callback.onAvailable(network);
        callback.onLost(network);
        ConnectivityMonitor.removeListener(listener);
        // Once the last listener is removed, this loss reaches no one and the callback is
        // unregistered.
        callback.onLost(network);

        assertEquals(List.of("disconnected", "connected", "disconnected"), heard);
        assertTrue(manager.getNetworkCallbacks().isEmpty());
        // stopAll must unregister the callback even while a listener is still added.
        ConnectivityMonitor.addListener(listener);
        ConnectivityMonitor.stopAll();
        assertTrue(manager.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void deviceIdComesFromTheFirstSourceThatHasOne() {
        Context context = Toolkit.getApplicationContext();
        String id = DeviceId.getDeviceId(context);
        String[] sources = {DeviceId.getDeviceAdID(context), DeviceId.getDeviceAndroidID(context), DeviceId.getDeviceTelephonyID(context),
                DeviceId.getDeviceCompoundID(context), DeviceId.getDeviceMacID(context), DeviceId.getDeviceSelfID(context)};
        // The id's last character is the index of the source that produced it, in the order of the
        // sources array; an id ending in 1 came from the Android id.
        int way = id.charAt(id.length() - 1) - '0';

        // The id is "Z", the MD5 of the chosen source, then "1" and the index.
        assertEquals("Z" + MD5Util.MD5(sources[way]) + "1" + way, id);
        // Every earlier source must be empty, so the first non-empty source wins.
        for (int i = 0; i < way; i++) {
            assertTrue(TextUtils.isEmpty(sources[i]));
        }
        // A second call must return the same id.
        assertEquals(id, DeviceId.getDeviceId(context));
    }

    @Test
    public void deviceMirrorAnswersFromLocaleDeviceIdAndBuild() {
        // The mirror's country, display country and language follow the default locale, so a
        // French default gives FR, France and fr.
        Locale.setDefault(Locale.FRANCE);
        IDeviceMirror mirror = new AndroidDeviceMirror();
        assertEquals(List.of("FR", "France", "fr"), List.of(mirror.GetLocaleCounty(), mirror.GetLocaleDisplayCounty(), mirror.GetLocaleLanguage()));
        assertEquals(DeviceId.getDeviceId(Toolkit.getApplicationContext()), mirror.GetDeviceId());
        assertEquals(List.of(Build.BRAND, Build.MODEL, Build.VERSION.RELEASE), List.of(mirror.GetDeviceBrand(), mirror.GetDeviceModel(), mirror.GetDeviceVersionName()));
        assertEquals(35, mirror.GetDeviceVersionCode());
    }

    @Test
    public void md5AsUppercaseHex() throws Exception {
        assertEquals(ABC_MD5, MD5Util.MD5("abc"));
        // An empty string gives an empty string back, and null bytes do the same.
        assertEquals("", MD5Util.MD5(""));
        assertEquals(ABC_MD5, MD5Util.getMessageDigest("abc".getBytes()));
        assertEquals("", MD5Util.getMessageDigest(null));
        File file = File.createTempFile("md5", ".txt");
        Files.writeString(file.toPath(), "abc");
        assertEquals(ABC_MD5, MD5Util.MD5File(file));
        // A file that cannot be read gives null, not an empty string.
        assertNull(MD5Util.MD5File(new File(file.getPath() + ".missing")));
    }

    @Test
    public void loggerWritesInTestMode() {
        Logger.w("careful");
        // The message is logged exactly as given, under this fixed tag.
        assertEquals("careful", ShadowLog.getLogsForTag("Lib_Toolkit => ").get(0).msg);
    }
}
