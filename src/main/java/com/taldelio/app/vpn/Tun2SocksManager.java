package com.taldelio.app.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taldelio.app.utils.CarrierDetector;
import com.taldelio.app.utils.StartupLogger;

import hev.sockstun.TProxyService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Manages tun2socks native tunnel and optional speed throttling.
 *
 * Unthrottled: hev-socks5-tunnel (fast native library)
 *   - use TProxyStartService(configFile, fd) on its own native thread
 *   - call TProxyStopService() to cleanly stop
 * Throttled: JavaForwarder (Java-based packet forwarding with rate limiting)
 */
public class Tun2SocksManager {

    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "Tun2SocksManager";

    /**
     * Whether this tunnel carries IPv6. Always false: the native path is
     * IPv4-only and the Java forwarder cannot carry IPv6 either.
     */
    public static final boolean IPV6_TUNNELING_SUPPORTED = false;

    /** Always false - see IPV6_TUNNELING_SUPPORTED. */
    public static boolean canCarryIpv6(int mtu) {
        // The mtu argument does not affect the result; every caller gets the constant, whatever
        // MTU it passes.
        return IPV6_TUNNELING_SUPPORTED;
    }

    public static final String TUN_IPV6_ADDRESS = "fd00::1";

    private final Context context;
    private ParcelFileDescriptor tunFd;
    private String lastSocksAddress;
    private String configFilePath;
    /**
     * Volatile so isRunning() and getStats() callers on other threads see changes made under the
     * start()/stop() lock.
     */
    private volatile boolean isRunning = false;
    private int speedLimitKbps = 0;
    /**
     * Default only; start() replaces it with the carrier-recommended MTU each time.
     */
    private int tunMtu = 1400;

    // When != null, data plane runs via JavaForwarder instead of hev-socks5-tunnel
    private TunToSocksForwarder javaForwarder;

    // Which forwarder is active and the reason for that choice.
    private volatile String forwarderSelectionReason = "not started";

    // True when we started via hev-socks5-tunnel, false when via JavaForwarder.
    private boolean usingNative = false;

    // A stop() this soon after the native tunnel started is logged as
    // self-inflicted, together with a short caller stack.
    private static final long NATIVE_STARTUP_FAILURE_MS = 3_000L;
    // Time of the last native start, used to measure uptime in stop().
    private volatile long lastNativeStartMs = 0;
    // Pause before starting the native tunnel, so a previous native thread can exit.
    private static final int NATIVE_CRASH_RETRY_DELAY = 500;

    // Throttled logging for getStats — printed at most once every 30 seconds to avoid noise
    private long lastStatsLogMs = 0;

    /**
     * Receives the new limit in Kbps when setSpeedLimit() needs the other forwarder. The
     * implementer does the stop and start.
     */
    public interface TunnelRestartCallback {
        void onRestartRequired(int newSpeedLimitKbps);
    }

    private TunnelRestartCallback restartCallback;

    public Tun2SocksManager(Context context) {
        this.context = context;
    }

    /**
     * Start the tun2socks tunnel.
     */
    public synchronized boolean start(ParcelFileDescriptor tunFd, String socksAddress) {
        // A second start while running returns true and ignores the new fd and address. The MTU is
        // not re-read either.
        if (isRunning) {
            Log.w(TAG, "Tunnel is already running");
            return true;
        }

        // Re-read on every start, so a restart picks up the current carrier's MTU.
        tunMtu = CarrierDetector.getRecommendedMtu(context);
        Log.d(TAG, "Using tun2socks MTU: " + tunMtu);

        // A limit of zero or below means unthrottled. Only then is the native library used,
        // because only the Java forwarder enforces a limit.
        if (speedLimitKbps <= 0 && TProxyService.isLibraryLoaded()) {
            forwarderSelectionReason = "no throttle, native library loaded";
            Log.d(TAG, "Forwarder = NATIVE hev-socks5-tunnel (full speed)");
            StartupLogger.log("Forwarder = NATIVE hev-socks5-tunnel (IPv4 only)");
            this.tunFd = tunFd;
            this.lastSocksAddress = socksAddress;

            try {
                String config = TProxyService.generateConfig(socksAddress, tunMtu, "10.8.0.2", speedLimitKbps, null);
                Log.d(TAG, "Native tunnel config generated (mtu=" + tunMtu + ", socks=" + socksAddress + ")");
                // (?m)^ matches at every line start, so each config line is logged indented under
                // a "    | " prefix.
                StartupLogger.log("hev-socks5-tunnel config:\n" + config.replaceAll("(?m)^", "    | "));

                configFilePath = writeConfigFile(config);
                // Returns false without trying the Java forwarder. tunFd and lastSocksAddress stay
                // set, but isRunning stays false.
                if (configFilePath == null) {
                    Log.e(TAG, "Failed to write config file");
                    return false;
                }

                int fd = tunFd.getFd();
                Log.d(TAG, "Starting native tunnel with fd=" + fd + ", socks=" + socksAddress);

                // Stop any previous native instance before starting a new one
                stopNativeQuietly();

                // Give the native thread a moment to exit before we hand it a new fd.
                Thread.sleep(NATIVE_CRASH_RETRY_DELAY);

                // isRunning and usingNative are set only after this call returns without throwing.
                TProxyService.TProxyStartService(configFilePath, fd);

                isRunning = true;
                usingNative = true;
                lastNativeStartMs = System.currentTimeMillis();
                Log.d(TAG, "Native tun2socks tunnel started (running on its own native thread)");
                return true;
            } catch (Throwable e) {
                // Throwable, not Exception, so errors from the native layer also
                // fall back to the JavaForwarder.
                Log.e(TAG, "Failed to start native tunnel: " + e, e);
                StartupLogger.log("Native tunnel start threw: " + e);
                dumpNativeTunnelLog();
                // Stops any half-started native instance before the Java forwarder takes over the
                // same fd.
                stopNativeQuietly();
                isRunning = false;
                usingNative = false;
                return startJavaForwarder(tunFd, socksAddress);
            }
        }

        // Fallback: JavaForwarder (throttled, or native library unavailable)
        forwarderSelectionReason = speedLimitKbps > 0
                ? "throttle active (" + speedLimitKbps + " Kbps) — Java forwarder required to enforce it"
                : "native library NOT loaded (libhev-socks5-tunnel.so missing or wrong ABI)";
        Log.w(TAG, "Forwarder = JAVA: " + forwarderSelectionReason);
        StartupLogger.log("Forwarder = JAVA: " + forwarderSelectionReason
                + " — IPv6 cannot be carried on this path");

        return startJavaForwarder(tunFd, socksAddress);
    }

    /** Call TProxyStopService() without throwing. Safe to call any time. */
    private void stopNativeQuietly() {
        try {
            if (TProxyService.isLibraryLoaded()) {
                TProxyService.TProxyStopService();
            }
        } catch (Throwable e) {
            Log.w(TAG, "TProxyStopService during cleanup failed: " + e);
        }
    }

    /** Up to four caller frames outside this class, for log lines. */
    private static String shortStack() {
        StringBuilder sb = new StringBuilder();
        int kept = 0;
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            String cls = el.getClassName();
            // Skips the Thread.getStackTrace frames and this class's own frames, so the first kept
            // frame is the outside caller.
            if (cls.startsWith("java.lang.Thread") || cls.equals(Tun2SocksManager.class.getName())) {
                continue;
            }
            // A separator goes before every frame except the first, e.g. "onDestroy(Svc:80) <-
            // stop(Ctl:12)".
            if (kept++ > 0) sb.append(" <- ");
            sb.append(el.getMethodName())
                    .append('(').append(cls.substring(cls.lastIndexOf('.') + 1))
                    .append(':').append(el.getLineNumber()).append(')');
            if (kept >= 4) break;
        }
        return sb.toString();
    }

    /**
     * Copy hev-socks5-tunnel's own log lines into the startup log, or note that
     * there were none.
     */
    private void dumpNativeTunnelLog() {
        Process p = null;
        try {
            // -d dumps and exits and -t 300 takes the last 300 lines. The three tags are shown at
            // every level, and *:S silences all others.
            p = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-v", "brief", "-t", "300",
                    "hev-socks5-tunnel:V", "hev-socks5:V", "sockstun:V", "*:S"});
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            int count = 0;
            // Copies at most 60 lines. Blank lines and logcat's "---------" buffer headers don't
            // count.
            while ((line = br.readLine()) != null && count < 60) {
                if (line.trim().isEmpty() || line.startsWith("---------")) continue;
                sb.append("    | ").append(line).append('\n');
                count++;
            }
            br.close();
            if (count == 0) {
                StartupLogger.log("Native tunnel log: (nothing under tag hev-socks5-tunnel"
                        + " — the library may log under a different tag, or logging is"
                        + " compiled out of this build)");
            } else {
                StartupLogger.log("Native tunnel log (" + count + " line(s)):\n" + sb);
            }
        } catch (Exception e) {
            StartupLogger.log("Native tunnel log: could not read logcat ("
                    + e.getMessage() + ")");
        } finally {
            // The logcat process is destroyed even when reading fails.
            try { if (p != null) p.destroy(); } catch (Exception ignored) {}
        }
    }

    /** Fall back to JavaForwarder (used when throttled or native library is unavailable). */
    private boolean startJavaForwarder(ParcelFileDescriptor vpnTunFd, String socksAddress) {
        try {
            Log.w(TAG, "Starting Java TUN-to-SOCKS forwarder (throttle=" + speedLimitKbps + " Kbps)");
            // The limit is set before start(), so the first forwarded packets are already
            // throttled.
            javaForwarder = new TunToSocksForwarder(vpnTunFd, socksAddress);
            if (speedLimitKbps > 0) {
                javaForwarder.setSpeedLimit(speedLimitKbps);
            }
            javaForwarder.start();
            isRunning = true;
            usingNative = false;
            Log.w(TAG, "Java forwarder started");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Java forwarder: " + e.getMessage(), e);
            isRunning = false;
            usingNative = false;
            return false;
        }
    }

    /**
     * Stop the tunnel: the native tunnel (if the library is loaded) and the
     * JavaForwarder (if one was started).
     */
    public synchronized void stop() {
        // Even when not marked running, the native service is asked to stop. stopNativeQuietly
        // only logs errors.
        if (!isRunning) {
            stopNativeQuietly();
            return;
        }

        // -1 when native never started. lastNativeStartMs is never reset, so after a Java run the
        // usingNative check below keeps a stale start time from being reported.
        long uptime = lastNativeStartMs > 0
                ? System.currentTimeMillis() - lastNativeStartMs : -1;
        Log.d(TAG, "Stopping tunnel (usingNative=" + usingNative + ", "
                + uptime + "ms after native start)");

        // Example: native start at 0 ms and stop at 1200 ms logs the caller stack. A stop at 3000
        // ms or later logs nothing.
        if (usingNative && uptime >= 0 && uptime < NATIVE_STARTUP_FAILURE_MS) {
            StartupLogger.log("Tun2SocksManager.stop() called only " + uptime
                    + "ms after the native tunnel started — this shutdown is"
                    + " self-inflicted, not a crash. Caller: " + shortStack());
        }

        try {
            // Runs whenever the library is loaded, even if the Java forwarder carried the traffic.
            if (TProxyService.isLibraryLoaded()) {
                Log.d(TAG, "Stopping native tunnel via TProxyStopService()");
                TProxyService.TProxyStopService();
                Log.d(TAG, "Native tunnel stopped");
            }
            usingNative = false;
            // Always stop JavaForwarder too (it may not have been started if native was active)
            if (javaForwarder != null) {
                javaForwarder.stop();
                javaForwarder = null;
            }

            // The descriptor is only dropped, never closed here; closing it is left to whoever
            // passed it to start().
            tunFd = null;
            if (configFilePath != null) {
                new File(configFilePath).delete();
                configFilePath = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping tunnel: " + e.getMessage(), e);
        }

        // Cleared even if an exception cut the cleanup above short, so a later start() is not
        // refused.
        isRunning = false;
        Log.d(TAG, "Tunnel stopped");
    }

    /**
     * Update the rate limit.
     * If this switches engines (throttled <-> unthrottled) while running,
     * the restart callback is asked to restart the tunnel so the other
     * forwarder gets selected.
     */
    public void setSpeedLimit(int kbps) {
        int old = speedLimitKbps;
        speedLimitKbps = kbps;
        if (old != kbps) {
            Log.d(TAG, "setSpeedLimit: " + old + " -> " + kbps
                    + " Kbps (usingNative=" + usingNative + ", isRunning=" + isRunning + ")");
        }
        if (javaForwarder != null) {
            javaForwarder.setSpeedLimit(kbps);
        }
        // If the throttle state changed while we're running, the engine must change.
        // Inform the caller so it can restart — it knows the ParcelFileDescriptor.
        if (isRunning && old != kbps && (usingNative ? kbps > 0 : kbps == 0 && TProxyService.isLibraryLoaded())) {
            // Without a callback the new limit is stored but picks an engine only at the next
            // start().
            if (restartCallback != null) {
                Log.d(TAG, "Throttle state changed - requesting tunnel restart to switch forwarder");
                restartCallback.onRestartRequired(kbps);
            }
        }
    }

    /** Human-readable reason for the most recent forwarder choice. */
    public String getForwarderSelectionReason() {
        return forwarderSelectionReason;
    }

    public int getSpeedLimitKbps() {
        return speedLimitKbps;
    }

    private String writeConfigFile(String config) {
        try {
            // Same file name every time: each start overwrites it and stop() deletes it.
            File configFile = new File(context.getFilesDir(), "hev-socks5-tunnel.yml");
            try (FileOutputStream stream = new FileOutputStream(configFile)) {
                stream.write(config.getBytes());
            }
            return configFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Failed to write config file: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the four counters of the active engine. The Java forwarder wins when it is active.
     */
    public long[] getStats() {
        // If using Java forwarder, report its stats
        if (!usingNative && javaForwarder != null) {
            long[] s = javaForwarder.getStats();
            logStatsThrottled("Java forwarder", s);
            return s;
        }
        // Native tunnel stats
        if (TProxyService.isLibraryLoaded()) {
            try {
                long[] s = TProxyService.TProxyGetStats();
                logStatsThrottled("native", s);
                return s;
            } catch (Exception e) {
                Log.e(TAG, "Failed to get stats: " + e.getMessage());
            }
        }
        Log.w(TAG, "getStats returning zeros - library not loaded or error");
        // Always length 4, so callers and logStatsThrottled can index 0..3.
        return new long[]{0, 0, 0, 0};
    }

    /** Log a stats snapshot at most once every 30s to avoid flooding logcat. */
    private void logStatsThrottled(String source, long[] s) {
        long now = System.currentTimeMillis();
        // lastStatsLogMs starts at 0, so the first call always logs and later ones at most every
        // 30,000 ms.
        if (now - lastStatsLogMs < 30_000) return;
        lastStatsLogMs = now;
        Log.d(TAG, String.format("getStats (%s): [%d, %d, %d, %d]",
                source, s[0], s[1], s[2], s[3]));
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isUsingNative() {
        return usingNative;
    }

    public void setRestartCallback(TunnelRestartCallback callback) {
        this.restartCallback = callback;
    }
}
