/*
 * Watches the DNS servers of the VPN network and tells registered callbacks whether any of them
 * appears in SECURE_DNS_SERVERS. The enabled flag is persisted through AppPreferenceManager.
 * Enabling registers a ConnectivityManager callback for VPN transports, and disabling unregisters
 * it. A check runs in three cases: when protection starts with a known VPN network, when
 * setVpnNetwork supplies one while enabled, and when that same network's link properties change.
 * Each check writes a connection-log entry, and a detected leak also logs an analytics event.
 */
package com.taldelio.app.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DNSLeakProtection {
    private static final String TAG = "DNSLeakProtection";

    // Known secure DNS servers
    private static final String[] SECURE_DNS_SERVERS = {
        "1.1.1.1",         // Cloudflare
        "1.0.0.1",         // Cloudflare
        "8.8.8.8",         // Google
        "8.8.4.4",         // Google
    };

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final ConnectionLog connectionLog;
    private final Analytics analytics;
    private final List<DNSLeakCallback> callbacks;
    private final ConnectivityManager connectivityManager;

    private boolean isEnabled;
    /**
     * Set only through setVpnNetwork; the link-property callback ignores every other VPN network,
     * so nothing is checked until this is set.
     */
    private Network vpnNetwork;
    /**
     * Non-null only while registered; stopProtection clears it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public interface DNSLeakCallback {
        void onDNSLeakDetected();
        void onDNSSecured();
    }

    /**
     * Only the application context is kept. The stored flag is read here, and the network callback
     * is registered here when the stored flag is enabled, or later when setEnabled switches it on.
     */
    public DNSLeakProtection(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = AppPreferenceManager.getInstance(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callbacks = new ArrayList<>();

        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isDNSLeakProtectionEnabled();
        if (isEnabled) {
            startProtection();
        }
    }

    public void setEnabled(boolean enabled) {
        // A call with the current value does nothing: no preference write, no log entry and no
        // change to the registration.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            preferenceManager.setDNSLeakProtectionEnabled(enabled);

            if (enabled) {
                startProtection();
            } else {
                stopProtection();
            }

            connectionLog.addLog(LogEntry.Type.INFO, "DNS Leak Protection " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("dns_leak_protection_toggled", String.valueOf(enabled));
        }
    }

    public void addCallback(DNSLeakCallback callback) {
        // Duplicates are detected by equals, so a listener is notified only once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DNSLeakCallback callback) {
        callbacks.remove(callback);
    }

    public void setVpnNetwork(Network network) {
        this.vpnNetwork = network;
        // A null network clears the field without a check; while protection is disabled, the
        // network is simply stored for when it starts.
        if (isEnabled && network != null) {
            verifyDNSServers(network);
        }
    }

    private void startProtection() {
        if (vpnNetwork != null) {
            verifyDNSServers(vpnNetwork);
        }

        // Register for network callbacks to monitor changes
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                // vpnNetwork is read when the callback fires, so a network set later through
                // setVpnNetwork is picked up without registering again.
                if (network.equals(vpnNetwork)) {
                    verifyDNSServers(network);
                }
            }
        };
        // The request matches networks with VPN transport. NOT_VPN is removed because a new
        // request includes that capability by default, and no VPN network has it.
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void verifyDNSServers(Network network) {
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        // Without link properties, for example once the network is gone, no callback is told and
        // nothing is logged.
        if (linkProperties == null) {
            return;
        }

        // Secure if at least one configured DNS server is a known secure one
        boolean isSecure = false;
        for (InetAddress dns : linkProperties.getDnsServers()) {
            String dnsAddress = dns.getHostAddress();
            for (String secureServer : SECURE_DNS_SERVERS) {
                if (dnsAddress.equals(secureServer)) {
                    isSecure = true;
                    break;
                }
            }
            // The inner break only leaves the list loop; this one stops scanning further DNS
            // servers after the first match.
            if (isSecure) {
                break;
            }
        }

        if (!isSecure) {
            notifyDNSLeakDetected();
            connectionLog.addLog(LogEntry.Type.WARNING, "Insecure DNS servers detected");
            analytics.logEvent("dns_leak_detected");
        } else {
            notifyDNSSecured();
            connectionLog.addLog(LogEntry.Type.INFO, "DNS servers verified as secure");
        }
    }

    private void notifyDNSLeakDetected() {
        // Callbacks run synchronously, in registration order, on whichever thread called
        // verifyDNSServers.
        for (DNSLeakCallback callback : callbacks) {
            callback.onDNSLeakDetected();
        }
    }

    private void notifyDNSSecured() {
        for (DNSLeakCallback callback : callbacks) {
            callback.onDNSSecured();
        }
    }

    private void stopProtection() {
        // Unregister network callbacks
        if (networkCallback != null) {
            // Guarded by the null check because unregistering a callback that is not registered
            // throws IllegalArgumentException.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
