/*
 * Starts the VLESS core as a child process on its own thread. It writes a JSON config, launches
 * the binary, mirrors its output, polls the local SOCKS port until it accepts, then blocks until
 * the process exits. disconnect can run from another thread at any point; stopRequested, running
 * and the process field, with this object's lock around start and destroy, keep a late start from
 * going ahead after it. Events are reported through the callback, and one set after an event has
 * fired misses that event.
 */
package com.taldelio.app.vpn;

import android.content.Context;
import android.util.Log;

import com.taldelio.app.models.Server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * VLESS transport backend.
 *
 * Runs the Xray core packaged as {@code libxray.so} in this app's native library dir with a JSON
 * config written from the Server's vless_* fields. The core exposes a local SOCKS5 inbound on
 * 127.0.0.1:{@value #SOCKS_PORT}; once that port answers, onConnected() lets the service start
 * tun2socks against it.
 */
public class VlessConnection {

    private static final String TAG = "VlessConnection";
    // Named like a shared library so it is extracted into nativeLibraryDir
    // (jniLibs + extractNativeLibs).
    private static final String BINARY_NAME = "libxray.so";
    private static final String CONFIG_FILE = "xray_config.json";
    /**
     * Used in both the written config and the readiness probe, so the two always agree.
     */
    public static final int SOCKS_PORT = 10808;

    private final Context context;
    private final Server server;
    private ConnectionCallback callback;

    /**
     * disconnect can clear it at any time, so readers copy it to a local before use.
     */
    private volatile Process process;
    /**
     * True from process start until it exits or disconnect runs; it also stops the readiness loop.
     */
    private volatile boolean running = false;
    // Set by disconnect(); a core thread that has not started the process yet then skips it.
    private volatile boolean stopRequested = false;

    // Recent output of the core, so failures can be reported to the app.
    private final StringBuilder recentOutput = new StringBuilder();

    /**
     * onConnected, onDisconnected and onError are invoked on the vless-client thread, not the
     * main thread.
     */
    public interface ConnectionCallback {
        void onConnected();
        void onDisconnected();
        void onError(String error);
        boolean protect(int socketFd);
    }

    public VlessConnection(Context context, Server server) {
        // The application context, so a long-lived core thread does not hold an activity.
        this.context = context.getApplicationContext();
        this.server = server;
    }

    public void connect() {
        // Daemon so it does not keep the process alive; runCore blocks for the whole tunnel
        // lifetime.
        Thread t = new Thread(this::runCore, "vless-client");
        t.setDaemon(true);
        t.start();
    }

    private void runCore() {
        try {
            // The binary is expected in nativeLibraryDir; if it is absent an error is reported and
            // nothing starts.
            File binary = new File(context.getApplicationInfo().nativeLibraryDir, BINARY_NAME);
            if (!binary.exists()) {
                notifyError("Xray binary not found at " + binary.getAbsolutePath());
                return;
            }
            // Written before the lock is taken, so a disconnect during this step is caught by the
            // stopRequested check below.
            String configPath = writeConfig();

            Log.d(TAG, "Launching Xray: " + binary.getAbsolutePath() + " run -c " + configPath);
            ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath(), "run", "-c", configPath);
            // Merging stderr into stdout lets one reader drain both streams.
            pb.redirectErrorStream(true);
            // Starting under the same lock as disconnect means either disconnect sees the new
            // process and destroys it, or the start is skipped.
            synchronized (this) {
                if (stopRequested) {
                    return;
                }
                process = pb.start();
                running = true;
            }

            Thread logReader = new Thread(() -> readOutput(process), "vless-log");
            logReader.setDaemon(true);
            logReader.start();

            // Blocks for at most about 25 s; whatever it reports, the thread then goes on to wait
            // for the process.
            waitForSocksReady();

            // disconnect() may have cleared the field, so a null here means the session ended.
            Process proc = process;
            if (proc == null) {
                running = false;
                return;
            }
            // Blocks for the tunnel's lifetime; a destroy from disconnect also ends the wait, so
            // onDisconnected fires for a user stop as well.
            int code = proc.waitFor();
            running = false;
            Log.d(TAG, "Xray process exited, code=" + code);
            notifyDisconnected();
        } catch (Exception e) {
            // Config, launch and interruption failures all end in one error callback.
            running = false;
            notifyError("Xray error: " + e.getMessage());
        }
    }

    /**
     * Builds the Xray JSON config (SOCKS inbound, VLESS outbound) and writes it to the app's
     * private files dir. A public key selects Reality, otherwise an SNI selects TLS.
     */
    private String writeConfig() throws Exception {
        // Missing strings become empty so the keys are always present in the JSON.
        JSONObject user = new JSONObject()
                .put("id", nonNull(server.getVlessUuid()))
                .put("encryption", "none");
        // The flow key is written only when set, so a server without one leaves it out.
        if (!nonNull(server.getVlessFlow()).isEmpty()) {
            user.put("flow", server.getVlessFlow());
        }
        JSONObject vnext = new JSONObject()
                .put("address", server.getHost())
                .put("port", server.getPort())
                .put("users", new JSONArray().put(user));

        // Taken as is; with org.json, putting a null value removes the key, so a null transport
        // leaves network out.
        String network = server.getVlessTransport();
        JSONObject stream = new JSONObject().put("network", network);
        String sni = nonNull(server.getVlessSni());
        // Reality is chosen whenever a public key is present, with the SNI as its serverName; with
        // neither key nor SNI no security entry is written.
        if (!nonNull(server.getVlessPublicKey()).isEmpty()) {
            stream.put("security", "reality").put("realitySettings", new JSONObject()
                    .put("serverName", sni)
                    .put("publicKey", server.getVlessPublicKey())
                    .put("shortId", nonNull(server.getVlessShortId()))
                    .put("fingerprint", "chrome"));
        } else if (!sni.isEmpty()) {
            stream.put("security", "tls").put("tlsSettings", new JSONObject().put("serverName", sni));
        }
        // Only ws and xhttp get transport settings; other networks get none.
        if ("ws".equals(network)) {
            stream.put("wsSettings", new JSONObject()
                    .put("path", nonNull(server.getVlessWsPath()))
                    .put("headers", new JSONObject().put("Host", nonNull(server.getVlessWsHost()))));
        } else if ("xhttp".equals(network)) {
            stream.put("xhttpSettings", new JSONObject()
                    .put("path", nonNull(server.getXhttpPath()))
                    .put("host", nonNull(server.getXhttpHost())));
        }

        // A loopback-only SOCKS inbound with UDP enabled and a single VLESS outbound.
        JSONObject config = new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("listen", "127.0.0.1")
                        .put("port", SOCKS_PORT)
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("udp", true))))
                .put("outbounds", new JSONArray().put(new JSONObject()
                        .put("protocol", "vless")
                        .put("settings", new JSONObject().put("vnext", new JSONArray().put(vnext)))
                        .put("streamSettings", stream)));

        // One fixed file name in the files dir, overwritten on every connect.
        File configFile = new File(context.getFilesDir(), CONFIG_FILE);
        try (OutputStreamWriter w = new OutputStreamWriter(
                new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
            // toString(2) writes the JSON indented by two spaces.
            w.write(config.toString(2));
        }
        Log.d(TAG, "Xray config written to " + configFile.getAbsolutePath());
        return configFile.getAbsolutePath();
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /** Mirrors the core's merged output to logcat, keeping the last 2000 characters. */
    private void readOutput(Process proc) {
        // Ends when the process closes its output; read errors end it silently.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Log.d(TAG, "[xray] " + line);
                synchronized (recentOutput) {
                    recentOutput.append(line).append('\n');
                    // Trims from the front, so with 2100 characters the first 100 go and the
                    // newest 2000 remain.
                    if (recentOutput.length() > 2000) {
                        recentOutput.delete(0, recentOutput.length() - 2000);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private String snapshotOutput() {
        synchronized (recentOutput) {
            String s = recentOutput.toString().trim();
            // Newlines become " | " so the tail fits on one line of the error message.
            return s.isEmpty() ? "(no output from xray)" : s.replace("\n", " | ");
        }
    }

    /**
     * Polls the local SOCKS5 inbound for up to about 25 s and reports onConnected() once it
     * accepts, or an error when the core exits or never becomes ready.
     */
    private void waitForSocksReady() {
        // Each failed try costs up to 300 ms of connect plus a 200 ms sleep, so 50 tries last at
        // most about 25 s; refused connects fail at once, bringing it nearer 10 s.
        for (int i = 0; i < 50 && running; i++) {
            Process proc = process;
            // A dead process ends the wait at once with its last output, instead of polling the
            // full time.
            if (proc != null && !proc.isAlive()) {
                notifyError("Xray exited on startup: " + snapshotOutput());
                return;
            }
            // Only a TCP accept is tested; no SOCKS handshake is made.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT), 300);
                Log.d(TAG, "Xray SOCKS ready on 127.0.0.1:" + SOCKS_PORT);
                notifyConnected();
                return;
            } catch (Exception ignored) {
                // An interrupt restores the flag and stops without reporting anything.
                try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
            }
        }
        // No error when the loop ended because disconnect() cleared running.
        if (running) {
            notifyError("Xray SOCKS did not become ready: " + snapshotOutput());
        }
    }

    public void disconnect() {
        synchronized (this) {
            stopRequested = true;
            // Cleared first so the readiness loop stops before the process is destroyed.
            running = false;
            Process proc = process;
            if (proc != null) {
                // Exceptions from destroy are ignored so the field is still cleared.
                try { proc.destroy(); } catch (Exception ignored) {}
                // Cleared so runCore, after its readiness wait, finds null and ends without
                // waiting on the process.
                process = null;
            }
        }
        Log.d(TAG, "VLESS disconnected");
    }

    private void notifyConnected() {
        // With no callback set, events are dropped; errors are still logged.
        if (callback != null) callback.onConnected();
    }

    private void notifyDisconnected() {
        if (callback != null) callback.onDisconnected();
    }

    private void notifyError(String error) {
        Log.e(TAG, error);
        if (callback != null) callback.onError(error);
    }

    public boolean isRunning() {
        // False before the process starts, after it exits and after disconnect.
        return running;
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }
}
