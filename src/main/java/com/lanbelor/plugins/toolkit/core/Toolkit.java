/*
 * Holds process-wide Android handles for the plugin: the application context, the Application, the
 * most recently created Activity, and a test-mode flag. getApplication returns non-null only after
 * init has run, and init also registers activity tracking and triggers device id setup through
 * DeviceId.init. getActivity falls back to Unity's current activity when no tracked one is still
 * alive.
 */
package com.lanbelor.plugins.toolkit.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class Toolkit {
    private static WeakReference<Activity> sActivityWeakReference;
    private static Context sApplicationContext;
    private static Application sApplication;
    private static boolean isTestMode;
    private static boolean isInit;

    private Toolkit() {
    }

    public static synchronized void init(Context context) {
        // Together with the synchronized method, this flag makes later calls return at once, so
        // only the first context passed in is used.
        if (isInit) return;
        isInit = true;
        sApplicationContext = context.getApplicationContext();
        // The cast throws ClassCastException if the application context is not an Application.
        sApplication = (Application) sApplicationContext;
        sApplication.registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sActivityWeakReference = new WeakReference<>(activity);
            }
        });

        ApplicationInfo appInfo = context.getApplicationInfo();
        String packageName = context.getPackageName();
        // For example, a package named com.example.game.inner counts as test mode even in a
        // non-debuggable build.
        if (packageName.endsWith(".inner")) {
            isTestMode = true;
        } else {
            isTestMode = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        // Runs synchronously on the caller's thread, including the preference read and the
        // identifier lookups.
        DeviceId.init(sApplicationContext);
    }

    public static Context getApplicationContext() {
        if (sApplicationContext == null) {
            Activity activity = getActivity();
            if (activity != null) {
                sApplicationContext = activity.getApplicationContext();
            }
        }
        return sApplicationContext;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static boolean isTestMode() {
        return isTestMode;
    }

    public static Activity getActivity() {
        //如果一个对象只具有弱引用，那么在垃圾回收器线程调度运行时就会回收这个对象的内存。
       Activity resultActivity = null;
        if (sActivityWeakReference != null) {
            resultActivity = sActivityWeakReference.get();
        }
        if (resultActivity == null) {
            resultActivity = UnityPlayer.currentActivity;
        }
        return resultActivity;
    }


}
