/*
 * Application subclass that, at process start, stores itself as a static context, sets up
 * preference storage, Firebase analytics identity and version tracking, and starts the reporter's
 * time-change observation, which onTerminate stops again. The analytics setup reads the preference
 * store, so that store must be initialized before it runs.
 */
package com.dorrinex.analysis.appusage;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorrinex.bi.NetUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbelor.plugins.toolkit.device.core.DeviceId;
import com.lanbelor.plugins.toolkit.utils.MD5Util;

public class UnityAppContext extends Application {
    private static final String AmazonPrefix = "amazon.";

    private static UnityAppContext sContext;

    public void onCreate() {
        super.onCreate();
        // Assigned before the other initializers so that code they run can already reach the
        // context through getAppContext.
        UnityAppContext.sContext = this;
        PreferenceDataStore.initialized(this);
        AnalyticsDefault();
        AppVersion.initialized(this);
        Reporter.init(this);
        Reporter.startObserveTimeChanged(this);
    }

    @Override
    public void onTerminate() {
        Reporter.stopObserveTimeChanged(this);
        super.onTerminate();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static UnityAppContext getAppContext() {
        return sContext;
    }


    /// 设置config参数
    private void AnalyticsDefault() {
        FirebaseApp.initializeApp(this);

        // 设置Analytics User ID
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);

        // The device id becomes the user id for both Analytics and Crashlytics; when it is empty,
        // neither is set.
        String deviceId = DeviceId.getDeviceId(this);
        if (!TextUtils.isEmpty(deviceId)) {
            analytics.setUserId(deviceId);

            try {
                // Any Error raised by Crashlytics is caught so that startup continues.
                FirebaseCrashlytics.getInstance().setUserId(deviceId);
            } catch (Error e) {
            }
        }
        // 获取amazon adId
        String packageName = getPackageName();
        // Only packages whose name begins with the amazon prefix report the hashed ad id; if there
        // is no ad id or hashing throws, the literal default is sent as is.
        if (packageName != null && packageName.startsWith(UnityAppContext.AmazonPrefix)) {
            String amazonAdId = DeviceId.getAmazonAdId(this);
            String amazonUserId = "00000000-0000-0000-0000-000000000000";
            if (!TextUtils.isEmpty(amazonAdId)) {
                try {
                    amazonUserId = MD5Util.MD5(amazonAdId);
                } catch (Exception e) {
                }
            }
            analytics.setUserProperty("lib_md5_userid", amazonUserId);
            Log.i("UnityAppContext", "Set amazon adId => " + amazonUserId);
        }

        // 检查是否是第一次打开
        final int lastVersionCode = PreferenceDataStore.getLastInstallVersionCode();
        // A negative stored version code counts as a first launch and logs the first-open event
        // with the network type and the current time.
        if (lastVersionCode < 0) {
            Bundle params = new Bundle();
            params.putString("lib_net_status", NetUtil.getNetTypeName(this));
            params.putLong("lib_event_timestamp", System.currentTimeMillis());
            analytics.logEvent("lib_app_first_open", params);
        }
    }
}
