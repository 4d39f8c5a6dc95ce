package com.taldelio.app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Monitors and syncs VPN state internally.
 * Periodically checks actual VPN state and re-syncs with internal tracking.
 */
public class VpnStateSyncManager {
    private static final String TAG = "VpnStateSyncManager";
    private static final long SYNC_INTERVAL_MS = 30000; // Check every 30 seconds
    private static final int MAX_SYNC_FAILURES = 3;
    
    private final Context context;
    private final Handler handler;
    private final TaldeLioService vpnService;
    
    private Runnable syncRunnable;
    private int consecutiveSyncFailures = 0;
    private boolean isRunning = false;

    public VpnStateSyncManager(Context context, TaldeLioService vpnService) {
        // Only the application context is kept, so this manager does not hold a shorter-lived
        // context alive.
        this.context = context.getApplicationContext();
        this.vpnService = vpnService;
        // This handler uses the main looper, so every check, mismatch action and delayed reconnect
        // runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Start periodic state synchronization.
     */
    public void startSync() {
        if (isRunning) {
            Log.d(TAG, "Sync already running");
            return;
        }
        
        isRunning = true;
        consecutiveSyncFailures = 0;
        
        Log.d(TAG, "Starting VPN state sync (interval: " + SYNC_INTERVAL_MS + "ms)");
        
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                performStateSync();
                // Rescheduling is gated on isRunning because stopSync() can only remove posts
                // already queued, not one this run is about to make.
                if (isRunning) {
                    handler.postDelayed(this, SYNC_INTERVAL_MS);
                }
            }
        };
        
        // The first check runs right away; later ones follow every SYNC_INTERVAL_MS.
        handler.post(syncRunnable);
    }

    /**
     * Stop state synchronization.
     */
    public void stopSync() {
        if (!isRunning) {
            return;
        }
        
        isRunning = false;
        if (syncRunnable != null) {
            handler.removeCallbacks(syncRunnable);
        }
        
        Log.d(TAG, "VPN state sync stopped");
    }

    /**
     * Perform a single state synchronization check.
     */
    private void performStateSync() {
        try {
            // Internal state as reported by the service
            boolean internalState = vpnService.isConnected();
            
            // Actual VPN status from system indicators
            boolean actualState = checkActualVpnState();
            
            Log.d(TAG, "State sync check - Internal: " + internalState + ", Actual: " + actualState);
            
            if (internalState != actualState) {
                Log.w(TAG, "VPN state mismatch detected!");
                handleStateMismatch(internalState, actualState);
                // Only consecutive mismatches count. With a 30 s interval, mismatches at 0, 30 and
                // 60 s trigger reconnection on the third, and any agreeing check resets the count.
                consecutiveSyncFailures++;
                
                if (consecutiveSyncFailures >= MAX_SYNC_FAILURES) {
                    Log.e(TAG, "Too many state mismatches, triggering reconnection");
                    triggerReconnection();
                    consecutiveSyncFailures = 0;
                }
            } else {
                // Reset failure counter on successful sync
                consecutiveSyncFailures = 0;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error during state sync", e);
            // Errors raise the same counter, but the threshold is only tested on the mismatch
            // path.
            consecutiveSyncFailures++;
        }
    }

    /**
     * Check the actual VPN state from system indicators.
     */
    private boolean checkActualVpnState() {
        try {
            // Check VPN interface existence
            boolean vpnInterfaceActive = vpnService.isVpnInterfaceActive();
            
            // Check Xray core
            boolean xrayProcessRunning = vpnService.isXrayCoreRunning();
            
            // Check traffic flow
            boolean trafficFlowing = vpnService.isTrafficFlowing();
            
            Log.d(TAG, "VPN state indicators - Interface: " + vpnInterfaceActive + 
                  ", Core: " + xrayProcessRunning + ", Traffic: " + trafficFlowing);
            
            // VPN is connected only if both interface and core are running
            return vpnInterfaceActive && xrayProcessRunning;
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking actual VPN state", e);
            // A failed check reads as disconnected, which counts as a mismatch whenever the
            // service reports connected.
            return false;
        }
    }

    /**
     * Handle a detected state mismatch.
     */
    private void handleStateMismatch(boolean internalState, boolean actualState) {
        if (internalState && !actualState) {
            // VPN was running but is now down
            Log.w(TAG, "VPN disconnected unexpectedly, triggering clean stop");
            vpnService.stopVpn();
        } else if (!internalState && actualState) {
            // VPN is running but the internal flag is stale; nothing is changed here
            Log.w(TAG, "VPN running but internal flag is stale, isConnected() will self-correct");
        }
    }

    /**
     * Trigger VPN reconnection to restore state.
     */
    private void triggerReconnection() {
        Log.w(TAG, "Triggering VPN reconnection to restore stable state");
        
        try {
            // Disconnect cleanly
            vpnService.stopVpn();
            
            // Wait a bit before reconnecting
            handler.postDelayed(() -> {
                // The server is read when the 2000 ms delay ends; with none set the VPN stays
                // stopped.
                if (vpnService.getCurrentServer() != null) {
                    Log.d(TAG, "Reconnecting to " + vpnService.getCurrentServer().getName());
                    vpnService.startVpn();
                } else {
                    Log.w(TAG, "No server configured for reconnection");
                }
            }, 2000);
            
        } catch (Exception e) {
            Log.e(TAG, "Error triggering reconnection", e);
        }
    }

    /**
     * Get the number of consecutive sync failures.
     */
    public int getConsecutiveSyncFailures() {
        return consecutiveSyncFailures;
    }

    /**
     * Check if sync is running.
     */
    public boolean isSyncRunning() {
        return isRunning;
    }
}
