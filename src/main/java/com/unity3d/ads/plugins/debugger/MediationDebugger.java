package com.unity3d.ads.plugins.debugger;

import android.app.Activity;

import com.unity3d.ads.plugins.bridge.DebuggerMessageProtocolImpl;

import java.lang.ref.WeakReference;

/**
 * Keeps what the mediation debugger works with: the activity, the test mode and its way to Unity.
 */
public final class MediationDebugger {

    private static final MediationDebugger INSTANCE = new MediationDebugger();

    private WeakReference<Activity> mActivity;

    private boolean mTestMode;

    private DebuggerMessageProtocolImpl mMessageProtocol;

    private MediationDebugger() {
    }

    public static MediationDebugger getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Activity activity, boolean testMode, DebuggerMessageProtocolImpl messageProtocol) {
        // Held weakly, so a finished activity can still be collected.
        mActivity = new WeakReference<>(activity);
        mTestMode = testMode;
        mMessageProtocol = messageProtocol;
    }
}
