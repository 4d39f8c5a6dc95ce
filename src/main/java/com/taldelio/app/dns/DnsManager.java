/*
 * Keeps three persisted DNS toggles and a list of candidate servers, and picks the candidate whose
 * reachability probe returns fastest. The list is DEFAULT_DNS_SERVERS, with the user's custom
 * servers placed in front when custom DNS is on. It is rebuilt and probed again at construction,
 * when the custom toggle flips, and when a custom server is added or removed while that toggle is
 * on. Probing runs on one background thread over a snapshot of the list, so the selection callback
 * arrives on that thread. Every other callback fires synchronously inside the method that caused
 * it. Each toggle or list change also writes the preference, an analytics event and a
 * connection-log entry.
 */
package com.taldelio.app.dns;

import android.content.Context;
import android.os.Bundle;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Manages DNS settings and DNS server selection for VPN connections.
 */
public class DnsManager {
    private static final String TAG = "DnsManager";

    // DNS timeouts
    private static final long DNS_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);

    // Default public DNS servers
    private static final String[] DEFAULT_DNS_SERVERS = {
        "8.8.8.8",        // Google DNS
        "1.1.1.1",        // Cloudflare DNS
        "9.9.9.9",        // Quad9 DNS
        "208.67.222.222"  // OpenDNS
    };

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final ConnectionLog connectionLog;
    private final Analytics analytics;
    /**
     * A single thread, so probe runs queued by quick successive changes execute one after another
     * in submission order.
     */
    private final ExecutorService executor;
    private final List<DnsCallback> callbacks;
    /**
     * The working list of candidates, with custom servers first when enabled; the probe thread
     * reads a copy of it, not this list.
     */
    private final List<String> dnsServers;
    /**
     * Mirrors the persisted custom list and stays loaded even while custom DNS is off, so the list
     * survives toggling.
     */
    private final List<String> customDnsServers;

    private boolean isCustomDnsEnabled;
    private boolean isDnsCacheEnabled;
    private boolean isDnsOverHttpsEnabled;
    /**
     * Null until the first probe finds a server. It is written from the executor thread and keeps
     * its old value when no probe succeeds.
     */
    private String currentDnsServer;

    public interface DnsCallback {
        void onCustomDnsStateChanged(boolean enabled);
        void onDnsCacheStateChanged(boolean enabled);
        void onDnsOverHttpsStateChanged(boolean enabled);
        void onDnsServerAdded(String server);
        void onDnsServerRemoved(String server);
        void onDnsServerSelected(String server, long pingTime);
    }

    public DnsManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = AppPreferenceManager.getInstance(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.executor = Executors.newSingleThreadExecutor();
        this.callbacks = new ArrayList<>();
        this.dnsServers = new ArrayList<>();
        this.customDnsServers = new ArrayList<>();

        loadConfiguration();
    }

    /**
     * Load DNS configuration from preferences.
     */
    private void loadConfiguration() {
        // The flags must be read before loadDnsServers, which uses isCustomDnsEnabled to decide
        // whether custom servers go first.
        isCustomDnsEnabled = preferenceManager.isCustomDnsEnabled();
        isDnsCacheEnabled = preferenceManager.isDnsCacheEnabled();
        isDnsOverHttpsEnabled = preferenceManager.isDnsOverHttpsEnabled();

        loadDnsServers();
        selectBestDnsServer();
    }

    /**
     * Load DNS servers from preferences.
     */
    private void loadDnsServers() {
        dnsServers.clear();
        dnsServers.addAll(Arrays.asList(DEFAULT_DNS_SERVERS));

        customDnsServers.clear();
        customDnsServers.addAll(preferenceManager.getCustomDnsServers());

        if (isCustomDnsEnabled) {
            // Inserted at index 0 so custom entries come before the defaults; since the probe
            // keeps the earlier server on equal times, they win ties.
            dnsServers.addAll(0, customDnsServers);
        }
    }

    /**
     * Set custom DNS enabled state.
     */
    public void setCustomDnsEnabled(boolean enabled) {
        // Does nothing when the value is unchanged. Otherwise the probe is queued before listeners
        // are notified, but it finishes later on the executor.
        if (isCustomDnsEnabled != enabled) {
            isCustomDnsEnabled = enabled;
            preferenceManager.setCustomDnsEnabled(enabled);
            loadDnsServers();
            selectBestDnsServer();

            Bundle params = new Bundle();
            params.putString("enabled", String.valueOf(enabled));
            analytics.logEvent("custom_dns_toggled", params);

            connectionLog.addLog(LogEntry.Type.INFO,
                "Custom DNS " + (enabled ? "enabled" : "disabled"));

            notifyCustomDnsStateChanged(enabled);
        }
    }

    /**
     * Set DNS cache enabled state.
     */
    public void setDnsCacheEnabled(boolean enabled) {
        // Only persists, logs and notifies; the candidate list and the current selection are
        // untouched.
        if (isDnsCacheEnabled != enabled) {
            isDnsCacheEnabled = enabled;
            preferenceManager.setDnsCacheEnabled(enabled);

            Bundle params = new Bundle();
            params.putString("enabled", String.valueOf(enabled));
            analytics.logEvent("dns_cache_toggled", params);

            connectionLog.addLog(LogEntry.Type.INFO,
                "DNS cache " + (enabled ? "enabled" : "disabled"));

            notifyDnsCacheStateChanged(enabled);
        }
    }

    /**
     * Set DNS over HTTPS enabled state.
     */
    public void setDnsOverHttpsEnabled(boolean enabled) {
        // Like the cache toggle, this neither touches the server list nor starts a probe.
        if (isDnsOverHttpsEnabled != enabled) {
            isDnsOverHttpsEnabled = enabled;
            preferenceManager.setDnsOverHttpsEnabled(enabled);

            Bundle params = new Bundle();
            params.putString("enabled", String.valueOf(enabled));
            analytics.logEvent("dns_over_https_toggled", params);

            connectionLog.addLog(LogEntry.Type.INFO,
                "DNS over HTTPS " + (enabled ? "enabled" : "disabled"));

            notifyDnsOverHttpsStateChanged(enabled);
        }
    }

    /**
     * Add custom DNS server.
     */
    public void addCustomDnsServer(String server) {
        // A server already in the list, or one that fails validation, is ignored without any log
        // entry or callback.
        if (isValidIpAddress(server) && !customDnsServers.contains(server)) {
            customDnsServers.add(server);
            // The whole list is persisted after each change, in insertion order.
            preferenceManager.setCustomDnsServers(customDnsServers);

            // While custom DNS is off, the candidates contain no custom servers, so there is
            // nothing to rebuild or probe.
            if (isCustomDnsEnabled) {
                loadDnsServers();
                selectBestDnsServer();
            }

            Bundle params = new Bundle();
            params.putString("server", server);
            analytics.logEvent("dns_server_added", params);

            connectionLog.addLog(LogEntry.Type.INFO, "Custom DNS server added", server);
            notifyDnsServerAdded(server);
        }
    }

    /**
     * Remove custom DNS server.
     */
    public void removeCustomDnsServer(String server) {
        // remove returns false for an unknown server, and then nothing is persisted, logged or
        // notified.
        if (customDnsServers.remove(server)) {
            preferenceManager.setCustomDnsServers(customDnsServers);

            if (isCustomDnsEnabled) {
                loadDnsServers();
                selectBestDnsServer();
            }

            Bundle params = new Bundle();
            params.putString("server", server);
            analytics.logEvent("dns_server_removed", params);

            connectionLog.addLog(LogEntry.Type.INFO, "Custom DNS server removed", server);
            notifyDnsServerRemoved(server);
        }
    }

    /**
     * Get list of custom DNS servers.
     */
    public List<String> getCustomDnsServers() {
        // Returns a copy, so changes made by callers do not reach the internal list.
        return new ArrayList<>(customDnsServers);
    }

    /**
     * Add DnsCallback.
     */
    public void addCallback(DnsCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Remove DnsCallback.
     */
    public void removeCallback(DnsCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Select best DNS server based on ping time.
     */
    private void selectBestDnsServer() {
        // Copied on the calling thread so that a later rebuild of dnsServers cannot change the
        // list in the middle of a probe.
        final List<String> servers = new ArrayList<>(dnsServers);
        executor.execute(() -> {
            String bestServer = null;
            long bestPing = Long.MAX_VALUE;

            for (String server : servers) {
                try {
                    long startTime = System.nanoTime();
                    InetAddress.getByName(server).isReachable((int) DNS_TIMEOUT_MS);
                    // The nanosecond difference is truncated to whole milliseconds; for example,
                    // 12,800,000 ns becomes 12 ms.
                    long pingTime = TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - startTime);

                    // Strict less-than keeps the earlier server when times are equal, so list
                    // order decides ties.
                    if (pingTime < bestPing) {
                        bestServer = server;
                        bestPing = pingTime;
                    }
                } catch (Exception e) {
                    // Server unreachable, continue with next one
                }
            }

            // When every probe throws, nothing is logged or notified, and currentDnsServer keeps
            // its previous value.
            if (bestServer != null) {
                currentDnsServer = bestServer;
                connectionLog.addLog(LogEntry.Type.INFO, "Best DNS server selected",
                    String.format("Server: %s, Latency: %dms", bestServer, bestPing));
                // Listeners receive this on the executor thread, not on the thread that changed
                // the settings.
                notifyDnsServerSelected(bestServer, bestPing);
            }
        });
    }

    /**
     * Check if IP address is valid.
     */
    private boolean isValidIpAddress(String ip) {
        try {
            // Accepts IP literals, and also any host name that resolves; resolving a name can mean
            // a network lookup on the calling thread.
            InetAddress.getByName(ip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Notify callbacks about custom DNS state change.
     */
    private void notifyCustomDnsStateChanged(boolean enabled) {
        // These notify helpers call listeners synchronously, in registration order, on the thread
        // that made the change.
        for (DnsCallback callback : callbacks) {
            callback.onCustomDnsStateChanged(enabled);
        }
    }

    /**
     * Notify callbacks about DNS cache state change.
     */
    private void notifyDnsCacheStateChanged(boolean enabled) {
        for (DnsCallback callback : callbacks) {
            callback.onDnsCacheStateChanged(enabled);
        }
    }

    /**
     * Notify callbacks about DNS over HTTPS state change.
     */
    private void notifyDnsOverHttpsStateChanged(boolean enabled) {
        for (DnsCallback callback : callbacks) {
            callback.onDnsOverHttpsStateChanged(enabled);
        }
    }

    /**
     * Notify callbacks about DNS server addition.
     */
    private void notifyDnsServerAdded(String server) {
        for (DnsCallback callback : callbacks) {
            callback.onDnsServerAdded(server);
        }
    }

    /**
     * Notify callbacks about DNS server removal.
     */
    private void notifyDnsServerRemoved(String server) {
        for (DnsCallback callback : callbacks) {
            callback.onDnsServerRemoved(server);
        }
    }

    /**
     * Notify callbacks about DNS server selection.
     */
    private void notifyDnsServerSelected(String server, long pingTime) {
        for (DnsCallback callback : callbacks) {
            callback.onDnsServerSelected(server, pingTime);
        }
    }

    /**
     * Get custom DNS enabled state.
     */
    public boolean isCustomDnsEnabled() {
        return isCustomDnsEnabled;
    }

    /**
     * Get DNS cache enabled state.
     */
    public boolean isDnsCacheEnabled() {
        return isDnsCacheEnabled;
    }

    /**
     * Get DNS over HTTPS enabled state.
     */
    public boolean isDnsOverHttpsEnabled() {
        return isDnsOverHttpsEnabled;
    }
}
