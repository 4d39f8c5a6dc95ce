/*
 * Decides whether an app package, a hostname or an IP address should skip the tunnel. At
 * construction it loads the enabled flag, bypass apps, domains and ranges from preferences into
 * memory, and all lookups read those copies. Adding or removing an app changes the in-memory set
 * first, then writes the whole list back and logs an analytics event, but only when the set really
 * changed. Every bypass query returns false while the feature is disabled, whatever the lists
 * hold.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.util.Log;

import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitTunnelManager {
    private static final String TAG = "SplitTunnelManager";

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final Set<String> bypassApps;
    private final Set<String> bypassDomains;
    /**
     * Holds only the ranges that parsed; a stored string that fails to parse is logged and left
     * out, so this list can be shorter than the stored one.
     */
    private final List<IpRange> bypassRanges;
    private boolean isEnabled;

    public SplitTunnelManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.bypassApps = new HashSet<>();
        this.bypassDomains = new HashSet<>();
        this.bypassRanges = new ArrayList<>();
        loadSettings();
    }

    /**
     * Each collection is cleared before it is filled, so calling this again would not leave
     * duplicate or stale entries.
     */
    private void loadSettings() {
        isEnabled = preferenceManager.isSplitTunnelEnabled();
        bypassApps.clear();
        bypassApps.addAll(preferenceManager.getBypassApps());
        bypassDomains.clear();
        bypassDomains.addAll(preferenceManager.getBypassDomains());
        bypassRanges.clear();
        for (String range : preferenceManager.getBypassRanges()) {
            try {
                bypassRanges.add(IpRange.parse(range));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid IP range: " + range, e);
            }
        }
    }

    /**
     * Writes the preference and logs an event only on a real change; passing the current value
     * does nothing.
     */
    public void setEnabled(boolean enabled) {
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            preferenceManager.setSplitTunnelEnabled(enabled);
            analytics.logEvent("split_tunnel_enabled", String.valueOf(enabled));
        }
    }

    public Set<String> getBypassApps() {
        // Returns a copy, so callers cannot change the set without going through the add and
        // remove methods, which persist the change.
        return new HashSet<>(bypassApps);
    }

    public void addBypassApp(String packageName) {
        // HashSet.add returns false for an entry already present, so adding a duplicate skips the
        // write and the event.
        if (bypassApps.add(packageName)) {
            preferenceManager.setBypassApps(new ArrayList<>(bypassApps));
            analytics.logEvent("bypass_app_added", packageName);
        }
    }

    public void removeBypassApp(String packageName) {
        if (bypassApps.remove(packageName)) {
            preferenceManager.setBypassApps(new ArrayList<>(bypassApps));
            analytics.logEvent("bypass_app_removed", packageName);
        }
    }

    public boolean shouldBypassApp(String packageName) {
        return isEnabled && bypassApps.contains(packageName);
    }

    /**
     * The hostname must not be null, because it is split below. Matching is exact string equality,
     * so the case must match the stored entries.
     */
    public boolean shouldBypass(String hostname) {
        if (!isEnabled) {
            return false;
        }

        // Check exact domain match
        if (bypassDomains.contains(hostname)) {
            return true;
        }

        // Check wildcard match against the hostname and each parent domain
        String[] parts = hostname.split("\\.");
        // The loop stops before the last label, so a bare "*.com" is never tried. For
        // "a.b.example.com" it tries "*.a.b.example.com", "*.b.example.com" and "*.example.com".
        // Since i starts at 0, "*.example.com" also matches "example.com" itself.
        for (int i = 0; i < parts.length - 1; i++) {
            String subdomain = "*." + String.join(".", Arrays.copyOfRange(parts, i, parts.length));
            if (bypassDomains.contains(subdomain)) {
                return true;
            }
        }

        return false;
    }

    public boolean shouldBypass(InetAddress address) {
        if (!isEnabled) {
            return false;
        }

        // An IPv4 address gives 4 bytes and an IPv6 address gives 16, and contains() rejects a
        // range whose start has a different length.
        byte[] addr = address.getAddress();
        for (IpRange range : bypassRanges) {
            if (range.contains(addr)) {
                return true;
            }
        }

        return false;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    private static class IpRange {
        private final byte[] startIp;
        private final byte[] endIp;

        private IpRange(byte[] startIp, byte[] endIp) {
            this.startIp = startIp;
            this.endIp = endIp;
        }

        public static IpRange parse(String range) {
            String[] parts = range.split("-");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid IP range format");
            }

            try {
                byte[] start = InetAddress.getByName(parts[0].trim()).getAddress();
                byte[] end = InetAddress.getByName(parts[1].trim()).getAddress();
                return new IpRange(start, end);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid IP address in range", e);
            }
        }

        /**
         * Both ends are inclusive. If start is greater than end, no address matches.
         */
        public boolean contains(byte[] address) {
            if (address.length != startIp.length) {
                return false;
            }

            // Compare the addresses as whole unsigned numbers
            BigInteger value = new BigInteger(1, address);
            return value.compareTo(new BigInteger(1, startIp)) >= 0
                    && value.compareTo(new BigInteger(1, endIp)) <= 0;
        }
    }
}
