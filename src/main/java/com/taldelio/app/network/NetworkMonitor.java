/*
 * Listens through ConnectivityManager for networks with internet capability and reduces each
 * change to a NetworkState of five flags. That state is handed to a single listener on the main
 * thread. The state is replaced only when its flags differ, so repeated capability callbacks with
 * the same transports do not notify again. When a network is lost while another internet network
 * remains, the state is rebuilt from that network instead of being marked disconnected. Each new
 * non-VPN state, while the auto-reconnect preference is on, asks the AutoReconnect singleton to
 * schedule an attempt.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

/**
 * 网络监控类
 * 处理网络状态变化
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Analytics analytics;
    private final AppPreferenceManager preferenceManager;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private NetworkChangeListener listener;
    /**
     * Starts with every flag false. updateNetworkState replaces it with a new object, while onLost
     * changes it in place.
     */
    private NetworkState currentState;
    
    /**
     * 网络状态变化监听器
     */
    public interface NetworkChangeListener {
        void onNetworkStateChanged(NetworkState state);
    }
    
    /**
     * 网络状态数据类
     */
    public static class NetworkState {
        public boolean isConnected;
        public boolean isWifi;
        public boolean isCellular;
        public boolean isVpn;
        public boolean isMetered;
        
        /**
         * Compares all five flags by value, so updateNetworkState can suppress notifications when
         * nothing changed.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            NetworkState that = (NetworkState) obj;
            return isConnected == that.isConnected &&
                   isWifi == that.isWifi &&
                   isCellular == that.isCellular &&
                   isVpn == that.isVpn &&
                   isMetered == that.isMetered;
        }
    }
    
    /**
     * 网络回调实现
     */
    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        /**
         * Posting through this handler delivers listener calls on the main thread, whatever thread
         * ConnectivityManager uses.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        
        @Override
        public void onAvailable(Network network) {
            // May return null if the network is already gone, in which case updateNetworkState
            // does nothing.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            updateNetworkState(capabilities);
        }
        
        @Override
        public void onLost(Network network) {
            // Takes the first other network that reports internet capability. For example, if
            // Wi-Fi is lost while cellular is up, the state becomes cellular and stays connected.
            for (Network other : connectivityManager.getAllNetworks()) {
                if (other.equals(network)) continue;
                NetworkCapabilities otherCaps = connectivityManager.getNetworkCapabilities(other);
                if (otherCaps != null && otherCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    updateNetworkState(otherCaps);
                    return;
                }
            }
            
            // No other internet network remains, so the shared state is marked disconnected in
            // place. This notifies even when it was already disconnected.
            currentState.isConnected = false;
            notifyNetworkChange();
            
            // 记录网络断开事件
            Bundle bundle = new Bundle();
            bundle.putString("state", "disconnected");
            analytics.logEvent("network_state_changed", bundle);
        }
        
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            updateNetworkState(capabilities);
        }
        
        private void updateNetworkState(NetworkCapabilities capabilities) {
            if (capabilities == null) return;
            
            NetworkState newState = new NetworkState();
            // Always true here, because this is reached only with the capabilities of a network
            // the system reports as available.
            newState.isConnected = true;
            newState.isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            newState.isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            newState.isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            // A network counts as metered unless it explicitly has the not-metered capability.
            newState.isMetered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            
            // 仅在状态发生变化时通知
            if (!newState.equals(currentState)) {
                currentState = newState;
                notifyNetworkChange();
                
                // 如果不是VPN网络且启用了自动重连，则调用AutoReconnect
                if (!currentState.isVpn && preferenceManager.isAutoReconnect()) {
                    AutoReconnect reconnector = AutoReconnect.getInstance(context);
                    // scheduleReconnect itself ignores calls while an attempt is queued or after
                    // three attempts, so repeated state changes do not stack retries.
                    reconnector.scheduleReconnect();
                }
            }
        }
        
        private void notifyNetworkChange() {
            // 在主线程中通知
            mainHandler.post(() -> {
                // Listener and state are read when the post runs, so a change made before then
                // delivers the newer state.
                if (listener != null) {
                    listener.onNetworkStateChanged(currentState);
                }
            });
        }
    }
    
    /**
     * 构造函数
     */
    public NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) 
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.analytics = Analytics.getInstance(context);
        this.preferenceManager = new AppPreferenceManager(context);
        this.networkCallback = new NetworkCallbackImpl();
        this.currentState = new NetworkState();
    }
    
    /**
     * 开始监控网络
     */
    public void startMonitoring() {
        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
            
        try {
            // A failed registration is only logged; no state callbacks will arrive.
            connectivityManager.registerNetworkCallback(request, networkCallback);
            Log.d(TAG, "Network monitoring started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start network monitoring", e);
        }
    }
    
    /**
     * 停止监控网络
     */
    public void stopMonitoring() {
        try {
            // Unregistering a callback that was never registered throws IllegalArgumentException,
            // which is caught and logged here.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            Log.d(TAG, "Network monitoring stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop network monitoring", e);
        }
    }
    
    /**
     * 设置监听器
     */
    public void setListener(NetworkChangeListener listener) {
        // Holds one listener. Setting another replaces it, and setting null stops delivery.
        this.listener = listener;
    }
}
