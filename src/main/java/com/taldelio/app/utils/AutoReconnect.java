/*
 * Listens for connectivity broadcasts and runs reconnection sequences of up to three attempts,
 * spaced 5, 10 and 30 s apart on the main-thread Handler. A sequence starts from triggerReconnect,
 * or from a network-restored broadcast while a sequence is already running. Each attempt may pick
 * a server through SmartServerSelector, leaving out the server that last disconnected, and passes
 * it to the AutoReconnectCallback. The callback answers through a success Runnable or an error
 * callback, and an error chains the next attempt. start and stop register and unregister the
 * receiver, and the enabled flag is stored in AppPreferenceManager. Broadcasts are ignored until
 * setCallback has been called.
 */
package com.taldelio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.models.Server;

import java.util.List;

public class AutoReconnect {
    private static final String TAG = "AutoReconnect";

    private final Context context;

    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final NetworkChangeReceiver networkReceiver;
    /**
     * Bound to the main looper, so every scheduled attempt, and therefore each onReconnect call,
     * runs on the main thread.
     */
    private final Handler handler;

    private AutoReconnectCallback callback;

    private boolean isRegistered;
    /**
     * Counts attempts scheduled since the last reset. A nonzero value marks a sequence in
     * progress, which is the only state in which a network-restored broadcast starts reconnecting.
     */
    private int retryCount;
    private boolean isEnabled;
    private ServerListProvider serverListProvider;
    /**
     * The server left out of smart selection. It is cleared when an attempt succeeds or the
     * retries run out.
     */
    private String lastDisconnectedServerId;
    /**
     * Incremented by each stop. An attempt records it when it runs, so an error reported after a
     * stop does not schedule another attempt.
     */
    private int stopCount;

    private static final int MAX_RETRIES = 3;
    /**
     * Indexed by attempt number, so the array needs at least MAX_RETRIES entries.
     */
    private static final long[] RETRY_DELAYS = {5000, 10000, 30000}; // 5s, 10s, 30s

    public interface AutoReconnectCallback {
        /**
         * The implementation connects, ideally to preferredServer (which may be null), and then
         * runs onSuccess or calls onError.
         */
        void onReconnect(Server preferredServer, Runnable onSuccess, OnReconnectError onError);
    }

    public interface OnReconnectError {
        void onError(String error);
    }

    public interface ServerListProvider {
        List<Server> getAvailableServers();
    }
    
    public AutoReconnect(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.networkReceiver = new NetworkChangeReceiver();
        this.handler = new Handler(Looper.getMainLooper());
        this.retryCount = 0;
        // Only reads the saved flag; start still has to be called to register the receiver.
        this.isEnabled = preferenceManager.isAutoReconnectEnabled();
    }
    
    public void onDisconnected(String serverId) {
        this.lastDisconnectedServerId = serverId;
        if (serverId != null) {
            // Also saved in preferences, so selectReconnectServer can still exclude this server
            // after the in-memory id has been cleared.
            preferenceManager.setLastConnectedServerId(serverId);
            Log.d(TAG, "Recorded disconnected server ID: " + serverId);
        }
    }

    public void start() {
        if (!isEnabled) {
            return;
        }

        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
            isRegistered = true;
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Auto-reconnect started",
                "Max retries: " + MAX_RETRIES + ", Smart selection: " + preferenceManager.isSmartServerSelectionEnabled()
            );
        }
    }

    public void stop() {
        if (isRegistered) {
            context.unregisterReceiver(networkReceiver);
            isRegistered = false;
            // Cancels every attempt posted on this handler and starts the next sequence from zero.
            handler.removeCallbacksAndMessages(null);
            stopCount++;
            retryCount = 0;
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Auto-reconnect stopped"
            );
        }
    }
    
    public void setEnabled(boolean enabled) {
        // Does nothing when the state is unchanged, which avoids registering twice and logging a
        // duplicate toggle event.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            preferenceManager.setAutoReconnectEnabled(enabled);
            if (enabled) {
                start();
            } else {
                stop();
            }
            analytics.logEvent("auto_reconnect_toggled", String.valueOf(enabled));
        }
    }
    
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as unavailable, the same as one that is not connected.
            boolean isNetworkAvailable = activeNetwork != null && activeNetwork.isConnected();
            
            handleNetworkChange(isNetworkAvailable);
        }
    }
    
    private void handleNetworkChange(boolean isNetworkAvailable) {
        if (!isEnabled || callback == null) {
            return;
        }
        
        if (isNetworkAvailable) {
            // The argument is the attempt index, not a delay, so attempt 0 still waits
            // RETRY_DELAYS[0], which is 5 s.
            if (retryCount > 0) {
                connectionLog.addLog(
                    LogEntry.Type.INFO,
                    "Network restored",
                    "Attempting reconnection"
                );
                scheduleReconnect(0);
            }
        } else {
            connectionLog.addLog(
                LogEntry.Type.WARNING,
                "Network lost",
                "Will attempt reconnection when network is restored"
            );
            // Pending attempts are cancelled, but retryCount is kept, so the next network-restored
            // broadcast starts the sequence again.
            handler.removeCallbacksAndMessages(null);
        }
    }
    
    private Server selectReconnectServer() {
        // Each null return leaves the choice of server to the callback.
        if (!preferenceManager.isSmartServerSelectionEnabled()) {
            Log.d(TAG, "Smart selection disabled, using default reconnection");
            return null;
        }

        if (serverListProvider == null) {
            Log.w(TAG, "No server list provider set, cannot use smart selection");
            return null;
        }

        List<Server> availableServers = serverListProvider.getAvailableServers();
        if (availableServers == null || availableServers.isEmpty()) {
            Log.w(TAG, "No servers available for smart selection");
            return null;
        }

        String preferredCountryCode = preferenceManager.getPreferredCountryCode();

        // Prefers the in-memory id and falls back to the saved one, for example after a successful
        // reconnect has cleared the field.
        String excludeServerId = lastDisconnectedServerId != null
            ? lastDisconnectedServerId
            : preferenceManager.getLastConnectedServerId();

        Log.d(TAG, "Smart reconnection: country=" + preferredCountryCode + ", excluding=" + excludeServerId);

        Server preferredServer = SmartServerSelector.getReconnectServer(
            availableServers,
            preferredCountryCode,
            excludeServerId
        );

        if (preferredServer != null) {
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Smart server selected for reconnection",
                preferredServer.getName() + " (" + preferredServer.getActiveConnections() + " users)"
            );
            analytics.logEvent("smart_reconnect_server_selected", preferredServer.getName());
        } else {
            Log.w(TAG, "Smart selection failed, no suitable server found for country: " + preferredCountryCode);
        }

        return preferredServer;
    }

    private void scheduleReconnect(int attempt) {
        // After attempt index 2 fails, the sequence ends. The counters are reset so later network
        // broadcasts do not restart it.
        if (attempt >= MAX_RETRIES) {
            connectionLog.addLog(
                LogEntry.Type.ERROR,
                "Auto-reconnect failed",
                "Max retries reached"
            );
            analytics.logEvent("auto_reconnect_failed", "max_retries_reached");
            retryCount = 0;
            lastDisconnectedServerId = null;
            return;
        }

        // Attempt 0 waits 5000 ms, attempt 1 waits 10000 ms and attempt 2 waits 30000 ms.
        long delay = RETRY_DELAYS[attempt];
        handler.postDelayed(() -> {
            // Checked when the attempt fires, because reconnection may have been disabled while it
            // was waiting.
            if (!isEnabled) return;
            // Recorded before the callback runs, so the error handler can tell whether stop was
            // called in the meantime.
            final int stopsAtAttempt = stopCount;

            Server preferredServer = selectReconnectServer();

            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Attempting reconnection",
                "Attempt " + (attempt + 1) + (preferredServer != null ? " to " + preferredServer.getName() : "")
            );

            callback.onReconnect(
                preferredServer,
                () -> {
                    connectionLog.addLog(LogEntry.Type.INFO, "Reconnection successful");
                    analytics.logEvent("auto_reconnect_success", "attempt:" + (attempt + 1));
                    retryCount = 0;
                    lastDisconnectedServerId = null;
                },
                error -> {
                    connectionLog.addLog(LogEntry.Type.ERROR, "Reconnection failed", error);
                    // The failure is always logged, but a stop since this attempt began prevents
                    // the next attempt from being scheduled.
                    if (stopCount != stopsAtAttempt) return;
                    scheduleReconnect(attempt + 1);
                }
            );
        }, delay);

        // Counted when the attempt is scheduled rather than when it runs, so an attempt that is
        // merely pending already makes retryCount nonzero.
        retryCount++;
    }
    
    public void triggerReconnect() {
        if (!isEnabled) {
            Log.d(TAG, "Auto-reconnect not enabled, skipping");
            return;
        }

        Log.d(TAG, "Triggering immediate reconnection attempt");
        // Drops any pending attempt and starts a new sequence at attempt 0 with the normal 5 s
        // delay, whether or not start has registered the receiver.
        handler.removeCallbacksAndMessages(null);
        retryCount = 0;
        scheduleReconnect(0);
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    public void setCallback(AutoReconnectCallback callback) {
        this.callback = callback;
    }
    
    public void setServerListProvider(ServerListProvider provider) {
        this.serverListProvider = provider;
    }
}
