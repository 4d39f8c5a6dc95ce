/*
 * Tracks network traffic for a tracking session. It samples the device-wide TrafficStats counters
 * once a second on a main-thread Handler and turns each sample into a per-interval DataPoint.
 * startTracking captures baseline counters and schedules updateRunnable, which calls updateStats
 * and reposts itself until stopTracking clears isTracking and removes it. updateStats derives
 * speed, adds deltas to running totals, appends to a bounded history and notifies registered
 * StatsCallbacks. Cumulative byte totals and the connection count are loaded from
 * AppPreferenceManager in the constructor and written back only when stopTracking runs.
 */
package com.taldelio.app.stats;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConnectionStats {
    private static final String TAG = "ConnectionStats";
    private static final int UPDATE_INTERVAL_MS = 1000; // 1 second
    private static final int MAX_HISTORY_SIZE = 3600; // 1 hour of data points

    private final Context context;
    /**
     * Bound to the main looper, so updateRunnable and every onStatsUpdated notification run on the
     * main thread.
     */
    private final Handler handler;
    private final ConnectionLog connectionLog;
    private final Analytics analytics;
    private final AppPreferenceManager preferenceManager;
    private final List<StatsCallback> callbacks;
    /**
     * Oldest samples sit at the head and newest at the tail; addToHistory trims from the head.
     */
    private final LinkedList<DataPoint> dataHistory;

    // Current session stats
    private long sessionStartTime;
    /**
     * Running totals start from the persisted values and keep growing across sessions, so they are
     * lifetime totals rather than per-session ones.
     */
    private long totalRxBytes;
    private long totalTxBytes;
    /**
     * Counter readings at the previous sample; the difference from the next reading gives the
     * bytes moved in one interval.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    /**
     * Last computed combined rx plus tx speed in bytes per second; it keeps its old value when an
     * update sees no elapsed time.
     */
    private long currentSpeed;
    private long peakSpeed;
    private int connectionCount;
    private long lastUpdateTime;
    private boolean isTracking;

    public interface StatsCallback {
        void onStatsUpdated(DataPoint dataPoint);
        void onTrackingStarted();
        void onTrackingStopped();
    }

    public static class DataPoint {
        private final long timestamp;
        private final long rxBytes;
        private final long txBytes;
        private final long speed;

        public DataPoint(long timestamp, long rxBytes, long txBytes, long speed) {
            this.timestamp = timestamp;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.speed = speed;
        }

        public long getTimestamp() { return timestamp; }
        public long getRxBytes() { return rxBytes; }
        public long getTxBytes() { return txBytes; }
        public long getSpeed() { return speed; }
    }

    /**
     * Keeps only the application context; persisted totals are loaded here, before tracking can
     * start.
     */
    public ConnectionStats(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.callbacks = new ArrayList<>();
        this.dataHistory = new LinkedList<>();

        // Load saved stats
        loadStats();
    }

    private void loadStats() {
        totalRxBytes = preferenceManager.getTotalRxBytes();
        totalTxBytes = preferenceManager.getTotalTxBytes();
        connectionCount = preferenceManager.getConnectionCount();
    }

    private void saveStats() {
        preferenceManager.setTotalRxBytes(totalRxBytes);
        preferenceManager.setTotalTxBytes(totalTxBytes);
        preferenceManager.setConnectionCount(connectionCount);
    }

    public void addCallback(StatsCallback callback) {
        // Duplicates are ignored, so each callback is notified once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatsCallback callback) {
        callbacks.remove(callback);
    }

    public void startTracking() {
        // Repeated calls while tracking are ignored, so connectionCount is bumped once per
        // session.
        if (isTracking) return;

        isTracking = true;
        sessionStartTime = System.currentTimeMillis();
        lastUpdateTime = sessionStartTime;
        // Baselines are captured before the first update is posted, so the first sample measures
        // only traffic since start.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();
        // Incremented in memory only; it reaches preferences through saveStats in stopTracking.
        connectionCount++;

        // Start periodic updates
        handler.post(updateRunnable);

        // Log connection start
        connectionLog.addLog(LogEntry.Type.INFO, "Stats tracking started");
        analytics.logEvent("stats_tracking_started");

        // Notify callbacks
        notifyTrackingStarted();
    }

    public void stopTracking() {
        if (!isTracking) return;

        isTracking = false;
        // Removing the pending post, together with the isTracking check in updateRunnable, ensures
        // no further sample is taken after stopping.
        handler.removeCallbacks(updateRunnable);

        // Save final stats
        saveStats();

        // Log session summary
        connectionLog.addLog(LogEntry.Type.INFO, "Stats tracking stopped", getSessionSummary());
        // getSessionSummary is computed a second time here, so the logged and reported durations
        // can differ by the time between the two calls.
        analytics.logEvent("stats_tracking_stopped", getSessionSummary());

        // Notify callbacks
        notifyTrackingStopped();
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Covers a run that was already dequeued when stopTracking was called.
            if (!isTracking) return;

            updateStats();
            // Reposting after the update spaces runs about one second apart, measured from the end
            // of each run; speed uses the measured timeDelta rather than the nominal interval.
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    private void updateStats() {
        long currentTime = System.currentTimeMillis();
        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();

        // Calculate speed
        long timeDelta = currentTime - lastUpdateTime;
        if (timeDelta > 0) {
            long rxDelta = rxBytes - lastRxBytes;
            long txDelta = txBytes - lastTxBytes;
            // Multiplying by 1000 before dividing by milliseconds keeps precision. For example,
            // 30,000 bytes received plus 10,000 sent over 800 ms gives 40,000*1000/800 = 50,000
            // B/s.
            currentSpeed = (rxDelta + txDelta) * 1000 / timeDelta; // bytes per second

            // Update peak speed
            if (currentSpeed > peakSpeed) {
                peakSpeed = currentSpeed;
            }
        }

        // Update total bytes
        long rxDelta = rxBytes - lastRxBytes;
        long txDelta = txBytes - lastTxBytes;
        totalRxBytes += rxDelta;
        totalTxBytes += txDelta;

        // Add to history
        DataPoint dataPoint = new DataPoint(currentTime, rxDelta, txDelta, currentSpeed);
        addToHistory(dataPoint);

        // Update last values
        lastUpdateTime = currentTime;
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;

        // Notify callbacks
        notifyStatsUpdated(dataPoint);
    }

    private void addToHistory(DataPoint dataPoint) {
        dataHistory.addLast(dataPoint);
        // Keeps the size at most MAX_HISTORY_SIZE by dropping the oldest entries.
        while (dataHistory.size() > MAX_HISTORY_SIZE) {
            dataHistory.removeFirst();
        }
    }

    public List<DataPoint> getHistory() {
        // Returns a copy, so callers can iterate or change it without touching the live history.
        return new ArrayList<>(dataHistory);
    }

    public long getSessionDuration() {
        // Reports 0 once stopped, even though sessionStartTime still holds the last start.
        if (!isTracking) return 0;
        return System.currentTimeMillis() - sessionStartTime;
    }

    private String getSessionSummary() {
        // Seconds are truncated, so 90,999 ms becomes 90s. The byte totals reported are the
        // cumulative ones, not session-only.
        long duration = System.currentTimeMillis() - sessionStartTime;
        return String.format("Duration: %ds, Rx: %d bytes, Tx: %d bytes, Peak: %d B/s",
                TimeUnit.MILLISECONDS.toSeconds(duration),
                totalRxBytes, totalTxBytes, peakSpeed);
    }

    /**
     * Start and stop notifications run on whatever thread called startTracking or stopTracking,
     * unlike updates, which arrive on the main thread.
     */
    private void notifyTrackingStarted() {
        for (StatsCallback callback : callbacks) {
            callback.onTrackingStarted();
        }
    }

    private void notifyTrackingStopped() {
        for (StatsCallback callback : callbacks) {
            callback.onTrackingStopped();
        }
    }

    private void notifyStatsUpdated(DataPoint dataPoint) {
        for (StatsCallback callback : callbacks) {
            callback.onStatsUpdated(dataPoint);
        }
    }

    // Getters for current stats
    public int getConnectionCount() { return connectionCount; }
    public long getCurrentSpeed() { return currentSpeed; }
    public long getPeakSpeed() { return peakSpeed; }
    public long getTotalRxBytes() { return totalRxBytes; }
    public long getTotalTxBytes() { return totalTxBytes; }
}
