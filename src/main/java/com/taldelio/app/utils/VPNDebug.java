package com.taldelio.app.utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Helpful tools for debugging VPN connections
 * - Logs connection attempts
 * - Tests if we can reach the server
 * - Logs data being sent/received
 * - Makes it easier to fix connection problems
 */
public class VPNDebug {
    private static final String TAG = "VPNDebug";
    
    /**
     * This method blocks for DNS plus up to 5 s for the reachability probe and 5 s for the
     * connect. It must run off the main thread, which Android blocks for network calls.
     */
    public static void logConnectionAttempt(String host, int port) {
        Log.d(TAG, "⭐ Attempting VPN connection to " + host + ":" + port);
        
        // Check if we can resolve the hostname
        try {
            InetAddress address = InetAddress.getByName(host);
            Log.d(TAG, "✅ DNS Resolution successful: " + address.getHostAddress());
            
            // Check if the host answers a reachability probe
            boolean reachable = address.isReachable(5000);
            if (reachable) {
                Log.d(TAG, "✅ Server is reachable (ping)");
            } else {
                Log.e(TAG, "❌ Server is not reachable (ping failed)");
            }

            // Check if port is open and accepting connections
            try {
                Socket socket = new Socket();
                // The host string is resolved again here, not reused from the address above.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.close();
                Log.d(TAG, "✅ Port " + port + " is open and accepting connections");
            } catch (IOException e) {
                Log.e(TAG, "❌ Port " + port + " connection failed: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Connection test failed: " + e.getMessage());
        }
    }
    
    public static void logTunnelCreation() {
        Log.d(TAG, "⭐ Creating VPN tunnel");
    }
    
    public static void logHandshake(String sent, String received) {
        Log.d(TAG, "📤 Sent handshake: " + sent);
        Log.d(TAG, "📥 Received response: " + received);
    }
    
    public static void logPacketTransfer(int bytes, boolean isReceived) {
        Log.d(TAG, (isReceived ? "📥 Received " : "📤 Sent ") + bytes + " bytes");
    }
    
    public static void logError(String message, Exception e) {
        Log.e(TAG, "❌ Error: " + message);
        // e may be null, in which case only the message is logged.
        if (e != null) {
            Log.e(TAG, "Stack trace: " + Log.getStackTraceString(e));
        }
    }
}
