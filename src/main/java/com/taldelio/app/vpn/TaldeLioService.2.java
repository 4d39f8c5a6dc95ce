package com.taldelio.app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.util.Log;

import com.taldelio.app.R;
import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.NetworkStateMonitor;
import com.taldelio.app.utils.StartupLogger;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaldeLioService extends VpnService {
    private DatagramChannel tunnel;
    private Thread tunnelThread;
    private boolean isTunnelRunning;
    private VlessConnection vlessConnection;
    private Hysteria2Connection hysteria2Connection;
    private Tun2SocksManager tun2socksManager;

    private Context context;
    private Server currentServer;
    private boolean isConnected = false;
    private final AtomicBoolean disconnectInProgress = new AtomicBoolean(false);
    private volatile boolean isIntentionalStop = false;
    private volatile boolean isForegroundStarted = false;

    private UserManager userManager;
    private UsageTracker usageTracker;
    private NetworkStateMonitor networkMonitor;

    public void startVpn() {
        if (context == null) {
            context = getApplicationContext();
        }
        
        // Cleared at the start of every attempt so a previous user-initiated stop does not mark
        // this session's later drops as intentional.
        isIntentionalStop = false;
        Log.d("TaldeLioService", "startVpn called");
        StartupLogger.log("=== VPN Connection Starting ===");

        // Persist intent that the user wants the VPN connected.
        AppPreferenceManager.getInstance(context).setVpnConnectionIntended(true);
        
        // The stored intent is already set when this returns, so a missing server still leaves the
        // VPN marked as wanted.
        if (currentServer == null) {
            Log.e("TaldeLioService", "No server configured");
            StartupLogger.logFailure("No server configured");
            broadcastVpnState(false, "No server configured");
            return;
        }
        
        StartupLogger.log("Server: " + currentServer.getName() + " (" + currentServer.getHost() + ":" + currentServer.getPort() + ")");
        StartupLogger.log("Protocol: " + currentServer.getDisplayProtocol() + ", Type: " + (currentServer.isPremium() ? "Premium" : "Free"));
        
        // Check network connectivity before attempting connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // When ConnectivityManager is unavailable the network check is skipped and the connection
        // attempt goes ahead.
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                Log.e("TaldeLioService", "No network connection available");
                StartupLogger.logFailure("No network connection available");
                broadcastVpnState(false, "No network connection");
                showToastOnMainThread(getString(R.string.vpn_no_network_available));
                return;
            }
            StartupLogger.logSuccess("Network available: " + activeNetwork.getTypeName());
        }
        
        // Check user validity before attempting to connect
        if (!checkUserPermissions()) {
            StartupLogger.logFailure("User permission check failed");
            return;
        }
        StartupLogger.logSuccess("User permissions verified");
        
        Log.d("TaldeLioService", "Starting VPN with server: " + currentServer.getName() + " (" + currentServer.getHost() + ":" + currentServer.getPort() + "), Protocol: " + currentServer.getProtocol());
        
        // Ensure usage tracking is initialized and state is synced with server
        usageTracker.loadUsageFromServer();
        usageTracker.startTracking();
        
        Log.d("TaldeLioService", "DEBUG: currentServer = " + (currentServer != null ? currentServer.getName() : "null"));
        if (currentServer != null) {
            Log.d("TaldeLioService", "DEBUG: Calling isPremium() on server: " + currentServer.getName());
        }
        
        // Set premium server status based on current server
        boolean isPremiumServer = (currentServer != null && currentServer.isPremium());
        Log.d("TaldeLioService", "DEBUG: isPremiumServer result = " + isPremiumServer);
        // Must be set after startTracking() and before the tunnel starts so the first counted
        // traffic carries the right server type.
        usageTracker.setConnectedToPremiumServer(isPremiumServer);
        
        Log.d("TaldeLioService", "Connecting to " + (isPremiumServer ? "PREMIUM" : "FREE") + " server");
        
        // Apply throttling settings from API before connecting
        applyUserThrottleSpeed();
        
        startVpnInternal();
        // CONNECTING is broadcast after startVpnInternal() returns, so listeners may see it after
        // any state that call itself broadcasts.
        broadcastStatus("CONNECTING");
    }
    
    /**
     * Log the speed settings received from the backend API and warn the user
     * when the monthly data limit has been exceeded.
     */
    private void applyUserThrottleSpeed() {
        if (userManager == null) {
            Log.w("TaldeLioService", "UserManager not initialized, skipping throttle speed application");
            return;
        }
        
        try {
            // Get speed settings from user manager
            boolean isThrottled = userManager.isSpeedThrottled();
            int throttledSpeedKbps = userManager.getThrottledSpeedKbps();
            int normalSpeedKbps = userManager.getNormalSpeedKbps();
            
            Log.d("TaldeLioService", "Speed settings from API \u2014 normal: " + normalSpeedKbps + " Kbps, " +
                    "throttled: " + throttledSpeedKbps + " Kbps, " +
                    "speed_throttled flag: " + isThrottled + 

                    ", monthly_limit: " + userManager.getMonthlyDataLimitBytes() + " bytes, " +
                    "remaining: " + userManager.getRemainingMonthlyDataBytes() + " bytes");
            
            // Check monthly data limit
            long monthlyLimit = userManager.getMonthlyDataLimitBytes();
            long remaining = userManager.getRemainingMonthlyDataBytes();
            
            // A limit of 0 or below means no monthly cap, so neither the warning nor the remaining
            // figure is shown.
            if (monthlyLimit > 0 && remaining <= 0) {
                Log.w("TaldeLioService", "WARNING: User has exceeded monthly data limit!");
                showToastOnMainThread("Monthly data limit exceeded. Please upgrade or wait for reset.");
            } else if (monthlyLimit > 0) {
                // Integer division floors to whole MiB, e.g. 5,767,168 bytes remaining is logged
                // as 5 MB.
                long remainingMB = remaining / (1024 * 1024);
                Log.d("TaldeLioService", "Monthly data remaining: " + remainingMB + " MB");
            }
            
        } catch (Exception e) {
            // Any failure here is logged and swallowed so reading speed settings can never block
            // the connection.
            Log.e("TaldeLioService", "Error applying user throttle speed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void stopVpn() {
        Log.d("TaldeLioService", "=== stopVpn() Starting ===");
        Log.d("TaldeLioService", "Current state: isConnected=" + isConnected + ", isTunnelRunning=" + isTunnelRunning);
        
        isIntentionalStop = true;  // Mark this stop as intentional

        // Clear persisted connection intent.
        try {
            AppPreferenceManager.getInstance(getApplicationContext()).setVpnConnectionIntended(false);
        } catch (Exception e) {
            Log.e("TaldeLioService", "Error clearing vpn intent: " + e.getMessage());
        }
        
        // Prevent concurrent disconnect attempts - CRITICAL: Check BEFORE try block
        if (!disconnectInProgress.compareAndSet(false, true)) {
            Log.d("TaldeLioService", "Disconnect already in progress, skipping duplicate call");
            return;
        }
        
        // Each cleanup step sits in its own try so a failure in one still lets the later steps
        // run; the order below runs from callback sources inward to the service itself.
        try {
            // Validate context exists - if lost, attempt to recover
            try {
                if (this.context == null) {
                    this.context = getApplicationContext();
                    if (this.context == null) {
                        Log.e("TaldeLioService", "Context is null even after recovery attempt, forcing state reset");
                        isConnected = false;
                        isTunnelRunning = false;
                        return;
                    }
                    Log.w("TaldeLioService", "Context was null, recovered from getApplicationContext()");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error validating context: " + e.getMessage());
                isConnected = false;
                isTunnelRunning = false;
                return;
            }

            // Stop network monitor first to prevent callbacks during cleanup
            try {
                // Stopping the monitor before tearing the tunnel down keeps its network-change
                // callbacks from acting on half-released state.
                if (networkMonitor != null) {
                    networkMonitor.stopMonitoring();
                    Log.d("TaldeLioService", "Network monitor stopped to prevent cleanup race conditions");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping network monitor: " + e.getMessage());
            }

            // Stop usage tracking and reset state
            try {
                if (usageTracker != null) {
                    // Premium time is synced only for free users, and before tracking stops, so
                    // the session's premium usage is counted.
                    if (userManager != null && userManager.isFreeUser()) {
                        // For free users: sync premium time usage to backend
                        try {
                            userManager.syncPremiumTimeToBackend();
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Error syncing premium time: " + e.getMessage());
                        }
                    }
                    
                    // The premium flag is cleared before tracking stops so the final figures
                    // synced below are not attributed to a premium server.
                    usageTracker.setConnectedToPremiumServer(false);
                    usageTracker.stopTracking();
                    
                    // Sync usage data to backend after disconnection
                    try {
                        usageTracker.syncUsageToServer();
                    } catch (Exception e) {
                        Log.e("TaldeLioService", "Error syncing usage data: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping usage tracking: " + e.getMessage());
            }
            
            // Stop VPN internal connection
            try {
                stopVpnInternal();
                Log.d("TaldeLioService", "VPN internal stopped successfully");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping VPN internal: " + e.getMessage());
            }

            try {
                // stopVpnInternal() may return with the thread still running; it gets one
                // interrupt and at most 500 ms to exit, after which the reference is dropped
                // whether or not it finished.
                if (tunnelThread != null && tunnelThread.isAlive()) {
                    Log.w("TaldeLioService", "Tunnel thread still alive after stopVpnInternal, forcing interrupt");
                    tunnelThread.interrupt();
                    try {
                        tunnelThread.join(500);
                    } catch (InterruptedException e) {
                        Log.w("TaldeLioService", "Interrupted while waiting for tunnel thread to stop");
                    }
                    tunnelThread = null;
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error killing tunnel thread: " + e.getMessage());
            }

            try {
                Context context = this.context != null ? this.context : getApplicationContext();
                if (context != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        // Passing null clears any process-wide network binding so this app's own
                        // sockets follow the default network again.
                        connectivityManager.bindProcessToNetwork(null);
                        Log.d("TaldeLioService", "Released network binding");
                    }
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error releasing network resources: " + e.getMessage());
            }

            // Reset VPN state to ensure clean re-entry
            try {
                // Call VpnService.prepare to ensure service state is cleaned
                Context context = this.context != null ? this.context : getApplicationContext();
                if (context != null) {
                    VpnService.prepare(context);
                    Log.d("TaldeLioService", "Called VpnService.prepare to reset VPN state");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error resetting VPN state: " + e.getMessage());
            }

            // Broadcast disconnected status
            try {
                Log.d("TaldeLioService", "Broadcasting DISCONNECTED status");
                broadcastStatus("DISCONNECTED");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error broadcasting disconnected status: " + e.getMessage());
            }
            
            // Stop foreground service
            try {
                // stopForeground() is called only when the foreground start was recorded, and the
                // flag is reset so a repeat stop skips it.
                if (isForegroundStarted) {
                    stopForeground(true);
                    isForegroundStarted = false;
                    Log.d("TaldeLioService", "Stopped foreground service");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping foreground service: " + e.getMessage());
            }
            
            // CRITICAL: Call stopSelf() to ensure service is fully stopped
            try {
                stopSelf();
                Log.d("TaldeLioService", "Called stopSelf() to ensure service is fully stopped");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error calling stopSelf: " + e.getMessage());
            }
            
            Log.d("TaldeLioService", "=== stopVpn() Completed Successfully ===");
            
        } catch (Exception e) {
            // Ensure we know about any unexpected errors
            Log.e("TaldeLioService", "CRITICAL ERROR in stopVpn(): " + e.getMessage(), e);
            // Force state reset
            try {
                // Fallback path for anything the inner catches missed: state is forced to
                // disconnected and the service stopped, so the UI is not left showing a live
                // connection.
                isConnected = false;
                isTunnelRunning = false;
                Log.d("TaldeLioService", "Broadcasting DISCONNECTED status after critical error");
                broadcastStatus("DISCONNECTED");
            } catch (Exception e2) {
                Log.e("TaldeLioService", "Error broadcasting after critical error: " + e2.getMessage());
            }
            try {
                if (isForegroundStarted) {
                    stopForeground(true);
                    isForegroundStarted = false;
                }
                stopSelf();
            } catch (Exception e2) {
                Log.e("TaldeLioService", "Error in emergency stop: " + e2.getMessage());
            }
        } finally {
            // Always release the disconnect lock
            try {
                // Runs on every exit path, including the early returns when the context cannot be
                // recovered, so a later stopVpn() is never locked out.
                disconnectInProgress.set(false);
                Log.d("TaldeLioService", "Disconnect lock released");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error releasing disconnect lock: " + e.getMessage());
            }
        }
    }

    /**
     * Set the current server for VPN connection
     */
    public void setServer(Server server) {
        Log.d("TaldeLioService", "setServer called with: " + (server != null ? server.getName() : "null"));
        // A null server is ignored and the previously set server stays in place.
        if (server != null) {
            this.currentServer = server;
            Log.d("TaldeLioService", "Server set: " + server.getName() + " (" + server.getHost() + ":" + server.getPort() + "), Protocol: " + server.getProtocol());
        } else {
            Log.w("TaldeLioService", "Attempted to set null server");
        }
    }

    /**
     * Check if VPN is currently connected
     */
    public boolean isConnected() {
        // Check both internal flag and actual connection state
        boolean tunnelRunning = tunnel != null && tunnel.isConnected() && isTunnelRunning;
        boolean vlessRunning = vlessConnection != null && vlessConnection.isRunning();
        boolean hysteria2Running = hysteria2Connection != null && hysteria2Connection.isRunning();

        // Connected if any one transport is live; the raw tunnel counts only when both the channel
        // is connected and the running flag is set.
        boolean actuallyConnected = tunnelRunning || vlessRunning || hysteria2Running;

        Log.d("TaldeLioService", "isConnected() called, internal flag: " + isConnected +
              ", tunnel state: " + tunnelRunning +
              ", vless state: " + vlessRunning +
              ", hysteria2 state: " + hysteria2Running +
              ", actual: " + actuallyConnected);

        // Synchronize internal state with actual state
        if (isConnected != actuallyConnected) {
            Log.w("TaldeLioService", "VPN connection state mismatch detected! Updating internal state to match actual state");
            isConnected = actuallyConnected;
            // Broadcast accurate status
            broadcastVpnState(actuallyConnected, null);
        }

        return isConnected;
    }

    /**
     * Check if a VLESS or Hysteria2 connection is currently running
     */
    public boolean isXrayCoreRunning() {
        if (vlessConnection != null && vlessConnection.isRunning()) {
            return true;
        }
        if (hysteria2Connection != null && hysteria2Connection.isRunning()) {
            return true;
        }
        return false;
    }

    /**
     * Check if Tun2Socks is running and forwarding traffic
     */
    public boolean isTrafficFlowing() {
        return tun2socksManager != null && tun2socksManager.isRunning();
    }

    /**
     * Synchronized so internal teardown cannot interleave with other synchronized work on this
     * service; it always requests the full stop variant.
     */
    private synchronized void stopVpnInternal() {
        stopVpnInternal(true);
    }

}
