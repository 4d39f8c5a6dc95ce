/*
 * Reads the active network's link properties to detect a routable IPv6 address and reports it as a
 * bit flag. It can also open the wireless settings screen from any context. Each call reads the
 * current network state afresh and nothing is cached between calls.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.provider.Settings;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Checks device network settings that affect the tunnel and opens the system screen to change
 * them.
 */
public class NetworkSettingsHelper {
    /**
     * A bit mask of the issues found, 0 when there are none. Bit 2: IPv6 is active.
     */
    public static int checkNetworkIssues(Context context) {
        // Only one issue is checked, so the mask is always either 0 or 2.
        return isIPv6Active(context) ? 2 : 0;
    }

    /**
     * True when the active network holds an IPv6 address other than a link-local or loopback one.
     */
    public static boolean isIPv6Active(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        // No active network, or one without link properties, counts as no IPv6.
        LinkProperties linkProperties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (linkProperties == null) {
            return false;
        }
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            InetAddress address = linkAddress.getAddress();
            // Link-local addresses exist on nearly every IPv6-capable interface, so only other
            // addresses count; an interface holding just fe80::1 returns false.
            if (address instanceof Inet6Address
                    && !address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Private DNS has no public settings action, so this opens the network settings screen that
     * holds it.
     */
    public static void openPrivateDnsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Needed because the context may be a service or application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
