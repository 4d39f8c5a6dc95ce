/*
 * Accepts raw packets while processing is switched on and handles each one on a two-thread pool.
 * Each packet optionally passes a compression step and then an encryption step. If fragmentation
 * is on and the result exceeds the MTU, it is split into fragments with a 20-byte header slot.
 * Each piece then goes through processFragment, after which the counters are updated and a
 * PacketInfo is sent to the callbacks. The MTU and the three feature flags are read from
 * preferences at construction and saved and announced when they change. start and stop only toggle
 * the gate that processPacket checks and notify the callbacks.
 */
package com.taldelio.app.network;

import android.content.Context;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 数据包处理器
 * 处理数据包的分片、压缩、加密等操作
 */
public class PacketProcessor {
    private static final String TAG = "PacketProcessor";
    
    // 常量
    private static final int MAX_PACKET_SIZE = 1500;
    private static final int HEADER_SIZE = 20;
    /**
     * Caps one packet at 8 fragments. With an MTU of 1500, each carries 1480 payload bytes, so at
     * most 11,840 bytes of one packet are kept.
     */
    private static final int MAX_FRAGMENTS = 8;
    private static final int BUFFER_SIZE = 16384;
    
    // 成员变量
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    /**
     * With two worker threads, packets can finish out of order and callbacks can run concurrently.
     */
    private final ExecutorService executor;
    private final List<PacketCallback> callbacks;
    private final ByteBuffer buffer;
    
    // 配置参数
    private int mtu;
    private boolean fragmentationEnabled;
    private boolean compressionEnabled;
    private boolean encryptionEnabled;
    /**
     * Gate read by processPacket when a packet is submitted. Tasks already queued are not affected
     * by later changes.
     */
    private boolean isProcessing;
    
    // 性能统计
    private final AtomicLong packetsProcessed;
    /**
     * Counts the original packet lengths, not the processed or fragmented sizes.
     */
    private final AtomicLong bytesProcessed;
    
    /**
     * 数据包回调接口
     */
    public interface PacketCallback {
        void onPacketProcessed(PacketInfo info);
        void onProcessingError(Exception e);
        void onMtuChanged(int newMtu);
        void onFragmentationStateChanged(boolean enabled);
        void onCompressionStateChanged(boolean enabled);
        void onEncryptionStateChanged(boolean enabled);
        void onProcessingStarted();
        void onProcessingStopped();
    }
    
    /**
     * 构造函数
     * @param context 应用上下文
     */
    public PacketProcessor(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.executor = Executors.newFixedThreadPool(2);
        this.callbacks = new ArrayList<>();
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        this.packetsProcessed = new AtomicLong(0);
        this.bytesProcessed = new AtomicLong(0);
        
        loadConfiguration();
    }
    
    /**
     * 加载配置
     */
    private void loadConfiguration() {
        // Processing always starts switched off. The MTU and feature flags come from saved
        // preferences.
        isProcessing = false;
        
        // 从首选项加载设置
        mtu = preferenceManager.getMtu();
        fragmentationEnabled = preferenceManager.isFragmentationEnabled();
        compressionEnabled = preferenceManager.isCompressionEnabled();
        encryptionEnabled = preferenceManager.isEncryptionEnabled();
    }
    
    /**
     * 开始处理
     */
    public void startProcessing() {
        // Repeated starts are ignored, so onProcessingStarted fires once per off-to-on change.
        if (isProcessing) return;
        
        isProcessing = true;
        
        // 记录事件
        connectionLog.addLog(LogEntry.Type.INFO, "Packet processing started");
        analytics.logEvent("packet_processing_started");
        
        notifyProcessingStarted();
    }
    
    /**
     * 停止处理
     */
    public void stopProcessing() {
        if (!isProcessing) return;
        
        // Packets already handed to the pool still run to completion after this.
        isProcessing = false;
        
        // 记录事件
        connectionLog.addLog(LogEntry.Type.INFO, "Packet processing stopped");
        analytics.logEvent("packet_processing_stopped");
        
        notifyProcessingStopped();
    }
    
    /**
     * 添加回调
     * @param callback 回调接口
     */
    public void addCallback(PacketCallback callback) {
        // Duplicates, by equals, are rejected, so each callback is notified once per event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    /**
     * 移除回调
     * @param callback 回调接口
     */
    public void removeCallback(PacketCallback callback) {
        callbacks.remove(callback);
    }
    
    /**
     * 设置MTU
     * @param newMtu 新的MTU值
     */
    public void setMtu(int newMtu) {
        // The fragment step reads this field when a task runs, so queued packets also use the new
        // MTU.
        if (this.mtu != newMtu) {
            this.mtu = newMtu;
            preferenceManager.setMtu(newMtu);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "MTU changed",
                String.valueOf(newMtu));
            
            notifyMtuChanged(newMtu);
        }
    }
    
    /**
     * 设置是否启用分片
     * @param enabled 是否启用
     */
    public void setFragmentationEnabled(boolean enabled) {
        if (this.fragmentationEnabled != enabled) {
            this.fragmentationEnabled = enabled;
            preferenceManager.setFragmentationEnabled(enabled);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "Fragmentation " + (enabled ? "enabled" : "disabled"));
            
            notifyFragmentationStateChanged(enabled);
        }
    }
    
    /**
     * 设置是否启用压缩
     * @param enabled 是否启用
     */
    public void setCompressionEnabled(boolean enabled) {
        if (this.compressionEnabled != enabled) {
            this.compressionEnabled = enabled;
            preferenceManager.setCompressionEnabled(enabled);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "Compression " + (enabled ? "enabled" : "disabled"));
            
            notifyCompressionStateChanged(enabled);
        }
    }
    
    /**
     * 设置是否启用加密
     * @param enabled 是否启用
     */
    public void setEncryptionEnabled(boolean enabled) {
        if (this.encryptionEnabled != enabled) {
            this.encryptionEnabled = enabled;
            preferenceManager.setEncryptionEnabled(enabled);
            
            // 记录配置变更
            connectionLog.addLog(LogEntry.Type.INFO,
                "Encryption " + (enabled ? "enabled" : "disabled"));
            
            notifyEncryptionStateChanged(enabled);
        }
    }
    
    /**
     * 处理数据包
     * @param data 原始数据包
     */
    public void processPacket(byte[] data) {
        // Packets that arrive while stopped are dropped without any callback or count.
        if (!isProcessing) return;
        
        // The array is read later on a pool thread, so the caller should not change it after this
        // call.
        executor.execute(() -> {
            try {
                // 预处理数据包
                byte[] processedData = preProcess(data);
                
                // 如果需要分片
                if (fragmentationEnabled && processedData.length > mtu) {
                    // The test uses the processed length. For example, with MTU 1500, a 3000-byte
                    // packet becomes fragments of 1500, 1500 and 60 bytes: payloads of 1480, 1480
                    // and 40, each plus a 20-byte header.
                    List<byte[]> fragments = fragment(processedData);
                    for (byte[] fragment : fragments) {
                        processFragment(fragment);
                    }
                } else {
                    processFragment(processedData);
                }
                
                // 更新统计信息
                packetsProcessed.incrementAndGet();
                // Reached only when every fragment succeeded. PacketInfo then reports the original
                // length and the processed length before fragmentation.
                bytesProcessed.addAndGet(data.length);
                
                // 通知处理完成
                notifyPacketProcessed(new PacketInfo(data.length,
                    processedData.length,
                    System.currentTimeMillis()));
                
            } catch (Exception e) {
                // Any exception from the processing steps or from onPacketProcessed is logged and
                // reported through onProcessingError. If the exception came from a callback, the
                // counters were already updated.
                connectionLog.addLog(LogEntry.Type.ERROR,
                    "Failed to process packet",
                    e.getMessage());
                notifyProcessingError(e);
            }
        });
    }
    
    /**
     * 预处理数据包
     * @param data 原始数据包
     * @return 处理后的数据包
     */
    private byte[] preProcess(byte[] data) throws Exception {
        // 应用压缩
        byte[] processed = compressionEnabled ? compress(data) : data;
        
        // 应用加密
        processed = encryptionEnabled ? encrypt(processed) : processed;
        
        // Compression runs first and encryption works on its output.
        return processed;
    }
    
    /**
     * 分片数据包
     * @param data 原始数据包
     * @return 分片列表
     */
    private List<byte[]> fragment(byte[] data) {
        List<byte[]> fragments = new ArrayList<>();
        // Room left for data in each fragment once the header slot is taken from the MTU.
        int maxPayloadSize = mtu - HEADER_SIZE;
        int offset = 0;
        
        while (offset < data.length) {
            // Full-size payloads until the remainder is smaller. For example, 3000 bytes with a
            // 1480 payload gives 1480, 1480, 40.
            int size = Math.min(maxPayloadSize, data.length - offset);
            
            // 创建分片
            byte[] fragment = new byte[size + HEADER_SIZE];
            
            // 添加分片头
            addFragmentHeader(fragment,
                offset == 0,
                offset + size >= data.length);
            
            // 复制数据
            System.arraycopy(data, offset, fragment, HEADER_SIZE, size);
            
            // The header flags mark the first fragment (offset 0) and the one that reaches the end
            // of the data.
            fragments.add(fragment);
            offset += size;
            
            // 防止分片过多
            if (fragments.size() >= MAX_FRAGMENTS) {
                connectionLog.addLog(LogEntry.Type.WARNING,
                    "Maximum fragments reached",
                    String.valueOf(MAX_FRAGMENTS));
                // Stops after the 8th fragment is added. The rest of the data is dropped, and that
                // last fragment is not flagged as the end.
                break;
            }
        }
        
        return fragments;
    }
    
    /**
     * 处理数据分片
     * @param fragment 数据分片
     */
    private void processFragment(byte[] fragment) throws Exception {
        // 模拟处理时间
        Thread.sleep(1);
    }
    
    /**
     * 压缩数据
     * @param data 原始数据
     * @return 数据（尚未实现压缩，原样返回）
     */
    private byte[] compress(byte[] data) {
        return data;
    }
    
    /**
     * 加密数据
     * @param data 原始数据
     * @return 数据（尚未实现加密，原样返回）
     */
    private byte[] encrypt(byte[] data) {
        return data;
    }
    
    /**
     * 添加分片头（尚未实现，不写入任何内容）
     * @param fragment 数据分片
     * @param isFirst 是否是第一个分片
     * @param isLast 是否是最后一个分片
     */
    private void addFragmentHeader(byte[] fragment, boolean isFirst, boolean isLast) {
    }
    
    /**
     * 通知处理开始
     */
    private void notifyProcessingStarted() {
        // Called on the caller's thread for start and stop and for setting changes. Packet events
        // run on pool threads.
        for (PacketCallback callback : callbacks) {
            callback.onProcessingStarted();
        }
    }
    
    /**
     * 通知处理停止
     */
    private void notifyProcessingStopped() {
        for (PacketCallback callback : callbacks) {
            callback.onProcessingStopped();
        }
    }
    
    /**
     * 通知MTU变更
     * @param newMtu 新的MTU值
     */
    private void notifyMtuChanged(int newMtu) {
        for (PacketCallback callback : callbacks) {
            callback.onMtuChanged(newMtu);
        }
    }
    
    /**
     * 通知分片状态变更
     * @param enabled 是否启用
     */
    private void notifyFragmentationStateChanged(boolean enabled) {
        for (PacketCallback callback : callbacks) {
            callback.onFragmentationStateChanged(enabled);
        }
    }
    
    /**
     * 通知压缩状态变更
     * @param enabled 是否启用
     */
    private void notifyCompressionStateChanged(boolean enabled) {
        for (PacketCallback callback : callbacks) {
            callback.onCompressionStateChanged(enabled);
        }
    }
    
    /**
     * 通知加密状态变更
     * @param enabled 是否启用
     */
    private void notifyEncryptionStateChanged(boolean enabled) {
        for (PacketCallback callback : callbacks) {
            callback.onEncryptionStateChanged(enabled);
        }
    }
    
    /**
     * 通知数据包处理完成
     * @param info 数据包信息
     */
    private void notifyPacketProcessed(PacketInfo info) {
        for (PacketCallback callback : callbacks) {
            callback.onPacketProcessed(info);
        }
    }
    
    /**
     * 通知处理错误
     * @param e 异常信息
     */
    private void notifyProcessingError(Exception e) {
        for (PacketCallback callback : callbacks) {
            callback.onProcessingError(e);
        }
    }
    
    /**
     * 数据包信息
     */
    public static class PacketInfo {
        /**
         * Sizes are in bytes. The timestamp is wall-clock milliseconds taken when processing of
         * the packet finished.
         */
        private final int originalSize;
        private final int processedSize;
        private final long timestamp;
        
        public PacketInfo(int originalSize, int processedSize, long timestamp) {
            this.originalSize = originalSize;
            this.processedSize = processedSize;
            this.timestamp = timestamp;
        }
        
        public int getOriginalSize() { return originalSize; }
        public int getProcessedSize() { return processedSize; }
        public long getTimestamp() { return timestamp; }
    }
    
    // Getter方法
    public boolean isFragmentationEnabled() { return fragmentationEnabled; }
    public boolean isCompressionEnabled() { return compressionEnabled; }
    public boolean isEncryptionEnabled() { return encryptionEnabled; }
    public int getMtu() { return mtu; }
}
