/*
 * Keeps the app's settings, login session, per-server connection details and data-usage counters
 * in one private SharedPreferences file, and exposes each value through a typed getter and setter
 * pair. Each setter opens an editor, writes one or a few keys and calls apply(), so the in-memory
 * value changes at once while the disk write happens in the background. Each getter supplies its
 * own default for a missing key. getInstance gives one shared object, but the constructor is
 * public and any instance reads the same named file. Some methods share a key string and some
 * near-identical names use separate keys, so the key literal, not the method name, decides which
 * value is read.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no state beyond the SharedPreferences handle, so every getter and setter goes straight to
 * storage. The nested Subscription type only defines plan limits and reads nothing from storage.
 */
public class AppPreferenceManager {
    /**
     * File name passed to getSharedPreferences; changing it points every method at a fresh, empty
     * file, so every getter would fall back to its default.
     */
    private static final String PREF_NAME = "TaldeLioPrefs";

    /**
     * Created lazily in getInstance and then kept for the life of the process.
     */
    private static AppPreferenceManager instance;

    /**
     * Only backing store, opened once in the constructor and reused by every method.
     */
    private final SharedPreferences prefs;

    /**
     * Several methods use literal strings equal to these constants instead of the constants
     * themselves, such as saveProtocol writing "protocol", so renaming a constant's value would
     * split those callers onto a different key.
     */
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_ENCRYPTION = "encryption";
    private static final String KEY_USE_TCP = "use_tcp";
    /**
     * setKillSwitch, setKillSwitchEnabled and isKillSwitchEnabled use the literal "kill_switch",
     * which equals this value, so all three address the same stored flag.
     */
    private static final String KEY_KILL_SWITCH = "kill_switch";
    /**
     * isDNSLeakProtectionEnabled and its setter use this same string as a literal; the getter
     * defaults to true.
     */
    private static final String KEY_DNS_LEAK_PROTECTION = "dns_leak_protection";
    private static final String KEY_MULTI_HOP = "multi_hop";
    private static final String KEY_OBFUSCATION = "obfuscation";
    /**
     * get2FASecret returns null rather than an empty string when no secret is stored, and
     * clearSession leaves both 2FA keys in place.
     */
    private static final String KEY_2FA_ENABLED = "2fa_enabled";
    private static final String KEY_2FA_SECRET = "2fa_secret";
    private static final String KEY_DATA_USAGE = "data_usage";
    private static final String KEY_SUBSCRIPTION_PLAN = "subscription_plan";
    private static final String KEY_PREMIUM_USER = "premium_user";

    /**
     * Opens the file in MODE_PRIVATE so only this app can read it. Android returns one shared
     * SharedPreferences object per name within a process, so an instance built here sees the same
     * values as the singleton.
     */
    public AppPreferenceManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads racing on the first call cannot create two instances. Keeps the
     * application context rather than the one passed in, so the singleton does not hold an
     * Activity; the argument is ignored after the first call.
     */
    public static synchronized AppPreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferenceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns an empty string, not null, when no token is stored, so callers test for emptiness.
     */
    public String getAuthToken() {
        return prefs.getString("auth_token", "");
    }

    public void setAuthToken(String token) {
        prefs.edit().putString("auth_token", token).apply();
    }

    /**
     * Independent of the token: setting this true does not check that a token exists, and
     * isLoggedIn defaults to false.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean("is_logged_in", isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("is_logged_in", false);
    }

    /**
     * setUserEmail and setEmail, and their getters, all use the "user_email" key, so either pair
     * reads what the other wrote.
     */
    public void setUserEmail(String email) {
        prefs.edit().putString("user_email", email).apply();
    }

    public String getUserEmail() {
        return prefs.getString("user_email", "");
    }

    public void setEmail(String email) {
        prefs.edit().putString("user_email", email).apply();
    }

    public String getEmail() {
        return prefs.getString("user_email", "");
    }

    /**
     * Removes only the three session keys in one editor; settings, server details, usage counters
     * and the 2FA keys survive a logout. clearAll wipes the whole file instead.
     */
    public void clearSession() {
        prefs.edit()
                .remove("auth_token")
                .remove("is_logged_in")
                .remove("user_email")
                .apply();
    }

    /**
     * Defaults to true, so a fresh install or a file wiped by clearAll reports first run until
     * setFirstTime(false) is called.
     */
    public boolean isFirstTime() {
        return prefs.getBoolean("is_first_time", true);
    }

    public void setFirstTime(boolean isFirstTime) {
        prefs.edit().putBoolean("is_first_time", isFirstTime).apply();
    }

    public boolean isCustomDnsEnabled() {
        return prefs.getBoolean("custom_dns_enabled", false);
    }

    public void setCustomDnsEnabled(boolean enabled) {
        prefs.edit().putBoolean("custom_dns_enabled", enabled).apply();
    }

    /**
     * Defaults to on, unlike the custom DNS and DNS-over-HTTPS flags, which default to off.
     */
    public boolean isDnsCacheEnabled() {
        return prefs.getBoolean("dns_cache_enabled", true);
    }

    public void setDnsCacheEnabled(boolean enabled) {
        prefs.edit().putBoolean("dns_cache_enabled", enabled).apply();
    }

    public boolean isDnsOverHttpsEnabled() {
        return prefs.getBoolean("dns_over_https_enabled", false);
    }

    public void setDnsOverHttpsEnabled(boolean enabled) {
        prefs.edit().putBoolean("dns_over_https_enabled", enabled).apply();
    }

    /**
     * Copies the stored set into a new ArrayList, so the caller may change the list without
     * touching storage. Order follows set iteration, not the order given to the setter, and an
     * unset key gives an empty list.
     */
    public List<String> getCustomDnsServers() {
        Set<String> dnsSet = prefs.getStringSet("custom_dns_servers", new HashSet<>());
        return new ArrayList<>(dnsSet);
    }

    /**
     * Stored as a HashSet, so duplicates collapse and order is lost: saving [a, b, a] reads back
     * as two entries in no fixed order. A null list throws from the HashSet constructor before
     * anything is written.
     */
    public void setCustomDnsServers(List<String> servers) {
        prefs.edit().putStringSet("custom_dns_servers", new HashSet<>(servers)).apply();
    }

    public boolean isPendingReconnect() {
        return prefs.getBoolean("pending_reconnect", false);
    }

    public void setPendingReconnect(boolean pending) {
        prefs.edit().putBoolean("pending_reconnect", pending).apply();
    }

    /**
     * Zero means no timestamp has been stored; a caller computing elapsed time must treat 0 as not
     * connected rather than subtract it.
     */
    public long getConnectedAtMs() {
        return prefs.getLong("connected_at_ms", 0);
    }

    public void setConnectedAtMs(long timeMs) {
        prefs.edit().putLong("connected_at_ms", timeMs).apply();
    }

    /**
     * Defaults to 1500 until setMtu is called; getPacketSize has its own key with the same
     * default, so changing one does not change the other.
     */
    public int getMtu() {
        return prefs.getInt("mtu", 1500);
    }

    public void setMtu(int mtu) {
        prefs.edit().putInt("mtu", mtu).apply();
    }

    public boolean isFragmentationEnabled() {
        return prefs.getBoolean("fragmentation_enabled", false);
    }

    public void setFragmentationEnabled(boolean enabled) {
        prefs.edit().putBoolean("fragmentation_enabled", enabled).apply();
    }

    /**
     * Key "compression_enabled" is separate from "use_compression" behind isUseCompression; both
     * default to true but are stored independently.
     */
    public boolean isCompressionEnabled() {
        return prefs.getBoolean("compression_enabled", true);
    }

    public void setCompressionEnabled(boolean enabled) {
        prefs.edit().putBoolean("compression_enabled", enabled).apply();
    }

    public boolean isEncryptionEnabled() {
        return prefs.getBoolean("encryption_enabled", true);
    }

    public void setEncryptionEnabled(boolean enabled) {
        prefs.edit().putBoolean("encryption_enabled", enabled).apply();
    }

    /**
     * Key "auto_reconnect" is separate from "auto_reconnect_enabled" used by
     * isAutoReconnectEnabled, so the two flags can hold different values.
     */
    public boolean isAutoReconnect() {
        return prefs.getBoolean("auto_reconnect", false);
    }

    public void setAutoReconnect(boolean enabled) {
        prefs.edit().putBoolean("auto_reconnect", enabled).apply();
    }

    /**
     * Uses "split_tunnel_enabled", while isSplitTunnelingEnabled uses "split_tunneling_enabled";
     * these are two independent flags, and bypass_apps is likewise separate from
     * split_tunneling_apps.
     */
    public boolean isSplitTunnelEnabled() {
        return prefs.getBoolean("split_tunnel_enabled", false);
    }

    public void setSplitTunnelEnabled(boolean enabled) {
        prefs.edit().putBoolean("split_tunnel_enabled", enabled).apply();
    }

    public List<String> getBypassApps() {
        Set<String> bypassSet = prefs.getStringSet("bypass_apps", new HashSet<>());
        return new ArrayList<>(bypassSet);
    }

    public void setBypassApps(List<String> apps) {
        prefs.edit().putStringSet("bypass_apps", new HashSet<>(apps)).apply();
    }

    public boolean isLocationSpoofingEnabled() {
        return prefs.getBoolean("location_spoofing_enabled", false);
    }

    public void setLocationSpoofingEnabled(boolean enabled) {
        prefs.edit().putBoolean("location_spoofing_enabled", enabled).apply();
    }

    /**
     * Empty string when no location was chosen, independent of whether location spoofing is
     * switched on.
     */
    public String getVirtualLocation() {
        return prefs.getString("virtual_location", "");
    }

    public void setVirtualLocation(String location) {
        prefs.edit().putString("virtual_location", location).apply();
    }

    public List<String> getFavoriteLocations() {
        Set<String> favoritesSet = prefs.getStringSet("favorite_locations", new HashSet<>());
        return new ArrayList<>(favoritesSet);
    }

    public void setFavoriteLocations(List<String> locations) {
        prefs.edit().putStringSet("favorite_locations", new HashSet<>(locations)).apply();
    }

    /**
     * Builds one key per protocol by prefixing "block_": protocol "udp" reads "block_udp". Any
     * string is accepted, a null protocol becomes "block_null" through string concatenation, and a
     * protocol never set defaults to not blocked.
     */
    public boolean isProtocolBlocked(String protocol) {
        return prefs.getBoolean("block_" + protocol, false);
    }

    public void setProtocolBlocked(String protocol, boolean blocked) {
        prefs.edit().putBoolean("block_" + protocol, blocked).apply();
    }

    public boolean isThrottlingEnabled() {
        return prefs.getBoolean("throttling_enabled", false);
    }

    public void setThrottlingEnabled(boolean enabled) {
        prefs.edit().putBoolean("throttling_enabled", enabled).apply();
    }

    /**
     * Zero is the stored default; nothing here gives it a special meaning or checks the range of
     * the limit.
     */
    public int getThrottleLimit() {
        return prefs.getInt("throttle_limit", 0);
    }

    public void setThrottleLimit(int limit) {
        prefs.edit().putInt("throttle_limit", limit).apply();
    }

    public void setSubscriptionStatus(String status) {
        prefs.edit().putString("subscription_status", status).apply();
    }

    /**
     * Defaults to "inactive" and is stored apart from the subscription plan and the premium flag.
     */
    public String getSubscriptionStatus() {
        return prefs.getString("subscription_status", "inactive");
    }

    /**
     * Overwrites the stored total rather than adding to it; to accumulate, read getTotalRxBytes,
     * add, then call this. The tx pair works the same way.
     */
    public void setTotalRxBytes(long bytes) {
        prefs.edit().putLong("total_rx_bytes", bytes).apply();
    }

    public long getTotalRxBytes() {
        return prefs.getLong("total_rx_bytes", 0);
    }

    public void setTotalTxBytes(long bytes) {
        prefs.edit().putLong("total_tx_bytes", bytes).apply();
    }

    public long getTotalTxBytes() {
        return prefs.getLong("total_tx_bytes", 0);
    }

    public void setConnectionCount(int count) {
        prefs.edit().putInt("connection_count", count).apply();
    }

    public int getConnectionCount() {
        return prefs.getInt("connection_count", 0);
    }

    public void setDnsProvider(String provider) {
        prefs.edit().putString("dns_provider", provider).apply();
    }

    /**
     * Defaults to the string "google" when no provider was chosen.
     */
    public String getDnsProvider() {
        return prefs.getString("dns_provider", "google");
    }

    public void setCustomPrimaryDns(String dns) {
        prefs.edit().putString("custom_primary_dns", dns).apply();
    }

    public String getCustomPrimaryDns() {
        return prefs.getString("custom_primary_dns", "");
    }

    public void setCustomSecondaryDns(String dns) {
        prefs.edit().putString("custom_secondary_dns", dns).apply();
    }

    public String getCustomSecondaryDns() {
        return prefs.getString("custom_secondary_dns", "");
    }

    /**
     * Key "selected_protocol" is separate from the "protocol" key behind getSavedProtocol and
     * saveProtocol, though both default to "openvpn".
     */
    public void setSelectedProtocol(String protocol) {
        prefs.edit().putString("selected_protocol", protocol).apply();
    }

    public String getSelectedProtocol() {
        return prefs.getString("selected_protocol", "openvpn");
    }

    public void setNetGuardEnabled(boolean enabled) {
        prefs.edit().putBoolean("net_guard_enabled", enabled).apply();
    }

    public boolean isNetGuardEnabled() {
        return prefs.getBoolean("net_guard_enabled", false);
    }

    /**
     * Global address and port; per-server values live under keys suffixed with a server id, and
     * getServerPort(String) defaults to 1194 where getServerPort() defaults to 443.
     */
    public String getServerAddress() {
        return prefs.getString("server_address", "");
    }

    public void setServerAddress(String address) {
        prefs.edit().putString("server_address", address).apply();
    }

    public int getServerPort() {
        return prefs.getInt("server_port", 443);
    }

    public void setServerPort(int port) {
        prefs.edit().putInt("server_port", port).apply();
    }

    public String getSelectedServer() {
        return prefs.getString("selected_server", "");
    }

    public void setSelectedServer(String serverId) {
        prefs.edit().putString("selected_server", serverId).apply();
    }

    /**
     * Stored apart from the session keys, so clearSession does not reset it; only this setter or
     * clearAll changes it.
     */
    public boolean isVpnConnectionIntended() {
        return prefs.getBoolean("vpn_connection_intended", false);
    }

    public void setVpnConnectionIntended(boolean intended) {
        prefs.edit().putBoolean("vpn_connection_intended", intended).apply();
    }

    /**
     * Writes all sixteen fields for one server in a single editor, so they change together on
     * apply(). Each key is a prefix plus the id: serverId "s1" stores its name under
     * "server_name_s1". A null string value removes that key, so its getter then returns the
     * default. Reusing an id overwrites the earlier server's fields, while keys written only by
     * saveServerTransportDetails or saveServerHysteria2Details are left as they were.
     */
    public void saveServerDetails(String serverId, String name, String host, String ip, int port,
            String countryCode, String protocol, String vpnType,
            String vlessUuid, String vlessPublicKey, String vlessShortId,
            String vlessSni, String vlessFlow, String vlessUrl,
            int defaultSpeedLimit, int reducedSpeedLimit, int speedLimitThresholdGb) {
        prefs.edit()
                .putString("server_name_" + serverId, name)
                .putString("server_host_" + serverId, host)
                .putString("server_ip_" + serverId, ip)
                .putInt("server_port_" + serverId, port)
                .putString("server_country_" + serverId, countryCode)
                .putString("server_protocol_" + serverId, protocol)
                .putString("server_vpn_type_" + serverId, vpnType)
                .putString("server_vless_uuid_" + serverId, vlessUuid)
                .putString("server_vless_public_key_" + serverId, vlessPublicKey)
                .putString("server_vless_short_id_" + serverId, vlessShortId)
                .putString("server_vless_sni_" + serverId, vlessSni)
                .putString("server_vless_flow_" + serverId, vlessFlow)
                .putString("server_vless_url_" + serverId, vlessUrl)
                .putInt("server_default_speed_limit_" + serverId, defaultSpeedLimit)
                .putInt("server_reduced_speed_limit_" + serverId, reducedSpeedLimit)
                .putInt("server_speed_limit_threshold_gb_" + serverId, speedLimitThresholdGb)
                .apply();
    }

    /**
     * Adds transport fields under the same id scheme; it does not need saveServerDetails to have
     * run first. getServerVlessTransport defaults to "tcp" and the two ws getters to null when
     * these keys are missing.
     */
    public void saveServerTransportDetails(String serverId, String transport, String wsPath, String wsHost) {
        prefs.edit()
                .putString("server_vless_transport_" + serverId, transport)
                .putString("server_vless_ws_path_" + serverId, wsPath)
                .putString("server_vless_ws_host_" + serverId, wsHost)
                .apply();
    }

    /**
     * Stores its port under its own key, so the Hysteria2 port and the port from saveServerDetails
     * for the same id can differ.
     */
    public void saveServerHysteria2Details(String serverId, String password, int port, String sni, int upMbps, int downMbps) {
        prefs.edit()
                .putString("server_hysteria2_password_" + serverId, password)
                .putInt("server_hysteria2_port_" + serverId, port)
                .putString("server_hysteria2_sni_" + serverId, sni)
                .putInt("server_hysteria2_up_mbps_" + serverId, upMbps)
                .putInt("server_hysteria2_down_mbps_" + serverId, downMbps)
                .apply();
    }

    /**
     * Missing string fields come back null and missing numbers as 0, so callers check for these
     * before building a connection from them.
     */
    public String getServerHysteria2Password(String serverId) { return prefs.getString("server_hysteria2_password_" + serverId, null); }
    public int getServerHysteria2Port(String serverId) { return prefs.getInt("server_hysteria2_port_" + serverId, 0); }
    public String getServerHysteria2Sni(String serverId) { return prefs.getString("server_hysteria2_sni_" + serverId, null); }
    public int getServerHysteria2UpMbps(String serverId) { return prefs.getInt("server_hysteria2_up_mbps_" + serverId, 0); }
    public int getServerHysteria2DownMbps(String serverId) { return prefs.getInt("server_hysteria2_down_mbps_" + serverId, 0); }

    /**
     * Defaults differ per field: labels fall back to "Unknown Server" or "Unknown", host and ip to
     * null, port to 1194, protocol to "udp" and VPN type to "openvpn".
     */
    public String getServerName(String serverId) {
        return prefs.getString("server_name_" + serverId, "Unknown Server");
    }

    public String getServerHost(String serverId) {
        return prefs.getString("server_host_" + serverId, null);
    }

    public String getServerIp(String serverId) {
        return prefs.getString("server_ip_" + serverId, null);
    }

    public int getServerPort(String serverId) {
        return prefs.getInt("server_port_" + serverId, 1194);
    }

    public String getServerCountry(String serverId) {
        return prefs.getString("server_country_" + serverId, "Unknown");
    }

    public String getServerProtocol(String serverId) {
        return prefs.getString("server_protocol_" + serverId, "udp");
    }

    public String getServerVpnType(String serverId) {
        return prefs.getString("server_vpn_type_" + serverId, "openvpn");
    }

    public String getServerVlessUuid(String serverId) {
        return prefs.getString("server_vless_uuid_" + serverId, null);
    }

    public String getServerVlessPublicKey(String serverId) {
        return prefs.getString("server_vless_public_key_" + serverId, null);
    }

    public String getServerVlessShortId(String serverId) {
        return prefs.getString("server_vless_short_id_" + serverId, null);
    }

    public String getServerVlessSni(String serverId) {
        return prefs.getString("server_vless_sni_" + serverId, null);
    }

    public String getServerVlessFlow(String serverId) {
        return prefs.getString("server_vless_flow_" + serverId, null);
    }

    public String getServerVlessUrl(String serverId) {
        return prefs.getString("server_vless_url_" + serverId, null);
    }

    public String getServerVlessTransport(String serverId) {
        return prefs.getString("server_vless_transport_" + serverId, "tcp");
    }

    public String getServerVlessWsPath(String serverId) {
        return prefs.getString("server_vless_ws_path_" + serverId, null);
    }

    public String getServerVlessWsHost(String serverId) {
        return prefs.getString("server_vless_ws_host_" + serverId, null);
    }

    /**
     * Defaults 5, 2 and 250 apply only when nothing was saved for the id; saveServerDetails always
     * writes all three, so after it runs these return whatever was passed, including 0.
     */
    public int getServerDefaultSpeedLimit(String serverId) {
        return prefs.getInt("server_default_speed_limit_" + serverId, 5);
    }

    public int getServerReducedSpeedLimit(String serverId) {
        return prefs.getInt("server_reduced_speed_limit_" + serverId, 2);
    }

    public int getServerSpeedLimitThresholdGb(String serverId) {
        return prefs.getInt("server_speed_limit_threshold_gb_" + serverId, 250);
    }

    /**
     * Returns what getStringSet returns, without the ArrayList copy that the list getters make.
     */
    public Set<String> getFavoriteServers() {
        return prefs.getStringSet("favorite_servers", new HashSet<>());
    }

    public void setFavoriteServers(List<String> servers) {
        prefs.edit().putStringSet("favorite_servers", new HashSet<>(servers)).apply();
    }

    /**
     * Writes both DNS keys in one editor so they change together; the single-key setters above
     * write the same two keys.
     */
    public void setCustomDns(String primaryDns, String secondaryDns) {
        prefs.edit()
                .putString("custom_primary_dns", primaryDns)
                .putString("custom_secondary_dns", secondaryDns)
                .apply();
    }

    public String getPrimaryDns() {
        return prefs.getString("custom_primary_dns", "8.8.8.8");
    }

    public String getSecondaryDns() {
        return prefs.getString("custom_secondary_dns", "8.8.4.4");
    }

    /**
     * Shares the "kill_switch" key with setKillSwitch, so either setter changes what this returns.
     */
    public boolean isKillSwitchEnabled() {
        return prefs.getBoolean("kill_switch", false);
    }

    public void setKillSwitchEnabled(boolean enabled) {
        prefs.edit().putBoolean("kill_switch", enabled).apply();
    }

    public boolean isDNSLeakProtectionEnabled() {
        return prefs.getBoolean("dns_leak_protection", true);
    }

    public void setDNSLeakProtectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("dns_leak_protection", enabled).apply();
    }

    /**
     * Defaults to on, like DNS leak protection, until explicitly turned off.
     */
    public boolean isIpv6LeakProtectionEnabled() {
        return prefs.getBoolean("ipv6_leak_protection", true);
    }

    public void setIpv6LeakProtectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("ipv6_leak_protection", enabled).apply();
    }

    public Set<String> getBypassDomains() {
        return prefs.getStringSet("bypass_domains", new HashSet<>());
    }

    /**
     * Stores the given set as passed, without the HashSet copy that the list setters make.
     */
    public void setBypassDomains(Set<String> domains) {
        prefs.edit().putStringSet("bypass_domains", domains).apply();
    }

    public List<String> getBypassRanges() {
        Set<String> rangesSet = prefs.getStringSet("bypass_ranges", new HashSet<>());
        return new ArrayList<>(rangesSet);
    }

    public void setBypassRanges(List<String> ranges) {
        prefs.edit().putStringSet("bypass_ranges", new HashSet<>(ranges)).apply();
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean("proxy_enabled", false);
    }

    public void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean("proxy_enabled", enabled).apply();
    }

    public String getProxyType() {
        return prefs.getString("proxy_type", "http");
    }

    public void setProxyType(String type) {
        prefs.edit().putString("proxy_type", type).apply();
    }

    public String getProxyHost() {
        return prefs.getString("proxy_host", "");
    }

    public void setProxyHost(String host) {
        prefs.edit().putString("proxy_host", host).apply();
    }

    /**
     * Defaults to 8080 while getProxyType defaults to "http"; any int is stored as given, with no
     * range check.
     */
    public int getProxyPort() {
        return prefs.getInt("proxy_port", 8080);
    }

    public void setProxyPort(int port) {
        prefs.edit().putInt("proxy_port", port).apply();
    }

    public String getProxyUsername() {
        return prefs.getString("proxy_username", "");
    }

    public void setProxyUsername(String username) {
        prefs.edit().putString("proxy_username", username).apply();
    }

    /**
     * Empty string when unset; clearSession does not remove the proxy username or password.
     */
    public String getProxyPassword() {
        return prefs.getString("proxy_password", "");
    }

    public void setProxyPassword(String password) {
        prefs.edit().putString("proxy_password", password).apply();
    }

    public boolean isProxyAutoConnect() {
        return prefs.getBoolean("proxy_auto_connect", false);
    }

    public void setProxyAutoConnect(boolean enabled) {
        prefs.edit().putBoolean("proxy_auto_connect", enabled).apply();
    }

    /**
     * Same copy-to-list behavior as getCustomDnsServers, over the "proxy_servers" key.
     */
    public List<String> getProxyServers() {
        Set<String> serversSet = prefs.getStringSet("proxy_servers", new HashSet<>());
        return new ArrayList<>(serversSet);
    }

    public void setProxyServers(List<String> servers) {
        prefs.edit().putStringSet("proxy_servers", new HashSet<>(servers)).apply();
    }

    public boolean isContentBlockerEnabled() {
        return prefs.getBoolean("content_blocker_enabled", false);
    }

    public void setContentBlockerEnabled(boolean enabled) {
        prefs.edit().putBoolean("content_blocker_enabled", enabled).apply();
    }

    public Set<String> getBlockedDomains() {
        return prefs.getStringSet("blocked_domains", new HashSet<>());
    }

    public void setBlockedDomains(Set<String> domains) {
        prefs.edit().putStringSet("blocked_domains", domains).apply();
    }

    public Set<String> getWhitelistedDomains() {
        return prefs.getStringSet("whitelisted_domains", new HashSet<>());
    }

    public void setWhitelistedDomains(Set<String> domains) {
        prefs.edit().putStringSet("whitelisted_domains", domains).apply();
    }

    public List<String> getCustomBlockRules() {
        Set<String> rulesSet = prefs.getStringSet("custom_block_rules", new HashSet<>());
        return new ArrayList<>(rulesSet);
    }

    public void setCustomBlockRules(List<String> rules) {
        prefs.edit().putStringSet("custom_block_rules", new HashSet<>(rules)).apply();
    }

    /**
     * Key "auto_connect" is separate from "proxy_auto_connect" behind isProxyAutoConnect.
     */
    public boolean isAutoConnect() {
        return prefs.getBoolean("auto_connect", false);
    }

    public void setAutoConnect(boolean enabled) {
        prefs.edit().putBoolean("auto_connect", enabled).apply();
    }

    public boolean isAppObfuscationEnabled() {
        return prefs.getBoolean("app_obfuscation", false);
    }

    public void setAppObfuscation(boolean enabled) {
        prefs.edit().putBoolean("app_obfuscation", enabled).apply();
    }

    /**
     * Keep-alive defaults to on with an interval of 20 until either setter is called.
     */
    public boolean isKeepAliveEnabled() {
        return prefs.getBoolean("keep_alive_enabled", true);
    }

    public void setKeepAliveEnabled(boolean enabled) {
        prefs.edit().putBoolean("keep_alive_enabled", enabled).apply();
    }

    public int getKeepAliveInterval() {
        return prefs.getInt("keep_alive_interval", 20);
    }

    public void setKeepAliveInterval(int seconds) {
        prefs.edit().putInt("keep_alive_interval", seconds).apply();
    }

    /**
     * Returns the stored name as free text; nothing here checks it against a list of suites.
     */
    public String getCipherSuite() {
        return prefs.getString("cipher_suite", "TLS_AES_128_GCM_SHA256");
    }

    public void setCipherSuite(String cipher) {
        prefs.edit().putString("cipher_suite", cipher).apply();
    }

    /**
     * Stored apart from getSubscriptionPlan and getSubscriptionStatus; setting one does not update
     * the others.
     */
    public boolean isPremiumUser() {
        return prefs.getBoolean(KEY_PREMIUM_USER, false);
    }

    public void setPremiumUser(boolean isPremium) {
        prefs.edit().putBoolean(KEY_PREMIUM_USER, isPremium).apply();
    }

    public void setSplitTunnelingEnabled(boolean enabled) {
        prefs.edit().putBoolean("split_tunneling_enabled", enabled).apply();
    }

    public boolean isSplitTunnelingEnabled() {
        return prefs.getBoolean("split_tunneling_enabled", false);
    }

    /**
     * Converts to a HashSet before storing, so package order is lost and repeated package names
     * are kept once.
     */
    public void setSplitTunnelingApps(List<String> packages) {
        Set<String> set = new HashSet<>(packages);
        prefs.edit().putStringSet("split_tunneling_apps", set).apply();
    }

    /**
     * Defaults to "bypass"; the mode is a free string and is not checked against allowed values.
     */
    public String getSplitTunnelMode() {
        return prefs.getString("split_tunnel_mode", "bypass");
    }

    public void setSplitTunnelMode(String mode) {
        prefs.edit().putString("split_tunnel_mode", mode).apply();
    }

    public List<String> getSplitTunnelingApps() {
        Set<String> appsSet = prefs.getStringSet("split_tunneling_apps", new HashSet<>());
        return new ArrayList<>(appsSet);
    }

    public void setAutoReconnectEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_reconnect_enabled", enabled).apply();
    }

    public boolean isAutoReconnectEnabled() {
        return prefs.getBoolean("auto_reconnect_enabled", false);
    }

    public boolean isMultiHopEnabled() {
        return prefs.getBoolean(KEY_MULTI_HOP, false);
    }

    public void setMultiHopEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MULTI_HOP, enabled).apply();
    }

    /**
     * Kept as a set, so the returned order is set iteration order, not the order passed to
     * setServerChain, and repeated ids come back once.
     */
    public List<String> getServerChain() {
        Set<String> chainSet = prefs.getStringSet("server_chain", new HashSet<>());
        return new ArrayList<>(chainSet);
    }

    public void setServerChain(List<String> servers) {
        prefs.edit().putStringSet("server_chain", new HashSet<>(servers)).apply();
    }

    public boolean isObfuscationEnabled() {
        return prefs.getBoolean(KEY_OBFUSCATION, false);
    }

    public void setObfuscationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_OBFUSCATION, enabled).apply();
    }

    public String getObfuscationType() {
        return prefs.getString("obfuscation_type", "xor");
    }

    public void setObfuscationType(String type) {
        prefs.edit().putString("obfuscation_type", type).apply();
    }

    public int getObfuscationPort() {
        return prefs.getInt("obfuscation_port", 443);
    }

    public void setObfuscationPort(int port) {
        prefs.edit().putInt("obfuscation_port", port).apply();
    }

    /**
     * Independent of getMtu even though both default to 1500.
     */
    public int getPacketSize() {
        return prefs.getInt("packet_size", 1500);
    }

    public void setPacketSize(int size) {
        prefs.edit().putInt("packet_size", size).apply();
    }

    /**
     * Adds to the stored total instead of replacing it: with 1000 stored, addDataUsage(500) writes
     * 1500. A negative argument lowers the total, and the sum is plain long addition.
     */
    public void addDataUsage(long bytes) {
        long current = getDataUsage();
        prefs.edit().putLong(KEY_DATA_USAGE, current + bytes).apply();
    }

    public long getDataUsage() {
        return prefs.getLong(KEY_DATA_USAGE, 0);
    }

    /**
     * Zeroes only this counter; the monthly counter and the rx/tx totals live under separate keys.
     */
    public void resetDataUsage() {
        prefs.edit().putLong(KEY_DATA_USAGE, 0).apply();
    }

    /**
     * Removes every key in the file, including login, settings, server details and the first-run
     * flag, so each getter falls back to its default afterwards.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }

    /**
     * getSavedProtocol, setSavedProtocol and saveProtocol all use the "protocol" key;
     * getSelectedProtocol reads a different one.
     */
    public String getSavedProtocol() {
        return prefs.getString(KEY_PROTOCOL, "openvpn");
    }

    public void setSavedProtocol(String protocol) {
        prefs.edit().putString(KEY_PROTOCOL, protocol).apply();
    }

    /**
     * Defaults to "aes-256-gcm"; saveEncryption writes the same key through its literal string.
     */
    public String getSavedEncryption() {
        return prefs.getString(KEY_ENCRYPTION, "aes-256-gcm");
    }

    public void setSavedEncryption(String encryption) {
        prefs.edit().putString(KEY_ENCRYPTION, encryption).apply();
    }

    public boolean isUseTcp() {
        return prefs.getBoolean(KEY_USE_TCP, false);
    }

    public void setUseTcp(boolean useTcp) {
        prefs.edit().putBoolean(KEY_USE_TCP, useTcp).apply();
    }

    /**
     * Stored as free text defaulting to "free"; this class does not convert it to a
     * Subscription.Plan value.
     */
    public String getSubscriptionPlan() {
        return prefs.getString(KEY_SUBSCRIPTION_PLAN, "free");
    }

    public void setSubscriptionPlan(String plan) {
        prefs.edit().putString(KEY_SUBSCRIPTION_PLAN, plan).apply();
    }

    /**
     * Static nested holder for the plan enum; it has no link to the stored preferences.
     */
    public static class Subscription {
        public enum Plan {
            FREE, PREMIUM, PREMIUM_PLUS;

            /**
             * Returns the limit in megabytes: FREE 1024, PREMIUM 10240, ten times as much.
             * PREMIUM_PLUS falls to the default branch and gets Long.MAX_VALUE, used as no limit.
             * A new constant added to the enum would also land in the default branch, while
             * hasDataLimit would still return true for it.
             */
            public long getDataLimitMB() {
                switch (this) {
                    case FREE: return 1024;
                    case PREMIUM: return 10240;
                    default: return Long.MAX_VALUE;
                }
            }

            public boolean hasDataLimit() {
                return this != PREMIUM_PLUS;
            }
        }
    }

    public boolean isAutoOptimizeEnabled() {
        return prefs.getBoolean("auto_optimize_enabled", true);
    }

    public void setAutoOptimizeEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_optimize_enabled", enabled).apply();
    }

    public boolean isUseSmallPackets() {
        return prefs.getBoolean("use_small_packets", false);
    }

    public void setUseSmallPackets(boolean use) {
        prefs.edit().putBoolean("use_small_packets", use).apply();
    }

    /**
     * Separate from "compression_enabled"; both default to true.
     */
    public boolean isUseCompression() {
        return prefs.getBoolean("use_compression", true);
    }

    public void setUseCompression(boolean use) {
        prefs.edit().putBoolean("use_compression", use).apply();
    }

    public boolean isAutoSelectEnabled() {
        return prefs.getBoolean("auto_select_enabled", true);
    }

    public void setAutoSelectEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_select_enabled", enabled).apply();
    }

    /**
     * Defaults to "PING"; stored as a free string.
     */
    public String getServerSortCriteria() {
        return prefs.getString("server_sort_criteria", "PING");
    }

    public void setServerSortCriteria(String criteria) {
        prefs.edit().putString("server_sort_criteria", criteria).apply();
    }

    /**
     * Key "current_server" is separate from "selected_server" and "last_connected_server_id".
     */
    public void setCurrentServer(String serverId) {
        prefs.edit().putString("current_server", serverId).apply();
    }

    public Set<String> getExcludedApps() {
        return prefs.getStringSet("excluded_apps", new HashSet<>());
    }

    public void setExcludedApps(Set<String> apps) {
        prefs.edit().putStringSet("excluded_apps", apps).apply();
    }

    public List<String> getCustomRouteRules() {
        Set<String> rulesSet = prefs.getStringSet("custom_route_rules", new HashSet<>());
        return new ArrayList<>(rulesSet);
    }

    public void setCustomRouteRules(List<String> rules) {
        prefs.edit().putStringSet("custom_route_rules", new HashSet<>(rules)).apply();
    }

    /**
     * Same key as setKillSwitchEnabled, so either setter may be used.
     */
    public void setKillSwitch(boolean enabled) {
        prefs.edit().putBoolean("kill_switch", enabled).apply();
    }

    /**
     * Key "saved_port" defaults to 1194 and is separate from the global "server_port".
     */
    public int getSavedPort() {
        return prefs.getInt("saved_port", 1194);
    }

    public void savePort(int port) {
        prefs.edit().putInt("saved_port", port).apply();
    }

    /**
     * Writes the literal "protocol", equal to KEY_PROTOCOL, so getSavedProtocol returns this
     * value; saveEncryption pairs with KEY_ENCRYPTION the same way.
     */
    public void saveProtocol(String protocol) {
        prefs.edit().putString("protocol", protocol).apply();
    }

    public void saveEncryption(String encryption) {
        prefs.edit().putString("encryption", encryption).apply();
    }

    public boolean isUseMssFix() {
        return prefs.getBoolean("use_mss_fix", false);
    }

    public void setUseMssFix(boolean use) {
        prefs.edit().putBoolean("use_mss_fix", use).apply();
    }

    public boolean isUseObfuscation() {
        return prefs.getBoolean("use_obfuscation", false);
    }

    public void setUseObfuscation(boolean use) {
        prefs.edit().putBoolean("use_obfuscation", use).apply();
    }

    public void setAppIcon(String icon) {
        prefs.edit().putString("app_icon", icon).apply();
    }

    public String getAppIcon() {
        return prefs.getString("app_icon", "default");
    }

    public void setLanguage(String lang) {
        prefs.edit().putString("app_language", lang).apply();
    }

    /**
     * Defaults to "zh" until a language is saved.
     */
    public String getLanguage() {
        return prefs.getString("app_language", "zh");
    }

    public String get2FASecret() {
        return prefs.getString(KEY_2FA_SECRET, null);
    }

    public void save2FASecret(String secret) {
        prefs.edit().putString(KEY_2FA_SECRET, secret).apply();
    }

    public boolean isTwoFactorEnabled() {
        return prefs.getBoolean(KEY_2FA_ENABLED, false);
    }

    public void setTwoFactorEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_2FA_ENABLED, enabled).apply();
    }

    public boolean isNotificationsEnabled() {
        return prefs.getBoolean("notifications_enabled", true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean("notifications_enabled", enabled).apply();
    }

    public void setRoutingMode(String mode) {
        prefs.edit().putString("routing_mode", mode).apply();
    }

    public String getRoutingMode() {
        return prefs.getString("routing_mode", "global");
    }

    public boolean isSmartServerSelectionEnabled() {
        return prefs.getBoolean("smart_server_selection_enabled", true);
    }

    public void setSmartServerSelectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("smart_server_selection_enabled", enabled).apply();
    }

    public String getPreferredCountryCode() {
        return prefs.getString("preferred_country_code", "HK");
    }

    public void setPreferredCountryCode(String code) {
        prefs.edit().putString("preferred_country_code", code).apply();
    }

    /**
     * Null until a server id has been saved.
     */
    public String getLastConnectedServerId() {
        return prefs.getString("last_connected_server_id", null);
    }

    public void setLastConnectedServerId(String serverId) {
        prefs.edit().putString("last_connected_server_id", serverId).apply();
    }

    /**
     * Defaults to 10, the same value checkAndResetMonthlyUsage restores when the month changes.
     */
    public int getCurrentSpeedLimit() {
        return prefs.getInt("current_speed_limit", 10);
    }

    public void setCurrentSpeedLimit(int mbps) {
        prefs.edit().putInt("current_speed_limit", mbps).apply();
    }

    public boolean isSpeedReduced() {
        return prefs.getBoolean("speed_reduced", false);
    }

    public void setSpeedReduced(boolean reduced) {
        prefs.edit().putBoolean("speed_reduced", reduced).apply();
    }

    public long getMonthlyDataUsage() {
        return prefs.getLong("monthly_data_usage", 0);
    }

    public void setMonthlyDataUsage(long bytes) {
        prefs.edit().putLong("monthly_data_usage", bytes).apply();
    }

    /**
     * Reads then writes through the public getter and setter: with 2000 stored, adding 300 stores
     * 2300. checkAndResetMonthlyUsage zeroes it when the month changes.
     */
    public void addToMonthlyDataUsage(long bytes) {
        long current = getMonthlyDataUsage();
        setMonthlyDataUsage(current + bytes);
    }

    /**
     * Defaults to 0, and updateSpeedLimitBasedOnUsage compares with >=, so while no threshold is
     * set even zero usage counts as reaching it.
     */
    public long getMonthlyDataThreshold() {
        return prefs.getLong("monthly_data_threshold", 0);
    }

    public void setMonthlyDataThreshold(long bytes) {
        prefs.edit().putLong("monthly_data_threshold", bytes).apply();
    }

    /**
     * Holds the "yyyy-MM" string written by checkAndResetMonthlyUsage; empty until the first
     * check.
     */
    public String getLastUsageResetMonth() {
        return prefs.getString("last_usage_reset_month", "");
    }

    public void setLastUsageResetMonth(String month) {
        prefs.edit().putString("last_usage_reset_month", month).apply();
    }

    /**
     * Formats the current device time as year and month with Locale.US, so the digits stay ASCII
     * whatever the user's language, and compares it with the stored month. On the first call the
     * stored value is empty, so the reset always runs once. When the month differs, usage goes to
     * 0, the limit back to 10 and the reduced flag is cleared before the new month is stored, so
     * later calls in the same month do nothing. The threshold is left unchanged.
     */
    public void checkAndResetMonthlyUsage() {
        String currentMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        String lastResetMonth = getLastUsageResetMonth();

        if (!currentMonth.equals(lastResetMonth)) {
            setMonthlyDataUsage(0);
            setCurrentSpeedLimit(10);
            setSpeedReduced(false);
            setLastUsageResetMonth(currentMonth);
        }
    }

    /**
     * Applies the reduction once: when usage reaches the threshold and the flag is still false,
     * the limit drops to 5 and the flag is set. Example: with threshold 1000, usage 999 changes
     * nothing and usage 1000 sets 5. Later calls leave it alone until checkAndResetMonthlyUsage
     * clears the flag. The fixed 10 and 5 are independent of the per-server speed limits.
     */
    public void updateSpeedLimitBasedOnUsage() {
        long currentUsage = getMonthlyDataUsage();
        long threshold = getMonthlyDataThreshold();

        if (currentUsage >= threshold && !isSpeedReduced()) {
            setCurrentSpeedLimit(5);
            setSpeedReduced(true);
        }
    }

    /**
     * Defaults to false, so the notice counts as not dismissed on a fresh or cleared file.
     */
    public boolean isImportantNoticeDismissed() {
        return prefs.getBoolean("important_notice_dismissed", false);
    }

    public void setImportantNoticeDismissed(boolean dismissed) {
        prefs.edit().putBoolean("important_notice_dismissed", dismissed).apply();
    }

    /**
     * Same effect as setImportantNoticeDismissed(false), so the notice counts as not dismissed
     * again.
     */
    public void resetImportantNotice() {
        prefs.edit().putBoolean("important_notice_dismissed", false).apply();
    }
}
