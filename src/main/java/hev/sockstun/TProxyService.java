/*
 * Binds Java to the native SOCKS5-to-TUN tunnel library and builds the text configuration for it.
 * The static initializer loads the library once and records whether loading worked. Callers can
 * check isLibraryLoaded before making any native call, since a native call throws
 * UnsatisfiedLinkError when the library is absent. The shorter generateConfig overloads pass a
 * zero speed limit and no IPv6 address to the full version. TProxyStartService takes a config path
 * and a TUN file descriptor.
 */
package hev.sockstun;

import android.util.Log;

public class TProxyService {

    private static final String TAG = "TProxyService";
    private static boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("hev-socks5-tunnel");
            libraryLoaded = true;
            Log.i(TAG, "hev-socks5-tunnel native library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load hev-socks5-tunnel native library", e);
            libraryLoaded = false;
        }
    }

    public native static boolean TProxyStartService(String configPath, int fd);

    public native static boolean TProxyStopService();

    public native static boolean TProxyIsRunning();

    public native static long[] TProxyGetStats();

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public static String generateConfig(String socks5Address, int mtu, String ipv4Address) {
        return generateConfig(socks5Address, mtu, ipv4Address, 0);
    }

    public static String generateConfig(String socks5Address, int mtu, String ipv4Address, int speedLimitKbps) {
        return generateConfig(socks5Address, mtu, ipv4Address, speedLimitKbps, null);
    }

    public static String generateConfig(String socks5Address, int mtu, String ipv4Address, int speedLimitKbps, String ipv6Address) {

        String[] serverParts = socks5Address.split(":");
        String serverIp = serverParts[0];
        int serverPort = serverParts.length > 1 ? Integer.parseInt(serverParts[1]) : 10808;

        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("tunnel:\n")
                .append("  name: tun0\n")
                .append("  mtu: ").append(mtu).append("\n")
                .append("  multi-queue: false\n")
                .append("  ipv4: ").append(ipv4Address).append("\n");

        if (ipv6Address != null && !ipv6Address.isEmpty()) {
            // The IPv6 address is written in single quotes while the IPv4 address is not, and the
            // whole line is left out for null or empty input.
            configBuilder.append("  ipv6: '").append(ipv6Address).append("'\n");
        }

        configBuilder.append("\n")
                .append("socks5:\n")
                .append("  port: ").append(serverPort).append("\n")
                .append("  address: ").append(serverIp).append("\n")
                .append("  udp: udp\n")
                .append("\n")
                .append("misc:\n")
                .append("  task-stack-size: 81920\n")
                .append("  connect-timeout: 5000\n")
                .append("  read-write-timeout: 60000\n")
                .append("  log-level: warn\n");

        // The native tunnel config has no rate-limit option; a speed limit is only logged.
        if (speedLimitKbps > 0) {
            Log.w(TAG, "speedLimitKbps=" + speedLimitKbps + " ignored: native tunnel cannot rate limit. Caller should have selected the Java forwarder.");
        }

        return configBuilder.toString();
    }
}
