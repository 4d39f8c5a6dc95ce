/*
 * Samples the device-wide byte counters from TrafficStats once per second on a single background
 * thread. Each sample turns the change since the previous sample into bits-per-second speeds, adds
 * it to running byte totals, and pushes a BandwidthStats snapshot to every registered callback.
 * The throttle limit (Mbps) and the throttling flag are loaded from preferences at construction
 * and saved and announced when they change. While throttling is on with a positive limit, any
 * sample whose combined speed exceeds the limit fires onThrottleExceeded. startMonitoring resets
 * the baseline and replaces an executor that stopMonitoring shut down, so start and stop can
 * alternate.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.net.TrafficStats;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 带宽管理器
 * 处理带宽限制和监控
 */
public class BandwidthManager {
    private static final String TAG = "BandwidthManager";
    
    // 常量
    private static final int UPDATE_INTERVAL_MS = 1000;
    /**
     * Divisor that turns bits per second into whole Mbps by integer division, so fractions are
     * truncated.
     */
    private static final int BITS_TO_MBITS = 1000000;
    private static final int BYTES_TO_BITS = 8;
    
    // 成员变量
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private ScheduledExecutorService executor;
    /**
     * Duplicates, by equals, are rejected in addCallback. Callbacks are notified in the order they
     * were added.
     */
    private final List<BandwidthCallback> callbacks;
    
    // 状态变量
    private boolean isMonitoring;
    private int throttleLimit;
    private boolean isThrottled;
    /**
     * Speeds are in bits per second and the totals in bytes. All of them are written only by
     * updateStats on the executor thread.
     */
    private long rxSpeed;
    private long txSpeed;
    private long rxTotal;
    private long txTotal;
    /**
     * Counter readings from the previous sample. updateStats subtracts these to get the bytes
     * moved in the last interval.
     */
    private final AtomicLong lastRxBytes;
    private final AtomicLong lastTxBytes;
    
    /**
     * 带宽回调接口
     */
    public interface BandwidthCallback {
        void onStatsUpdated(BandwidthStats stats);
        void onThrottleLimitChanged(int newLimit);
        void onThrottlingStateChanged(boolean isThrottled);
        void onThrottleExceeded(long bandwidth);
    }
    
    /**
     * 构造函数
     * @param context 应用上下文
     */
    public BandwidthManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.callbacks = new ArrayList<>();
        this.lastRxBytes = new AtomicLong(0);
        this.lastTxBytes = new AtomicLong(0);
        
        loadConfiguration();
    }
    
    /**
     * 加载配置
     */
    private void loadConfiguration() {
        // Totals are zeroed only here, at construction, so they keep accumulating across later
        // stop/start cycles.
        isMonitoring = false;
        rxSpeed = 0;
        txSpeed = 0;
        rxTotal = 0;
        txTotal = 0;
        
        // 从首选项加载设置
        throttleLimit = preferenceManager.getThrottleLimit();
        isThrottled = preferenceManager.isThrottlingEnabled();
    }
    
    /**
     * 添加回调
     * @param callback 回调接口
     */
    public void addCallback(BandwidthCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    /**
     * 移除回调
     * @param callback 回调接口
     */
    public void removeCallback(BandwidthCallback callback) {
        callbacks.remove(callback);
    }
    
    /**
     * 开始监控带宽
     */
    public void startMonitoring() {
        if (isMonitoring) return;
        
        isMonitoring = true;
        // The baseline is taken at start, so the first delta covers only traffic since monitoring
        // began, not since boot. The first scheduled run uses delay 0, so its delta is close to
        // zero.
        lastRxBytes.set(TrafficStats.getTotalRxBytes());
        lastTxBytes.set(TrafficStats.getTotalTxBytes());
        
        // 停止监控后执行器已关闭，需重新创建
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        
        // 开始定期更新状态
        executor.scheduleAtFixedRate(
            this::updateStats,
            0,
            UPDATE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
        
        // 记录事件
        connectionLog.addLog(LogEntry.Type.INFO, "Bandwidth monitoring started");
        analytics.logEvent("bandwidth_monitoring_started");
    }
    
    /**
     * 停止监控带宽
     */
    public void stopMonitoring() {
        if (!isMonitoring) return;
        
        isMonitoring = false;
        // Lets a running sample finish but stops further runs. The last speeds and totals stay
        // readable through the getters.
        executor.shutdown();
        
        // 记录事件
        connectionLog.addLog(LogEntry.Type.INFO, "Bandwidth monitoring stopped");
        analytics.logEvent("bandwidth_monitoring_stopped");
    }
    
    /**
     * 设置限速阈值
     * @param limitMbps 限制速度（Mbps）
     */
    public void setThrottleLimit(int limitMbps) {
        // Acts only on a real change: the new limit is saved, logged, sent to analytics and
        // reported to callbacks. The same value is a no-op. A limit of 0 or below turns off the
        // exceed check in updateStats.
        if (this.throttleLimit != limitMbps) {
            this.throttleLimit = limitMbps;
            preferenceManager.setThrottleLimit(limitMbps);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "Throttle limit changed",
                limitMbps + " Mbps");
            analytics.logEvent("throttle_limit_changed",
                String.format("limit:%d", limitMbps));
            
            notifyThrottleLimitChanged(limitMbps);
        }
    }
    
    /**
     * 设置是否启用限速
     * @param enabled 是否启用
     */
    public void setThrottled(boolean enabled) {
        // Acts only on a real change. The new flag is saved, logged and reported to callbacks, and
        // the throttle check reads it on the next sample.
        if (this.isThrottled != enabled) {
            this.isThrottled = enabled;
            preferenceManager.setThrottlingEnabled(enabled);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "Throttling " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("throttling_state_changed",
                String.format("enabled:%b", enabled));
            
            notifyThrottlingStateChanged(enabled);
        }
    }
    
    /**
     * 更新统计信息
     */
    private void updateStats() {
        try {
            long currentRxBytes = TrafficStats.getTotalRxBytes();
            long currentTxBytes = TrafficStats.getTotalTxBytes();
            
            // 计算速度
            long rxDelta = currentRxBytes - lastRxBytes.get();
            long txDelta = currentTxBytes - lastTxBytes.get();
            
            // Bytes × 8 bits × 1000 ms/s ÷ interval in ms. For example, 250,000 bytes in one
            // sample gives 2,000,000 bps. The result assumes samples are exactly
            // UPDATE_INTERVAL_MS apart.
            rxSpeed = (rxDelta * BYTES_TO_BITS * 1000) / UPDATE_INTERVAL_MS;
            txSpeed = (txDelta * BYTES_TO_BITS * 1000) / UPDATE_INTERVAL_MS;
            
            // 更新总量
            rxTotal += rxDelta;
            // Each delta counts only the bytes since the previous sample, so the totals count
            // bytes seen while monitoring was running.
            txTotal += txDelta;
            
            // 更新上次读数
            lastRxBytes.set(currentRxBytes);
            lastTxBytes.set(currentTxBytes);
            
            // 检查是否需要限速
            if (isThrottled && throttleLimit > 0) {
                // Receive and send speeds are combined before the comparison. For example,
                // 6,000,000 + 1,500,000 bps gives 7 Mbps after truncation, which exceeds a limit
                // of 5. The code only reports this and does not change traffic.
                long bandwidth = (rxSpeed + txSpeed) / BITS_TO_MBITS;
                if (bandwidth > throttleLimit) {
                    notifyThrottleExceeded(bandwidth);
                }
            }
            
            // 通知状态更新
            notifyStatsUpdated(new BandwidthStats(rxSpeed, txSpeed, rxTotal, txTotal));
            
        } catch (Exception e) {
            // Any exception, including one thrown by a callback, is logged and swallowed. This
            // also keeps scheduleAtFixedRate from cancelling later samples, which an escaping
            // exception would do.
            connectionLog.addLog(LogEntry.Type.ERROR,
                "Failed to update bandwidth stats",
                e.getMessage());
        }
    }
    
    /**
     * 通知状态更新
     * @param stats 统计信息
     */
    private void notifyStatsUpdated(BandwidthStats stats) {
        // Runs on the executor thread for stats and exceed events, and on the caller's thread for
        // setter changes.
        for (BandwidthCallback callback : callbacks) {
            callback.onStatsUpdated(stats);
        }
    }
    
    /**
     * 通知限速阈值变更
     * @param newLimit 新的限制
     */
    private void notifyThrottleLimitChanged(int newLimit) {
        for (BandwidthCallback callback : callbacks) {
            callback.onThrottleLimitChanged(newLimit);
        }
    }
    
    /**
     * 通知限速状态变更
     * @param isThrottled 是否启用限速
     */
    private void notifyThrottlingStateChanged(boolean isThrottled) {
        for (BandwidthCallback callback : callbacks) {
            callback.onThrottlingStateChanged(isThrottled);
        }
    }
    
    /**
     * 通知超过限速阈值
     * @param bandwidth 当前带宽
     */
    private void notifyThrottleExceeded(long bandwidth) {
        for (BandwidthCallback callback : callbacks) {
            callback.onThrottleExceeded(bandwidth);
        }
    }
    
    /**
     * 获取下载速度
     * @return 速度（bps）
     */
    public long getRxSpeed() {
        return rxSpeed;
    }
    
    /**
     * 获取上传速度
     * @return 速度（bps）
     */
    public long getTxSpeed() {
        return txSpeed;
    }
    
    /**
     * 获取总下载量
     * @return 字节数
     */
    public long getRxTotal() {
        return rxTotal;
    }
    
    /**
     * 获取总上传量
     * @return 字节数
     */
    public long getTxTotal() {
        return txTotal;
    }
    
    /**
     * 获取限速阈值
     * @return 限制（Mbps）
     */
    public int getThrottleLimit() {
        return throttleLimit;
    }
    
    /**
     * 是否启用限速
     * @return 是否启用
     */
    public boolean isThrottled() {
        return isThrottled;
    }
    
    /**
     * 带宽统计信息
     */
    public static class BandwidthStats {
        /**
         * An immutable snapshot: speeds in bits per second, totals in bytes since construction.
         */
        private final long rxSpeed;
        private final long txSpeed;
        private final long rxTotal;
        private final long txTotal;
        
        public BandwidthStats(long rxSpeed, long txSpeed, long rxTotal, long txTotal) {
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
            this.rxTotal = rxTotal;
            this.txTotal = txTotal;
        }
        
        public long getRxSpeed() { return rxSpeed; }
        public long getTxSpeed() { return txSpeed; }
        public long getRxTotal() { return rxTotal; }
        public long getTxTotal() { return txTotal; }
    }
}
