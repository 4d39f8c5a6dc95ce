/*
 * Process-wide singleton wrapping one private SharedPreferences file, with generic boolean access
 * and a named DNS leak protection flag that defaults to false.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private static final String PREF_NAME = "catvpn_preferences";
    private final SharedPreferences preferences;
    private static PreferenceManager instance;

    private PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used. Taking its application context means the
            // instance holds no activity.
            instance = new PreferenceManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a read straight
        // after sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean isDNSLeakProtectionEnabled() {
        return preferences.getBoolean("dns_leak_protection", false);
    }

    public void setDNSLeakProtectionEnabled(boolean enabled) {
        preferences.edit().putBoolean("dns_leak_protection", enabled).apply();
    }
}
