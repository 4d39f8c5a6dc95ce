package com.taldelio.app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;
import com.taldelio.app.models.Server;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaldeLioService extends VpnService {
    private Handler connectionTimeoutHandler;
    private Runnable connectionTimeoutRunnable;
    private Context context;
    private Server currentServer;
    private ExecutorService executorService;
    private Hysteria2Connection hysteria2Connection;
    private boolean isTunnelRunning;
    private Tun2SocksManager tun2socksManager;
    private DatagramChannel tunnel;
    private Thread tunnelThread;
    private VlessConnection vlessConnection;
    private ParcelFileDescriptor vpnInterface;
    private boolean isConnected = false;
    private String currentConnectionId = null;
    private final Object cleanupLock = new Object();
    private volatile boolean cleanupInProgress = false;
    private volatile boolean isForegroundStarted = false;

    private synchronized void stopVpnInternal(boolean resetReconnect) {
        Log.d("TaldeLioService", "Stopping VPN internally");

        synchronized (cleanupLock) {
            if (cleanupInProgress) {
                Log.w("TaldeLioService", "Cleanup already in progress, skipping duplicate");
                return;
            }
            cleanupInProgress = true;
        }

        // Watchdog: force-stops the service if cleanup hangs
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000); // 10 saniye bekle
                    if (cleanupInProgress) {
                        Log.e("TaldeLioService", "DISCONNECT WATCHDOG: Cleanup taking too long (>10s)! Force-stopping VPN service");

                        // Emergency UI reset
                        try {
                            isConnected = false;
                            isTunnelRunning = false;
                            broadcastStatus("DISCONNECTED");
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Watchdog broadcast error: " + e.getMessage());
                        }

                        // Force stop foreground
                        try {
                            if (isForegroundStarted) {
                                stopForeground(true);
                                isForegroundStarted = false;
                            }
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Watchdog stopForeground error: " + e.getMessage());
                        }

                        // Force stopSelf as absolute last resort
                        try {
                            stopSelf();
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Watchdog stopSelf error: " + e.getMessage());
                        }

                        synchronized (cleanupLock) {
                            cleanupInProgress = false;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d("TaldeLioService", "Watchdog cancelled, cleanup completed successfully");
                }
            }
        }, "DisconnectWatchdog");

        watchdog.setDaemon(true);
        watchdog.start();

        try {
            // Stop traffic monitoring
            stopTrafficMonitoring();

            // Stop heartbeat
            stopHeartbeat();

            // Cancel any pending connection timeout runnable
            if (connectionTimeoutHandler != null && connectionTimeoutRunnable != null) {
                connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                Log.d("TaldeLioService", "Pending connection timeout cancelled");
            }

            // Report disconnection
            if (currentConnectionId != null) {
                Log.d("TaldeLioService", "Tracking disconnection for connection ID: " + currentConnectionId);
                notifyConnectionEnd();
            } else {
                Log.d("TaldeLioService", "No connection ID to track disconnection");
            }

            // Mark as disconnected before releasing resources
            isConnected = false;
            isTunnelRunning = false;

            // Release WakeLock
            releaseWakeLock();

            Log.d("TaldeLioService", "VPN state set to disconnected");

            // Stop VLESS connection if active
            if (vlessConnection != null) {
                Log.d("TaldeLioService", "Stopping VLESS connection");
                vlessConnection.disconnect();
                vlessConnection = null;
            }

            // Stop Hysteria 2 connection if active
            if (hysteria2Connection != null) {
                Log.d("TaldeLioService", "Stopping Hysteria 2 connection");
                hysteria2Connection.disconnect();
                hysteria2Connection = null;
            }

            // Stop tun2socks; the timeout keeps stop() from blocking indefinitely
            if (tun2socksManager != null) {
                Log.d("TaldeLioService", "Stopping tun2socks with timeout protection");
                ExecutorService tempExecutor = Executors.newSingleThreadExecutor();
                Future<?> stopFuture = tempExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tun2socksManager.stop();
                            Log.d("TaldeLioService", "Tun2socks stopped successfully");
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Error stopping tun2socks: " + e.getMessage());
                        }
                    }
                });

                try {
                    // Wait max 3 seconds for tun2socks to stop
                    stopFuture.get(3, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    Log.w("TaldeLioService", "Tun2socks stop timeout after 3 seconds, forcing cleanup");
                    stopFuture.cancel(true);
                } catch (Exception e) {
                    Log.e("TaldeLioService", "Error waiting for tun2socks stop: " + e.getMessage());
                } finally {
                    tempExecutor.shutdownNow();
                    tun2socksManager = null;
                }
            }

            // Stop tunnel thread; close the tunnel if it doesn't die within 1 second
            if (tunnelThread != null && tunnelThread.isAlive()) {
                Log.d("TaldeLioService", "Stopping tunnel thread");
                tunnelThread.interrupt();
                try {
                    // Wait max 1 second for thread to stop gracefully
                    tunnelThread.join(1000);
                    if (tunnelThread.isAlive()) {
                        Log.w("TaldeLioService", "Tunnel thread still alive after 1 second, forcing resource close");
                        // Close tunnel resources to force any blocking I/O to throw exceptions
                        if (tunnel != null && tunnel.isOpen()) {
                            tunnel.close();
                        }
                        // Give it a bit more time after closing resources
                        tunnelThread.join(500);
                    }
                } catch (InterruptedException e) {
                    Log.w("TaldeLioService", "Interrupted while waiting for tunnel thread to stop");
                    // Restore interrupted status
                    Thread.currentThread().interrupt();
                }
                tunnelThread = null;
            }

            // Close tunnel
            if (tunnel != null) {
                Log.d("TaldeLioService", "Closing tunnel");
                try {
                    if (tunnel.isOpen()) {
                        if (tunnel.isConnected()) {
                            tunnel.disconnect();
                        }
                        tunnel.close();
                        Log.d("TaldeLioService", "Tunnel closed successfully");
                    } else {
                        Log.d("TaldeLioService", "Tunnel was already closed");
                    }
                } catch (IOException e) {
                    Log.e("TaldeLioService", "Error closing tunnel: " + e.getMessage());
                } finally {
                    tunnel = null;
                }
            }

            // Close VPN interface
            if (vpnInterface != null) {
                Log.d("TaldeLioService", "Closing VPN interface");
                try {
                    vpnInterface.close();
                    Log.d("TaldeLioService", "VPN interface closed successfully");
                } catch (IOException e) {
                    Log.e("TaldeLioService", "Error closing VPN interface: " + e.getMessage());
                } finally {
                    vpnInterface = null;
                }
            }

            // Release network binding, falling back to the application context
            try {
                Context ctx = (context != null) ? context : getApplicationContext();
                if (ctx != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)
                            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        connectivityManager.bindProcessToNetwork(null);
                        Log.d("TaldeLioService", "Released network binding");
                    }
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error releasing network resources: " + e.getMessage());
            }

            // Stop foreground if active (only if we started it)
            try {
                if (isForegroundStarted) {
                    stopForeground(true); // true removes notification
                    isForegroundStarted = false;
                    Log.d("TaldeLioService", "Stopped foreground service");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping foreground service: " + e.getMessage());
            }

            // Broadcast disconnected state
            broadcastStatus("DISCONNECTED");

            Log.d("TaldeLioService", "VPN disconnection complete");

            // Stop the service unless the caller restarts the tunnel in this service instance
            if (resetReconnect) {
                stopSelf();
                Log.d("TaldeLioService", "Called stopSelf() to ensure service is fully stopped");
            } else {
                Log.d("TaldeLioService", "Skipping stopSelf() - caller will restart the tunnel in this service instance");
            }

        } catch (Exception e) {
            Log.e("TaldeLioService", "Error stopping VPN: " + e.getMessage(), e);
            // Ensure basic cleanup even if exception occurs
            isConnected = false;
            isTunnelRunning = false;
            broadcastStatus("DISCONNECTED");
        } finally {
            // Stop watchdog if cleanup completed normally
            if (watchdog.isAlive()) {
                watchdog.interrupt();
            }

            synchronized (cleanupLock) {
                cleanupInProgress = false;
            }
        }
    }

    /**
     * Start VPN connection internally
     */
    private synchronized void startVpnInternal() {
        Log.e("TaldeLioService", "### VLESS DEBUGGING START - VERSION 2 ###");
        Log.d("TaldeLioService", "Starting VPN internally");
        Log.d("TaldeLioService", "startVpnInternal called");

        if (currentServer == null) {
            Log.e("TaldeLioService", "No server configuration available");
            broadcastVpnState(false, "No server configuration");
            return;
        }

        Log.d("TaldeLioService", "Server configuration validated: " + currentServer.getName());
        Log.d("TaldeLioService", "Server VPN Type: " + currentServer.getVpnType());
        Log.d("TaldeLioService", "Server isVless(): " + currentServer.isVless());

        // Check if this is a VLESS server
        if (currentServer.isVless()) {
            Log.d("TaldeLioService", "Detected VLESS server, routing to VlessConnection");
            startVlessConnection();
            return;
        }

        // Check if this is a Hysteria 2 server
        if (currentServer.isHysteria2()) {
            Log.d("TaldeLioService", "Detected Hysteria 2 server, routing to Hysteria2Connection");
            startHysteria2Connection();
            return;
        }

        Log.d("TaldeLioService", "Using standard VPN connection for non-VLESS server");

        // Stop any existing connection
        stopVpnInternal(false);

        // Reset connection state
        isConnected = false;

        // Broadcast connecting state
        broadcastStatus("CONNECTING");

        // Start connection on background thread
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TaldeLioService", "Configuring VPN interface");

                    // Build VPN interface
                    Builder builder = new Builder()
                            .addAddress("10.8.0.2", 24)
                            .addDnsServer("8.8.8.8")
                            .addDnsServer("8.8.4.4")
                            .allowFamily(OsConstants.AF_INET)
                            .setSession("TaldeLio")
                            .setMtu(1400)
                            .setBlocking(true);

                    // Add routes - route all IPv4 traffic through VPN
                    builder.addRoute("0.0.0.0", 0);

                    // Route the DNS servers through the VPN
                    builder.addRoute("8.8.8.8", 32);
                    builder.addRoute("8.8.4.4", 32);

                    // Establish VPN interface
                    vpnInterface = builder.establish();

                    if (vpnInterface == null) {
                        Log.e("TaldeLioService", "Failed to establish VPN interface");
                        broadcastVpnState(false, "Failed to establish VPN interface");
                        return;
                    }

                    Log.d("TaldeLioService", "Creating UDP tunnel");

                    // Create and protect tunnel
                    tunnel = DatagramChannel.open();
                    tunnel.configureBlocking(false);

                    // Protect tunnel socket BEFORE connecting
                    if (!protect(tunnel.socket())) {
                        throw new IllegalStateException("Cannot protect the tunnel socket");
                    }

                    // Connect to VPN server
                    InetSocketAddress serverAddress = new InetSocketAddress(
                            currentServer.getHost(),
                            currentServer.getPort()
                    );

                    // Verify tunnel is not null before connecting
                    if (tunnel == null) {
                        Log.e("TaldeLioService", "DatagramChannel tunnel is null, cannot connect to server");
                        broadcastVpnState(false, "Failed to create tunnel socket");
                        return;
                    }

                    try {
                        tunnel.connect(serverAddress);
                    } catch (Exception e) {
                        Log.e("TaldeLioService", "Error connecting tunnel: " + e.getMessage(), e);
                        broadcastVpnState(false, "Tunnel connection error: " + e.getMessage());
                        try {
                            tunnel.close();
                        } catch (Exception closeException) {
                            // Ignore close exception
                        }
                        tunnel = null;
                        return;
                    }

                    // Start tunnel in a separate thread
                    isTunnelRunning = true;
                    tunnelThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("TaldeLioService", "Starting tunnel thread");
                            try {
                                handleTunnelConnection();
                            } catch (Exception e) {
                                Log.e("TaldeLioService", "Tunnel thread error: " + e.getMessage());
                                if (isTunnelRunning) {
                                    broadcastVpnState(false, "Connection error: " + e.getMessage());
                                    // Attempt reconnection
                                    try {
                                        Thread.sleep(1000);
                                        reconnectVpn();
                                    } catch (InterruptedException ie) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                    }, "VPN-Tunnel");
                    tunnelThread.start();

                } catch (Exception e) {
                    Log.e("TaldeLioService", "Error starting VPN: " + e.getMessage(), e);
                    broadcastVpnState(false, "Error starting VPN: " + e.getMessage());
                    stopVpnInternal();
                }
            }
        });
    }

}
