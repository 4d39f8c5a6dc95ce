/*
 * Registers a connectivity callback for Wi-Fi and cellular networks. While the kill switch is on
 * and a listener is set, each network arrival or capability change checks whether the system's
 * active network carries VPN transport, and the listener is told when it does not. The kill switch
 * flag is read from preferences once at construction and written back by setKillSwitchEnabled,
 * which also runs the same check at once when switched on. start and stop pair up around the
 * isRegistered flag, so network events only arrive between them.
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

/**
 * Watches Wi-Fi and cellular networks. While the kill switch is on and a callback is set, it
 * reports through onUnsecureNetwork when a network event finds the active network without VPN
 * transport.
 */
public class NetworkSecurity {
    private static final String TAG = "NetworkSecurity";
    
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    
    /**
     * Cached copy of the stored preference. It is read once in the constructor and afterwards
     * changes only through setKillSwitchEnabled, which also persists it.
     */
    private boolean isKillSwitchEnabled;
    private final NetworkCallback networkCallback;
    
    private NetworkSecurityCallback callback;
    /**
     * Guards start and stop, because ConnectivityManager rejects registering the same callback
     * twice and unregistering one that is not registered.
     */
    private boolean isRegistered;
    
    public interface NetworkSecurityCallback {
        void onUnsecureNetwork();
    }
    
    public NetworkSecurity(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkCallback = new NetworkCallback();
        this.isKillSwitchEnabled = preferenceManager.isKillSwitchEnabled();
    }
    
    public void start() {
        if (!isRegistered) {
            // Transport types added to one request are alternatives, so this matches any network
            // with Wi-Fi or cellular transport. A VPN network alone does not match, which is why
            // checks look at the active network instead.
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
            
            // With no handler given, the callback runs on a ConnectivityManager thread, so
            // onUnsecureNetwork can reach the listener off the caller's thread.
            connectivityManager.registerNetworkCallback(request, networkCallback);
            isRegistered = true;
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Network security monitoring started",
                "Kill switch: " + (isKillSwitchEnabled ? "enabled" : "disabled")
            );
        }
    }
    
    public void stop() {
        if (isRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            isRegistered = false;
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Network security monitoring stopped"
            );
        }
    }
    
    public void setKillSwitchEnabled(boolean enabled) {
        if (isKillSwitchEnabled != enabled) {
            isKillSwitchEnabled = enabled;
            preferenceManager.setKillSwitchEnabled(enabled);
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Kill switch " + (enabled ? "enabled" : "disabled")
            );
            
            analytics.logEvent("kill_switch_toggled", String.valueOf(enabled));
            
            // Only enabling triggers an immediate check; disabling just records the change. The
            // check runs even when start has not been called.
            if (enabled && !isNetworkSecure()) {
                if (callback != null) {
                    callback.onUnsecureNetwork();
                }
            }
        }
    }
    
    /**
     * Secure means the default active network has VPN transport, whichever watched network raised
     * the event. No active network, or no capabilities for it, counts as unsecure and returns
     * false.
     */
    private boolean isNetworkSecure() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
    
    /**
     * A lost network (connected false) does nothing. For an arrival, the passed network's
     * capabilities only serve to drop a network that is already gone (null); the verdict comes
     * from the active network through isNetworkSecure.
     */
    private void handleNetworkChange(Network network, boolean connected) {
        if (isKillSwitchEnabled && callback != null) {
            if (connected) {
                NetworkCapabilities capabilities = 
                    connectivityManager.getNetworkCapabilities(network);
                    
                if (capabilities == null) {
                    return;
                }
                
                boolean isSecure = isNetworkSecure();
                if (!isSecure) {
                    connectionLog.addLog(
                        LogEntry.Type.WARNING,
                        "Unsecure network detected",
                        "Network will be blocked by kill switch"
                    );
                    callback.onUnsecureNetwork();
                }
            }
        }
    }
    
    public boolean isKillSwitchEnabled() {
        return isKillSwitchEnabled;
    }
    
    /**
     * One listener at a time: a new one replaces the old, and null stops all reports while
     * registration keeps running.
     */
    public void setCallback(NetworkSecurityCallback callback) {
        this.callback = callback;
    }
    
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            handleNetworkChange(network, true);
        }
        
        @Override
        public void onLost(Network network) {
            handleNetworkChange(network, false);
        }
        
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            // The watched network never carries VPN transport, so the active network is checked
            // instead. Unlike onAvailable this path logs nothing, and it can fire repeatedly for
            // one network as its capabilities change.
            if (isKillSwitchEnabled && callback != null) {
                boolean isSecure = isNetworkSecure();
                if (!isSecure) {
                    callback.onUnsecureNetwork();
                }
            }
        }
    }
}
