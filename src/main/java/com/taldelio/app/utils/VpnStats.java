/*
 * Accumulates inbound and outbound byte counts and the time since tracking began, and reports them
 * to a listener about once a second on the main thread. startTracking records the start time and
 * schedules a self-reposting update, stopTracking ends it by clearing the flag and removing every
 * pending handler callback, and reset zeroes the counters and restarts the clock without touching
 * the schedule.
 */
package com.taldelio.app.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for tracking VPN statistics
 */
public class VpnStats {
    
    public interface StatsListener {
        void onStatsUpdate(long bytesIn, long bytesOut, long durationSeconds);
    }
    
    /**
     * AtomicLong lets updateBytes and the addBytes methods be called from any thread without
     * losing increments.
     */
    private final AtomicLong bytesIn = new AtomicLong(0);
    private final AtomicLong bytesOut = new AtomicLong(0);
    /**
     * Wall-clock milliseconds; durations integer-divide the elapsed time by 1000, so 2500 ms
     * reports 2 seconds.
     */
    private long startTime;
    private boolean isTracking;
    private StatsListener listener;
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    
    public VpnStats() {
    }
    
    public void startTracking(StatsListener listener) {
        this.listener = listener;
        this.startTime = System.currentTimeMillis();
        this.isTracking = true;
        startPeriodicUpdate();
    }
    
    public void stopTracking() {
        isTracking = false;
        updateHandler.removeCallbacksAndMessages(null);
    }
    
    public void updateBytes(long bytesIn, long bytesOut) {
        this.bytesIn.addAndGet(bytesIn);
        this.bytesOut.addAndGet(bytesOut);
    }
    
    public void addBytesIn(long bytes) {
        this.bytesIn.addAndGet(bytes);
    }
    
    public void addBytesOut(long bytes) {
        this.bytesOut.addAndGet(bytes);
    }
    
    private void startPeriodicUpdate() {
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The chain reposts itself only while tracking with a listener set, so
                // stopTracking ends it, and the first report comes one second after startTracking.
                if (isTracking && listener != null) {
                    long duration = (System.currentTimeMillis() - startTime) / 1000;
                    listener.onStatsUpdate(bytesIn.get(), bytesOut.get(), duration);
                    updateHandler.postDelayed(this, 1000); // Update every second
                }
            }
        }, 1000);
    }
    
    public void reset() {
        bytesIn.set(0);
        bytesOut.set(0);
        startTime = System.currentTimeMillis();
    }
    
    public long getBytesIn() {
        return bytesIn.get();
    }
    
    public long getBytesOut() {
        return bytesOut.get();
    }
    
    public long getDuration() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }
    
    public String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Picks the largest power of 1024 not above the value: for 1536 the log ratio is about
        // 1.06, giving exp 1, prefix K and "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
}
