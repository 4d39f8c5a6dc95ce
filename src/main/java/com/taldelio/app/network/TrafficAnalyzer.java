/*
 * Tracks network traffic, latency and packet loss, keeps a bounded history of traffic samples, and
 * grades connection quality from latency and loss. Callers push figures through updateTraffic,
 * updateLatency and updatePacketLoss. Each of these re-grades quality and then notifies the
 * registered callbacks on the caller's thread. While analysis runs, a runnable on the main looper
 * fires every second. The inner monitor produces latency and loss from Math.random every five
 * seconds, feeding them back through the same update methods, and the throttler is handed the
 * latest bandwidth.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TrafficAnalyzer {
    private static final String TAG = "TrafficAnalyzer";
    /**
     * Serves both as the tick period and as the divisor in the bandwidth formula.
     */
    private static final int SAMPLE_INTERVAL_MS = 1000;
    /**
     * At most this many samples are kept; the oldest one is dropped first.
     */
    private static final int HISTORY_SIZE = 3600;
    /**
     * A tier is reached only when latency and loss both fall at or below that tier's limits.
     */
    private static final int LATENCY_THRESHOLD_EXCELLENT = 50;  // 50ms
    private static final int LATENCY_THRESHOLD_GOOD = 100;      // 100ms
    private static final int LATENCY_THRESHOLD_FAIR = 200;      // 200ms
    private static final float LOSS_THRESHOLD_EXCELLENT = 0.01f; // 1%
    private static final float LOSS_THRESHOLD_GOOD = 0.03f;     // 3%
    private static final float LOSS_THRESHOLD_FAIR = 0.05f;     // 5%

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final Handler handler;
    private final List<TrafficCallback> callbacks;
    private final LinkedList<TrafficSample> samples;
    private final NetworkQualityMonitor qualityMonitor;
    private final BandwidthThrottler throttler;
    /**
     * The runnable checks this flag, so a tick that is already running after stopAnalyzing does
     * not reschedule itself.
     */
    private boolean isAnalyzing;
    private long totalBytesReceived;
    private long totalBytesSent;
    private long currentBandwidth;
    private long currentLatency;
    private float currentPacketLoss;
    /**
     * Starts as UNKNOWN, which calculateNetworkQuality never returns, so the first update of any
     * kind always records and reports a quality change.
     */
    private NetworkQuality currentQuality;

    public TrafficAnalyzer(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.callbacks = new ArrayList<>();
        this.samples = new LinkedList<>();
        this.qualityMonitor = new NetworkQualityMonitor();
        this.throttler = new BandwidthThrottler();
        loadConfiguration();
    }

    /**
     * Only resets the fields to zero or UNKNOWN; nothing is read from preferences.
     */
    private void loadConfiguration() {
        isAnalyzing = false;
        totalBytesReceived = 0;
        totalBytesSent = 0;
        currentBandwidth = 0;
        currentLatency = 0;
        currentPacketLoss = 0;
        currentQuality = NetworkQuality.UNKNOWN;
    }

    public void startAnalyzing() {
        if (!isAnalyzing) {
            isAnalyzing = true;
            // Runs the first tick on the main looper; from then on the runnable reposts itself.
            handler.post(analyzerRunnable);
            connectionLog.addLog(LogEntry.Type.INFO, "Traffic analysis started");
            analytics.logEvent("traffic_analysis_started");
            notifyAnalysisStarted();
        }
    }

    public void stopAnalyzing() {
        if (isAnalyzing) {
            isAnalyzing = false;
            handler.removeCallbacks(analyzerRunnable);
            connectionLog.addLog(LogEntry.Type.INFO, "Traffic analysis stopped");
            analytics.logEvent("traffic_analysis_stopped");
            notifyAnalysisStopped();
        }
    }

    /**
     * Uses equals to ignore a callback that is already registered.
     */
    public void addCallback(TrafficCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(TrafficCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Treats its arguments as one interval's worth of bytes. With a 1000 ms interval, 30000
     * received plus 20000 sent gives a bandwidth of 50000 bytes per second.
     */
    public void updateTraffic(long bytesReceived, long bytesSent) {
        totalBytesReceived += bytesReceived;
        totalBytesSent += bytesSent;
        currentBandwidth = (bytesReceived + bytesSent) * 1000 / SAMPLE_INTERVAL_MS;

        TrafficSample sample = new TrafficSample(
            System.currentTimeMillis(),
            bytesReceived,
            bytesSent,
            currentBandwidth
        );
        // Quality is re-graded before onTrafficUpdated, so a quality-change callback fires before
        // the traffic callback.
        addSample(sample);
        updateNetworkQuality();
        notifyTrafficUpdated(sample);
    }

    /**
     * As in updateTraffic, onNetworkQualityChanged, when it fires, comes before onLatencyChanged.
     */
    public void updateLatency(long latency) {
        currentLatency = latency;
        updateNetworkQuality();
        notifyLatencyChanged(latency);
    }

    public void updatePacketLoss(float packetLoss) {
        currentPacketLoss = packetLoss;
        updateNetworkQuality();
        notifyPacketLossChanged(packetLoss);
    }

    /**
     * One sample is added per call, so removing at most one keeps the size at or under
     * HISTORY_SIZE.
     */
    private void addSample(TrafficSample sample) {
        samples.addLast(sample);
        if (samples.size() > HISTORY_SIZE) {
            samples.removeFirst();
        }
    }

    private void updateNetworkQuality() {
        NetworkQuality newQuality = calculateNetworkQuality();
        if (newQuality != currentQuality) {
            currentQuality = newQuality;
            connectionLog.addLog(LogEntry.Type.INFO, "Network quality changed", newQuality.name());
            analytics.logEvent("network_quality_changed", newQuality.name());
            notifyNetworkQualityChanged(newQuality);
        }
    }

    /**
     * Packet loss is a fraction between 0 and 1. Latency 80 with loss 0.02 fails EXCELLENT on
     * latency and gives GOOD. Latency 40 with loss 0.04 fails both EXCELLENT and GOOD on loss and
     * gives FAIR.
     */
    private NetworkQuality calculateNetworkQuality() {
        if (currentLatency <= LATENCY_THRESHOLD_EXCELLENT && currentPacketLoss <= LOSS_THRESHOLD_EXCELLENT) {
            return NetworkQuality.EXCELLENT;
        } else if (currentLatency <= LATENCY_THRESHOLD_GOOD && currentPacketLoss <= LOSS_THRESHOLD_GOOD) {
            return NetworkQuality.GOOD;
        } else if (currentLatency <= LATENCY_THRESHOLD_FAIR && currentPacketLoss <= LOSS_THRESHOLD_FAIR) {
            return NetworkQuality.FAIR;
        } else {
            return NetworkQuality.POOR;
        }
    }

    /**
     * These loops iterate the list directly, so a callback must not add or remove callbacks while
     * it is being notified.
     */
    private void notifyAnalysisStarted() {
        for (TrafficCallback callback : callbacks) {
            callback.onAnalysisStarted();
        }
    }

    private void notifyAnalysisStopped() {
        for (TrafficCallback callback : callbacks) {
            callback.onAnalysisStopped();
        }
    }

    private void notifyTrafficUpdated(TrafficSample sample) {
        for (TrafficCallback callback : callbacks) {
            callback.onTrafficUpdated(sample);
        }
    }

    private void notifyLatencyChanged(long latency) {
        for (TrafficCallback callback : callbacks) {
            callback.onLatencyChanged(latency);
        }
    }

    private void notifyPacketLossChanged(float packetLoss) {
        for (TrafficCallback callback : callbacks) {
            callback.onPacketLossChanged(packetLoss);
        }
    }

    private void notifyNetworkQualityChanged(NetworkQuality quality) {
        for (TrafficCallback callback : callbacks) {
            callback.onNetworkQualityChanged(quality);
        }
    }

    public interface TrafficCallback {
        void onAnalysisStarted();
        void onAnalysisStopped();
        void onTrafficUpdated(TrafficSample sample);
        void onLatencyChanged(long latency);
        void onPacketLossChanged(float packetLoss);
        void onNetworkQualityChanged(NetworkQuality quality);
    }

    /**
     * An immutable record of one updateTraffic call, with the wall-clock time it was taken.
     */
    public static class TrafficSample {
        private final long timestamp;
        private final long bytesReceived;
        private final long bytesSent;
        private final long bandwidth;

        public TrafficSample(long timestamp, long bytesReceived, long bytesSent, long bandwidth) {
            this.timestamp = timestamp;
            this.bytesReceived = bytesReceived;
            this.bytesSent = bytesSent;
            this.bandwidth = bandwidth;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public long getBandwidth() {
            return bandwidth;
        }
    }

    public enum NetworkQuality {
        EXCELLENT,
        GOOD,
        FAIR,
        POOR,
        UNKNOWN
    }

    /**
     * Calls the monitor and the throttler once per tick, then reposts itself after
     * SAMPLE_INTERVAL_MS only while analysis is on.
     */
    private final Runnable analyzerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAnalyzing) {
                // Update network metrics
                qualityMonitor.checkQuality();

                // Apply bandwidth throttling
                throttler.adjustThrottling(currentBandwidth);

                // Schedule next update
                handler.postDelayed(this, SAMPLE_INTERVAL_MS);
            }
        }
    };

    /**
     * lastPingTime starts at 0, so the first tick runs a test at once; after that, tests run at
     * most every PING_INTERVAL_MS.
     */
    private class NetworkQualityMonitor {
        private static final int PING_COUNT = 5;
        private static final int PING_INTERVAL_MS = 5000;
        private static final int PING_TIMEOUT_MS = 2000;
        private long lastPingTime;
        private int successfulPings;
        private int totalPings;

        public void checkQuality() {
            long now = System.currentTimeMillis();
            if (now - lastPingTime >= PING_INTERVAL_MS) {
                performPingTest();
                lastPingTime = now;
            }
        }

        /**
         * Each test reports a latency in [0, 200) ms and counts as a success with probability
         * about 0.9. After PING_COUNT tests, loss is reported and the counters reset. For example,
         * 4 successes out of 5 gives 1 - 4/5 = 0.2.
         */
        private void performPingTest() {
            // Simulate ping test with a random latency
            long latency = (long)(Math.random() * 200); // 0-200ms
            updateLatency(latency);

            // Simulate packet loss
            if (Math.random() > 0.1) { // 90% success rate
                successfulPings++;
            }
            totalPings++;

            if (totalPings >= PING_COUNT) {
                // The float cast is needed; integer division would give 0 for any count below
                // totalPings.
                float packetLoss = 1 - ((float)successfulPings / totalPings);
                updatePacketLoss(packetLoss);
                successfulPings = 0;
                totalPings = 0;
            }
        }
    }

    private class BandwidthThrottler {
        /**
         * Equal to 10485760 bytes, compared against the bandwidth figure in bytes per second.
         */
        private static final long DEFAULT_LIMIT = 10 * 1024 * 1024;
        private long currentLimit;
        private boolean isThrottlingEnabled;

        public BandwidthThrottler() {
            currentLimit = DEFAULT_LIMIT;
            isThrottlingEnabled = false;
        }

        /**
         * Passes only the amount above the limit. A bandwidth of 12582912 against the default
         * limit hands 2097152 to throttle.
         */
        public void adjustThrottling(long currentBandwidth) {
            if (isThrottlingEnabled && currentBandwidth > currentLimit) {
                throttle(currentBandwidth - currentLimit);
            }
        }

        private void throttle(long excessBandwidth) {
        }

        public void setLimit(long limit) {
            this.currentLimit = limit;
        }

        public void setThrottlingEnabled(boolean enabled) {
            this.isThrottlingEnabled = enabled;
        }
    }
}
