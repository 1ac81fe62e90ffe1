/*
 * Callback pair that ConnectivityMonitor invokes on connect and disconnect changes.
 */
package com.lanbelor.plugins.toolkit.connectivity;

public interface IConnectivityListener {
    void OnConnected();
    void OnDisconnected();
}
