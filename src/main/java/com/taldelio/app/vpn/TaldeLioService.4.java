package com.taldelio.app.vpn;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import com.taldelio.app.R;
import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.CarrierDetector;
import com.taldelio.app.utils.StartupLogger;
import java.util.concurrent.ExecutorService;

public class TaldeLioService extends VpnService {
    private ParcelFileDescriptor vpnInterface;
    private boolean isConnected = false;
    
    private UserManager userManager;
    
    private ExecutorService executorService;
    
    private VlessConnection vlessConnection;
    private Server currentServer;
    
    private Tun2SocksManager tun2socksManager;
    private UsageTracker usageTracker;
    
    private Handler connectionTimeoutHandler;
    private Runnable connectionTimeoutRunnable;

    /**
     * Sets up the TUN interface and starts Xray on the executor thread. The connection only counts
     * as up once Xray reports it and tun2socks has started. Failures and the 30 second timeout
     * both tear the VPN down and broadcast VPN_STATE with connected=false.
     */
    private void startVlessConnection() {
        Log.d("TaldeLioService", "Starting VLESS connection using Xray core");
        
        // Once the service is being destroyed, the executor is shut down and no new connection is
        // started.
        if (executorService == null || executorService.isShutdown()) {
            Log.w("TaldeLioService", "Cannot start VLESS connection: executor is shut down (service is being destroyed)");
            return;
        }
        
        // Any running connection is disconnected first, so two Xray instances never run at the
        // same time.
        if (vlessConnection != null && vlessConnection.isRunning()) {
            Log.d("TaldeLioService", "Stopping existing VLESS connection before starting new one");
            vlessConnection.disconnect();
            vlessConnection = null;
        }
        
        // The state is reset before the async work starts. The timeout check and the status
        // broadcast both depend on it.
        isConnected = false;
        broadcastStatus("CONNECTING");
        
        try {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TaldeLioService", "Configuring VPN interface for VLESS");
                    
                    AppPreferenceManager prefManager = new AppPreferenceManager(getApplicationContext());
                    String dnsProvider = prefManager.getDnsProvider();
                    String primaryDns, secondaryDns;
                    
                    if ("cloudflare".equals(dnsProvider)) {
                        primaryDns = "1.1.1.1";
                        secondaryDns = "1.0.0.1";
                    } else if ("quad9".equals(dnsProvider)) {
                        primaryDns = "9.9.9.9";
                        secondaryDns = "149.112.112.112";
                    } else if ("adguard".equals(dnsProvider)) {
                        primaryDns = "94.140.14.14";
                        secondaryDns = "94.140.15.15";
                    } else if ("custom".equals(dnsProvider)) {
                        primaryDns = prefManager.getCustomPrimaryDns();
                        secondaryDns = prefManager.getCustomSecondaryDns();
                        // Fallback to Google if custom DNS is empty
                        if (primaryDns.isEmpty()) primaryDns = "8.8.8.8";
                        if (secondaryDns.isEmpty()) secondaryDns = "8.8.4.4";
                    } else {
                        // Default to Google
                        primaryDns = "8.8.8.8";
                        secondaryDns = "8.8.4.4";
                    }
                    
                    Log.d("TaldeLioService", "Using DNS servers: " + primaryDns + ", " + secondaryDns + " (provider: " + dnsProvider + ")");
                    
                    // The MTU comes from carrier detection, so it can change with the SIM or
                    // carrier in use.
                    int mtu = CarrierDetector.getRecommendedMtu(getApplicationContext());
                    String carrierName = CarrierDetector.getCarrierName(getApplicationContext());
                    Log.d("TaldeLioService", "Carrier: " + carrierName + ", China Mobile: " + CarrierDetector.isChinaMobile(getApplicationContext()) + ", MTU: " + mtu);

                    // IPv6 tunneling: applied only when the connection's speed limit permits it.
                    boolean ipv6Enabled = Tun2SocksManager.canCarryIpv6(getSpeedLimitForUser());
                    
                    Builder builder = new Builder()
                            .addAddress("10.8.0.2", 24)      // VPN interface IP for VLESS
                            .addDnsServer(primaryDns)
                            .addDnsServer(secondaryDns)
                            .allowFamily(OsConstants.AF_INET)
                            .setSession("TaldeLio-VLESS")
                            .setMtu(mtu)
                            .setBlocking(true);
                    
                    // If IPv6 enabled, add IPv6 address and allow IPv6 family
                    if (ipv6Enabled) {
                        // A /128 unique-local address gives the interface one IPv6 address without
                        // claiming a wider prefix.
                        builder.addAddress("fd00::1", 128)  // IPv6 VPN interface address (Unique Local)
                               .allowFamily(OsConstants.AF_INET6);
                        android.util.Log.d("TaldeLioService", "IPv6 ENABLED on VPN interface - all IPv6 traffic tunneled to prevent GFW bypass");
                    } else {
                        android.util.Log.w("TaldeLioService", "IPv6 BLOCKED for this connection (no v6 address/route/DNS, allowFamily(AF_INET6) not called) - data path is IPv4-only");
                    }

                    try {
            // Passing null makes the VPN follow the system default network, not a fixed one. A
            // failure here is only logged and does not stop setup.
            builder.setUnderlyingNetworks(null);
            android.util.Log.d("TaldeLioService", "VPN will handle its own DNS resolution (works with Private DNS)");
        } catch (Exception e) {
            android.util.Log.e("TaldeLioService", "Failed to set underlying networks: " + e.getMessage());
        }
                    
                    // Apply split tunneling rules
                    boolean splitTunnelingEnabled = prefManager.isSplitTunnelingEnabled();
                    String mode = prefManager.getSplitTunnelMode();
                    
                    if (splitTunnelingEnabled && "allow".equals(mode)) {
                        android.util.Log.d("TaldeLioService", "Split tunneling: Allow Mode");
                        int allowedCount = 0;
                        // A package that is not installed is skipped and not counted. For example,
                        // three saved apps with one uninstalled gives allowedCount 2.
                        for (String packageName : prefManager.getSplitTunnelingApps()) {
                            try {
                                builder.addAllowedApplication(packageName);
                                allowedCount++;
                                android.util.Log.d("TaldeLioService", "Allowed app in VPN: " + packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                android.util.Log.w("TaldeLioService", "App not found, skipping: " + packageName);
                            } catch (Exception e) {
                                android.util.Log.e("TaldeLioService", "Failed to allow app: " + packageName + " - " + e.getMessage());
                            }
                        }
                        android.util.Log.d("TaldeLioService", "Split tunneling enabled (Allow Mode): " + allowedCount + " apps allowed");
                    } else {
                        try {
                            // Android does not allow allowed and disallowed application lists on
                            // the same Builder. That is why excluding this app sits only in the
                            // non-allow branch. In allow mode the app is left out simply because
                            // it is not on the allowed list.
                            builder.addDisallowedApplication(getPackageName());
                        } catch (Exception e) {
                            android.util.Log.e("TaldeLioService", "Error excluding app from VPN: " + e.getMessage());
                        }
                        
                        if (splitTunnelingEnabled) {
                            android.util.Log.d("TaldeLioService", "Split tunneling: Bypass Mode");
                            int excludedCount = 0;
                            for (String packageName : prefManager.getSplitTunnelingApps()) {
                                try {
                                    builder.addDisallowedApplication(packageName);
                                    excludedCount++;
                                    android.util.Log.d("TaldeLioService", "Excluded app from VPN: " + packageName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    android.util.Log.w("TaldeLioService", "App not found, skipping: " + packageName);
                                } catch (Exception e) {
                                    android.util.Log.e("TaldeLioService", "Failed to exclude app: " + packageName + " - " + e.getMessage());
                                }
                            }
                            android.util.Log.d("TaldeLioService", "Split tunneling enabled (Bypass Mode): " + excludedCount + " apps excluded");
                        } else {
                            android.util.Log.d("TaldeLioService", "Split tunneling disabled - all apps will use VPN");
                        }
                    }
                    
                    android.util.Log.d("TaldeLioService", "========== VPN ROUTING SETUP ==========");
                    android.util.Log.d("TaldeLioService", "Adding default route: 0.0.0.0/0 (all IPv4 traffic)");
                    // The IPv4 default route sends all IPv4 traffic from the included apps into
                    // the TUN interface.
                    builder.addRoute("0.0.0.0", 0);

                    if (ipv6Enabled) {
                        android.util.Log.d("TaldeLioService", "Adding default IPv6 route: ::/0 (all IPv6 traffic)");
                        builder.addRoute("::", 0);
                    } else {
                        android.util.Log.w("TaldeLioService", "Skipping ::/0 route - data path is IPv4-only");
                    }

                    android.util.Log.d("TaldeLioService", "Adding DNS route: 8.8.8.8/32");
                    builder.addRoute("8.8.8.8", 32);
                    android.util.Log.d("TaldeLioService", "Adding DNS route: 8.8.4.4/32");
                    builder.addRoute("8.8.4.4", 32);
                    android.util.Log.d("TaldeLioService", "=======================================");

                    android.util.Log.d("TaldeLioService", "Creating VPN interface...");
                    // establish() returns null when the VPN is not prepared or permission was
                    // revoked. That case ends the attempt with a failure broadcast.
                    vpnInterface = builder.establish();
                    
                    if (vpnInterface == null) {
                        android.util.Log.e("TaldeLioService", "========== VPN INTERFACE FAILED ==========");
                        android.util.Log.e("TaldeLioService", "Failed to establish VPN interface for VLESS");
                        broadcastVpnState(false, "Failed to establish VPN interface");
                        return;
                    }
                    
                    android.util.Log.d("TaldeLioService", "========== VPN INTERFACE CREATED ==========");
                    android.util.Log.d("TaldeLioService", "VPN interface FD: " + vpnInterface.getFd());
                    android.util.Log.d("TaldeLioService", "VPN interface established successfully");
                    
                    android.util.Log.d("TaldeLioService", "Creating VLESS connection object...");
                    // A new connection object is made for every start, so callbacks from an older
                    // object are tied only to that object.
                    vlessConnection = new VlessConnection(getApplicationContext(), currentServer);
                    
                    // Setup callback for VLESS connection events
                    if (connectionTimeoutHandler != null && connectionTimeoutRunnable != null) {
                        connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                    }
                    connectionTimeoutHandler = new Handler(Looper.getMainLooper());
                    
                    vlessConnection.setCallback(new VlessConnection.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                            
                            android.util.Log.d("TaldeLioService", "========== VLESS CONNECTED CALLBACK ==========");
                            android.util.Log.d("TaldeLioService", "VLESS connection established, preparing tun2socks...");
                            
                            android.util.Log.d("TaldeLioService", "Checking VPN interface status...");
                            // The interface may have been closed while Xray was connecting.
                            // Without it tun2socks cannot start, so the VPN is stopped.
                            if (vpnInterface == null) {
                                android.util.Log.e("TaldeLioService", "========== VPN INTERFACE NULL ==========");
                                android.util.Log.e("TaldeLioService", "VPN interface is null, cannot start tun2socks");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopVpnInternal();
                                        broadcastVpnState(false, "VPN interface error");
                                    }
                                });
                                return;
                            }
                            
                            android.util.Log.d("TaldeLioService", "VPN interface is valid, proceeding with tun2socks setup");
                            
                            // Only one tun2socks instance may read the TUN descriptor, so any
                            // earlier instance is stopped before a new one is created.
                            if (tun2socksManager != null) {
                                android.util.Log.w("TaldeLioService", "Stopping existing tun2socks before creating new one (was running: " + tun2socksManager.isRunning() + ")");
                                tun2socksManager.stop();
                            }
                            tun2socksManager = new Tun2SocksManager(getApplicationContext());
                            
                            tun2socksManager.setRestartCallback(new com.taldelio.app.vpn.Tun2SocksManager.TunnelRestartCallback() {
                                @Override
                                public void onRestartRequired(int limitKbps) {
                                    android.util.Log.d("TaldeLioService", "Tunnel restart requested for speed limit change: " + limitKbps + " Kbps");
                                    // Restarts run on the main thread and reuse the same TUN
                                    // descriptor and SOCKS address, so the interface is kept. Only
                                    // tun2socks is restarted, with the new limit.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (tun2socksManager != null && vpnInterface != null) {
                                            android.util.Log.d("TaldeLioService", "Restarting tunnel with new speed limit...");
                                            tun2socksManager.stop();
                                            // The SOCKS address must match the one used at the
                                            // first start and the port Xray listens on.
                                            tun2socksManager.start(vpnInterface, "127.0.0.1:10808");
                                            android.util.Log.d("TaldeLioService", "Tunnel restarted with speed limit: " + limitKbps + " Kbps");
                                        }
                                    });
                                }
                            });
                            
                            int speedLimit = getSpeedLimitForUser();
                            android.util.Log.w("TaldeLioService", "=== SPEED LIMIT DEBUG ===");
                            android.util.Log.w("TaldeLioService", "User type: premium=" + userManager.isPremiumUser() + ", intermediate=" + userManager.isIntermediateUser() + ", free=" + userManager.isFreeUser());
                            android.util.Log.w("TaldeLioService", "Server: " + (currentServer != null ? currentServer.getName() : "null"));
                            android.util.Log.w("TaldeLioService", "Server default speed limit: " + (currentServer != null ? currentServer.getDefaultSpeedLimit() : "N/A") + " Mbps");
                            android.util.Log.w("TaldeLioService", "Calculated speed limit: " + speedLimit + " Kbps");
                            android.util.Log.w("TaldeLioService", "=========================");

                            // A limit of zero or below means unlimited, and no limit is set on
                            // tun2socks.
                            if (speedLimit > 0) {
                                tun2socksManager.setSpeedLimit(speedLimit);
                                android.util.Log.w("TaldeLioService", "Applied speed limit to tun2socks: " + speedLimit + " Kbps");
                            } else {
                                android.util.Log.w("TaldeLioService", "No speed limit applied (unlimited)");
                            }
                            
                            if (com.taldelio.app.utils.NetworkSettingsHelper.isIPv6Active(getApplicationContext())) {
                                android.util.Log.i("TaldeLioService", "IPv6 active — tunneled by dual-stack VPN interface");
                            }
                            
                            android.util.Log.d("TaldeLioService", "========== STARTING TUN2SOCKS ==========");
                            android.util.Log.d("TaldeLioService", "SOCKS proxy: 127.0.0.1:10808");
                            android.util.Log.d("TaldeLioService", "VPN interface FD: " + vpnInterface.getFd());
                            // On failure, teardown is posted to the main thread, which restores
                            // normal networking. The return skips the success steps, so
                            // isConnected stays false.
                            if (!tun2socksManager.start(vpnInterface, "127.0.0.1:10808")) {
                                android.util.Log.e("TaldeLioService", "========== TUN2SOCKS FAILED ==========");
                                android.util.Log.e("TaldeLioService", "Failed to start tun2socks - calling stopVpnInternal to restore normal network");
                                StartupLogger.logFailure("TUN2SOCKS failed to start - traffic routing error");
                                showToastOnMainThread(getString(R.string.vpn_error_traffic_routing));
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopVpnInternal();
                                        broadcastVpnState(false, "Traffic routing failed - tun2socks error");
                                    }
                                });
                                return;
                            }
                            
                            android.util.Log.d("TaldeLioService", "========== TUN2SOCKS STARTED ==========");
                            android.util.Log.d("TaldeLioService", "Traffic routing: TUN -> tun2socks -> SOCKS(10808) -> Xray -> VPN server");
                            
                            StartupLogger.logSuccess("VPN Connected via TUN2SOCKS");
                            StartupLogger.log("Traffic routing: TUN -> tun2socks -> SOCKS(10808) -> Xray -> Server");
                            
                            // This is set only after tun2socks has started, so a half-started
                            // tunnel is never reported as connected.
                            isConnected = true;

                            usageTracker.markConnectionEstablished();

                            broadcastStatus("CONNECTED");
                            
                            startTrafficMonitoring();

                            notifyConnectionStart(currentServer);

                            startHeartbeat();

                            acquireWakeLock();
                            
                            showToastOnMainThread(getString(R.string.vpn_connected_to, currentServer.getName()));
                        }
                        
                        @Override
                        public void onDisconnected() {
                            android.util.Log.d("TaldeLioService", "========== VLESS DISCONNECTED CALLBACK ==========");
                            android.util.Log.d("TaldeLioService", "VLESS connection disconnected");
                            // Only state and status are updated here. The interface and tun2socks
                            // are not torn down on this path.
                            isConnected = false;

                            notifyConnectionEnd();
                            
                            broadcastStatus("DISCONNECTED");
                        }
                        
                        @Override
                        public void onError(String error) {
                            // The timeout is cancelled first so it cannot run a second stop and a
                            // duplicate broadcast after this error path.
                            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                            
                            android.util.Log.e("TaldeLioService", "========== VLESS ERROR CALLBACK ==========");
                            android.util.Log.e("TaldeLioService", "VLESS connection error: " + error);
                            StartupLogger.log("VLESS connection error: " + error);
                            StartupLogger.log("Stopping VPN after VLESS error...");
                            
                            stopVpn();
                            
                            android.content.Intent intent = new android.content.Intent("com.taldelio.app.VPN_STATE");
                            intent.putExtra("connected", false);
                            intent.putExtra("error", error);
                            intent.putExtra("vlessError", true);
                            if (currentServer != null) {
                                // failedServerId lets receivers pick another server. It is only
                                // added when a server is known.
                                intent.putExtra("failedServerId", currentServer.getId());
                            }
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TaldeLioService.this).sendBroadcast(intent);
                            
                            showToastOnMainThread(getString(R.string.vpn_error_vless, error));
                        }
                        
                        @Override
                        public boolean protect(int socketFd) {
                            return TaldeLioService.this.protect(socketFd);
                        }
                    });
                    
                    android.util.Log.d("TaldeLioService", "Starting Xray core for VLESS...");
                    vlessConnection.connect();
                    
                    // Reads isConnected, which is set to true only at the very end of onConnected.
                    // If Xray connected but tun2socks has not started yet, this still counts as a
                    // timeout.
                    connectionTimeoutRunnable = () -> {
                        if (!isConnected) {
                            android.util.Log.w("TaldeLioService", "VLESS connection timeout after 30s - server unreachable");
                            StartupLogger.log("✗ VLESS connection timeout after 30s - server may be unreachable");
                            StartupLogger.log("Stopping VPN after timeout and triggering auto-retry...");
                            
                            stopVpn();
                            
                            android.content.Intent intent = new android.content.Intent("com.taldelio.app.VPN_STATE");
                            intent.putExtra("connected", false);
                            intent.putExtra("error", "Connection timeout - server did not respond");
                            // The timeout flag tells receivers this was a timeout rather than a
                            // VLESS error. They can use it to start an automatic retry.
                            intent.putExtra("timeout", true);
                            if (currentServer != null) {
                                intent.putExtra("failedServerId", currentServer.getId());
                            }
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TaldeLioService.this).sendBroadcast(intent);
                            
                            showToastOnMainThread(getString(R.string.vpn_connection_timeout_retrying, currentServer != null ? currentServer.getName() : getString(R.string.vpn_server_label_fallback)));
                        }
                    };
                    // The timeout is armed only after connect() is called. onConnected and onError
                    // cancel it, and the runnable itself checks isConnected, so it does nothing if
                    // tun2socks already started.
                    connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable, 30000); // 30 seconds
                    
                } catch (Exception e) {
                    android.util.Log.e("TaldeLioService", "Error starting VLESS connection: " + e.getMessage(), e);
                    broadcastVpnState(false, "Error starting VLESS: " + e.getMessage());
                    showToastOnMainThread(getString(R.string.vpn_error_vless, e.getMessage()));
                }
            }
        });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // The executor was shut down between the isShutdown() check and the execute() call.
            Log.w("TaldeLioService", "[startVlessConnection] Executor terminated before task could run — service is shutting down, skipping VLESS start");
        }
    }
}
