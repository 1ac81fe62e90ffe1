/*
 * Once init has set the analytics instance, startObserveTimeChanged registers one receiver for
 * both time and time zone change broadcasts, and each broadcast logs a lib_time_changed event
 * stamped with the current time in milliseconds; stopObserveTimeChanged unregisters it.
 */
package com.dorrinex.analysis.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports changes of the device's time and time zone to analytics while they are observed.
 */
public class Reporter {

    private static FirebaseAnalytics sAnalytics;

    private static BroadcastReceiver sTimeChangedReceiver;

    public static void init(Context context) {
        sAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized void startObserveTimeChanged(Context context) {
        sTimeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle params = new Bundle();
                params.putLong("lib_event_timestamp", System.currentTimeMillis());
                // sAnalytics is read only when a broadcast arrives, so init must have run before
                // the first time change.
                sAnalytics.logEvent("lib_time_changed", params);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(sTimeChangedReceiver, filter);
    }

    public static synchronized void stopObserveTimeChanged(Context context) {
        // With no receiver held, stopping does nothing, so calling it twice is harmless.
        if (sTimeChangedReceiver == null) return;
        context.unregisterReceiver(sTimeChangedReceiver);
        // Cleared so that a later stop does not unregister the same receiver a second time.
        sTimeChangedReceiver = null;
    }
}
