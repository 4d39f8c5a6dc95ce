/*
 * Sets up an Android VPN interface that routes all IPv4 traffic into the app, then relays raw
 * packets between that interface and one UDP datagram channel connected to a server named in a
 * text config. connect parses the config, checks permission, builds and establishes the interface,
 * opens and protects the channel, and then starts two pump tasks on a two-thread pool. One task
 * copies interface reads to the channel and the other copies channel reads to the interface. Both
 * loops share the running flag and the byte counters, and cleanup clears the flag before closing
 * the channel and interface.
 */
package com.taldelio.app.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VPNConnection {
    private static final String TAG = "VPNConnection";
    private final Context context;
    private ParcelFileDescriptor vpnInterface;
    private final ExecutorService executorService;
    private final StateListener stateListener;
    /**
     * Shared stop flag: set only after the channel is connected and cleared by cleanup; both loops
     * poll it, and their error paths check it so a deliberate shutdown is not reported as an
     * error.
     */
    private final AtomicBoolean running;
    /**
     * Counts bytes received from the channel and written to the interface; bytesOut counts bytes
     * read from the interface and sent.
     */
    private final AtomicLong bytesIn;
    private final AtomicLong bytesOut;
    private VpnService vpnService;
    private String serverAddress;
    private int serverPort;
    private DatagramChannel tunnel;

    public interface StateListener {
        void onStateChange(String state, long bytesIn, long bytesOut);
        void onError(String message);
    }

    public VPNConnection(Context context, StateListener listener, VpnService vpnService) {
        this.context = context;
        this.stateListener = listener;
        this.vpnService = vpnService;
        // Two threads, one per pump loop started in startVpnThreads; each loop holds its thread
        // until it exits.
        this.executorService = Executors.newFixedThreadPool(2);
        this.running = new AtomicBoolean(false);
        this.bytesIn = new AtomicLong(0);
        this.bytesOut = new AtomicLong(0);
    }

    public void connect(String config) {
        if (config == null || config.isEmpty()) {
            stateListener.onError("Invalid VPN configuration");
            return;
        }

        try {
            // Parse the config to get server details
            parseConfig(config);

            // Check if we have VPN permission
            Intent prepareIntent = VpnService.prepare(context);
            // prepare returns an intent when the user has not yet approved this app as a VPN;
            // connect cannot show that dialog, so it only reports the problem.
            if (prepareIntent != null) {
                stateListener.onError("VPN permission not granted");
                return;
            }

            // Create VPN interface
            VpnService.Builder builder = vpnService.new Builder();
            builder.setSession("TaldeLio")
                  .addAddress("10.0.0.2", 24)
                  .addDnsServer("8.8.8.8")
                  .addDnsServer("8.8.4.4")
                  .addDnsServer("1.1.1.1")
                  .addRoute("0.0.0.0", 0)
                  .setMtu(1400);

            // Mark the network as unmetered
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }

            // Establish the VPN connection
            vpnInterface = builder.establish();
            // establish returns null when the app is not prepared or its VPN permission was
            // revoked.
            if (vpnInterface == null) {
                throw new IllegalStateException("Failed to establish VPN connection");
            }

            // One channel carries both directions so replies reach the port packets leave from.
            tunnel = DatagramChannel.open();
            // Protect the socket from being routed through the VPN
            if (!vpnService.protect(tunnel.socket())) {
                // protect keeps this socket's traffic off the VPN; without it, packets sent to the
                // server would be routed back into the interface.
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            // Connecting fixes the peer, so read and write can be used and only datagrams from
            // that server are received.
            tunnel.connect(new InetSocketAddress(serverAddress, serverPort));
            tunnel.configureBlocking(true);

            // Must be set before the threads start, or both loops would exit at once.
            running.set(true);
            startVpnThreads();
            stateListener.onStateChange("CONNECTED", 0, 0);
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting VPN", e);
            stateListener.onError("Failed to start VPN: " + e.getMessage());
            // Releases whatever was opened before the failure; fields that are still null are
            // skipped.
            cleanup();
        }
    }

    private void parseConfig(String config) {
        // Reads the server address and port from a "remote <host> <port>" line
        String[] lines = config.split("\\n");
        // The last "remote" line with at least three space-separated fields wins; for "remote srv
        // 1194" the address is "srv" and the port 1194. A non-numeric port throws
        // NumberFormatException, which connect catches.
        for (String line : lines) {
            if (line.startsWith("remote ")) {
                String[] parts = line.split(" ");
                if (parts.length >= 3) {
                    serverAddress = parts[1];
                    serverPort = Integer.parseInt(parts[2]);
                }
            }
        }

        // A port of 0 counts as missing, as does a config with no usable remote line.
        if (serverAddress == null || serverPort == 0) {
            throw new IllegalArgumentException("Invalid config: missing server address or port");
        }
    }

    private void startVpnThreads() {
        // Thread to read from VPN interface and write to socket
        executorService.execute(() -> {
            try {
                ByteBuffer packet = ByteBuffer.allocate(32767);
                FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
                
                while (running.get()) {
                    // Reading into the backing array leaves the buffer's position at 0; one read
                    // returns one packet from the interface.
                    int bytesRead = in.read(packet.array());
                    if (bytesRead > 0) {
                        // The limit marks the packet end so sendPacket writes exactly bytesRead
                        // bytes as one datagram; clear then resets the limit for the next packet.
                        packet.limit(bytesRead);
                        bytesOut.addAndGet(bytesRead);
                        sendPacket(packet);
                        packet.clear();
                    }
                }
            } catch (IOException e) {
                // Errors raised after cleanup cleared the flag come from the deliberate close and
                // are not reported.
                if (running.get()) {
                    Log.e(TAG, "VPN output stream error", e);
                    onError("VPN output stream error: " + e.getMessage());
                }
            }
        });

        // Thread to read from socket and write to VPN interface
        executorService.execute(() -> {
            try {
                ByteBuffer packet = ByteBuffer.allocate(32767);
                FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());
                DatagramChannel channel = tunnel;
                
                while (running.get()) {
                    // Each read takes one datagram from position 0, which is then written to the
                    // interface as one packet through the array.
                    int bytesRead = channel.read(packet);
                    if (bytesRead > 0) {
                        bytesIn.addAndGet(bytesRead);
                        out.write(packet.array(), 0, bytesRead);
                        packet.clear();
                    }
                }
            } catch (IOException e) {
                if (running.get()) {
                    Log.e(TAG, "VPN input stream error", e);
                    onError("VPN input stream error: " + e.getMessage());
                }
            }
        });
    }

    private void sendPacket(ByteBuffer packet) throws IOException {
        // Forwards the packet as-is over the shared protected datagram channel
        DatagramChannel channel = tunnel;
        // On a connected channel this sends the buffer's remaining bytes as a single datagram.
        channel.write(packet);
    }

    /**
     * Both loops can reach this; a second cleanup is harmless, because closing a closed channel
     * has no effect and vpnInterface is null by then.
     */
    private void onError(String message) {
        stateListener.onError(message);
        cleanup();
    }

    public void disconnect() {
        cleanup();
        // The counters are never reset, so these are the totals since construction.
        stateListener.onStateChange("DISCONNECTED", bytesIn.get(), bytesOut.get());
    }

    private void cleanup() {
        // Cleared first so loops woken by the closes below see the shutdown and skip error
        // reporting.
        running.set(false);
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing tunnel channel", e);
            }
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
                vpnInterface = null;
            } catch (IOException e) {
                Log.e(TAG, "Error closing VPN interface", e);
            }
        }
    }

    public boolean isConnected() {
        return running.get() && vpnInterface != null;
    }

    public long getBytesIn() {
        return bytesIn.get();
    }

    public long getBytesOut() {
        return bytesOut.get();
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        executorService.shutdown();
        super.finalize();
    }
}
