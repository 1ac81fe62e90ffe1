/*
 * Keeps a static set of connectivity listeners and starts platform monitoring when the first one
 * is added. It stops monitoring when the set empties or stopAll is called. On start it seeds a
 * three-state connected flag from the active network, then registers ConnectivityChangeReceiver
 * below API 21 or ConnectivityNetworkCallback otherwise. connected() and disconnected() receive
 * state changes: each drops an event that matches the stored state and passes the rest to every
 * listener.
 */
package com.lanbelor.plugins.toolkit.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lanbelor.plugins.toolkit.core.Toolkit;
import com.lanbelor.plugins.toolkit.log.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectivityMonitor {
    /**
     * Created lazily on first add and backed by a ConcurrentHashMap, so listeners can be added or
     * removed while an event loop iterates it without a ConcurrentModificationException.
     */
    private static Set<IConnectivityListener> _listeners;
    /**
     * Guards start and stop so that repeated status updates register or unregister only once.
     */
    private static boolean _listening;

    public static void addListener(IConnectivityListener listener) {
        if (_listeners == null)
            _listeners = Collections.newSetFromMap(new ConcurrentHashMap<IConnectivityListener, Boolean>());
        _listeners.add(listener);
        updateListeningStatus();
    }

    public static void removeListener(IConnectivityListener listener) {
        if (_listeners == null) return;
        _listeners.remove(listener);
        updateListeningStatus();
    }

    public static void stopAll() {
        _listeners = null;
        updateListeningStatus();
    }

    private static void updateListeningStatus() {
        // Both a null set after stopAll and an empty set after the last removal stop monitoring.
        if (_listeners == null || _listeners.isEmpty()) {
            stopListening();
        } else {
            startListening();
        }
    }

    private static void startListening() {
        if (_listening) return;
        _listening = true;
        // The state is seeded first, so a first callback that matches the current network is
        // dropped by the duplicate checks in connected() and disconnected().
        initConnectionStatus();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            ConnectivityChangeReceiver.register();
        else
            ConnectivityNetworkCallback.register();
    }

    private static void stopListening() {
        if (!_listening) return;
        _listening = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            ConnectivityChangeReceiver.unregister();
        else
            ConnectivityNetworkCallback.unregister();
    }

    /**
     * 判断当前网络是否连接
     * 0 失败
     * 1 成功
     * -1 没有初始化
     */
    private static int _connected = -1;

    private static void initConnectionStatus() {
        ConnectivityManager manager = (ConnectivityManager) Toolkit.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without the service the flag keeps its previous value, which is -1 on a first start, so
        // the next event of either kind is delivered.
        if (manager == null) {
            return;
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            _connected = 1;
        } else {
            _connected = 0;
        }
    }

    public static void connected() {
        // Repeated connect events are ignored. The state is set to 1 with the event, so the next
        // disconnect is heard even when the active network had not yet reported connected.
        if (_connected == 1) return;
        _connected = 1;
        Logger.d("ConnectivityMonitor=>Connectivity change: connected");
        if (_listeners != null)
            for (IConnectivityListener listener : _listeners) {
                listener.OnConnected();
            }
    }

    public static void disconnected() {
        // Mirrors connected(): a second disconnect in a row is dropped.
        if (_connected == 0) return;
        _connected = 0;
        Logger.d("ConnectivityMonitor=>Connectivity change: disconnected");
        if (_listeners != null)
            for (IConnectivityListener listener : _listeners)
                listener.OnDisconnected();
    }

    public static void connectionStatusChanged() {
        Logger.d("ConnectivityMonitor=>Connectivity change: connectionStatusChanged");
    }
}
