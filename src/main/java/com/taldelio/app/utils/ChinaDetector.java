/*
 * Decides whether the device is in mainland China, first from the default locale's country and
 * then from an IP geolocation lookup whose answer is stored in SharedPreferences for a day.
 * isUserInChina returns true at once for a CN locale and returns the stored answer while it is
 * less than a day old. Otherwise it makes a blocking HTTP request, parses the country field with
 * Gson and stores the answer with the time of the check. clearCache removes the stored answer so
 * the next call performs the lookup again.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Detects if user is in China (Mainland)
 * 
 * Methods:
 * 1. System locale check
 * 2. IP Geolocation check (result cached)
 */
public class ChinaDetector {
    private static final String TAG = "ChinaDetector";
    private static final String PREFS_NAME = "china_detection_prefs";
    private static final String KEY_IS_CHINA = "is_china";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final long CHECK_INTERVAL_MS = 86400000; // 24 hours
    
    private static ChinaDetector instance;
    
    private final SharedPreferences prefs;
    private final OkHttpClient httpClient;
    
    private ChinaDetector(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Five-second connect and read timeouts bound how long the blocking lookup can hold the
        // calling thread.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();
    }
    
    /**
     * Only the first call's context is used; the instance keeps that context's preferences, not
     * the context itself.
     */
    public static synchronized ChinaDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ChinaDetector(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * Check if user is in China
     * Uses cached result if available and recent
     */
    public boolean isUserInChina() {
        // Check locale first (fast)
        if (isSystemLocaleChina()) {
            Log.d(TAG, "System locale indicates China");
            return true;
        }
        
        // Check cached IP geolocation result
        long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0);
        // With no stored check time lastCheck is 0, so the difference far exceeds the interval and
        // the lookup runs.
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MS) {
            // A failed lookup stores nothing, so this branch is reached only after a successful
            // lookup within the last 24 hours.
            boolean cachedResult = prefs.getBoolean(KEY_IS_CHINA, false);
            Log.d(TAG, "Using cached China detection result: " + cachedResult);
            return cachedResult;
        }
        
        // Perform IP geolocation check
        return checkIPGeolocation();
    }
    
    private boolean isSystemLocaleChina() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Only the country code CN counts; the language part of the locale is ignored.
        boolean isChina = "CN".equals(country);
        Log.d(TAG, "System locale country: " + country + " (China: " + isChina + ")");
        return isChina;
    }
    
    private boolean checkIPGeolocation() {
        try {
            Request request = new Request.Builder()
                .url("http://ip-api.com/json/?fields=country")
                .build();
            
            // execute runs the request synchronously on the calling thread.
            Response response = httpClient.newCall(request).execute();
            
            if (response.isSuccessful() && response.body() != null) {
                String json = response.body().string();
                
                // Parse country from JSON
                Gson gson = new Gson();
                JsonObject obj = gson.fromJson(json, JsonObject.class);
                // If the field is absent, get returns null and the call throws, which the
                // RuntimeException catch turns into a false result.
                String country = obj.get("country").getAsString();
                
                // Compares against the full country name, since the response carries the name
                // rather than a code.
                boolean isChina = "China".equals(country);
                
                // Cache result
                prefs.edit()
                    .putBoolean(KEY_IS_CHINA, isChina)
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .apply();
                
                Log.d(TAG, "IP geolocation check: " + country + " (China: " + isChina + ")");
                return isChina;
            }
            
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "IP geolocation check failed: " + e.getMessage());
        }
        
        // Failed requests, unsuccessful responses and parse errors all report false without
        // touching the cache, so the next call retries.
        return false;
    }
    
    /**
     * Zero when no lookup has been stored.
     */
    public long getLastCheckTime() {
        return prefs.getLong(KEY_LAST_CHECK, 0);
    }
    
    public void clearCache() {
        prefs.edit()
            .remove(KEY_IS_CHINA)
            .remove(KEY_LAST_CHECK)
            .apply();
        Log.d(TAG, "China detection cache cleared");
    }
}
