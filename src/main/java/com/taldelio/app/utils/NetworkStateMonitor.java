/*
 * Adapts the parent monitor's single state listener into a two-method listener. Each reported
 * state goes to available or lost by its isConnected flag, and monitoring starts right after the
 * listener is installed.
 */
package com.taldelio.app.utils;

import android.content.Context;

/**
 * Reports the network coming and going as two plain callbacks, built on the state tracking of
 * network.NetworkMonitor. Like that class, it notifies on the main thread and only when the state
 * changes, so a switch from Wi-Fi to mobile data reports available again.
 */
public class NetworkStateMonitor extends com.taldelio.app.network.NetworkMonitor {

    public interface NetworkStateListener {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    public NetworkStateMonitor(Context context) {
        super(context);
    }

    public void startMonitoring(NetworkStateListener listener) {
        // Installed before startMonitoring so the very first state report already reaches the
        // caller.
        setListener(state -> {
            if (state.isConnected) {
                listener.onNetworkAvailable();
            } else {
                listener.onNetworkLost();
            }
        });
        startMonitoring();
    }
}
