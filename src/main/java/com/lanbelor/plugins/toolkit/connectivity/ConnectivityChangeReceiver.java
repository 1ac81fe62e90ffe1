/*
 * For devices below API 21, a single receiver is registered on the application context for the
 * connectivity broadcast. On each broadcast it checks the active network and tells
 * ConnectivityMonitor whether that network is connected.
 */
package com.lanbelor.plugins.toolkit.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanbelor.plugins.toolkit.core.Toolkit;

/**
 * Below API 21: hands the connectivity-change broadcast to ConnectivityMonitor.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static Context _context;
    private static ConnectivityChangeReceiver _receiver;

    static synchronized void register() {
        // A second register while a receiver is held does nothing, so at most one receiver is ever
        // registered.
        if (_receiver != null) return;
        _context = Toolkit.getApplicationContext();
        _receiver = new ConnectivityChangeReceiver();
        _context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static synchronized void unregister() {
        if (_receiver == null) return;
        // The context that registered the receiver is kept, so that unregister uses that same
        // context.
        _context.unregisterReceiver(_receiver);
        _receiver = null;
        _context = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity manager, no active network, or a network that is not connected
        // all count as disconnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            ConnectivityMonitor.connected();
        } else {
            ConnectivityMonitor.disconnected();
        }
    }
}
