/*
 * Counts bytes and packets in each direction for one monitoring session, reports throughput
 * snapshots to registered callbacks once a second, and warns when a capped plan's data allowance
 * is reached. Callers feed traffic through addTraffic, which updates atomic counters and checks
 * the plan limit. start resets the counters and begins a self-rescheduling task on a main-thread
 * handler; each run samples the counters and pushes a BandwidthStats to every callback. Speed
 * comes from the oldest and newest of the last few samples. stop cancels the pending handler work,
 * adds the session total to stored usage and writes a summary to the connection log.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldelio.app.models.LogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BandwidthMonitor {
    private static final String TAG = "BandwidthMonitor";
    /**
     * Period of the sampling loop; each tick adds one speed sample and sends one stats update.
     */
    private static final int UPDATE_INTERVAL_MS = 1000;
    /**
     * Number of samples kept; with one sample per tick, a full window spans about four seconds
     * between oldest and newest.
     */
    private static final int SPEED_CALC_WINDOW = 5;
    
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    /**
     * Bound to the main looper, so the periodic update and all limit notifications run on the main
     * thread whichever thread calls addTraffic.
     */
    private final Handler handler;
    
    /**
     * Registration order is notification order; addCallback ignores a callback that is already
     * present.
     */
    private final List<BandwidthCallback> callbacks;
    /**
     * Atomic, so increments from concurrent addTraffic calls are not lost.
     */
    private final AtomicLong bytesIn;
    private final AtomicLong bytesOut;
    private final AtomicLong packetsIn;
    private final AtomicLong packetsOut;
    /**
     * Sliding window of cumulative byte-count snapshots, oldest first, filled by
     * updateSpeedCalculation.
     */
    private final List<SpeedSample> speedSamples;
    
    private boolean isMonitoring;
    private long sessionStartTime;
    
    public BandwidthMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.handler = new Handler(Looper.getMainLooper());
        
        this.callbacks = new ArrayList<>();
        this.bytesIn = new AtomicLong(0);
        this.bytesOut = new AtomicLong(0);
        this.packetsIn = new AtomicLong(0);
        this.packetsOut = new AtomicLong(0);
        this.speedSamples = new ArrayList<>();
    }
    
    public void addCallback(BandwidthCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    public void removeCallback(BandwidthCallback callback) {
        callbacks.remove(callback);
    }
    
    /**
     * Calling start while already monitoring does nothing; otherwise counters and samples reset to
     * zero, so every figure describes only this session.
     */
    public void start() {
        if (!isMonitoring) {
            isMonitoring = true;
            sessionStartTime = System.currentTimeMillis();
            resetCounters();
            scheduleUpdate();
            
            connectionLog.addLog(LogEntry.Type.INFO, "Bandwidth monitoring started");
        }
    }
    
    public void stop() {
        if (isMonitoring) {
            isMonitoring = false;
            // Passing null removes every pending task on this handler, including queued limit
            // notifications, which also ends the scheduleUpdate loop.
            handler.removeCallbacksAndMessages(null);
            // Runs before the summary line below, which reads the same counters; they are not
            // reset here, so totals stay readable until the next start.
            saveStats();
            
            connectionLog.addLog(LogEntry.Type.INFO, "Bandwidth monitoring stopped",
                String.format("Session duration: %ds, Data: %s/%s",
                    getSessionDuration() / 1000,
                    formatBytes(bytesIn.get()),
                    formatBytes(bytesOut.get())));
        }
    }
    
    /**
     * Counters are updated even when monitoring is stopped; each call then re-reads the plan and
     * compares the session total of both directions against that plan's limit.
     */
    public void addTraffic(long bytes, int packets, boolean isIncoming) {
        if (isIncoming) {
            bytesIn.addAndGet(bytes);
            packetsIn.addAndGet(packets);
        } else {
            bytesOut.addAndGet(bytes);
            packetsOut.addAndGet(packets);
        }
        
        // Check data limits
        String plan = preferenceManager.getSubscriptionPlan();
        long limit = 0;
        
        // Uncapped plans return right after counting, so no limit logging or notification happens
        // for them.
        if (plan.equals("PREMIUM") || plan.equals("BUSINESS")) {
            // Unlimited data, no check needed
            return;
        } else if (plan.equals("FREE") || plan.equals("BASIC")) {
            // 5 * 1024^3 = 5,368,709,120 bytes.
            limit = 5L * 1024 * 1024 * 1024; // 5GB
        }
        
        // Every call at or over the limit logs again and posts another notification, not only the
        // call that first crosses it.
        if (getTotalBytes() >= limit) {
            connectionLog.addLog(LogEntry.Type.WARNING, "Data limit reached",
                String.format("Used: %s, Limit: %s", formatBytes(getTotalBytes()), formatBytes(limit)));
            analytics.logEvent("data_limit_reached", "plan:" + plan);
            
            handler.post(this::notifyDataLimitReached);
        } else if (getTotalBytes() >= limit * 0.9) {
            // The warning band starts at 90% of the limit; for the 5 GB cap that is 4,831,838,208
            // bytes.
            connectionLog.addLog(LogEntry.Type.INFO, "Data limit warning", "90% of data limit used");
            handler.post(() -> notifyDataLimitWarning(90));
        }
    }
    
    private void scheduleUpdate() {
        if (!isMonitoring) return;
        
        // Each run re-posts itself, giving a one-second loop that ends once isMonitoring is false
        // or stop clears the handler.
        handler.postDelayed(() -> {
            updateSpeedCalculation();
            notifyCallbacks();
            scheduleUpdate();
        }, UPDATE_INTERVAL_MS);
    }
    
    private void updateSpeedCalculation() {
        long timestamp = System.currentTimeMillis();
        
        SpeedSample sample = new SpeedSample(timestamp,
            bytesIn.get(),
            bytesOut.get()
        );
        
        speedSamples.add(sample);
        
        // Keep only recent samples
        while (speedSamples.size() > SPEED_CALC_WINDOW) {
            // Drops the oldest sample so the list never holds more than SPEED_CALC_WINDOW entries.
            speedSamples.remove(0);
        }
    }
    
    /**
     * Builds one snapshot and passes the same object to every callback.
     */
    private void notifyCallbacks() {
        BandwidthStats stats = new BandwidthStats(
            bytesIn.get(),
            bytesOut.get(),
            packetsIn.get(),
            packetsOut.get(),
            calculateSpeed(true),  // bytes per second in
            calculateSpeed(false), // bytes per second out
            getSessionDuration()
        );
        
        for (BandwidthCallback callback : callbacks) {
            callback.onBandwidthUpdate(stats);
        }
    }
    
    private long calculateSpeed(boolean isIncoming) {
        // Returns 0 until at least two samples exist, so the first update after start always
        // reports zero speed.
        if (speedSamples.size() < 2) return 0;
        
        SpeedSample newest = speedSamples.get(speedSamples.size() - 1);
        SpeedSample oldest = speedSamples.get(0);
        
        long bytes = isIncoming ? 
            (newest.bytesIn - oldest.bytesIn) :
            (newest.bytesOut - oldest.bytesOut);
            
        long time = newest.timestamp - oldest.timestamp;
        
        // Bytes per second from the oldest-to-newest difference, e.g. 40,000 bytes over 4,000 ms
        // gives 40,000 * 1000 / 4,000 = 10,000; a zero time span yields 0.
        return time > 0 ? (bytes * 1000) / time : 0;
    }
    
    private void resetCounters() {
        bytesIn.set(0);
        bytesOut.set(0);
        packetsIn.set(0);
        packetsOut.set(0);
        speedSamples.clear();
    }
    
    private void saveStats() {
        long totalBytes = getTotalBytes();
        // Adds this session's total to the usage figure kept by AppPreferenceManager.
        preferenceManager.addDataUsage(totalBytes);
        
        analytics.logEvent("session_ended",
            String.format("duration:%d,data:%d",
                getSessionDuration() / 1000,
                totalBytes
            ));
    }
    
    /**
     * Milliseconds since the last start; this keeps growing after stop.
     */
    private long getSessionDuration() {
        return System.currentTimeMillis() - sessionStartTime;
    }
    
    private long getTotalBytes() {
        return bytesIn.get() + bytesOut.get();
    }
    
    private void notifyDataLimitReached() {
        for (BandwidthCallback callback : callbacks) {
            callback.onDataLimitReached();
        }
    }
    
    private void notifyDataLimitWarning(int percent) {
        for (BandwidthCallback callback : callbacks) {
            callback.onDataLimitWarning(percent);
        }
    }
    
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the largest power of 1024 not above the value, e.g. 1,536 bytes gives
        // log(1536)/log(1024) ≈ 1.06, so exp = 1, prefix K, and the result "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // Values below 1024 returned above, so exp is at least 1 and exp - 1 is a valid index.
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
    
    /**
     * Holds cumulative totals at one moment, not per-interval amounts; speed comes from
     * subtracting two of them.
     */
    private static class SpeedSample {
        final long timestamp;
        final long bytesIn;
        final long bytesOut;
        
        SpeedSample(long timestamp, long bytesIn, long bytesOut) {
            this.timestamp = timestamp;
            this.bytesIn = bytesIn;
            this.bytesOut = bytesOut;
        }
    }
    
    /**
     * onBandwidthUpdate runs once per tick, the limit methods each time addTraffic finds the total
     * past a threshold, and all of them run on the main thread.
     */
    public interface BandwidthCallback {
        void onBandwidthUpdate(BandwidthStats stats);
        void onDataLimitReached();
        void onDataLimitWarning(int percentUsed);
    }
    
    /**
     * Immutable snapshot handed to callbacks; its byte and packet fields are running session
     * totals, not per-tick amounts.
     */
    public static class BandwidthStats {
        private final long bytesIn;
        private final long bytesOut;
        private final long packetsIn;
        private final long packetsOut;
        private final long speedIn;  // bytes per second
        private final long speedOut; // bytes per second
        private final long duration; // milliseconds
        
        BandwidthStats(long bytesIn, long bytesOut,
                      long packetsIn, long packetsOut,
                      long speedIn, long speedOut,
                      long duration) {
            this.bytesIn = bytesIn;
            this.bytesOut = bytesOut;
            this.packetsIn = packetsIn;
            this.packetsOut = packetsOut;
            this.speedIn = speedIn;
            this.speedOut = speedOut;
            this.duration = duration;
        }
        
        public long getBytesIn() { return bytesIn; }
        public long getBytesOut() { return bytesOut; }
        public long getPacketsIn() { return packetsIn; }
        public long getPacketsOut() { return packetsOut; }
        public long getSpeedIn() { return speedIn; }
        public long getSpeedOut() { return speedOut; }
        public long getDuration() { return duration; }
    }
}
