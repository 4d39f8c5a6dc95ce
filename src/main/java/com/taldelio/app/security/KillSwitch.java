/*
 * Watches a VPN network and, while the kill switch is both enabled and active, listens for
 * connectivity changes. Losing the VPN, or losing its VPN transport, marks traffic as blocked and
 * tells listeners; the VPN becoming available again marks traffic as unblocked. isEnabled is the
 * saved user preference, isActive is set by activate and deactivate, and the network callback is
 * registered only while both are true. setVpnNetwork must be called before any event can match,
 * because every callback compares against that network. An AtomicBoolean makes each block or
 * unblock transition log, report analytics and notify listeners once.
 */
package com.taldelio.app.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class KillSwitch {
    private static final String TAG = "KillSwitch";
    
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private final List<KillSwitchCallback> callbacks;
    /**
     * Shared between the connectivity callback and callers; compareAndSet lets each transition run
     * only once.
     */
    private final AtomicBoolean isBlocking;
    private boolean isEnabled;
    private boolean isActive;
    /**
     * Null until setVpnNetwork is called; while it is null, no callback event matches.
     */
    private Network vpnNetwork;

    public interface KillSwitchCallback {
        void onTrafficBlocked();
        void onTrafficUnblocked();
        void onVpnDisconnected();
    }

    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // Only the tracked VPN network matters, and other networks becoming available are
            // ignored.
            if (network.equals(vpnNetwork)) {
                unblockTraffic();
            }
        }

        @Override
        public void onLost(Network network) {
            if (network.equals(vpnNetwork)) {
                // Blocking first means listeners receive onTrafficBlocked before
                // onVpnDisconnected.
                blockTraffic();
                notifyVpnDisconnected();
            }
        }

        @Override
        public void onCapabilitiesChanged(
                Network network,
                NetworkCapabilities capabilities) {
            if (network.equals(vpnNetwork)) {
                // A VPN network that drops its VPN transport is blocked like a loss, but without
                // the disconnect notice.
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    blockTraffic();
                }
            }
        }
    }

    public KillSwitch(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = AppPreferenceManager.getInstance(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.connectivityManager = (ConnectivityManager) 
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkCallback = new NetworkCallbackImpl();
        this.callbacks = new ArrayList<>();
        this.isBlocking = new AtomicBoolean(false);
        
        // Only the enable flag is read; the kill switch starts inactive with no callback
        // registered.
        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isKillSwitchEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            preferenceManager.setKillSwitchEnabled(enabled);
            
            // Enabling while inactive only saves the flag, and activate registers later. Disabling
            // always unregisters, and unregisterNetworkCallback tolerates the case where nothing
            // was registered.
            if (enabled && isActive) {
                registerNetworkCallback();
            } else if (!enabled) {
                unregisterNetworkCallback();
            }
            
            connectionLog.addLog(LogEntry.Type.INFO, 
                "Kill switch " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("kill_switch_toggled", String.valueOf(enabled));
        }
    }

    public void addCallback(KillSwitchCallback callback) {
        // Duplicate listeners are ignored, so each is notified once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(KillSwitchCallback callback) {
        callbacks.remove(callback);
    }

    public void activate() {
        if (!isActive) {
            isActive = true;
            
            // Activating while disabled only marks the kill switch active; a later
            // setEnabled(true) registers the callback.
            if (isEnabled) {
                registerNetworkCallback();
            }
            
            connectionLog.addLog(LogEntry.Type.INFO, "Kill switch activated");
            analytics.logEvent("kill_switch_activated");
        }
    }

    public void deactivate() {
        if (isActive) {
            isActive = false;
            
            // isBlocking is not reset here, so a blocked state remains until the VPN becomes
            // available while the callback is registered.
            unregisterNetworkCallback();
            
            connectionLog.addLog(LogEntry.Type.INFO, "Kill switch deactivated");
            analytics.logEvent("kill_switch_deactivated");
        }
    }

    private void registerNetworkCallback() {
        // Transport types in one request are alternatives, so VPN, cellular or Wi-Fi networks
        // qualify; removing NOT_VPN keeps VPN networks from being filtered out by the default
        // request.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
            
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterNetworkCallback() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException ignored) {
            // Network callback was not registered
        }
    }

    private void blockTraffic() {
        // Proceeds only on the false-to-true transition, so repeated losses log and notify once.
        if (isBlocking.compareAndSet(false, true)) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                if (network != null && !network.equals(vpnNetwork)) {
                    // bindProcessToNetwork(null) clears any process binding so default routing
                    // applies, and it runs once for each non-VPN network.
                    connectivityManager.bindProcessToNetwork(null);
                }
            }
            
            connectionLog.addLog(LogEntry.Type.WARNING, 
                "Network traffic blocked by kill switch");
            analytics.logEvent("kill_switch_blocked");
            notifyTrafficBlocked();
        }
    }

    private void unblockTraffic() {
        // Proceeds only on the true-to-false transition, so onAvailable without an earlier block
        // does nothing.
        if (isBlocking.compareAndSet(true, false)) {
            // Restore normal network routing
            connectivityManager.bindProcessToNetwork(null);
            
            connectionLog.addLog(LogEntry.Type.INFO, "Network traffic unblocked");
            analytics.logEvent("kill_switch_unblocked");
            notifyTrafficUnblocked();
        }
    }

    private void notifyTrafficBlocked() {
        // Listeners run on whatever thread delivered the connectivity event.
        for (KillSwitchCallback callback : callbacks) {
            callback.onTrafficBlocked();
        }
    }

    private void notifyTrafficUnblocked() {
        for (KillSwitchCallback callback : callbacks) {
            callback.onTrafficUnblocked();
        }
    }

    private void notifyVpnDisconnected() {
        for (KillSwitchCallback callback : callbacks) {
            callback.onVpnDisconnected();
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setVpnNetwork(Network network) {
        // Registration does not change here; the new network is compared on the next callback
        // event.
        this.vpnNetwork = network;
    }
}
