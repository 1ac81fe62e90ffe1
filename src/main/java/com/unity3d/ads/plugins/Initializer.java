/*
 * Base class for an ad platform's start-up, where subclasses supply the platform-specific
 * initialization, client creation and Platform descriptor. initialize(appKey, callback) queues the
 * callback. On the first call it marks the state as initializing and runs the subclass start-up on
 * the UI thread with the current activity. Callers that arrive while start-up runs stay queued,
 * and later callers get the stored outcome. dispatchInitializedCallback records that outcome and
 * then calls and clears the queued callbacks on the UI thread.
 */
package com.unity3d.ads.plugins;

import android.app.Activity;

import com.unity3d.ads.plugins.base.IAdClient;
import com.unity3d.ads.plugins.base.IUnityCallback;
import com.unity3d.ads.plugins.core.Platform;
import com.unity3d.ads.plugins.utils.L;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Initializer {

    /**
     * Callbacks waiting for the start-up outcome; the list is emptied after each dispatch.
     */
    private final List<InitializedCallback> mInitializedCallbacks = new CopyOnWriteArrayList<InitializedCallback>();

    private static final int NONE = 0;

    private static final int INITIALIZING = 1;

    private static final int INITIALIZED_SUCCESS = 2;

    private static final int INITIALIZED_FAILED = 3;

    /**
     * 初始化状态标识
     */
    private int mInitializeState = NONE;

    protected abstract void initialize(Activity act, String appKey, InitializedCallback callback);

    protected abstract IAdClient createClientImpl(int adType, IUnityCallback delegate);

    public abstract Platform Platform();

    public final synchronized void initialize(String appKey, InitializedCallback callback) {
        L.i(String.format("广告平台初始化：%s {AppKey = %s}", Platform().platformName, appKey));
        addInitializedCallback(callback);

        switch (mInitializeState) {
            case NONE:
                mInitializeState = INITIALIZING;

                final Activity act = PluginManager.getCurrentActivity();
                if (act == null) {
                    // With no current activity, start-up cannot run, so failure is recorded and
                    // every later call also gets false.
                    dispatchInitializedCallback(false);
                } else {

                    Handler.runOnUiThread(()->{
                        // The subclass reports its result through this lambda, which hands it to
                        // dispatchInitializedCallback.
                        initialize(act, appKey, success-> dispatchInitializedCallback(success));
                    });
                }
                break;
            case INITIALIZING:
                // Start-up is already in progress, so the callback queued above is served when
                // that start-up reports back.
                break;
            case INITIALIZED_SUCCESS:
                dispatchInitializedCallback(true);
                break;
            case INITIALIZED_FAILED:
                dispatchInitializedCallback(false);
                break;
            default:
                throw new IllegalStateException("Unknown initialize state: " + mInitializeState);
        }
    }

    public final IAdClient createClient(int adType, IUnityCallback delegate) {
        return createClientImpl(adType, delegate);
    }

    private synchronized void addInitializedCallback(InitializedCallback callback) {
        if (callback != null) {
            mInitializedCallbacks.add(callback);
        }
    }

    protected synchronized void dispatchInitializedCallback(boolean success) {
        // The state is set before the queued callbacks run, so an initialize call made in the
        // meantime takes the success or failure branch.
        mInitializeState = success ? INITIALIZED_SUCCESS : INITIALIZED_FAILED;

        Handler.runOnUiThread(()->{
            synchronized (Initializer.this) {
                for (InitializedCallback callback : mInitializedCallbacks) {
                    callback.OnInitialized(success);
                    L.d(String.format("广告平台初始化%s：%s", success ? "成功" : "失败", Platform().platformName));
                }
                // Clearing after the loop keeps a later dispatch from calling these callbacks a
                // second time.
                mInitializedCallbacks.clear();
            }
        });
    }
}
