package com.taldelio.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.R;
import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.Server;
import com.taldelio.app.services.VpnNotificationService;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.AssetUtils;
import com.taldelio.app.utils.NetworkStateMonitor;
import com.taldelio.app.utils.StartupLogger;
import com.taldelio.app.utils.VpnStats;
import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VPN service managing VLESS and Hysteria2 connections.
 */
public class TaldeLioService extends VpnService {
    private static final String TAG = "TaldeLioService";

    private static final String WAKELOCK_TAG = "TaldeLio:VPNConnection";
    public static final String BROADCAST_VPN_STATE = "com.taldelio.app.VPN_STATE";
    public static final String BROADCAST_TRAFFIC_STATS = "com.taldelio.app.TRAFFIC_STATS";
    private static final String IDLE_PROBE_HOST = "www.cloudflare.com";
    private static final int IDLE_PROBE_PORT = 443;
    private static final int IDLE_PROBE_TIMEOUT_MS = 6000;
    private static final int MAX_IDLE_PROBE_FAILURES = 2;
    private static final int MAX_AUTH_FAILURES = 3;
    private static final int MAX_CRASHES = 5;
    private static final long CRASH_WINDOW_MS = 300000L;
    private static int consecutiveCrashes;
    private static long lastCrashTime;
    private static TaldeLioService instance;
    private Context context;
    private ParcelFileDescriptor vpnInterface;
    private ExecutorService executorService;
    private boolean isConnected = false;
    private boolean isReconnecting = false;
    private boolean running = false;
    private int consecutiveAuthFailures = 0;

    private long lastBytesIn = 0;
    private long lastBytesOut = 0;
    private long lastLogTime = 0;

    private long sessionStartTx = 0;
    private long sessionStartRx = 0;
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;

    private Thread tunnelThread;
    private DatagramChannel tunnel;

    private Server currentServer;
    private boolean isTunnelRunning = false;

    private String currentConnectionId = null;
    private VpnStats vpnStats;
    private VpnNotificationService notificationService;
    private NetworkStateMonitor networkMonitor;
    private Tun2SocksManager tun2socksManager;
    private Handler tun2SocksHealthHandler;
    private Runnable tun2SocksHealthRunnable;
    private VlessConnection vlessConnection;

    // User management and tracking
    private UserManager userManager;
    private UsageTracker usageTracker;
    private PowerManager.WakeLock wakeLock;

    // Security and recovery managers
    private com.taldelio.app.utils.CacheIntegrityManager cacheIntegrityManager;
    private HeartbeatRecoveryManager heartbeatRecoveryManager;

    private VpnStateSyncManager vpnStateSyncManager;

    // Xray core restart timer
    private static final long XRAY_RESTART_INTERVAL_MS = 4 * 60 * 60 * 1000; // 4 hours in milliseconds
    private Handler xrayRestartHandler;
    private Runnable xrayRestartRunnable;

    // Heartbeat interval for session renewal (2 minutes)
    private static final int HEARTBEAT_INTERVAL_MS = 120_000;
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;

    // Traffic stats broadcast
    private Handler trafficHandler;
    private Runnable trafficRunnable;

    // Watchdog interval for checking the tunnel
    private static final int HEALTH_CHECK_INTERVAL_MS = 10_000;

    // Connection timeout
    private static final int CONNECTION_TIMEOUT_MS = 30_000;

    // Health check & traffic stall detection state
    /**
     * Minimum TX bytes sent between two consecutive health checks to consider RX stall.
     */
    private static final long MIN_TX_DELTA_FOR_RX_STALL = 8_192L; // 8 KB
    /**
     * Number of consecutive zero-byte cycles before raising the alarm.
     */
    private static final int MAX_NO_TRAFFIC_CYCLES = 3;
    private static final int MAX_RX_STALL_CYCLES = 3;

    private long healthCheckLastTX = 0;
    private long healthCheckLastRX = 0;
    private int noTrafficCycleCount = 0;
    private int rxStallCycleCount = 0;
    private volatile boolean rxStallRecovering = false;
    private Handler connectionTimeoutHandler;
    private Runnable connectionTimeoutRunnable;
    /** Hysteria v2 connection. */
    private Hysteria2Connection hysteria2Connection;

    /** Number of consecutive RX-stall cycles before triggering Hy2 server switch. */
    private static final int MAX_HY2_STALLS = 2;
    /** Tracks consecutive stall cycles for Hy2 server switch decision. */
    private int hy2ConsecutiveStalls = 0;

    private int consecutiveTun2SocksRestarts = 0;
    private static final int MAX_TUN2SOCKS_RESTARTS_BEFORE_FULL_RESTART = 3;
    private static final int MAX_TUN2SOCKS_RESTARTS_BEFORE_SWITCH = 6;
    private volatile boolean idleProbeInFlight = false;
    private volatile int idleProbeFailures = 0;
    private final AtomicBoolean disconnectInProgress = new AtomicBoolean(false);
    private final Object cleanupLock = new Object();
    private volatile boolean cleanupInProgress = false;
    private volatile boolean isIntentionalStop = false;
    /** True after startForeground() succeeds. */
    private volatile boolean isForegroundStarted = false;

    // Broadcast intent action for traffic stats
    public static final String ACTION_TRAFFIC_STATS = "com.taldelio.app.TRAFFIC_STATS";
    public static final String EXTRA_TX_BYTES = "tx_bytes";
    public static final String EXTRA_RX_BYTES = "rx_bytes";
    public static final String ACTION_VPN_STATUS = "com.taldelio.app.VPN_STATUS";
    // Intent actions handled by onStartCommand
    public static final String ACTION_CONNECT    = "com.taldelio.app.CONNECT";
    public static final String ACTION_DISCONNECT = "com.taldelio.app.DISCONNECT";

    /**
     * Creates a plain instance with new when none exists. onCreate later replaces it with the
     * instance the system created.
     */
    public static synchronized TaldeLioService getInstance() {
        if (instance == null) {
            instance = new TaldeLioService();
        }
        return instance;
    }

    public void initialize(Context context) {
        Log.d(TAG, "Initializing VPN Service with context");
        // Stores the application context, not the caller's, so a passed Activity is not kept alive
        // by this service.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "VPN Service created");
        StartupLogger.log("TaldeLioService.onCreate() started");

        // Set static instance
        instance = this;

        // Broadcasts use this context through LocalBroadcastManager, so it must be set before any
        // listener can fire.
        context = getApplicationContext();

        vpnStats = new VpnStats();
        notificationService = new VpnNotificationService(this);
        networkMonitor = new NetworkStateMonitor(this);

        // Initialize executor service
        executorService = Executors.newFixedThreadPool(2);

        // Initialize user management and tracking
        userManager = UserManager.getInstance(this);
        usageTracker = UsageTracker.getInstance(this);

        // Copy assets before any connection attempt
        StartupLogger.log("Copying VLESS assets...");
        // Assets are copied before any connect path can run, because the connection code expects
        // the files to be there already.
        AssetUtils.copyAssets(this);
        StartupLogger.logSuccess("VLESS assets ready");

        // Initialize security and recovery managers
        cacheIntegrityManager = com.taldelio.app.utils.CacheIntegrityManager.getInstance(this);
        vpnStateSyncManager = new VpnStateSyncManager(this, this);
        heartbeatRecoveryManager = new HeartbeatRecoveryManager(this, userManager);
        Log.d(TAG, "Cache integrity and recovery managers initialized");

        // Setup network monitoring
        setupNetworkMonitoring();

        // Setup usage tracking
        setupUsageTracking();

        StartupLogger.logSuccess("VPN service created");
    }

    /**
     * Setup network state monitoring
     */
    private void setupNetworkMonitoring() {
        Log.d(TAG, "Setting up network monitoring");

        networkMonitor.startMonitoring(new NetworkStateMonitor.NetworkStateListener() {
            @Override
            public void onNetworkAvailable() {
                Log.d(TAG, "Network available callback - VPN state: isConnected=" +
                      isConnected + ", currentServer=" +
                      (currentServer != null ? currentServer.getName() : "null"));

                // Only reconnect if VPN was previously connected AND has server config
                if (isConnected && currentServer != null) {
                    Log.d(TAG, "Network restored, attempting VPN reconnection");
                    reconnectVpn();
                } else {
                    Log.d(TAG, "Network available but VPN was not connected or no server configured, skipping reconnection");
                }
            }

            @Override
            public void onNetworkLost() {
                Log.d(TAG, "Network lost callback - VPN state: isConnected=" + isConnected + ", isTunnelRunning=" + isTunnelRunning);

                // Only handle network loss if VPN was actually connected
                if (isConnected || isTunnelRunning) {
                    Log.w(TAG, "Network lost while VPN was connected");
                    handleUnexpectedDisconnect();
                } else {
                    Log.d(TAG, "Network lost but VPN was already disconnected");
                }
            }
        });
    }

    /**
     * Setup usage tracking listener
     */
    private void setupUsageTracking() {
        usageTracker.setLimitExceededListener(new UsageTracker.LimitExceededListener() {
            @Override
            public void onLimitExceeded(String limitType) {
                Log.w(TAG, "Usage limit exceeded: " + limitType);

                // Stop VPN immediately on any limit exceeded
                stopVpn();

                // Update free time granted timestamp when free time limit exceeded
                if (userManager.isFreeUser() && limitType.equals("free_time")) {
                    userManager.updateFreeTimeGrantedTimestamp();
                    Log.d(TAG, "Updated free time granted timestamp on disconnection");
                }

                // Notify UI of limit exceeded
                Intent intent = new Intent(BROADCAST_VPN_STATE);
                intent.putExtra("state", "LIMIT_EXCEEDED");
                intent.putExtra("limit_type", limitType);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onSpeedThrottled(int recommendedSpeedKbps) {
                // Server-assigned throttle wins; the tracker recommendation is used otherwise.
                int serverThrottledKbps = userManager != null ? userManager.getThrottledSpeedKbps() : 0;
                // A positive server throttle overrides the tracker's suggestion. For example, a
                // server value of 512 and a suggestion of 1024 apply 512; a server value of 0
                // applies 1024. The limit only reaches tun2socks when the manager exists, but the
                // UI broadcast is always sent.
                int appliedSpeedKbps = (serverThrottledKbps > 0)
                        ? serverThrottledKbps
                        : recommendedSpeedKbps;

                Log.w(TAG, "Speed throttled \u2014 applying: " + appliedSpeedKbps + " Kbps"
                        + " (tracker suggestion: " + recommendedSpeedKbps + " Kbps)");

                if (tun2socksManager != null) {
                    tun2socksManager.setSpeedLimit(appliedSpeedKbps);
                    Log.d(TAG, "Applied dynamic speed throttle: " + appliedSpeedKbps + " Kbps");
                }
                Intent intent = new Intent(BROADCAST_VPN_STATE);
                intent.putExtra("state", "SPEED_THROTTLED");
                intent.putExtra("max_speed_kbps", appliedSpeedKbps);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onFreeTimeWarning(int minutesRemaining) {
                Log.w(TAG, "Free time warning: " + minutesRemaining + " minutes remaining");

                // Notify UI of warning
                Intent intent = new Intent(BROADCAST_VPN_STATE);
                intent.putExtra("state", "FREE_TIME_WARNING");
                intent.putExtra("minutes_remaining", minutesRemaining);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called with action: " +
              (intent != null ? intent.getAction() : "null"));

        boolean isDisconnectAction = intent != null && ACTION_DISCONNECT.equals(intent.getAction());

        // Go to the foreground first, except for a disconnect.
        if (!isDisconnectAction) {
            // startForegroundService is called before any other work on connect and restart, so
            // the service is in the foreground early. A disconnect skips it so that stopping does
            // not first post a fresh "Connecting" notification.
            startForegroundService();
        }

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_CONNECT:
                    // The server extra may be missing; the current server is kept then.
                    Server server = intent.getParcelableExtra("server");
                    if (server != null) {
                        setServer(server);
                    }
                    startVpn();
                    break;
                case ACTION_DISCONNECT:
                    Log.d(TAG, "Disconnect action received, forcing immediate disconnect");
                    // On disconnect, the tunnel thread is interrupted and the channel closed
                    // before stopVpn(), so a blocking read ends and does not hold up the stop.
                    // tunnel is then set to null so a later stop does not close it twice.
                    if (tunnelThread != null) {
                        Log.d(TAG, "Interrupting tunnel thread");
                        tunnelThread.interrupt();
                    }
                    if (tunnel != null) {
                        try {
                            tunnel.close();
                            Log.d(TAG, "Tunnel closed from disconnect action");
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing tunnel: " + e.getMessage());
                        }
                        tunnel = null;
                    }
                    stopVpn();
                    // stopForeground is only called when startForeground succeeded earlier; the
                    // flag is cleared so a repeated disconnect skips it.
                    if (isForegroundStarted) {
                        stopForeground(true);
                        isForegroundStarted = false;
                    }
                    stopSelf();
                    break;
            }
        } else {
            // intent == null means the system restarted us after process death (START_STICKY).
            // Try to auto-reconnect using the last saved server if VPN was connected before.
            Log.d(TAG, "onStartCommand: null intent (START_STICKY restart), checking for auto-reconnect");
            // Runs only when the intent is null, which is the START_STICKY restart case; an intent
            // with a null action falls through the switch and does nothing.
            tryAutoReconnectAfterKill();
        }

        // START_STICKY makes the system restart the service after the process is killed. That
        // restart arrives here with a null intent and is handled by tryAutoReconnectAfterKill.
        return START_STICKY;
    }

    /**
     * Called when onStartCommand receives a null Intent, which happens when the
     * OS restarts the service via START_STICKY after killing the process.
     * If the user had an active VPN session, restore the last server from
     * AppPreferenceManager and reconnect automatically.
     */
    private void tryAutoReconnectAfterKill() {
        try {
            // If the UI reconnected before the sticky restart reached this point, this check stops
            // a second, parallel connection to the same server.
            if (isConnected || (vlessConnection != null && vlessConnection.isRunning())
                    || (hysteria2Connection != null && hysteria2Connection.isRunning())) {
                Log.d(TAG, "Auto-reconnect skipped: VPN already connected (reconnected via UI before START_STICKY fired)");
                return;
            }
            AppPreferenceManager prefs = AppPreferenceManager.getInstance(getApplicationContext());
            // Auto-reconnect only happens when the saved intent flag says the user wanted the VPN
            // on. A user who disconnected on purpose stays disconnected.
            if (!prefs.isVpnConnectionIntended()) {
                Log.d(TAG, "Auto-reconnect skipped: user did not have an active VPN session");
                return;
            }
            String serverId = prefs.getSelectedServer();
            if (serverId == null || serverId.isEmpty()) {
                Log.w(TAG, "Auto-reconnect skipped: no saved server ID");
                return;
            }
            // Build Server object from saved preferences
            String host = prefs.getServerHost(serverId);
            // A saved server with no host cannot be dialled, so the restart is given up here
            // instead of building a Server that fails later.
            if (host == null || host.isEmpty()) {
                Log.w(TAG, "Auto-reconnect skipped: saved server has no host");
                return;
            }
            com.taldelio.app.models.Server server = new com.taldelio.app.models.Server.Builder()
                    .setId(serverId)
                    .setName(prefs.getServerName(serverId))
                    .setHost(host)
                    .setIp(prefs.getServerIp(serverId))
                    .setPort(prefs.getServerPort(serverId))
                    .setCountry(prefs.getServerCountry(serverId))
                    .setProtocol(prefs.getServerProtocol(serverId))
                    .setVpnType(prefs.getServerVpnType(serverId))
                    .setVlessUuid(prefs.getServerVlessUuid(serverId))
                    .setVlessPublicKey(prefs.getServerVlessPublicKey(serverId))
                    .setVlessShortId(prefs.getServerVlessShortId(serverId))
                    .setVlessSni(prefs.getServerVlessSni(serverId))
                    .setVlessFlow(prefs.getServerVlessFlow(serverId))
                    .setVlessUrl(prefs.getServerVlessUrl(serverId))
                    .setVlessTransport(prefs.getServerVlessTransport(serverId))
                    .setVlessWsPath(prefs.getServerVlessWsPath(serverId))
                    .setVlessWsHost(prefs.getServerVlessWsHost(serverId))
                    .setHysteria2Password(prefs.getServerHysteria2Password(serverId))
                    .setHysteria2Port(prefs.getServerHysteria2Port(serverId))
                    .setHysteria2Sni(prefs.getServerHysteria2Sni(serverId))
                    .setHysteria2UpMbps(prefs.getServerHysteria2UpMbps(serverId))
                    .setHysteria2DownMbps(prefs.getServerHysteria2DownMbps(serverId))
                    .setDefaultSpeedLimit(prefs.getServerDefaultSpeedLimit(serverId))
                    .setReducedSpeedLimit(prefs.getServerReducedSpeedLimit(serverId))
                    .setSpeedLimitThresholdGb(prefs.getServerSpeedLimitThresholdGb(serverId))
                    .setVpnAddress("10.8.0.2")
                    .setVpnPrefix(24)
                    .setDnsServer("8.8.8.8")
                    .build();
            setServer(server);
            Log.d(TAG, "Auto-reconnect: restored server " + server.getName() + ", starting VPN");
            com.taldelio.app.utils.StartupLogger.log("Auto-reconnect after process kill: server=" + server.getName());
            startVpn();
        } catch (Exception e) {
            Log.e(TAG, "Auto-reconnect failed: " + e.getMessage(), e);
        }
    }

    /**
     * Start the service in the foreground to keep it alive with notification
     */
    private void startForegroundService() {
        try {
            String serverName = currentServer != null ? currentServer.getName() : "Connecting...";
            String status = isConnected ? "Connected" : "Connecting";

            Notification notification = notificationService.buildNotification(status, serverName);

            // From Android 14 (UPSIDE_DOWN_CAKE) the foreground type is special-use, and on Q up
            // to 13 it is data-sync; before Q no type argument exists. Notification ID 1 is shared
            // with every later update, so each call replaces the same notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, notification);
            }

            isForegroundStarted = true;
            Log.d(TAG, "Started foreground service with notification");
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground service: " + e.getMessage(), e);
            StartupLogger.log("ERROR: startForeground failed: " + e.getMessage());

            // Fall back to a minimal notification
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                        "vpn_service_channel",
                        "VPN Service",
                        NotificationManager.IMPORTANCE_LOW
                    );
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.createNotificationChannel(channel);
                    }
                }

                Notification fallbackNotification = new NotificationCompat.Builder(this, "vpn_service_channel")
                    .setContentTitle("TaldeLio")
                    .setContentText("VPN")
                    .setSmallIcon(R.drawable.ic_vpn)
                    .build();

                // The fallback uses special-use only on 14 and newer; on Q to 13 it calls
                // startForeground without a type, unlike the main path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1, fallbackNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(1, fallbackNotification);
                }
                // The flag is set only after one of the two startForeground calls returns. If both
                // fail it stays false, and the disconnect path skips stopForeground.
                isForegroundStarted = true;
                Log.w(TAG, "Fallback startForeground succeeded");
            } catch (Exception fallbackError) {
                Log.e(TAG, "Fallback startForeground also failed: " + fallbackError.getMessage());
                StartupLogger.log("ERROR: Fallback startForeground failed: " + fallbackError.getMessage());
            }
        }
    }

    /**
     * Update the foreground service notification
     */
    private void updateForegroundNotification(String status, String error) {
        try {
            String serverName = currentServer != null ? currentServer.getName() : "Unknown";
            // A non-empty error takes the place of the status in the notification text; a null or
            // empty error shows the status unchanged.
            String displayText = error != null && !error.isEmpty() ? "Error: " + error : status;

            Notification notification = notificationService.buildNotification(displayText, serverName);

            // Calling startForeground again with the same ID 1 replaces the shown notification. No
            // service type is passed here, whatever the Android version.
            startForeground(1, notification);
            Log.d(TAG, "Updated foreground notification: " + displayText);

            // Update user connection status based on notification state
            if (userManager != null) {
                // The user is counted as connected if the status is exactly "CONNECTED" or the
                // isConnected field is already true. Any other status string with isConnected
                // false marks the user disconnected.
                boolean isActive = "CONNECTED".equals(status) || isConnected;
                userManager.setVpnConnected(isActive);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating foreground notification: " + e.getMessage(), e);
        }
    }

}
