/*
 * Keeps one process-wide instance that writes events and user properties as debug log lines under
 * the "Analytics" tag. Every logEvent overload ends in the Bundle version, which joins the
 * key/value pairs into a single message.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    
    private static Analytics instance;
    private final Context context;
    
    private Analytics(Context context) {
        // Holds the application context, so the long-lived singleton does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Synchronized so that threads racing on the first call create a single instance. On later
     * calls the context argument is ignored.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }
    
    public void logEvent(String eventName) {
        logEvent(eventName, new Bundle());
    }
    
    public void logEvent(String eventName, String... params) {
        Bundle bundle = new Bundle();
        // Reads the arguments as key, value, key, value. A trailing key with no value is skipped,
        // so ("a", "1", "b") stores only a=1.
        for (int i = 0; i < params.length; i += 2) {
            if (i + 1 < params.length) {
                bundle.putString(params[i], params[i + 1]);
            }
        }
        logEvent(eventName, bundle);
    }
    
    public void logEvent(String eventName, Bundle params) {
        StringBuilder logMsg = new StringBuilder();
        // Each pair is followed by ", ", including the last one.
        for (String key : params.keySet()) {
            logMsg.append(key)
                  .append(": ")
                  .append(params.get(key))
                  .append(", ");
        }
        Log.d(TAG, "Event: " + eventName + " Params: " + logMsg);
    }
    
    public void logUserProperty(String key, String value) {
        Log.d(TAG, "User Property - " + key + ": " + value);
    }
    
    public void logSubscriptionView(String source) {
        Bundle params = new Bundle();
        params.putString("source", source);
        logEvent("subscription_view", params);
    }
    
    // Helper method to create Bundle from key-value pairs
    public Bundle createBundle(String... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Params must be key-value pairs");
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            bundle.putString(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return bundle;
    }
    
    /**
     * Replaces the shared instance directly. Passing null makes the next getInstance build a new
     * one.
     */
    public static void setInstance(Analytics instance) {
        Analytics.instance = instance;
    }
}
