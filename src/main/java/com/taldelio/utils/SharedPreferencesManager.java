/*
 * Persists login, subscription, connection and notification settings in one private
 * SharedPreferences file, with a typed save and get method per key. Every setter writes through
 * the single editor created in the constructor and then calls apply(). apply() updates the
 * in-memory values at once and writes to disk in the background, so getters see a change
 * immediately. Each getter supplies its own default when its key is absent. clearAuthData and
 * clearAll remove keys through the same editor.
 */
package com.taldelio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferencesManager - Manages user preferences and session data.
 * 
 * Uses Android SharedPreferences for persistent local storage of:
 * - Authentication token
 * - User profile information
 * - Connection preferences (DNS, protocol)
 * - Subscription status and expiry
 * - Selected server preferences
 * - Auto-connect and kill-switch settings
 */
public class SharedPreferencesManager {

    // Preference name
    private static final String PREF_NAME = "TaldeLio_Prefs";

    // Auth keys
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";

    // Subscription keys
    private static final String KEY_SUBSCRIPTION_STATUS = "subscription_status";
    private static final String KEY_SUBSCRIPTION_EXPIRY = "subscription_expiry";

    // Connection keys
    private static final String KEY_SELECTED_SERVER = "selected_server";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_KILL_SWITCH = "kill_switch";
    private static final String KEY_DNS_PROVIDER = "dns_provider";
    private static final String KEY_PROTOCOL = "protocol";

    // App settings keys
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

    private SharedPreferences sharedPreferences;
    /**
     * The one editor reused by every method here; edits queued on it from any method stay pending
     * until the next apply(), which commits them all together.
     */
    private SharedPreferences.Editor editor;

    public SharedPreferencesManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    // ==================== AUTHENTICATION ====================

    public void saveToken(String token) {
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    public String getToken() {
        // Null means no token is stored, unlike most other string getters here, which default to
        // an empty string.
        return sharedPreferences.getString(KEY_TOKEN, null);
    }

    public void saveUserId(int userId) {
        editor.putInt(KEY_USER_ID, userId);
        editor.apply();
    }

    public int getUserId() {
        // -1 marks that no id is stored, for example on a fresh install or after clearAuthData has
        // removed it.
        return sharedPreferences.getInt(KEY_USER_ID, -1);
    }

    public void saveUsername(String username) {
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    public String getUsername() {
        return sharedPreferences.getString(KEY_USERNAME, "");
    }

    public void saveEmail(String email) {
        editor.putString(KEY_EMAIL, email);
        editor.apply();
    }

    public String getEmail() {
        return sharedPreferences.getString(KEY_EMAIL, "");
    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.apply();
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install or cleared auth data reads as logged out.
        return sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    // ==================== SUBSCRIPTION ====================

    public void saveSubscriptionStatus(String status) {
        editor.putString(KEY_SUBSCRIPTION_STATUS, status);
        editor.apply();
    }

    public String getSubscriptionStatus() {
        // Defaults to the string inactive when nothing is stored, so a missing status never comes
        // back empty.
        return sharedPreferences.getString(KEY_SUBSCRIPTION_STATUS, "inactive");
    }

    public void saveSubscriptionExpiry(String expiry) {
        editor.putString(KEY_SUBSCRIPTION_EXPIRY, expiry);
        editor.apply();
    }

    public String getSubscriptionExpiry() {
        // The expiry is kept as the raw string it was saved with; nothing here parses or checks
        // it.
        return sharedPreferences.getString(KEY_SUBSCRIPTION_EXPIRY, "");
    }

    // ==================== CONNECTION SETTINGS ====================

    public void saveSelectedServer(String serverId) {
        editor.putString(KEY_SELECTED_SERVER, serverId);
        editor.apply();
    }

    public String getSelectedServer() {
        return sharedPreferences.getString(KEY_SELECTED_SERVER, "");
    }

    public void setAutoConnect(boolean enabled) {
        editor.putBoolean(KEY_AUTO_CONNECT, enabled);
        editor.apply();
    }

    public boolean isAutoConnectEnabled() {
        return sharedPreferences.getBoolean(KEY_AUTO_CONNECT, false);
    }

    public void setKillSwitch(boolean enabled) {
        editor.putBoolean(KEY_KILL_SWITCH, enabled);
        editor.apply();
    }

    public boolean isKillSwitchEnabled() {
        return sharedPreferences.getBoolean(KEY_KILL_SWITCH, false);
    }

    public void saveDnsProvider(String provider) {
        editor.putString(KEY_DNS_PROVIDER, provider);
        editor.apply();
    }

    public String getDnsProvider() {
        // Defaults to auto when no provider has been saved.
        return sharedPreferences.getString(KEY_DNS_PROVIDER, "auto");
    }

    public void saveProtocol(String protocol) {
        editor.putString(KEY_PROTOCOL, protocol);
        editor.apply();
    }

    public String getProtocol() {
        // Defaults to openvpn when no protocol has been saved.
        return sharedPreferences.getString(KEY_PROTOCOL, "openvpn");
    }

    // ==================== APP SETTINGS ====================

    public void setNotificationsEnabled(boolean enabled) {
        editor.putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled);
        editor.apply();
    }

    public boolean areNotificationsEnabled() {
        // The only flag here that defaults to true, so notifications count as on until they are
        // explicitly disabled.
        return sharedPreferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    // ==================== UTILITY ====================

    public void clearAll() {
        // Wipes every key in the file, including connection and notification settings, not just
        // session data.
        editor.clear();
        editor.apply();
    }

    public void clearAuthData() {
        // Removes the five auth keys and both subscription keys but keeps the selected server,
        // auto-connect, kill switch, DNS, protocol and notification settings; all seven removals
        // are committed by the single apply() below.
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_IS_LOGGED_IN);
        editor.remove(KEY_SUBSCRIPTION_STATUS);
        editor.remove(KEY_SUBSCRIPTION_EXPIRY);
        editor.apply();
    }
}
