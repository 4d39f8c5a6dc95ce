package com.taldelio.app.vpn;

import android.content.Context;
import android.util.Log;

import com.taldelio.app.models.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Hysteria 2 transport backend.
 *
 * Runs the Hysteria 2 client binary packaged as {@code libhysteria.so} in this
 * app's native library dir, executed directly from
 * {@code getApplicationInfo().nativeLibraryDir}.
 *
 * The Hysteria 2 client exposes a local SOCKS5 inbound on 127.0.0.1:{@value #SOCKS_PORT};
 * this connection starts that inbound and then signals readiness so the manager
 * can start tun2socks against it.
 */
public class Hysteria2Connection {

    private static final String TAG = "Hysteria2Connection";
    // Named like a shared library so it is extracted into nativeLibraryDir
    // (jniLibs + extractNativeLibs).
    private static final String BINARY_NAME = "libhysteria.so";
    private static final String CONFIG_FILE = "hysteria2_client.yaml";
    public static final int SOCKS_PORT = 10808;

    private final Context context;
    private final Server server;
    private ConnectionCallback callback;

    private volatile Process process;
    private volatile boolean running = false;
    // Set by disconnect(); a client thread that has not started the process yet then skips it.
    private volatile boolean stopRequested = false;

    // Recent stdout/stderr of the client, so failures can be reported to the app.
    private final StringBuilder recentOutput = new StringBuilder();

    /**
     * Optional bandwidth in Mbps, applied to both up and down in the generated config.
     * 0 = use the server-provided defaults.
     */
    private int brutalBandwidthMbps = 0;

    /**
     * All three are invoked on the hysteria2-client thread, not the main thread.
     */
    public interface ConnectionCallback {
        void onConnected();
        void onDisconnected();
        void onError(String error);
    }

    public Hysteria2Connection(Context context, Server server) {
        this.context = context.getApplicationContext();
        this.server = server;
    }

    /** Sets the bandwidth (Mbps) hint used for both up and down. */
    public void setBrutalBandwidthMbps(int mbps) {
        this.brutalBandwidthMbps = mbps;
    }

    public void connect() {
        // Daemon so it does not keep the process alive; runClient blocks for the whole tunnel
        // lifetime.
        stopRequested = false;
        Thread t = new Thread(this::runClient, "hysteria2-client");
        t.setDaemon(true);
        t.start();
    }

    private void runClient() {
        try {
            // Execute straight from the extracted native lib dir.
            File binary = new File(context.getApplicationInfo().nativeLibraryDir, BINARY_NAME);
            if (!binary.exists()) {
                notifyError("Hysteria 2 binary not found at " + binary.getAbsolutePath()
                        + " (ensure jniLibs + extractNativeLibs=true)");
                return;
            }
            String configPath = writeConfig();

            Log.d(TAG, "Launching Hysteria 2: " + binary.getAbsolutePath()
                    + " client -c " + configPath);
            ProcessBuilder pb = new ProcessBuilder(
                    binary.getAbsolutePath(), "client", "-c", configPath);
            // A single reader then drains both streams; an undrained pipe could stall the child
            // once its buffer fills.
            pb.redirectErrorStream(true);
            // Log level of the client output.
            pb.environment().put("HYSTERIA_LOG_LEVEL", "info");
            synchronized (this) {
                if (stopRequested) {
                    return;
                }
                process = pb.start();
                // Set only after start succeeds; the readiness loop below runs only while this is
                // true.
                running = true;
            }

            // Stream Hysteria's output to logcat as it happens.
            Thread logReader = new Thread(() -> readOutput(process), "hysteria2-log");
            logReader.setDaemon(true);
            logReader.start();

            // Readiness: poll the local SOCKS port and signal onConnected()
            // once it answers so startTun2Socks can launch.
            waitForSocksReady();

            // Block for the lifetime of the tunnel; destroy() in disconnect()
            // ends the process and this wait.
            Process proc = process;
            // disconnect() may have cleared the field after start, so a null here means the
            // session already ended.
            if (proc == null) {
                running = false;
                return;
            }
            int code = proc.waitFor();
            running = false;
            Log.d(TAG, "Hysteria 2 process exited, code=" + code);
            // Also reached after disconnect(), because destroy() makes waitFor() return.
            notifyDisconnected();
        } catch (Exception e) {
            running = false;
            notifyError("Hysteria 2 error: " + e.getMessage());
        }
    }

    /**
     * Builds the YAML config the Hysteria 2 client consumes and writes it to the
     * app's private files dir.
     */
    private String writeConfig() throws Exception {
        // The server hostname/IP. IPv6 literals must be wrapped in brackets so the
        // ":port" suffix doesn't collide with the address's own colons.
        String host = server.getHost();
        if (host != null && host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }

        // Build the server address. If the server reports a port range (e.g.
        // "20000-50000"), it is used for port hopping.
        int port = server.getHysteria2Port();
        String portRange = server.getHysteria2PortRange();
        String serverAddr;
        if (portRange != null && !portRange.isEmpty() && portRange.contains("-")) {
            // "20000-50000" -> "host:20000-50000"
            serverAddr = host + ":" + portRange;
            Log.d(TAG, "Hysteria 2 port hopping enabled: " + portRange);
        } else {
            serverAddr = host + ":" + port;
        }

        // Auth password and TLS SNI; missing values become empty strings.
        String password = server.getHysteria2Password() != null ? server.getHysteria2Password() : "";
        String sni = server.getHysteria2Sni() != null ? server.getHysteria2Sni() : "";

        // Warn early when auth/SNI are not configured for this server.
        if (password.isEmpty()) {
            Log.w(TAG, "Hysteria 2: hysteria2_password is EMPTY — check "
                    + "the server's admin config (API field hysteria2_password).");
        }
        if (sni.isEmpty() || sni.matches(".*[0-9]$")) {
            // A blank SNI or one ending in a digit (likely an IP) breaks TLS verification.
            Log.w(TAG, "Hysteria 2: SNI resolves to '" + sni + "' (an IP or blank). "
                    + "The server's hysteria2_sni is not set (expected e.g. "
                    + "hy2.vpn-service.example). TLS will fail until the admin populates it.");
        }

        // Escape for double-quoted YAML scalars.
        String auth = escape(password);
        String sniTrim = escape(sni);

        // The configured Brutal bandwidth (setBrutalBandwidthMbps) wins; otherwise
        // fall back to the server-provided defaults.
        // 0 = omit the bandwidth block entirely.
        int upMbps = brutalBandwidthMbps > 0 ? brutalBandwidthMbps : server.getHysteria2UpMbps();
        int downMbps = brutalBandwidthMbps > 0 ? brutalBandwidthMbps : server.getHysteria2DownMbps();

        StringBuilder yaml = new StringBuilder();
        yaml.append("server: \"").append(serverAddr).append("\"\n");
        yaml.append("auth: \"").append(auth).append("\"\n");
        yaml.append("tls:\n");
        yaml.append("  sni: \"").append(sniTrim).append("\"\n");
        yaml.append("  insecure: false\n");
        // Emit the bandwidth block when a hint is configured.
        if (upMbps > 0 || downMbps > 0) {
            yaml.append("bandwidth:\n");
            // Each direction is emitted on its own; up 0 with down 100 writes only "down: 100
            // mbps".
            if (upMbps > 0) {
                yaml.append("  up: ").append(upMbps).append(" mbps\n");
            }
            if (downMbps > 0) {
                yaml.append("  down: ").append(downMbps).append(" mbps\n");
            }
        }
        yaml.append("socks5:\n");
        yaml.append("  listen: 127.0.0.1:").append(SOCKS_PORT).append("\n");
        yaml.append("fastOpen: true\n");

        // Add port hopping interval so the client rotates ports.
        if (portRange != null && !portRange.isEmpty() && portRange.contains("-")) {
            yaml.append("hopInterval: 10s\n");
        }

        // One fixed file name in the files dir, overwritten on every connect.
        File configFile = new File(context.getFilesDir(), CONFIG_FILE);
        try (OutputStreamWriter w = new OutputStreamWriter(
                new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
            w.write(yaml.toString());
        }
        Log.d(TAG, "Hysteria 2 config written to " + configFile.getAbsolutePath());
        // Log the generated config (auth value masked) so it can be checked.
        String loggedYaml = auth.isEmpty() ? yaml.toString()
                : yaml.toString().replace("auth: \"" + auth + "\"", "auth: \"***\"");
        Log.d(TAG, "=== Hysteria 2 YAML Config ===\n" + loggedYaml + "\n=====================");
        return configFile.getAbsolutePath();
    }

    /** Minimal escaping for a double-quoted YAML scalar. */
    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are escaped first; doing quotes first would double the backslash just added.
        // Example: a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Continuously streams the hysteria process's merged stdout/stderr,
     * mirroring every line to logcat and keeping a rolling buffer capped at
     * 2000 characters for error reports.
     */
    private void readOutput(Process proc) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Log.d(TAG, "[hysteria] " + line);
                synchronized (recentOutput) {
                    recentOutput.append(line).append('\n');
                    if (recentOutput.length() > 2000) {
                        // Drops the oldest characters, so the buffer holds the last 2000.
                        recentOutput.delete(0, recentOutput.length() - 2000);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Snapshot of the captured output with newlines flattened for display. */
    private String snapshotOutput() {
        synchronized (recentOutput) {
            String s = recentOutput.toString().trim();
            return s.isEmpty() ? "(no output from hysteria)" : s.replace("\n", " | ");
        }
    }

    /**
     * Polls the local SOCKS5 inbound until it accepts connections, then notifies
     * onConnected() so the VPN manager can start routing through it. Times out
     * gracefully — if the process died or never becomes ready we surface an error.
     */
    private void waitForSocksReady() {
        // 50 tries with a 300 ms connect timeout and a 200 ms pause allow up to about 25 s;
        // clearing running in disconnect() ends the loop early.
        for (int i = 0; i < 50 && running; i++) {
            // If the hysteria process has already died, surface an explicit error
            // with the captured output and config instead of a generic port timeout.
            Process proc = process;
            if (proc != null && !proc.isAlive()) {
                String cfgText = "unknown";
                try {
                    File cf = new File(context.getFilesDir(), CONFIG_FILE);
                    if (cf.exists()) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                new FileInputStream(cf), StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Mask the auth value
                            if (line.startsWith("auth:") && !line.equals("auth: \"\"")) {
                                line = "auth: \"***\"";
                            }
                            // A literal backslash-n keeps the whole config on one line of the
                            // error text.
                            sb.append(line).append("\\n");
                        }
                        br.close();
                        cfgText = sb.toString();
                    }
                } catch (Exception ignored) {}
                notifyError("Hysteria 2 exited on startup: " + snapshotOutput()
                        + " | Config: " + cfgText);
                return;
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT), 300);
                Log.d(TAG, "Hysteria 2 SOCKS ready on 127.0.0.1:" + SOCKS_PORT);
                notifyConnected();
                return;
            } catch (Exception ignored) {
                // Restores the interrupt flag and stops polling without reporting an error.
                try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
            }
        }
        // No error when the loop ended because disconnect() cleared running.
        if (running) {
            notifyError("Hysteria 2 SOCKS did not become ready: " + snapshotOutput());
        }
    }

    public void disconnect() {
        synchronized (this) {
            stopRequested = true;
            // Cleared first so the readiness loop stops before the process is destroyed.
            running = false;
            Process proc = process;
            if (proc != null) {
                try { proc.destroy(); } catch (Exception ignored) {}
                process = null;
            }
        }
        Log.d(TAG, "Hysteria 2 disconnected");
    }

    private void notifyConnected() {
        if (callback != null) callback.onConnected();
    }

    private void notifyDisconnected() {
        if (callback != null) callback.onDisconnected();
    }

    private void notifyError(String error) {
        Log.e(TAG, error);
        if (callback != null) callback.onError(error);
    }

    public int getSocksPort() {
        return SOCKS_PORT;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }
}
