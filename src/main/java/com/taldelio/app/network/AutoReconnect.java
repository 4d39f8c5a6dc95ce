/*
 * Keeps one shared instance that counts automatic reconnect attempts and spaces them out on the
 * main-thread handler. scheduleReconnect increments the counter, raises isReconnecting so no
 * second attempt can be queued, and posts attemptReconnect five seconds later. attemptReconnect
 * clears that flag so the next scheduleReconnect can queue again. Once the counter reaches the
 * limit, or the auto-reconnect preference is off, the counter is reset to zero.
 * resetReconnectState also drops any attempt still queued on the handler.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

/**
 * 自动重连管理器
 * 处理VPN连接断开后的自动重连逻辑
 */
public class AutoReconnect {
    private static final String TAG = "AutoReconnect";
    
    // 重连配置
    private static final long RECONNECT_DELAY_MS = 5000; // 固定5秒延迟
    /**
     * After the third attempt runs, the counter is reset to 0, so a later scheduleReconnect starts
     * a fresh run of three.
     */
    private static final int MAX_RETRY_COUNT = 3; // 固定最大重试次数
    
    // 重连状态
    private int retryCount = 0;
    /**
     * True from the moment an attempt is posted until it runs, so calls made in between are
     * ignored.
     */
    private boolean isReconnecting = false;
    
    // 单例实例
    private static AutoReconnect instance;
    
    private final Context context;
    private final Handler handler;
    private final Analytics analytics;
    private final AppPreferenceManager preferenceManager;
    
    /**
     * 获取单例实例
     * @param context 应用上下文
     * @return AutoReconnect实例
     */
    public static synchronized AutoReconnect getInstance(Context context) {
        // Created lazily under the class lock. Only the first caller's context is used; contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new AutoReconnect(context);
        }
        return instance;
    }
    
    /**
     * 私有构造函数
     */
    private AutoReconnect(Context context) {
        // The application context is kept so the long-lived singleton does not hold a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        // Bound to the main looper, so attemptReconnect always runs on the main thread, whatever
        // thread scheduled it.
        this.handler = new Handler(Looper.getMainLooper());
        this.analytics = Analytics.getInstance(context);
        this.preferenceManager = new AppPreferenceManager(context);
    }
    
    /**
     * 安排下次重连
     * 由网络监听器在检测到需要重连时调用
     */
    public void scheduleReconnect() {
        // For example, with an attempt already queued, or with retryCount at 3, the call has no
        // effect and nothing is logged.
        if (isReconnecting || retryCount >= MAX_RETRY_COUNT) {
            return;
        }
        
        isReconnecting = true;
        // The counter is incremented before logging, so the first attempt is reported as "1/3".
        retryCount++;
        
        Log.d(TAG, "Scheduling reconnect attempt " + retryCount + "/" + MAX_RETRY_COUNT);
        
        // 记录重连尝试
        Bundle bundle = new Bundle();
        bundle.putString("attempt", String.valueOf(retryCount));
        analytics.logEvent("vpn_auto_reconnect_scheduled", bundle);
        
        // 延迟后尝试重连
        handler.postDelayed(this::attemptReconnect, RECONNECT_DELAY_MS);
    }
    
    /**
     * 尝试重新连接VPN
     */
    private void attemptReconnect() {
        // 检查是否仍启用自动重连
        if (!preferenceManager.isAutoReconnect()) {
            Log.d(TAG, "Auto-reconnect disabled, cancelling reconnect attempt");
            // Clears the counter and any other queued attempt, so a later scheduleReconnect starts
            // again from attempt 1.
            resetReconnectState();
            return;
        }
        
        Log.d(TAG, "Attempting VPN reconnection");
        
        // 记录重连尝试
        Bundle bundle = new Bundle();
        bundle.putString("attempt", String.valueOf(retryCount));
        analytics.logEvent("vpn_auto_reconnect_attempt", bundle);
        
        // Cleared here so the next scheduleReconnect is accepted while the counter is still below
        // the limit.
        isReconnecting = false;
        
        // 检查是否达到最大重试次数
        if (retryCount >= MAX_RETRY_COUNT) {
            Log.w(TAG, "Max retry count reached, stopping auto-reconnect");
            analytics.logEvent("vpn_auto_reconnect_max_retries");
            // Returns the counter to 0, so the next network change can start a new run of three
            // attempts.
            resetReconnectState();
        }
    }
    
    /**
     * 重置重连状态
     */
    public void resetReconnectState() {
        retryCount = 0;
        isReconnecting = false;
        // A null token removes every callback and message on this handler, including a queued
        // attemptReconnect.
        handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * 获取当前重试次数
     * @return 重试次数
     */
    public int getRetryCount() {
        return retryCount;
    }
    
    /**
     * 检查是否正在重连
     * @return 是否正在重连
     */
    public boolean isReconnecting() {
        return isReconnecting;
    }
}
