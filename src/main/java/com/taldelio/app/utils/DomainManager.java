/*
 * Stores one API domain in the "domain_prefs" preferences and probes alternatives to it.
 * testDomainConnectivity makes a blocking HTTP request to one domain, and detectGFWBlocking walks
 * RetrofitClient.DOMAIN_LIST with it. Both run network I/O on the calling thread, so they must be
 * called off the main thread. Nothing here stores a detected domain; only setCurrentDomain writes
 * one.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taldelio.app.api.RetrofitClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the API domain ("scheme://host[:port]", no path) that the app talks to, stored in
 * SharedPreferences so it survives restarts and RetrofitClient.initialize can prefer it.
 */
public class DomainManager {
    private static final String TAG = "DomainManager";
    private static final String PREF_NAME = "domain_prefs";
    private static final String KEY_CURRENT_DOMAIN = "current_domain";
    private static final int TIMEOUT_MS = 8000;

    private static DomainManager instance;

    private final SharedPreferences prefs;

    public static synchronized DomainManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds an Activity.
            instance = new DomainManager(context.getApplicationContext());
        }
        return instance;
    }

    private DomainManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored domain, or null when none has been set yet.
     */
    public String getCachedDomain() {
        return prefs.getString(KEY_CURRENT_DOMAIN, null);
    }

    public void setCurrentDomain(String domain) {
        // apply writes to disk in the background, but getCachedDomain sees the new value at once.
        prefs.edit().putString(KEY_CURRENT_DOMAIN, domain).apply();
    }

    /**
     * The stored domain, or the first built-in one when none is stored.
     */
    public String getCurrentDomain() {
        String cached = getCachedDomain();
        // DOMAIN_LIST must be non-empty, or get(0) throws.
        return cached != null ? cached : RetrofitClient.DOMAIN_LIST.get(0);
    }

    /**
     * Requests the API root of the domain. Any HTTP reply, whatever its status, counts as
     * reachable; only a failure to connect or read counts as blocked.
     */
    public boolean testDomainConnectivity(String domain) {
        HttpURLConnection connection = null;
        try {
            // The path is appended to the domain exactly as given, so a trailing slash produces
            // "//". A malformed domain throws MalformedURLException, which is an IOException, and
            // so counts as unreachable.
            connection = (HttpURLConnection) new URL(domain + "/huaxialinkadmin/admin/").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            Log.d(TAG, domain + " answered " + responseCode);
            // getResponseCode returns -1 when the reply is not valid HTTP, so this test rejects
            // that case.
            return responseCode > 0;
        } catch (IOException e) {
            Log.w(TAG, domain + " unreachable: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tries the built-in domains other than the current one in list order and returns the first
     * that answers. When none answers, the current domain is returned, so callers change nothing.
     */
    public String detectGFWBlocking() {
        String currentDomain = getCurrentDomain();
        for (String domain : RetrofitClient.DOMAIN_LIST) {
            // Domains are compared as exact strings. Each probe can wait 8 s to connect and 8 s
            // more to read, so with three other domains timing out the loop can block for about 48
            // s.
            if (!domain.equals(currentDomain) && testDomainConnectivity(domain)) {
                return domain;
            }
        }
        return currentDomain;
    }
}
