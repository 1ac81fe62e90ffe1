/*
 * Checks what Toolkit holds right after the app starts: the Application as both application and
 * context, test mode on, the device id that DeviceId stored in its preferences, and the most
 * recently created activity.
 */
package com.lanbelor.plugins.toolkit.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.unity3d.ads.plugins.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's first start, alone in its process. */
@RunWith(HostRunner.class)
public class ToolkitStartTest {

    @Test
    public void startHoldsTheAppAndTracksTheLatestActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, Toolkit.getApplication());
        assertSame(app, Toolkit.getApplicationContext());
        assertTrue("a .inner package runs in test mode", Toolkit.isTestMode());
        // DeviceId started and stored its id.
        assertEquals(DeviceId.getDeviceId(app), app.getSharedPreferences("_lib_tools_devices", Context.MODE_PRIVATE).getString("device_id", null));

        // The first activity is created only so that the later one must replace it as the tracked
        // activity.
        Robolectric.buildActivity(Activity.class).create();
        Activity latest = Robolectric.buildActivity(Activity.class).create().get();
        assertSame(latest, Toolkit.getActivity());
    }
}
