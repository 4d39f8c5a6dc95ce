/*
 * Lazily creates one shared monitor per process, built on the application context so it never
 * holds an activity; later calls return that same instance whatever context they pass.
 */
package com.taldelio.app.utils;

import android.content.Context;

/**
 * The process-wide NetworkStateMonitor, for services that share one network watch.
 */
public class NetworkMonitor extends NetworkStateMonitor {
    private static NetworkMonitor instance;

    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private NetworkMonitor(Context context) {
        super(context);
    }
}
