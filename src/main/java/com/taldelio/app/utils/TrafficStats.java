package com.taldelio.app.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Use this class to track VPN traffic statistics
 * - Shows how much data is being sent and received
 * - Calculates speed in real-time
 * - Sends updates to the UI every second
 * - Tracks both bytes and packets
 */
public class TrafficStats {
    // How often we update the stats (1 second = 1000ms)
    private static final int UPDATE_INTERVAL_MS = 1000;
    
    // Traffic counters (thread-safe)
    private final AtomicLong bytesIn = new AtomicLong(0);   // Bytes received
    /**
     * The counters are atomic so the add methods can run on any thread while notifyListeners reads
     * them on the main looper.
     */
    private final AtomicLong bytesOut = new AtomicLong(0);  // Bytes sent
    private final AtomicLong packetsIn = new AtomicLong(0); // Packets received
    private final AtomicLong packetsOut = new AtomicLong(0);// Packets sent
    
    // Tracking state
    private boolean isTracking;
    private long startTime;
    
    // UI update handling
    private final List<TrafficListener> listeners = new ArrayList<>();
    /**
     * Updates are posted to the main looper, so listeners are always called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Analytics analytics = Analytics.getInstance(null);
    
    /**
     * Use this to get traffic updates
     * - Called every second with current stats
     * - All stats are thread-safe
     */
    public interface TrafficListener {
        void onTrafficUpdate(TrafficData data);
    }
    
    /**
     * Contains all traffic statistics:
     * - Total bytes sent/received
     * - Total packets sent/received
     * - Current speeds (bytes/second)
     * - How long we've been tracking
     */
    public static class TrafficData {
        private final long bytesIn;
        private final long bytesOut;
        private final long packetsIn;
        private final long packetsOut;
        private final double speedIn;  // bytes/second
        private final double speedOut; // bytes/second
        private final long duration;   // milliseconds
        
        public TrafficData(long bytesIn, long bytesOut, long packetsIn, long packetsOut,
                         double speedIn, double speedOut, long duration) {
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
        public double getSpeedIn() { return speedIn; }
        public double getSpeedOut() { return speedOut; }
        public long getDuration() { return duration; }
        
        // Format speed for display (e.g. "1.5 MB/s")
        public String getFormattedSpeedIn() {
            return formatSpeed(speedIn);
        }
        
        public String getFormattedSpeedOut() {
            return formatSpeed(speedOut);
        }
        
        // Format duration as HH:MM:SS
        public String getFormattedDuration() {
            // Example: 3,725,000 ms is 3725 s, 62 min and 1 h, which gives "01:02:05". Hours are
            // not wrapped, so 100+ hours widen the first field.
            long seconds = duration / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            
            return String.format("%02d:%02d:%02d", 
                hours, minutes % 60, seconds % 60);
        }
        
        // Helper to format speed values
        private String formatSpeed(double bytesPerSecond) {
            // Units are binary (1024). Example: 1,572,864 B/s shows "1.5 MB/s". 1024 * 1024 * 1024
            // still fits in an int.
            if (bytesPerSecond < 1024) {
                return String.format("%.1f B/s", bytesPerSecond);
            } else if (bytesPerSecond < 1024 * 1024) {
                return String.format("%.1f KB/s", bytesPerSecond / 1024);
            } else if (bytesPerSecond < 1024 * 1024 * 1024) {
                return String.format("%.1f MB/s", bytesPerSecond / (1024 * 1024));
            } else {
                return String.format("%.2f GB/s", bytesPerSecond / (1024 * 1024 * 1024));
            }
        }
    }
    
    // Runnable that handles the periodic stats updates
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while tracking, so clearing isTracking ends the
            // cycle after at most one more run.
            if (isTracking) {
                notifyListeners();
                mainHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };
    
    // Start tracking traffic stats
    public void startTracking() {
        // A second start is ignored and does not reset the counters.
        if (isTracking) return;
        
        isTracking = true;
        startTime = System.currentTimeMillis();
        // resetStats sets startTime again, so both reads of the clock describe the same session
        // start.
        resetStats();
        
        // post() rather than postDelayed(), so listeners get an initial update right away, with
        // zero counts.
        mainHandler.post(updateRunnable);
        analytics.logEvent("traffic_tracking_started", new Bundle());
    }
    
    // Stop tracking traffic stats
    public void stopTracking() {
        if (!isTracking) return;
        
        isTracking = false;
        // Removes an already queued tick so no update arrives after stopping.
        mainHandler.removeCallbacks(updateRunnable);
        
        // Send final stats to analytics
        analytics.logEvent("traffic_tracking_stopped", 
            String.format("duration:%d,bytes_in:%d,bytes_out:%d",
                getSessionDuration(), bytesIn.get(), bytesOut.get()));
    }
    
    // Reset all traffic counters to zero
    public void resetStats() {
        bytesIn.set(0);
        bytesOut.set(0);
        packetsIn.set(0);
        packetsOut.set(0);
        startTime = System.currentTimeMillis();
    }
    
    // Add incoming traffic to our counters
    public void addIncomingTraffic(long bytes, int packets) {
        // Traffic reported while not tracking is dropped, not buffered.
        if (!isTracking) return;
        bytesIn.addAndGet(bytes);
        packetsIn.addAndGet(packets);
    }
    
    // Add outgoing traffic to our counters
    public void addOutgoingTraffic(long bytes, int packets) {
        if (!isTracking) return;
        bytesOut.addAndGet(bytes);
        packetsOut.addAndGet(packets);
    }
    
    // Add/remove update listeners
    public void addListener(TrafficListener listener) {
        // Duplicate registrations, judged by equals(), are ignored, so a listener is called once
        // per tick.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(TrafficListener listener) {
        // Listeners must not add or remove themselves inside onTrafficUpdate. The for-each loop in
        // notifyListeners would throw ConcurrentModificationException.
        listeners.remove(listener);
    }
    
    // Notify all listeners with current stats
    private void notifyListeners() {
        // Each counter is read separately, so the snapshot can mix values from slightly different
        // moments.
        TrafficData data = new TrafficData(
            bytesIn.get(),
            bytesOut.get(),
            packetsIn.get(),
            packetsOut.get(),
            calculateSpeed(bytesIn.get()),
            calculateSpeed(bytesOut.get()),
            getSessionDuration()
        );
        
        for (TrafficListener listener : listeners) {
            listener.onTrafficUpdate(data);
        }
    }
    
    // Get how long we've been tracking traffic
    private long getSessionDuration() {
        return System.currentTimeMillis() - startTime;
    }
    
    // Calculate average speed in bytes/second, using whole elapsed seconds
    private double calculateSpeed(long bytes) {
        // This is the session average over whole seconds, not the current rate. For example, 3,000
        // bytes at 2,900 ms gives 2 s and 1500 B/s. During the first second it is 0.
        long seconds = getSessionDuration() / 1000;
        if (seconds <= 0) return 0;
        return (double) bytes / seconds; // bytes/second
    }
}
