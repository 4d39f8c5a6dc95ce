/*
 * Holds split-tunnel settings: an on/off flag, a set of package names excluded from the VPN, and
 * an ordered list of IP-range rules, each marked allowed or not. The constructor restores all
 * three from AppPreferenceManager. Each mutator updates the in-memory copy, writes it back and
 * logs the change to ConnectionLog. Route rules are identified by range alone, which lets saved
 * rules override the four built-in defaults. getInstalledApps joins the package manager's
 * non-system apps with the exclusion set for display.
 */
package com.taldelio.app.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitTunnel {
    private static final String TAG = "SplitTunnel";

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final PackageManager packageManager;
    private final Set<String> excludedApps;
    private final List<RouteRule> routeRules;
    private boolean isEnabled;

    public SplitTunnel(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.packageManager = context.getPackageManager();
        this.excludedApps = new HashSet<>();
        this.routeRules = new ArrayList<>();
        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isSplitTunnelEnabled();
        excludedApps.clear();
        excludedApps.addAll(preferenceManager.getExcludedApps());
        loadRouteRules();
    }

    private void loadRouteRules() {
        routeRules.clear();

        // Default route rules
        routeRules.add(new RouteRule("0.0.0.0/0", true)); // Default route
        routeRules.add(new RouteRule("10.0.0.0/8", false)); // Private network
        routeRules.add(new RouteRule("172.16.0.0/12", false)); // Private network
        routeRules.add(new RouteRule("192.168.0.0/16", false)); // Private network

        // Load custom rules from preferences; saved rules include the defaults, so a saved rule
        // replaces the default with the same range
        for (String rule : preferenceManager.getCustomRouteRules()) {
            // Saved entries use the "range,allowed" form written by saveRouteRules; an entry with
            // any other number of commas is skipped silently.
            String[] parts = rule.split(",");
            if (parts.length == 2) {
                RouteRule routeRule = new RouteRule(parts[0],
                    Boolean.parseBoolean(parts[1]));
                int index = routeRules.indexOf(routeRule);
                if (index < 0) {
                    routeRules.add(routeRule);
                } else {
                    routeRules.set(index, routeRule);
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            // Only the flag is stored, logged and reported; nothing in this class changes routing
            // when it flips.
            preferenceManager.setSplitTunnelEnabled(enabled);

            connectionLog.addLog(LogEntry.Type.INFO,
                "Split tunneling " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("split_tunnel_toggled",
                String.valueOf(enabled));
        }
    }

    public void addExcludedApp(String packageName) {
        // Adding a package that is already excluded leaves the set unchanged, so nothing is saved,
        // logged or reported.
        if (excludedApps.add(packageName)) {
            preferenceManager.setExcludedApps(excludedApps);

            connectionLog.addLog(LogEntry.Type.INFO,
                "App excluded from VPN", "Package: " + packageName);
            analytics.logEvent("app_excluded", packageName);
        }
    }

    public void removeExcludedApp(String packageName) {
        if (excludedApps.remove(packageName)) {
            preferenceManager.setExcludedApps(excludedApps);

            connectionLog.addLog(LogEntry.Type.INFO,
                "App included in VPN", "Package: " + packageName);
            analytics.logEvent("app_included", packageName);
        }
    }

    public Set<String> getExcludedApps() {
        // Returns a copy, so callers cannot change the exclusions without going through the
        // persisting mutators.
        return new HashSet<>(excludedApps);
    }

    public void addRouteRule(String ipRange, boolean allowed) {
        RouteRule rule = new RouteRule(ipRange, allowed);
        // contains matches on range only, so re-adding a range that is already present with a
        // different allowed flag changes nothing; to flip the flag, remove the range first.
        if (!routeRules.contains(rule)) {
            routeRules.add(rule);
            saveRouteRules();

            connectionLog.addLog(LogEntry.Type.INFO,
                "Route rule added", String.format("Range: %s, Allowed: %b",
                                                ipRange, allowed));
        }
    }

    public void removeRouteRule(String ipRange) {
        // Removes every rule with that range, defaults included, and saves and logs even when
        // nothing matched. A removed default comes back on the next load, because loadRouteRules
        // always adds the defaults before the saved list.
        routeRules.removeIf(rule -> rule.ipRange.equals(ipRange));
        saveRouteRules();

        connectionLog.addLog(LogEntry.Type.INFO,
            "Route rule removed", "Range: " + ipRange);
    }

    public List<RouteRule> getRouteRules() {
        return new ArrayList<>(routeRules);
    }

    private void saveRouteRules() {
        List<String> rules = new ArrayList<>();
        for (RouteRule rule : routeRules) {
            // Writes every rule, defaults included, in the same "range,allowed" form that
            // loadRouteRules parses back.
            rules.add(rule.ipRange + "," + rule.allowed);
        }
        preferenceManager.setCustomRouteRules(rules);
    }

    public List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();

        for (ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
            // Apps that carry FLAG_SYSTEM are left out, so preinstalled system packages are never
            // offered for exclusion here.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String packageName = appInfo.packageName;
                String appName = packageManager.getApplicationLabel(appInfo).toString();
                // The excluded flag is a snapshot; later changes to excludedApps do not update
                // AppInfo objects already returned.
                boolean isExcluded = excludedApps.contains(packageName);

                apps.add(new AppInfo(packageName, appName, isExcluded));
            }
        }

        return apps;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Equality and hash use ipRange only, so lists and sets treat two rules for the same range as
     * one rule whatever their allowed flags.
     */
    public static class RouteRule {
        private final String ipRange;
        private final boolean allowed;

        public RouteRule(String ipRange, boolean allowed) {
            this.ipRange = ipRange;
            this.allowed = allowed;
        }

        public String getIpRange() {
            return ipRange;
        }

        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            RouteRule that = (RouteRule) obj;
            return ipRange.equals(that.ipRange);
        }

        @Override
        public int hashCode() {
            return ipRange.hashCode();
        }
    }

    public static class AppInfo {
        private final String packageName;
        private final String name;
        private final boolean excluded;

        public AppInfo(String packageName, String name, boolean excluded) {
            this.packageName = packageName;
            this.name = name;
            this.excluded = excluded;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isExcluded() {
            return excluded;
        }
    }
}
