package com.taldelio.app.vpn;

import android.util.Log;

/**
 * JNI wrapper for hev-socks5-tunnel native library.
 * Routes traffic from a TUN fd to a SOCKS5 proxy.
 */
public class HevSocks5Tunnel {
    private static final String TAG = "HevSocks5Tunnel";
    /**
     * Stays false when loading fails; the native methods then throw UnsatisfiedLinkError, so
     * callers check isLibraryLoaded first.
     */
    private static boolean libraryLoaded = false;
    
    static {
        try {
            // Load the hev-socks5-tunnel native library
            System.loadLibrary("hev-socks5-tunnel");
            libraryLoaded = true;
            Log.d(TAG, "hev-socks5-tunnel native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load hev-socks5-tunnel native library", e);
            libraryLoaded = false;
        }
    }
    
    /**
     * Native methods for hev-socks5-tunnel
     */
    public static native int start(byte[] config, int fd);
    public static native void quit();
    public static native long[] stats();
    
    /**
     * Check if the native library loaded successfully
     */
    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }
    
    /**
     * Generate hev-socks5-tunnel configuration
     * 
     * @param proxyDomain Proxy server address (host:port)
     * @param mtu MTU size for the tunnel
     * @param tunnelIp Tunnel IPv4 address
     * @return Configuration string
     */
    public static String generateConfig(String proxyDomain, int mtu, String tunnelIp) {
        // Parse proxy domain into host and port
        String[] parts = proxyDomain.split(":");
        String host = parts[0];
        // Same value as Hysteria2Connection.SOCKS_PORT, so a bare host targets that local inbound.
        int port = 10808; // Default SOCKS5 port
        if (parts.length > 1) {
            // A non-numeric port throws NumberFormatException to the caller.
            port = Integer.parseInt(parts[1]);
        }
        
        // Build configuration
        StringBuilder config = new StringBuilder();
        // The output is YAML, so the two-space indentation under each section must be kept.
        config.append("tunnel:\n");
        config.append("  name: tun0\n");
        config.append("  mtu: ").append(mtu).append("\n");
        config.append("  multi-queue: false\n");
        config.append("  ipv4: ").append(tunnelIp).append("\n");
        config.append("\n");
        config.append("socks5:\n");
        config.append("  port: ").append(port).append("\n");
        config.append("  address: ").append(host).append("\n");
        config.append("  udp: 'tcp'\n");
        config.append("\n");
        config.append("misc:\n");
        config.append("  task-stack-size: 81920\n");
        config.append("  log-level: info\n");
        
        return config.toString();
    }
}
