/*
 * Samples device-wide TrafficStats byte counters every five seconds on the main looper, turns the
 * combined receive and send growth into bytes per second, and passes each value to the registered
 * callbacks. Latency is not measured here: callers report it through updateLatency, which also
 * keeps a bounded history and warns in the connection log when a value is more than twice the
 * running average. start() takes baseline counters, clears both histories and begins a
 * self-reposting handler chain. stop() removes pending handler work, then writes the averages to
 * the connection log and an analytics event.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.models.ServerStats;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Real-time performance monitoring for VPN connection
 */
public class PerformanceMonitor {
    private static final String TAG = "PerformanceMonitor";
    private static final int UPDATE_INTERVAL_MS = 5000; // 5 seconds
    /**
     * Maximum number of latency samples kept, with the oldest dropped first; the time this covers
     * depends on how often callers report latency.
     */
    private static final int LATENCY_HISTORY_SIZE = 60; // 5 minutes at 5-second interval
    /**
     * One speed sample is added per tick, so twelve entries cover about one minute of five-second
     * ticks.
     */
    private static final int SPEED_HISTORY_SIZE = 12; // 1 minute at 5-second interval

    private final Context context;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final Handler handler;
    
    private boolean isMonitoring;
    private long lastUpdateTime;
    /**
     * Device-wide TrafficStats totals at the previous sample; each tick's delta against these
     * gives the bytes moved since then.
     */
    private long lastBytesRx;
    private long lastBytesTx;
    private String currentServer;
    
    private final Queue<Long> latencyHistory;
    private final Queue<Long> speedHistory;
    /**
     * Plain list read by both notify methods; addCallback skips an entry already present by
     * equals, so a listener is notified at most once per update.
     */
    private final List<PerformanceCallback> callbacks;

    public interface PerformanceCallback {
        void onLatencyUpdate(long latency);
        void onSpeedUpdate(long speed);
    }

    public PerformanceMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        // Bound to the main looper, so periodic sampling and speed callbacks run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.callbacks = new ArrayList<>();
        this.latencyHistory = new LinkedList<>();
        this.speedHistory = new LinkedList<>();
    }

    public void addCallback(PerformanceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(PerformanceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Does nothing while already monitoring, so a second call keeps the existing baselines and
     * server. Taking the baselines here makes the first tick's speed cover the time since start.
     */
    public void start(String server) {
        if (!isMonitoring) {
            currentServer = server;
            lastUpdateTime = SystemClock.elapsedRealtime();
            lastBytesRx = TrafficStats.getTotalRxBytes();
            lastBytesTx = TrafficStats.getTotalTxBytes();
            isMonitoring = true;
            
            // Clear previous history
            clearHistory();
            
            // Start periodic updates
            scheduleUpdate();
            
            connectionLog.addLog(LogEntry.Type.INFO, "Performance monitoring started", 
                "Server: " + server);
        }
    }

    public void stop() {
        if (isMonitoring) {
            isMonitoring = false;
            // Clearing isMonitoring first also stops a tick that is already running from reposting
            // itself; removeCallbacksAndMessages(null) drops the tick that is still queued.
            handler.removeCallbacksAndMessages(null);
            
            // Log final statistics
            ServerStats stats = calculateStats();
            // The histories are not cleared here, so these averages cover the last session until
            // the next start().
            connectionLog.addLog(LogEntry.Type.INFO, "Performance monitoring stopped", 
                String.format("Avg Latency: %dms, Avg Speed: %s/s", 
                    stats.getLatency(), formatBytes((long)stats.getSpeed())));
            
            analytics.logEvent("connection_ended", new String[] {
                String.format("server:%s,latency:%d,speed:%d", 
                    currentServer, stats.getLatency(), stats.getSpeed())});
        }
    }

    /**
     * Works whether or not monitoring is running. The new value joins the history before the
     * average is taken: with history 50, 50, 50 and a new 200, the average is 350 / 4 = 87 and 200
     * > 174 raises the warning.
     */
    public void updateLatency(long latency) {
        latencyHistory.offer(latency);
        while (latencyHistory.size() > LATENCY_HISTORY_SIZE) {
            latencyHistory.poll();
        }
        
        notifyLatencyUpdate(latency);
        
        // Check for sudden latency spikes
        long avgLatency = calculateAverageLatency();
        if (latency > avgLatency * 2) {
            connectionLog.addLog(LogEntry.Type.WARNING, "High latency detected",
                String.format("Current: %dms, Avg: %dms", latency, avgLatency));
        }
    }

    private void scheduleUpdate() {
        if (!isMonitoring) return;
        
        // Each tick reposts itself after updating, which chains five-second intervals until
        // isMonitoring is false.
        handler.postDelayed(() -> {
            updateStats();
            scheduleUpdate();
        }, UPDATE_INTERVAL_MS);
    }

    private void updateStats() {
        long currentTime = SystemClock.elapsedRealtime();
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        
        // Calculate combined rx + tx speed in bytes per second
        long timeDiff = currentTime - lastUpdateTime;
        long rxDiff = rxBytes - lastBytesRx;
        long txDiff = txBytes - lastBytesTx;
        // Scales the byte delta to per-second using the measured elapsed time: 250000 bytes over
        // 5000 ms gives 250000000 / 5000 = 50000 B/s.
        long totalSpeed = TimeUnit.SECONDS.toMillis(rxDiff + txDiff) / timeDiff;
        
        speedHistory.offer(totalSpeed);
        while (speedHistory.size() > SPEED_HISTORY_SIZE) {
            speedHistory.poll();
        }
        
        // Update tracking variables
        lastUpdateTime = currentTime;
        lastBytesRx = rxBytes;
        lastBytesTx = txBytes;
        
        // Notify speed update
        notifySpeedUpdate(totalSpeed);
    }

    private ServerStats calculateStats() {
        ServerStats stats = new ServerStats();
        stats.setServerId(currentServer);
        // These are the cumulative device counters at the last sample, not totals for this
        // session.
        stats.setBytesIn(lastBytesRx);
        stats.setBytesOut(lastBytesTx);
        stats.setLatency((int) calculateAverageLatency());
        stats.setSpeed(calculateAverageSpeed());
        return stats;
    }

    private long calculateAverageLatency() {
        if (latencyHistory.isEmpty()) return 0;
        long sum = 0;
        for (Long latency : latencyHistory) {
            sum += latency;
        }
        return sum / latencyHistory.size();
    }

    private long calculateAverageSpeed() {
        if (speedHistory.isEmpty()) return 0;
        long sum = 0;
        for (Long speed : speedHistory) {
            sum += speed;
        }
        return sum / speedHistory.size();
    }

    private void clearHistory() {
        latencyHistory.clear();
        speedHistory.clear();
    }

    private void notifyLatencyUpdate(long latency) {
        for (PerformanceCallback callback : callbacks) {
            callback.onLatencyUpdate(latency);
        }
    }

    private void notifySpeedUpdate(long speed) {
        for (PerformanceCallback callback : callbacks) {
            callback.onSpeedUpdate(speed);
        }
    }

    /**
     * The exponent picks the unit letter at index exp - 1: 1536 gives exp 1, 'K', and "1.5 KB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp-1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
}
