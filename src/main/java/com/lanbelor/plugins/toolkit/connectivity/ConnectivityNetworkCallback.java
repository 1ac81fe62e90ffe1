/*
 * From API 21, registers one network callback with the connectivity service and passes available,
 * lost and capability-change events to ConnectivityMonitor. Register and unregister are
 * synchronized, and each does nothing when it has already been done.
 */
package com.lanbelor.plugins.toolkit.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.lanbelor.plugins.toolkit.core.Toolkit;

/**
 * From API 21: hands the system's network events to ConnectivityMonitor.
 */
public class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback {
    private static ConnectivityManager _manager;
    private static ConnectivityNetworkCallback _callback;

    static synchronized void register() {
        if (_callback != null) return;
        ConnectivityManager manager = (ConnectivityManager) Toolkit.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing is registered and both fields stay null, so a
        // later register tries again.
        if (manager == null) return;
        _manager = manager;
        _callback = new ConnectivityNetworkCallback();
        _manager.registerNetworkCallback(new NetworkRequest.Builder().build(), _callback);
    }

    static synchronized void unregister() {
        if (_callback == null) return;
        _manager.unregisterNetworkCallback(_callback);
        _callback = null;
        _manager = null;
    }

    @Override
    public void onAvailable(Network network) {
        ConnectivityMonitor.connected();
    }

    /**
     * Calls arrive per network, so disconnected can be reported for one network while another is
     * still up.
     */
    @Override
    public void onLost(Network network) {
        ConnectivityMonitor.disconnected();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Capability changes go to connectionStatusChanged rather than to connected or
        // disconnected.
        ConnectivityMonitor.connectionStatusChanged();
    }
}
