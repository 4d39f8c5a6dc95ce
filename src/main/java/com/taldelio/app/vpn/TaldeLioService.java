/*
 * Runs the app's VPN: it builds a TUN interface and carries its traffic either through a local
 * SOCKS proxy (a VLESS client or a Hysteria 2 client, bridged to the interface by tun2socks) or,
 * for other server types, through a raw UDP tunnel relayed by its own threads. A connect runs
 * onStartCommand or tryAutoReconnectAfterKill, then startVpn (network, permission and usage
 * checks), then startVpnInternal, which picks the path and does the setup on the executor; success
 * ends in onTunnelEstablished or handleTunnelConnection, which start traffic counting, the backend
 * heartbeat, the connection record and a wake lock. Teardown is split between stopVpn (clears the
 * saved intent, syncs usage, stops the service) and stopVpnInternal (releases every resource
 * behind a duplicate guard and a watchdog). The connection flags, the interface, tun2socks and the
 * client objects are shared by the main thread, executor threads and client callbacks. The UI
 * learns of every change only through local broadcasts.
 */
package com.taldelio.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.ApiResponse;
import com.taldelio.app.models.ConnectionRequest;
import com.taldelio.app.models.DisconnectRequest;
import com.taldelio.app.models.Server;
import com.taldelio.app.services.VpnNotificationService;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.AssetUtils;
import com.taldelio.app.utils.CarrierDetector;
import com.taldelio.app.utils.DeviceUtils;
import com.taldelio.app.utils.NetworkStateMonitor;
import com.taldelio.app.utils.StartupLogger;
import com.taldelio.app.utils.VpnStats;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * VPN service managing VLESS and Hysteria2 connections.
 */
public class TaldeLioService extends VpnService {
    private static final String TAG = "TaldeLioService";

    /**
     * Tag passed to PowerManager.newWakeLock in acquireWakeLock, so the wake lock can be told
     * apart from others.
     */
    private static final String WAKELOCK_TAG = "TaldeLio:VPNConnection";
    /**
     * Action of every state broadcast; the extras differ by sender: broadcastStatus puts "state",
     * broadcastVpnState puts "connected" and "error", and the usage listener puts "state" plus a
     * limit, speed or minutes extra.
     */
    public static final String BROADCAST_VPN_STATE = "com.taldelio.app.VPN_STATE";
    /**
     * Holds the same action string as ACTION_TRAFFIC_STATS, which is the constant the traffic loop
     * actually broadcasts under.
     */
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
    /**
     * Static handle to the running service, set in onCreate and cleared in onDestroy only while it
     * still points to this object, so a newer service is never unregistered by an older one.
     */
    private static TaldeLioService instance;
    private Context context;
    private ParcelFileDescriptor vpnInterface;
    private ExecutorService executorService;
    /**
     * Set true by onTunnelEstablished or handleTunnelConnection and false by teardown and the
     * client callbacks; isConnected() compares it with the live objects and overwrites it when
     * they disagree.
     */
    private boolean isConnected = false;
    /**
     * Keeps reconnectVpn from queuing a second reconnect while one is still on the executor; the
     * reconnect task clears it in a finally block.
     */
    private boolean isReconnecting = false;
    private boolean running = false;
    private int consecutiveAuthFailures = 0;

    private long lastBytesIn = 0;
    private long lastBytesOut = 0;
    private long lastLogTime = 0;

    private long sessionStartTx = 0;
    private long sessionStartRx = 0;
    /**
     * Counter readings from the previous traffic tick, used to turn tun2socks' running totals into
     * per-second growth; stopTrafficMonitoring resets both to 0.
     */
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;

    /**
     * Thread and channel of the raw UDP path only; the VLESS and Hysteria 2 paths leave both null.
     */
    private Thread tunnelThread;
    private DatagramChannel tunnel;

    private Server currentServer;
    /**
     * Loop condition of both relay loops in handleTunnelConnection; clearing it makes each loop
     * exit at its next check.
     */
    private boolean isTunnelRunning = false;

    /**
     * Non-null from notifyConnectionStart until notifyConnectionEnd; the heartbeat sends only
     * while it is set, and the disconnect record carries it.
     */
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
    /**
     * Created once on first use and reused across connections; acquire and release check isHeld so
     * it is never held twice.
     */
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
    /**
     * Main-looper handler that carries the 30 second VLESS timeout; each new VLESS attempt
     * replaces it after removing the previous runnable.
     */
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
    /**
     * Guard that makes concurrent stopVpn calls run the teardown once; it is set with
     * compareAndSet and released in stopVpn's finally block.
     */
    private final AtomicBoolean disconnectInProgress = new AtomicBoolean(false);
    private final Object cleanupLock = new Object();
    /**
     * Set under cleanupLock at the start of stopVpnInternal and cleared at its end or by the
     * watchdog, so a nested or parallel call returns at once instead of tearing down twice.
     */
    private volatile boolean cleanupInProgress = false;
    /**
     * Set by stopVpn and cleared by startVpn; handleUnexpectedDisconnect reads it to tell a user
     * stop apart from a lost network.
     */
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
     * Returns the service registered by onCreate; when none is registered it constructs an object
     * with new and caches it, and such an object has not gone through onCreate, so the managers
     * set there stay null on it.
     */
    public static synchronized TaldeLioService getInstance() {
        if (instance == null) {
            instance = new TaldeLioService();
        }
        return instance;
    }

    /**
     * Stores the application context rather than the given one; startVpn and stopVpn fall back to
     * getApplicationContext when this field is null.
     */
    public void initialize(Context context) {
        Log.d(TAG, "Initializing VPN Service with context");
        this.context = context.getApplicationContext();
    }

    /**
     * The order matters here: assets are copied before any connect, and the managers that the
     * listeners call into are created before setupNetworkMonitoring and setupUsageTracking
     * register those listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "VPN Service created");
        StartupLogger.log("TaldeLioService.onCreate() started");

        // Set static instance
        instance = this;

        // Every broadcast and toast uses this field, so it must be set before any connection path
        // runs.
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
     * Stops the network monitor first so no reconnect callback arrives during teardown, then tears
     * down with resetReconnect false because the service is already being destroyed and must not
     * call stopSelf on itself.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "VPN Service destroyed");
        networkMonitor.stopMonitoring();
        stopVpnInternal(false);
        // After shutdown, startVlessConnection and startHysteria2Connection see isShutdown and
        // return at once instead of queuing work on a dead pool.
        executorService.shutdown();
        // Clears the static handle only if no newer service has replaced it in the meantime.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Setup network state monitoring
     */
    private void setupNetworkMonitoring() {
        Log.d(TAG, "Setting up network monitoring");

        networkMonitor.startMonitoring(new NetworkStateMonitor.NetworkStateListener() {
            @Override
            public void onNetworkAvailable() {
                // Reached on the monitor's callback thread; the reconnect itself runs on the
                // executor inside reconnectVpn.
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
                    // handleUnexpectedDisconnect leaves the connection flags untouched, which is
                    // what lets the next onNetworkAvailable reconnect.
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
                // stopVpn runs first, then the free-time timestamp is refreshed for free users
                // only when the limit type is exactly "free_time", then the UI gets LIMIT_EXCEEDED
                // with the type.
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
                // The server-assigned rate wins whenever it is positive. Example: server 512 and
                // tracker 1024 gives 512 Kbps; server 0 gives the tracker's 1024 Kbps, as does a
                // missing UserManager.
                int appliedSpeedKbps = (serverThrottledKbps > 0)
                        ? serverThrottledKbps
                        : recommendedSpeedKbps;

                Log.w(TAG, "Speed throttled \u2014 applying: " + appliedSpeedKbps + " Kbps"
                        + " (tracker suggestion: " + recommendedSpeedKbps + " Kbps)");

                // tun2socksManager exists only on the VLESS and Hysteria 2 paths while connected;
                // otherwise nothing is limited and the UI still receives SPEED_THROTTLED with the
                // rate.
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

        // A service started in the foreground must call startForeground soon after starting; a
        // disconnect skips this because it leaves the foreground straight away.
        boolean isDisconnectAction = intent != null && ACTION_DISCONNECT.equals(intent.getAction());

        // Go to the foreground first, except for a disconnect.
        if (!isDisconnectAction) {
            startForegroundService();
        }

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_CONNECT:
                    // The server extra may be missing; the current server is kept then.
                    Server server = intent.getParcelableExtra("server");
                    // A connect intent without a server reuses currentServer; if that is also
                    // null, startVpn broadcasts "No server configured" and returns.
                    if (server != null) {
                        setServer(server);
                    }
                    startVpn();
                    break;
                case ACTION_DISCONNECT:
                    Log.d(TAG, "Disconnect action received, forcing immediate disconnect");
                    // Interrupting the thread and closing the channel ahead of stopVpn makes the
                    // relay loops fail or exit early, so the later thread join does not have to
                    // wait for them.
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
                    // stopVpn has normally left the foreground already; the flag check keeps this
                    // second stopForeground from running again.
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
            tryAutoReconnectAfterKill();
        }

        // Sticky restart applies to every path through this method, including after a disconnect,
        // and the null-intent branch then declines to reconnect because stopVpn cleared the saved
        // intent.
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
            // A connection started from the UI before the sticky restart arrived takes precedence,
            // so this check prevents a second, competing connect.
            if (isConnected || (vlessConnection != null && vlessConnection.isRunning())
                    || (hysteria2Connection != null && hysteria2Connection.isRunning())) {
                Log.d(TAG, "Auto-reconnect skipped: VPN already connected (reconnected via UI before START_STICKY fired)");
                return;
            }
            AppPreferenceManager prefs = AppPreferenceManager.getInstance(getApplicationContext());
            // The flag is true only between a startVpn and the next stopVpn, so a VPN the user
            // switched off is never brought back here.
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
            if (host == null || host.isEmpty()) {
                Log.w(TAG, "Auto-reconnect skipped: saved server has no host");
                return;
            }
            // The interface address, prefix and DNS server are fixed here rather than read from
            // preferences; all other fields come from the saved server entry.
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
            // startVpn then runs the same network and permission checks as a user connect, and
            // re-saves the intent flag as true.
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
            // Before any server is set the notification shows "Connecting..." as the server name.
            String serverName = currentServer != null ? currentServer.getName() : "Connecting...";
            String status = isConnected ? "Connected" : "Connecting";

            Notification notification = notificationService.buildNotification(status, serverName);

            // From API 34 the special-use type is passed, from API 29 the data-sync type, and
            // below 29 no type.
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
                // Channels exist only from API 26, so older versions build the fallback without
                // creating one.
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

                // The fallback passes a type only from API 34; on lower versions it uses the
                // untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1, fallbackNotification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(1, fallbackNotification);
                }
                // Set only after a successful call, so the stopForeground guards never act on a
                // service that never entered the foreground.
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
            // An empty error string counts as no error, so the plain status is shown.
            String displayText = error != null && !error.isEmpty() ? "Error: " + error : status;

            Notification notification = notificationService.buildNotification(displayText, serverName);

            // Calling startForeground again with the same ID updates the shown notification in
            // place.
            startForeground(1, notification);
            Log.d(TAG, "Updated foreground notification: " + displayText);

            // Update user connection status based on notification state
            if (userManager != null) {
                boolean isActive = "CONNECTED".equals(status) || isConnected;
                userManager.setVpnConnected(isActive);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating foreground notification: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the checks that any user or auto connect goes through, then hands off to
     * startVpnInternal. Each failed check broadcasts a failure and returns; the saved intent stays
     * true either way, so a sticky restart would try the same connect again.
     */
    public void startVpn() {
        if (context == null) {
            context = getApplicationContext();
        }
        
        // Cleared before anything else so that a network loss during this new connection is
        // treated as unexpected.
        isIntentionalStop = false;
        Log.d("TaldeLioService", "startVpn called");
        StartupLogger.log("=== VPN Connection Starting ===");

        // Persist intent that the user wants the VPN connected.
        AppPreferenceManager.getInstance(context).setVpnConnectionIntended(true);
        
        // The intent flag written just above is saved even when this check fails.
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
        // Without a ConnectivityManager the network check is skipped and the connect goes ahead.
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
            // checkUserPermissions has already broadcast the refusal, so only the startup log is
            // written here.
            StartupLogger.logFailure("User permission check failed");
            return;
        }
        StartupLogger.logSuccess("User permissions verified");
        
        Log.d("TaldeLioService", "Starting VPN with server: " + currentServer.getName() + " (" + currentServer.getHost() + ":" + currentServer.getPort() + "), Protocol: " + currentServer.getProtocol());
        
        // Ensure usage tracking is initialized and state is synced with server
        usageTracker.loadUsageFromServer();
        // Usage is loaded from the server before tracking starts, so counting resumes from the
        // server's totals instead of from zero.
        usageTracker.startTracking();
        
        Log.d("TaldeLioService", "DEBUG: currentServer = " + (currentServer != null ? currentServer.getName() : "null"));
        if (currentServer != null) {
            Log.d("TaldeLioService", "DEBUG: Calling isPremium() on server: " + currentServer.getName());
        }
        
        // Set premium server status based on current server
        boolean isPremiumServer = (currentServer != null && currentServer.isPremium());
        Log.d("TaldeLioService", "DEBUG: isPremiumServer result = " + isPremiumServer);
        // The tracker is told whether this session uses a premium server; stopVpn sets this back
        // to false.
        usageTracker.setConnectedToPremiumServer(isPremiumServer);
        
        Log.d("TaldeLioService", "Connecting to " + (isPremiumServer ? "PREMIUM" : "FREE") + " server");
        
        // Apply throttling settings from API before connecting
        applyUserThrottleSpeed();
        
        // startVpnInternal returns quickly because setup runs on the executor, so CONNECTING is
        // usually broadcast before the connection result.
        startVpnInternal();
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
            
            // Only a positive limit with nothing remaining triggers the warning; the connect
            // continues regardless.
            if (monthlyLimit > 0 && remaining <= 0) {
                Log.w("TaldeLioService", "WARNING: User has exceeded monthly data limit!");
                showToastOnMainThread("Monthly data limit exceeded. Please upgrade or wait for reset.");
            } else if (monthlyLimit > 0) {
                long remainingMB = remaining / (1024 * 1024);
                Log.d("TaldeLioService", "Monthly data remaining: " + remainingMB + " MB");
            }
            
        } catch (Exception e) {
            Log.e("TaldeLioService", "Error applying user throttle speed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Full user stop: it clears the saved intent, syncs usage, tears down the connection, resets
     * VPN state, broadcasts DISCONNECTED and stops the service. Each step has its own try block so
     * one failing step does not skip the rest, and the disconnect guard is released in finally on
     * every path, including the early returns.
     */
    public void stopVpn() {
        Log.d("TaldeLioService", "=== stopVpn() Starting ===");
        Log.d("TaldeLioService", "Current state: isConnected=" + isConnected + ", isTunnelRunning=" + isTunnelRunning);
        
        // Set before the duplicate check, so even a skipped duplicate call marks the stop as
        // intentional.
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
        
        try {
            // Validate context exists - if lost, attempt to recover
            try {
                // The early returns below still pass through the finally block, which releases the
                // disconnect guard.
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
                // Stopped first so a network callback cannot start reconnectVpn in the middle of
                // teardown; startVpn in this class does not start the monitor again.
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
                    // Free users first sync their premium time; then premium status is cleared,
                    // tracking stops and usage is synced, each sync failure caught on its own.
                    if (userManager != null && userManager.isFreeUser()) {
                        // For free users: sync premium time usage to backend
                        try {
                            userManager.syncPremiumTimeToBackend();
                        } catch (Exception e) {
                            Log.e("TaldeLioService", "Error syncing premium time: " + e.getMessage());
                        }
                    }
                    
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
                // The no-argument form passes resetReconnect true, so stopVpnInternal also calls
                // stopSelf; the steps below repeat part of its cleanup.
                stopVpnInternal();
                Log.d("TaldeLioService", "VPN internal stopped successfully");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error stopping VPN internal: " + e.getMessage());
            }

            try {
                // If the thread outlived stopVpnInternal's own join, it gets another interrupt and
                // up to 500 ms to end before the field is dropped.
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
                        // Passing null removes any network the process is bound to, so later
                        // sockets of the app use the default network again.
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
                    // VpnService.prepare is called for its side effect only; its return value is
                    // ignored.
                    VpnService.prepare(context);
                    Log.d("TaldeLioService", "Called VpnService.prepare to reset VPN state");
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error resetting VPN state: " + e.getMessage());
            }

            // Broadcast disconnected status
            try {
                Log.d("TaldeLioService", "Broadcasting DISCONNECTED status");
                // Goes out even when earlier steps failed, so the UI leaves the connected state.
                broadcastStatus("DISCONNECTED");
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error broadcasting disconnected status: " + e.getMessage());
            }
            
            // Stop foreground service
            try {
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
                // Called again after stopVpnInternal's own stopSelf; a second stopSelf on the same
                // service is harmless.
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
                // Emergency path for an exception escaping the step blocks: flags are forced off,
                // the UI is told, and the service still leaves the foreground and stops.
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
                // Released on every path, so a later stopVpn runs in full again.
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
     * Variant used by error paths and callbacks: it ends with stopSelf, so the service stops.
     */
    private synchronized void stopVpnInternal() {
        stopVpnInternal(true);
    }

    /**
     * Releases everything a connection may hold, in an order that lets each step see what it
     * needs. resetReconnect false, used by onDestroy, reconnectVpn and the raw UDP start, skips
     * stopSelf so the same service can start a new tunnel. A duplicate call, including a nested
     * one on the same thread that passes the reentrant method lock, returns at once on
     * cleanupInProgress.
     */
    private synchronized void stopVpnInternal(boolean resetReconnect) {
        Log.d("TaldeLioService", "Stopping VPN internally");

        synchronized (cleanupLock) {
            // The flag is checked and set together under cleanupLock, so two calls cannot both
            // start the teardown.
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
                    // Reads the same volatile flag the teardown clears, so it does nothing when
                    // the teardown finished while it slept.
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

        // As a daemon thread it does not keep the process alive.
        watchdog.setDaemon(true);
        watchdog.start();

        // The timers go first so the traffic and heartbeat runnables cannot touch objects that are
        // released below.
        try {
            // Stop traffic monitoring
            stopTrafficMonitoring();

            // Stop heartbeat
            stopHeartbeat();

            // Cancel any pending connection timeout runnable
            if (connectionTimeoutHandler != null && connectionTimeoutRunnable != null) {
                // Removes a pending VLESS timeout so it cannot fire stopVpn against the next
                // connection.
                connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                Log.d("TaldeLioService", "Pending connection timeout cancelled");
            }

            // Report disconnection
            if (currentConnectionId != null) {
                // notifyConnectionEnd needs currentServer and the connection ID, so the backend
                // record is sent before anything is released.
                Log.d("TaldeLioService", "Tracking disconnection for connection ID: " + currentConnectionId);
                notifyConnectionEnd();
            } else {
                Log.d("TaldeLioService", "No connection ID to track disconnection");
            }

            // Mark as disconnected before releasing resources
            isConnected = false;
            // Both flags are cleared before the clients are disconnected, so the relay loops see
            // isTunnelRunning false and stop.
            isTunnelRunning = false;

            // Release WakeLock
            releaseWakeLock();

            Log.d("TaldeLioService", "VPN state set to disconnected");

            // Stop VLESS connection if active
            if (vlessConnection != null) {
                Log.d("TaldeLioService", "Stopping VLESS connection");
                // Nulling the field matters: the client's onDisconnected posts a teardown only
                // while the field still holds that same object, so a disconnect started here does
                // not cause a second stopVpnInternal.
                vlessConnection.disconnect();
                vlessConnection = null;
            }

            // Stop Hysteria 2 connection if active
            if (hysteria2Connection != null) {
                Log.d("TaldeLioService", "Stopping Hysteria 2 connection");
                // Same identity rule as for VLESS: the Hysteria 2 callback checks this field
                // before posting its teardown.
                hysteria2Connection.disconnect();
                hysteria2Connection = null;
            }

            // Stop tun2socks; the timeout keeps stop() from blocking indefinitely
            if (tun2socksManager != null) {
                Log.d("TaldeLioService", "Stopping tun2socks with timeout protection");
                // A one-off executor lets the wait be bounded: stop() runs there and this thread
                // waits for it at most three seconds.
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
                    // cancel(true) interrupts the stop task; whether stop() returns early depends
                    // on Tun2SocksManager.
                    stopFuture.cancel(true);
                } catch (Exception e) {
                    Log.e("TaldeLioService", "Error waiting for tun2socks stop: " + e.getMessage());
                } finally {
                    // The field is cleared in finally whether the stop finished, timed out or
                    // failed, so the next connect always creates a new manager.
                    tempExecutor.shutdownNow();
                    tun2socksManager = null;
                }
            }

            // Stop tunnel thread; close the tunnel if it doesn't die within 1 second
            if (tunnelThread != null && tunnelThread.isAlive()) {
                Log.d("TaldeLioService", "Stopping tunnel thread");
                // Interrupt first, then a 1 second join; if the thread is still alive the channel
                // is closed so blocked I/O on it throws, followed by another 500 ms join.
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
                    // The thread's interrupt status is restored so callers further up can see it.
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
                    // disconnect and close are only called on an open channel; the field is
                    // cleared in finally even when close fails.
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
                    // Closing the interface descriptor ends the VPN session at the system level.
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
                        // Repeats the unbind from stopVpn so that paths which call only
                        // stopVpnInternal also release any process binding.
                        connectivityManager.bindProcessToNetwork(null);
                        Log.d("TaldeLioService", "Released network binding");
                    }
                }
            } catch (Exception e) {
                Log.e("TaldeLioService", "Error releasing network resources: " + e.getMessage());
            }

            // Stop foreground if active (only if we started it)
            try {
                // The notification is removed along with leaving the foreground.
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
                // Reached only with resetReconnect true; with false the service stays alive for
                // the caller's restart.
                stopSelf();
                Log.d("TaldeLioService", "Called stopSelf() to ensure service is fully stopped");
            } else {
                Log.d("TaldeLioService", "Skipping stopSelf() - caller will restart the tunnel in this service instance");
            }

        } catch (Exception e) {
            // If a step throws, the rest of the list is skipped and only the flags and the
            // broadcast run; the finally block still ends the watchdog and clears the guard.
            Log.e("TaldeLioService", "Error stopping VPN: " + e.getMessage(), e);
            // Ensure basic cleanup even if exception occurs
            isConnected = false;
            isTunnelRunning = false;
            broadcastStatus("DISCONNECTED");
        } finally {
            // Stop watchdog if cleanup completed normally
            if (watchdog.isAlive()) {
                // The interrupt wakes the sleeping watchdog with InterruptedException, so it ends
                // without its emergency steps.
                watchdog.interrupt();
            }

            // Cleared last, so a new teardown can start only after this one has fully finished.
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

        // isVless is tested before isHysteria2, so a server reporting both uses the VLESS path.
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

        // Only the raw UDP path tears down first here; resetReconnect false keeps the service from
        // stopping itself before the new tunnel starts.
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
                    // The raw path uses a fixed private /24 address, two fixed DNS servers, IPv4
                    // only, an MTU of 1400 and a blocking interface, so reads in
                    // handleTunnelConnection wait for packets.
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

                    // establish returns null when the app is not prepared as the VPN app, for
                    // example after the user revokes consent.
                    if (vpnInterface == null) {
                        Log.e("TaldeLioService", "Failed to establish VPN interface");
                        broadcastVpnState(false, "Failed to establish VPN interface");
                        return;
                    }

                    Log.d("TaldeLioService", "Creating UDP tunnel");

                    // Create and protect tunnel
                    tunnel = DatagramChannel.open();
                    // Non-blocking mode makes tunnel.read return 0 when nothing has arrived, which
                    // the inbound relay handles with a short sleep.
                    tunnel.configureBlocking(false);

                    // Protect tunnel socket BEFORE connecting
                    if (!protect(tunnel.socket())) {
                        // protect keeps the tunnel's own packets off the VPN; without it they
                        // would be routed back into the interface they serve. It must come before
                        // connect, and a failure lands in the outer catch, which tears everything
                        // down.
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
                        // A connect failure closes and drops only the channel; the interface
                        // established above stays open.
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
                    // isTunnelRunning is set above before the thread starts, so both relay loops
                    // enter their first iteration.
                    tunnelThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("TaldeLioService", "Starting tunnel thread");
                            try {
                                handleTunnelConnection();
                            } catch (Exception e) {
                                Log.e("TaldeLioService", "Tunnel thread error: " + e.getMessage());
                                // An error after teardown, when the flag is already false, is only
                                // logged; a live tunnel waits one second and then reconnects.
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
                    // Covers establish, channel setup and protect failures; the no-argument
                    // teardown also stops the service.
                    Log.e("TaldeLioService", "Error starting VPN: " + e.getMessage(), e);
                    broadcastVpnState(false, "Error starting VPN: " + e.getMessage());
                    stopVpnInternal();
                }
            }
        });
    }

    /**
     * Builds the TUN interface for the VLESS path and starts the VLESS client on the executor. The
     * interface's DNS, MTU, IPv6, app rules and routes come from preferences, carrier and speed
     * limit; once the client reports connected, tun2socks bridges the interface to the local SOCKS
     * port. A 30 second timeout stops the VPN if no connect arrives, and a shut-down executor is
     * checked both before and during submission.
     */
    private void startVlessConnection() {
        Log.d("TaldeLioService", "Starting VLESS connection using Xray core");
        
        // After onDestroy the pool is shut down, so a late connect is dropped here instead of
        // failing in execute.
        if (executorService == null || executorService.isShutdown()) {
            Log.w("TaldeLioService", "Cannot start VLESS connection: executor is shut down (service is being destroyed)");
            return;
        }
        
        // Any running connection is disconnected first, so two Xray instances never run at the
        // same time, and a Hysteria 2 client does not keep the SOCKS port.
        if (vlessConnection != null && vlessConnection.isRunning()) {
            Log.d("TaldeLioService", "Stopping existing VLESS connection before starting new one");
            vlessConnection.disconnect();
            vlessConnection = null;
        }
        // The Hysteria 2 client is stopped whether it is running or not, so only one client holds
        // the SOCKS port.
        if (hysteria2Connection != null) {
            hysteria2Connection.disconnect();
            hysteria2Connection = null;
        }
        
        // The flag is cleared so the timeout runnable and isConnected() see this attempt as not
        // yet up.
        isConnected = false;
        broadcastStatus("CONNECTING");
        
        // Even after the isShutdown check, onDestroy can shut the pool down before execute, which
        // then throws RejectedExecutionException.
        try {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TaldeLioService", "Configuring VPN interface for VLESS");
                    
                    AppPreferenceManager prefManager = new AppPreferenceManager(getApplicationContext());
                    String dnsProvider = prefManager.getDnsProvider();
                    String primaryDns, secondaryDns;
                    
                    // Picks the DNS pair by provider name. Example: "quad9" uses that provider's
                    // pair; "custom" with an empty primary falls back to the Google primary while
                    // keeping a non-empty custom secondary; any other or missing name uses the
                    // Google pair.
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
                    
                    // The MTU comes from the carrier detector instead of a fixed value; the
                    // carrier name is only logged.
                    int mtu = CarrierDetector.getRecommendedMtu(getApplicationContext());
                    String carrierName = CarrierDetector.getCarrierName(getApplicationContext());
                    Log.d("TaldeLioService", "Carrier: " + carrierName + ", China Mobile: " + CarrierDetector.isChinaMobile(getApplicationContext()) + ", MTU: " + mtu);

                    // IPv6 tunneling: applied only when the connection's speed limit permits it.
                    boolean ipv6Enabled = Tun2SocksManager.canCarryIpv6(getSpeedLimitForUser());
                    
                    // IPv6 is tunnelled only when Tun2SocksManager allows it for the user's speed
                    // limit; when it is off, no IPv6 family is allowed on the interface.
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
                        // A /128 unique local address plus the IPv6 family; the matching ::/0
                        // route is added further down under the same flag.
                        builder.addAddress("fd00::1", 128)  // IPv6 VPN interface address (Unique Local)
                               .allowFamily(OsConstants.AF_INET6);
                        android.util.Log.d("TaldeLioService", "IPv6 ENABLED on VPN interface - all IPv6 traffic tunneled to prevent GFW bypass");
                    } else {
                        android.util.Log.w("TaldeLioService", "IPv6 BLOCKED for this connection (no v6 address/route/DNS, allowFamily(AF_INET6) not called) - data path is IPv4-only");
                    }

                    try {
            // A null list lets the system use its default network as the VPN's underlying network;
            // the try block covers devices where the call is unavailable.
            builder.setUnderlyingNetworks(null);
            android.util.Log.d("TaldeLioService", "VPN will handle its own DNS resolution (works with Private DNS)");
        } catch (Exception e) {
            android.util.Log.e("TaldeLioService", "Failed to set underlying networks: " + e.getMessage());
        }
                    
                    // Apply split tunneling rules
                    boolean splitTunnelingEnabled = prefManager.isSplitTunnelingEnabled();
                    String mode = prefManager.getSplitTunnelMode();
                    
                    // Allowed and disallowed apps cannot be mixed on one Builder, so the modes are
                    // exclusive: allow mode sends only the listed apps through the VPN, every
                    // other branch excludes this app and, in bypass mode, the listed apps too.
                    if (splitTunnelingEnabled && "allow".equals(mode)) {
                        android.util.Log.d("TaldeLioService", "Split tunneling: Allow Mode");
                        int allowedCount = 0;
                        for (String packageName : prefManager.getSplitTunnelingApps()) {
                            try {
                                builder.addAllowedApplication(packageName);
                                // Packages that are not installed are skipped and not counted; an
                                // empty list allows no app at all.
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
                            // Keeps this app's own traffic outside the tunnel, as the Hysteria 2
                            // path does for its client.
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
                    // The IPv4 default route sends all IPv4 traffic of the covered apps into the
                    // interface.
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
                    // Returns null when consent is missing; the branch below reports that and
                    // leaves the client uncreated.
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
                    // thisConnection pins the object this callback belongs to, so onDisconnected
                    // can tell whether a newer connection has replaced it.
                    vlessConnection = new VlessConnection(getApplicationContext(), currentServer);
                    final VlessConnection thisConnection = vlessConnection;
                    
                    // Setup callback for VLESS connection events
                    if (connectionTimeoutHandler != null && connectionTimeoutRunnable != null) {
                        connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                    }
                    // Any timeout pending from an earlier attempt is removed first, so only this
                    // attempt's 30 second timer can fire.
                    connectionTimeoutHandler = new Handler(Looper.getMainLooper());
                    
                    vlessConnection.setCallback(new VlessConnection.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            // Cancels this attempt's timeout as soon as the client reports
                            // connected.
                            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                            
                            android.util.Log.d("TaldeLioService", "========== VLESS CONNECTED CALLBACK ==========");
                            android.util.Log.d("TaldeLioService", "VLESS connection established, preparing tun2socks...");
                            
                            android.util.Log.d("TaldeLioService", "Checking VPN interface status...");
                            // With no interface there is nothing for tun2socks to read, so the
                            // teardown is posted to the main thread and a failure broadcast.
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
                            
                            // A leftover manager is stopped before a new one replaces it, so two
                            // bridges never read the same interface.
                            if (tun2socksManager != null) {
                                android.util.Log.w("TaldeLioService", "Stopping existing tun2socks before creating new one (was running: " + tun2socksManager.isRunning() + ")");
                                tun2socksManager.stop();
                            }
                            tun2socksManager = new Tun2SocksManager(getApplicationContext());
                            
                            // When tun2socks asks for a restart to apply a new limit, it is
                            // stopped and started again on the same interface and SOCKS port, on
                            // the main thread, and only while both still exist.
                            tun2socksManager.setRestartCallback(new com.taldelio.app.vpn.Tun2SocksManager.TunnelRestartCallback() {
                                @Override
                                public void onRestartRequired(int limitKbps) {
                                    android.util.Log.d("TaldeLioService", "Tunnel restart requested for speed limit change: " + limitKbps + " Kbps");
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (tun2socksManager != null && vpnInterface != null) {
                                            android.util.Log.d("TaldeLioService", "Restarting tunnel with new speed limit...");
                                            tun2socksManager.stop();
                                            tun2socksManager.start(vpnInterface, "127.0.0.1:" + VlessConnection.SOCKS_PORT);
                                            android.util.Log.d("TaldeLioService", "Tunnel restarted with speed limit: " + limitKbps + " Kbps");
                                        }
                                    });
                                }
                            });
                            
                            // Example: a premium user gets 0 and no limit is set; a throttled free
                            // user gets the throttled rate, say 512 Kbps, which is set before
                            // start so tun2socks begins with it.
                            int speedLimit = getSpeedLimitForUser();
                            android.util.Log.w("TaldeLioService", "=== SPEED LIMIT DEBUG ===");
                            android.util.Log.w("TaldeLioService", "User type: premium=" + userManager.isPremiumUser() + ", intermediate=" + userManager.isIntermediateUser() + ", free=" + userManager.isFreeUser());
                            android.util.Log.w("TaldeLioService", "Server: " + (currentServer != null ? currentServer.getName() : "null"));
                            android.util.Log.w("TaldeLioService", "Server default speed limit: " + (currentServer != null ? currentServer.getDefaultSpeedLimit() : "N/A") + " Mbps");
                            android.util.Log.w("TaldeLioService", "Calculated speed limit: " + speedLimit + " Kbps");
                            android.util.Log.w("TaldeLioService", "=========================");

                            if (speedLimit > 0) {
                                tun2socksManager.setSpeedLimit(speedLimit);
                                android.util.Log.w("TaldeLioService", "Applied speed limit to tun2socks: " + speedLimit + " Kbps");
                            } else {
                                android.util.Log.w("TaldeLioService", "No speed limit applied (unlimited)");
                            }
                            
                            // The broadcast carries the helper's issue list so the UI can warn
                            // about the device's network settings; the connect goes on either way.
                            if (com.taldelio.app.utils.NetworkSettingsHelper.isIPv6Active(getApplicationContext())) {
                                android.util.Log.i("TaldeLioService", "IPv6 active — tunneled by dual-stack VPN interface");
                                android.content.Intent warning = new android.content.Intent("com.taldelio.app.NETWORK_SETTINGS_WARNING");
                                warning.putExtra("issues", com.taldelio.app.utils.NetworkSettingsHelper.checkNetworkIssues(getApplicationContext()));
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TaldeLioService.this).sendBroadcast(warning);
                            }
                            
                            android.util.Log.d("TaldeLioService", "========== STARTING TUN2SOCKS ==========");
                            android.util.Log.d("TaldeLioService", "SOCKS proxy: 127.0.0.1:10808");
                            android.util.Log.d("TaldeLioService", "VPN interface FD: " + vpnInterface.getFd());
                            // If tun2socks cannot start, traffic would reach the interface with
                            // nowhere to go, so the teardown is posted to the main thread and the
                            // user is told.
                            if (!tun2socksManager.start(vpnInterface, "127.0.0.1:" + VlessConnection.SOCKS_PORT)) {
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
                            
                            // Shared with the Hysteria 2 path: marks the VPN connected and starts
                            // the timers and records.
                            onTunnelEstablished();
                        }
                        
                        @Override
                        public void onDisconnected() {
                            android.util.Log.d("TaldeLioService", "========== VLESS DISCONNECTED CALLBACK ==========");
                            android.util.Log.d("TaldeLioService", "VLESS connection disconnected");
                            // State and status are updated here. The interface and tun2socks
                            // are torn down on the main thread if this is still the current connection.
                            isConnected = false;

                            // The backend record and the broadcast go out at once; the resource
                            // teardown is posted to the main thread and skipped when the field no
                            // longer holds this connection, as after stopVpnInternal has already
                            // nulled it.
                            notifyConnectionEnd();
                            
                            broadcastStatus("DISCONNECTED");
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (vlessConnection == thisConnection) {
                                    stopVpnInternal();
                                }
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            // An error stops the whole VPN through stopVpn, which also clears the
                            // saved intent and stops the service.
                            connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
                            
                            android.util.Log.e("TaldeLioService", "========== VLESS ERROR CALLBACK ==========");
                            android.util.Log.e("TaldeLioService", "VLESS connection error: " + error);
                            StartupLogger.log("VLESS connection error: " + error);
                            StartupLogger.log("Stopping VPN after VLESS error...");
                            
                            stopVpn();
                            
                            android.content.Intent intent = new android.content.Intent("com.taldelio.app.VPN_STATE");
                            intent.putExtra("connected", false);
                            intent.putExtra("error", error);
                            // vlessError and failedServerId let the receiver tell a client error
                            // apart from other failures and see which server failed.
                            intent.putExtra("vlessError", true);
                            if (currentServer != null) {
                                intent.putExtra("failedServerId", currentServer.getId());
                            }
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TaldeLioService.this).sendBroadcast(intent);
                            
                            showToastOnMainThread(getString(R.string.vpn_error_vless, error));
                        }
                        
                        @Override
                        public boolean protect(int socketFd) {
                            // Lets the client mark its own sockets so their traffic bypasses the
                            // VPN interface.
                            return TaldeLioService.this.protect(socketFd);
                        }
                    });
                    
                    android.util.Log.d("TaldeLioService", "Starting Xray core for VLESS...");
                    vlessConnection.connect();
                    
                    // Runs on the main looper after the delay and acts only if no onConnected has
                    // set isConnected, stopping the VPN and broadcasting with timeout=true and the
                    // failed server ID.
                    connectionTimeoutRunnable = () -> {
                        if (!isConnected) {
                            android.util.Log.w("TaldeLioService", "VLESS connection timeout after 30s - server unreachable");
                            StartupLogger.log("✗ VLESS connection timeout after 30s - server may be unreachable");
                            StartupLogger.log("Stopping VPN after timeout and triggering auto-retry...");
                            
                            stopVpn();
                            
                            android.content.Intent intent = new android.content.Intent("com.taldelio.app.VPN_STATE");
                            intent.putExtra("connected", false);
                            intent.putExtra("error", "Connection timeout - server did not respond");
                            intent.putExtra("timeout", true);
                            if (currentServer != null) {
                                intent.putExtra("failedServerId", currentServer.getId());
                            }
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(TaldeLioService.this).sendBroadcast(intent);
                            
                            showToastOnMainThread(getString(R.string.vpn_connection_timeout_retrying, currentServer != null ? currentServer.getName() : getString(R.string.vpn_server_label_fallback)));
                        }
                    };
                    // The 30000 ms here equals CONNECTION_TIMEOUT_MS.
                    connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable, 30000); // 30 seconds
                    
                } catch (Exception e) {
                    // Setup failures before connect are reported but leave any established
                    // interface in place.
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

    public Server getCurrentServer() {
        return currentServer;
    }

    /**
     * True from a successful establish until teardown closes the descriptor, including while the
     * client is still connecting.
     */
    public boolean isVpnInterfaceActive() {
        return vpnInterface != null;
    }

    /**
     * Broadcasts a state name ("CONNECTING", "CONNECTED", "DISCONNECTED") under the "state" extra,
     * and shows it in the foreground notification.
     */
    private void broadcastStatus(String status) {
        Intent intent = new Intent(BROADCAST_VPN_STATE);
        intent.putExtra("state", status);
        // Uses the context field, so it relies on onCreate or initialize having set it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        updateForegroundNotification(status, null);
    }

    /**
     * Broadcasts a connect result under the "connected" and "error" extras; the error, when
     * given, also shows in the foreground notification.
     */
    private void broadcastVpnState(boolean connected, String error) {
        Intent intent = new Intent(BROADCAST_VPN_STATE);
        intent.putExtra("connected", connected);
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // A connect result also drives the notification text and UserManager's connected flag
        // through updateForegroundNotification.
        updateForegroundNotification(connected ? "CONNECTED" : "DISCONNECTED", error);
    }

    /**
     * Toasts need a Looper thread, so posting to the main looper lets executor and callback
     * threads call this.
     */
    private void showToastOnMainThread(String message) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * The tier rules of UserManager: the user's tier may connect, and a premium server needs a
     * paid tier or a free user's remaining free time. A refusal is broadcast as a failed connect.
     */
    private boolean checkUserPermissions() {
        if (!userManager.canConnectVPN()) {
            Log.w(TAG, "User is not allowed to connect");
            broadcastVpnState(false, "VPN access not available for this account");
            return false;
        }
        // Only premium servers need the extra check; regular servers pass once the tier may
        // connect at all.
        if (currentServer.isPremium() && !userManager.hasPremiumServerAccess()) {
            Log.w(TAG, "Premium server refused: no premium tier and no free time left");
            broadcastVpnState(false, "Premium server requires a subscription or free time");
            showToastOnMainThread("Premium server requires a subscription or free time");
            return false;
        }
        return true;
    }

    /**
     * Speed limit in Kbps for the current user, 0 for unlimited: premium users are not limited,
     * throttled users get the throttled speed, others the normal speed.
     */
    private int getSpeedLimitForUser() {
        if (userManager.isPremiumUser()) {
            return 0;
        }
        // A locally saved reduced-speed setting also selects the throttled rate, even when the
        // server reports no throttling.
        if (userManager.isSpeedThrottled() || AppPreferenceManager.getInstance(context).isSpeedReduced()) {
            return userManager.getThrottledSpeedKbps();
        }
        return userManager.getNormalSpeedKbps();
    }

    /**
     * What the VLESS and Hysteria 2 paths both do once tun2socks carries the traffic, in the order
     * the VLESS path has always done it.
     */
    private void onTunnelEstablished() {
        // isConnected is set first, so a 30 second timeout that fires later finds the connection
        // up; notifyConnectionStart creates the ID before startHeartbeat, whose first beat comes
        // one interval later.
        isConnected = true;
        usageTracker.markConnectionEstablished();
        broadcastStatus("CONNECTED");
        startTrafficMonitoring();
        notifyConnectionStart(currentServer);
        startHeartbeat();
        acquireWakeLock();
        showToastOnMainThread(getString(R.string.vpn_connected_to, currentServer.getName()));
    }

    /**
     * Sets up the TUN interface and starts the Hysteria 2 client on the executor thread, as
     * startVlessConnection does for VLESS. The connection counts as up once the client's SOCKS
     * port answers and tun2socks has started.
     */
    private void startHysteria2Connection() {
        Log.d(TAG, "Starting Hysteria 2 connection");
        if (executorService == null || executorService.isShutdown()) {
            Log.w(TAG, "Cannot start Hysteria 2 connection: executor is shut down (service is being destroyed)");
            return;
        }
        // A running connection of either kind is disconnected first: both serve the SOCKS port.
        if (hysteria2Connection != null) {
            hysteria2Connection.disconnect();
            hysteria2Connection = null;
        }
        if (vlessConnection != null) {
            vlessConnection.disconnect();
            vlessConnection = null;
        }
        isConnected = false;
        broadcastStatus("CONNECTING");

        executorService.execute(() -> {
            try {
                // Unlike the VLESS path, DNS is fixed, there is no IPv6 and no split tunnelling,
                // and the default route is set in the builder chain itself.
                Builder builder = new Builder()
                        .addAddress("10.8.0.2", 24)
                        .addDnsServer("8.8.8.8")
                        .addDnsServer("8.8.4.4")
                        .addRoute("0.0.0.0", 0)
                        .allowFamily(OsConstants.AF_INET)
                        .setSession("TaldeLio-Hysteria2")
                        .setMtu(CarrierDetector.getRecommendedMtu(getApplicationContext()))
                        .setBlocking(true);
                // The client runs in this app, so the app stays outside the tunnel.
                builder.addDisallowedApplication(getPackageName());
                // A null result, from missing consent, ends the attempt before any client is
                // created.
                vpnInterface = builder.establish();
                if (vpnInterface == null) {
                    Log.e(TAG, "Failed to establish VPN interface for Hysteria 2");
                    broadcastVpnState(false, "Failed to establish VPN interface");
                    return;
                }

                // thisConnection pins this client for the identity check in onDisconnected.
                hysteria2Connection = new Hysteria2Connection(getApplicationContext(), currentServer);
                final Hysteria2Connection thisConnection = hysteria2Connection;
                hysteria2Connection.setCallback(new Hysteria2Connection.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // A leftover tun2socks is stopped so only one bridge reads the interface;
                        // the new one points at the Hysteria 2 client's SOCKS port.
                        if (tun2socksManager != null) {
                            tun2socksManager.stop();
                        }
                        tun2socksManager = new Tun2SocksManager(getApplicationContext());
                        int speedLimit = getSpeedLimitForUser();
                        if (speedLimit > 0) {
                            tun2socksManager.setSpeedLimit(speedLimit);
                        }
                        // Same failure handling as the VLESS path: toast, then a main-thread
                        // teardown and a failure broadcast.
                        if (!tun2socksManager.start(vpnInterface, "127.0.0.1:" + Hysteria2Connection.SOCKS_PORT)) {
                            Log.e(TAG, "Failed to start tun2socks for Hysteria 2");
                            showToastOnMainThread(getString(R.string.vpn_error_traffic_routing));
                            new Handler(Looper.getMainLooper()).post(() -> {
                                stopVpnInternal();
                                broadcastVpnState(false, "Traffic routing failed - tun2socks error");
                            });
                            return;
                        }
                        onTunnelEstablished();
                    }

                    @Override
                    public void onDisconnected() {
                        Log.d(TAG, "Hysteria 2 connection disconnected");
                        // State and the backend record update at once; the resource teardown waits
                        // for the main thread.
                        isConnected = false;
                        notifyConnectionEnd();
                        broadcastStatus("DISCONNECTED");
                        // The interface and tun2socks are torn down on the main thread if this is
                        // still the current connection.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Skipped when the field has been nulled or replaced, so a teardown
                            // already under way is not repeated.
                            if (hysteria2Connection == thisConnection) {
                                stopVpnInternal();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Hysteria 2 connection error: " + error);
                        // stopVpn already broadcasts DISCONNECTED; the broadcast after it adds the
                        // error text for the UI.
                        stopVpn();
                        broadcastVpnState(false, error);
                        showToastOnMainThread(error);
                    }
                });
                hysteria2Connection.connect();
            } catch (Exception e) {
                // A failure before or during connect is reported; an interface established before
                // the failure stays open.
                Log.e(TAG, "Error starting Hysteria 2 connection: " + e.getMessage(), e);
                broadcastVpnState(false, "Error starting Hysteria 2: " + e.getMessage());
            }
        });
    }

    /**
     * Relays raw IP packets between the TUN interface and the UDP tunnel while the tunnel runs:
     * TUN to tunnel on this thread, tunnel to TUN on a second one.
     */
    private void handleTunnelConnection() throws IOException {
        FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());

        // The raw path marks itself connected as soon as relaying starts, without tun2socks, so
        // the per-second traffic loop is not started here.
        isConnected = true;
        usageTracker.markConnectionEstablished();
        broadcastStatus("CONNECTED");
        notifyConnectionStart(currentServer);
        startHeartbeat();
        acquireWakeLock();

        Thread inbound = new Thread(() -> {
            // The buffer holds up to 32767 bytes, so each read takes at most one packet of that
            // size.
            ByteBuffer packet = ByteBuffer.allocate(32767);
            try {
                while (isTunnelRunning) {
                    packet.clear();
                    // The channel is non-blocking: 0 means nothing arrived, and the 20 ms sleep
                    // keeps the loop from spinning.
                    int length = tunnel.read(packet);
                    if (length > 0) {
                        out.write(packet.array(), 0, length);
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Tunnel inbound relay ended: " + e.getMessage());
            }
        }, "VPN-Tunnel-In");
        inbound.start();

        byte[] packet = new byte[32767];
        // The loop ends when the flag clears or the thread is interrupted, both checked between
        // reads; reads of 0 or less write nothing.
        while (isTunnelRunning && !Thread.currentThread().isInterrupted()) {
            int length = in.read(packet);
            if (length > 0) {
                tunnel.write(ByteBuffer.wrap(packet, 0, length));
            }
        }
    }

    /**
     * Tears the tunnel down and starts it again to the current server, off the calling thread,
     * since the network callbacks run on the main thread and the tunnel thread is joined here.
     */
    private void reconnectVpn() {
        if (isReconnecting || currentServer == null) {
            return;
        }
        // Set before queuing, so network callbacks arriving while the task waits return at once.
        isReconnecting = true;
        Log.d(TAG, "Reconnecting VPN to " + currentServer.getName());
        executorService.execute(() -> {
            try {
                // The teardown leaves the foreground, so startForegroundService brings the service
                // back before the new connect; startVpnInternal skips startVpn's network,
                // permission and usage steps.
                stopVpnInternal(false);
                startForegroundService();
                startVpnInternal();
            } finally {
                // Cleared even if the restart throws, so a later network event can try again.
                isReconnecting = false;
            }
        });
    }

    /**
     * The network went away under a live connection. Unless the user stopped the VPN, it shows as
     * reconnecting, and the network's return reconnects it.
     */
    private void handleUnexpectedDisconnect() {
        // After a user stop nothing is shown, so the UI stays disconnected.
        if (isIntentionalStop) {
            return;
        }
        Log.w(TAG, "Unexpected disconnect, waiting for the network to reconnect");
        broadcastStatus("CONNECTING");
    }

    /**
     * Once a second, broadcasts tun2socks' byte counters as TRAFFIC_STATS and adds their growth
     * to the usage tracker.
     */
    private void startTrafficMonitoring() {
        // Stopping first resets the baselines to 0, so the first tick counts tun2socks' full
        // totals. Example: rx went from 10000 to 15000, so 5000 bytes are added; if a restart
        // resets the counter to 200, max(0, 200 - 15000) adds 0 and 200 becomes the new baseline.
        stopTrafficMonitoring();
        trafficHandler = new Handler(Looper.getMainLooper());
        trafficRunnable = new Runnable() {
            @Override
            public void run() {
                if (tun2socksManager == null) {
                    // Returning here without rescheduling ends the loop for good; only a new
                    // startTrafficMonitoring restarts it.
                    return;
                }
                // Counters: tx packets, tx bytes, rx packets, rx bytes.
                long[] stats = tun2socksManager.getStats();
                long txBytes = stats[1];
                long rxBytes = stats[3];
                // The tracker receives rx growth first and tx growth second.
                usageTracker.updateDataUsage(Math.max(0, rxBytes - lastRxBytes), Math.max(0, txBytes - lastTxBytes));
                lastTxBytes = txBytes;
                lastRxBytes = rxBytes;

                Intent intent = new Intent(ACTION_TRAFFIC_STATS);
                intent.putExtra(EXTRA_TX_BYTES, txBytes);
                intent.putExtra(EXTRA_RX_BYTES, rxBytes);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // Rescheduled one second after each run, always on the main looper.
                trafficHandler.postDelayed(this, 1000);
            }
        };
        trafficHandler.post(trafficRunnable);
    }

    private void stopTrafficMonitoring() {
        if (trafficHandler != null && trafficRunnable != null) {
            trafficHandler.removeCallbacks(trafficRunnable);
        }
        lastTxBytes = 0;
        lastRxBytes = 0;
    }

    /**
     * Renews the session on the backend every HEARTBEAT_INTERVAL_MS; failures go to the heartbeat
     * recovery manager, which re-authenticates after several in a row.
     */
    private void startHeartbeat() {
        // Stopping first keeps a single beat chain alive. The first beat comes one interval after
        // start; while no connection ID is set, the request is skipped but the chain keeps going.
        stopHeartbeat();
        heartbeatHandler = new Handler(Looper.getMainLooper());
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentConnectionId != null) {
                    ApiClient.getApiService().sendHeartbeat(userManager.getBearerToken(),
                            new ConnectionRequest(currentConnectionId)).enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful()) {
                                // Each response is reported to the recovery manager, which decides
                                // when repeated failures need re-authentication.
                                heartbeatRecoveryManager.recordHeartbeatSuccess();
                            } else {
                                Log.w(TAG, "Heartbeat failed: " + response.code());
                                heartbeatRecoveryManager.recordHeartbeatFailure();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            Log.w(TAG, "Heartbeat error: " + t.getMessage());
                            heartbeatRecoveryManager.recordHeartbeatFailure();
                        }
                    });
                }
                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        };
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
    }

    private void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
    }

    /**
     * Records the connection start on the backend under a new connection ID, which the heartbeat
     * and the disconnect report then carry.
     */
    private void notifyConnectionStart(Server server) {
        // Each connect gets a fresh random ID, so heartbeats and the disconnect record belong to
        // this session only.
        currentConnectionId = UUID.randomUUID().toString();
        ConnectionRequest request = new ConnectionRequest(server.getId(), DeviceUtils.generateDeviceHash(context));
        request.setConnectionId(currentConnectionId);
        ApiClient.getApiService().recordConnect(userManager.getBearerToken(), request).enqueue(logRecorded("connection start"));
    }

    /**
     * Records the end of the current connection on the backend, once.
     */
    private void notifyConnectionEnd() {
        if (currentConnectionId == null) {
            return;
        }
        DisconnectRequest request = new DisconnectRequest(currentServer != null ? currentServer.getId() : null, currentConnectionId);
        // The ID is cleared before the request is queued, so repeated calls from the callbacks and
        // stopVpnInternal send a single disconnect record.
        currentConnectionId = null;
        ApiClient.getApiService().recordDisconnect(userManager.getBearerToken(), request).enqueue(logRecorded("connection end"));
    }

    /** A callback that only logs how the backend took a record of the connection. */
    private <T> Callback<T> logRecorded(String what) {
        // The responses carry nothing the service uses, so the callback only logs the HTTP code or
        // the failure.
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                Log.d(TAG, "Recorded " + what + ": " + response.code());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.w(TAG, "Error recording " + what + ": " + t.getMessage());
            }
        };
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off; it is acquired
     * without a timeout and held until releaseWakeLock, which stopVpnInternal calls.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Checks isHeld so a teardown without a prior acquire, or a repeated one, does not release a
     * lock that is not held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
