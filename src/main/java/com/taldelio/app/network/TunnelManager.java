/*
 * Relays IP packets between an Android VPN interface and a UDP server over a non-blocking
 * DatagramChannel. startTunnel builds the interface from a caller's VpnService.Builder, opens the
 * channel, sets isRunning and queues three loops on the shared executor: interface to server,
 * server to interface, and keepalive. The loops run until stopTunnel clears isRunning. An error in
 * any loop is logged, reported to the callbacks and triggers reconnect, which replaces only the
 * server channel. Server and MTU settings come from preferences at construction, and changing them
 * while running also triggers reconnect.
 */
package com.taldelio.app.network;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TunnelManager {
    private static final String TAG = "TunnelManager";
    /**
     * Capacity of each loop's ByteBuffer. One read takes at most 32768 bytes.
     */
    private static final int BUFFER_SIZE = 32768;
    private static final int TIMEOUT_MS = 10000;
    /**
     * Smallest gap between keepalives; since the keepalive loop checks once a second, each one
     * goes out 5000 to about 6000 ms after the previous one.
     */
    private static final int KEEPALIVE_INTERVAL_MS = 5000;

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final ExecutorService executor;
    private final List<TunnelCallback> callbacks;
    private final PacketProcessor packetProcessor;
    /**
     * Used only by the interface-to-server loop, which reads into its backing array directly.
     */
    private final ByteBuffer buffer;
    /**
     * Every loop checks this on each pass, so clearing it ends all three loops after their current
     * pass; start, stop, setServer, setMtu and handleError all branch on it.
     */
    private final AtomicBoolean isRunning;

    private ParcelFileDescriptor vpnInterface;
    private DatagramChannel tunnel;
    private FileInputStream vpnInput;
    private FileOutputStream vpnOutput;
    private String serverAddress;
    private int serverPort;
    private int mtu;
    /**
     * Set inside the synchronized reconnect on the caller's thread but cleared on an executor
     * thread, hence volatile.
     */
    private volatile boolean isReconnecting;
    /**
     * Starting at 0 makes the first keepalive pass send at once, because now minus 0 is far above
     * the interval.
     */
    private long lastKeepalive;

    /**
     * These methods are called on executor threads, not on the thread that called startTunnel,
     * stopTunnel or the setters.
     */
    public interface TunnelCallback {
        void onTunnelStarted();
        void onTunnelStopped();
        void onTunnelReconnected();
        void onTunnelError(Exception e);
    }

    public TunnelManager(Context context) {
        // A VpnService is kept as it is, so that connectToServer can protect the socket with it.
        this.context = context instanceof VpnService ? context : context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        // A thread for each loop started by startTunnelThreads, and more for the start, stop and
        // reconnect tasks queued while the loops run.
        this.executor = Executors.newCachedThreadPool();
        this.callbacks = new ArrayList<>();
        this.packetProcessor = new PacketProcessor(context);
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
        this.isRunning = new AtomicBoolean(false);
        
        loadConfiguration();
    }

    /**
     * The mtu read here takes effect only when startTunnel next establishes an interface.
     */
    private void loadConfiguration() {
        serverAddress = preferenceManager.getServerAddress();
        serverPort = preferenceManager.getServerPort();
        mtu = preferenceManager.getMtu();
        isReconnecting = false;
        lastKeepalive = 0;
    }

    /**
     * Registering the same listener twice has no effect, since contains compares with equals.
     */
    public void addCallback(TunnelCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(TunnelCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Returns at once if already running; otherwise all work runs on the executor, so the caller
     * learns the result only through onTunnelStarted or onTunnelError. isRunning is set only after
     * the interface and channel are open, and before the loops are queued, because each loop exits
     * immediately while the flag is false.
     */
    public void startTunnel(VpnService.Builder builder) {
        if (isRunning.get()) return;
        
        executor.execute(() -> {
            try {
                // Configurar interface VPN
                vpnInterface = establishVpnInterface(builder);
                if (vpnInterface == null) {
                    throw new IOException("Failed to establish VPN interface");
                }

                // Both streams use the interface's file descriptor, so closing vpnInterface in
                // closeConnections ends them too.
                vpnInput = new FileInputStream(vpnInterface.getFileDescriptor());
                vpnOutput = new FileOutputStream(vpnInterface.getFileDescriptor());

                // Conectar ao servidor
                connectToServer();

                // Iniciar processamento
                isRunning.set(true);
                // Started before the loops, since every packet either loop moves is first passed
                // to processPacket.
                packetProcessor.startProcessing();
                
                // Iniciar threads de túnel
                startTunnelThreads();
                
                connectionLog.addLog(
                    LogEntry.Type.INFO,
                    "Tunnel started",
                    String.format("Server: %s:%d", serverAddress, serverPort)
                );
                
                analytics.logEvent("tunnel_started", String.format("server:%s", serverAddress));
                notifyTunnelStarted();
                
            } catch (Exception e) {
                connectionLog.addLog(
                    LogEntry.Type.ERROR,
                    "Failed to start tunnel",
                    e.getMessage()
                );
                notifyTunnelError(e);
                // stopTunnel does nothing before isRunning is set, so what this start opened is
                // closed here.
                if (isRunning.get()) {
                    stopTunnel();
                } else {
                    closeConnections();
                }
            }
        });
    }

    /**
     * isRunning is cleared before anything is closed, so a loop that fails on the closed channel
     * or interface sees the flag false and does not call handleError.
     */
    public void stopTunnel() {
        if (!isRunning.get()) return;
        
        executor.execute(() -> {
            try {
                isRunning.set(false);
                packetProcessor.stopProcessing();
                closeConnections();
                
                connectionLog.addLog(
                    LogEntry.Type.INFO,
                    "Tunnel stopped"
                );
                
                analytics.logEvent("tunnel_stopped");
                notifyTunnelStopped();
                
            } catch (Exception e) {
                connectionLog.addLog(
                    LogEntry.Type.ERROR,
                    "Error stopping tunnel",
                    e.getMessage()
                );
            }
        });
    }

    /**
     * When stopped, the new address is only stored and used by the next startTunnel; when running,
     * reconnect moves the channel to it.
     */
    public void setServer(String address, int port) {
        this.serverAddress = address;
        this.serverPort = port;
        
        preferenceManager.setServerAddress(address);
        preferenceManager.setServerPort(port);
        
        if (isRunning.get()) {
            reconnect();
        }
    }

    /**
     * The packet processor gets the new value at once, but a running interface keeps its old MTU
     * because reconnect replaces only the server channel.
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
        preferenceManager.setMtu(mtu);
        packetProcessor.setMtu(mtu);
        
        if (isRunning.get()) {
            reconnect();
        }
    }

    /**
     * establish returns null when the app is not prepared as a VPN or its permission was revoked;
     * startTunnel turns that null into an IOException.
     */
    private ParcelFileDescriptor establishVpnInterface(VpnService.Builder builder) {
        return builder
            .setMtu(mtu)
            .setSession("TaldeLio")
            .establish();
    }

    /**
     * Non-blocking mode makes a read with no datagram waiting return 0 instead of waiting. protect
     * routes this socket outside the VPN so the tunnel's own traffic is not captured again; with a
     * plain Context it is left unprotected. connect on a datagram channel only fixes the peer
     * address and sends nothing.
     */
    private void connectToServer() throws IOException {
        tunnel = DatagramChannel.open();
        tunnel.configureBlocking(false);
        
        // Proteger do VPN
        if (context instanceof VpnService) {
            ((VpnService) context).protect(tunnel.socket());
        }
        
        tunnel.connect(new InetSocketAddress(serverAddress, serverPort));
    }

    private void startTunnelThreads() {
        // Thread de leitura VPN -> Túnel
        executor.execute(() -> {
            while (isRunning.get()) {
                try {
                    buffer.clear();
                    // Reading into the backing array leaves the buffer's position at 0 from clear,
                    // so only the limit must be set before writing.
                    int length = vpnInput.read(buffer.array());
                    if (length > 0) {
                        // A copy goes to processPacket so the shared buffer can be reused on the
                        // next pass.
                        byte[] packet = new byte[length];
                        System.arraycopy(buffer.array(), 0, packet, 0, length);
                        packetProcessor.processPacket(packet);
                        
                        // With position 0 and limit at length, write sends exactly the bytes just
                        // read, for example a 1400-byte read gives one 1400-byte datagram.
                        buffer.limit(length);
                        // The tunnel field is read on each pass, so after reconnect the loop picks
                        // up the new channel.
                        tunnel.write(buffer);
                    }
                } catch (Exception e) {
                    if (isRunning.get()) {
                        handleError(e);
                    }
                }
            }
        });

        // Thread de leitura Túnel -> VPN
        executor.execute(() -> {
            // Its own buffer, as the three loops run at the same time.
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            while (isRunning.get()) {
                try {
                    buffer.clear();
                    // Returns 0 when no datagram is waiting, and only a positive length is
                    // forwarded.
                    int length = tunnel.read(buffer);
                    if (length > 0) {
                        byte[] packet = new byte[length];
                        // flip sets the limit to the bytes read and the position to 0, so get
                        // copies exactly one datagram into packet.
                        buffer.flip();
                        buffer.get(packet);
                        packetProcessor.processPacket(packet);
                        
                        // Each datagram is written to the interface as one packet.
                        vpnOutput.write(packet);
                    }
                } catch (Exception e) {
                    if (isRunning.get()) {
                        handleError(e);
                    }
                }
            }
        });

        // Thread de keepalive
        executor.execute(() -> {
            while (isRunning.get()) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastKeepalive >= KEEPALIVE_INTERVAL_MS) {
                        sendKeepalive();
                        lastKeepalive = now;
                    }
                    // The one-second sleep sets how finely the five-second interval is checked.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    if (isRunning.get()) {
                        handleError(e);
                    }
                }
            }
        });
    }

    /**
     * Fields are set to null so that later keepalives skip sending and a later start opens fresh
     * objects.
     */
    private void closeConnections() {
        try {
            if (tunnel != null) {
                tunnel.close();
                tunnel = null;
            }
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            vpnInput = null;
            vpnOutput = null;
        } catch (IOException e) {
            connectionLog.addLog(
                LogEntry.Type.ERROR,
                "Error closing connections",
                e.getMessage()
            );
        }
    }

    /**
     * isReconnecting is set before the task is queued, so a second call meanwhile is dropped, and
     * cleared in finally, so a later call is accepted again whether this attempt succeeded or
     * failed. Only the server channel is replaced; the VPN interface and its streams stay.
     */
    private synchronized void reconnect() {
        if (isReconnecting) return;
        
        isReconnecting = true;
        executor.execute(() -> {
            try {
                // Loops that use the old channel at this moment may fail, but their handleError
                // calls are dropped while isReconnecting is set, and on the next pass they read
                // the new channel.
                if (tunnel != null) {
                    tunnel.close();
                }
                connectToServer();
                
                connectionLog.addLog(
                    LogEntry.Type.INFO,
                    "Tunnel reconnected",
                    String.format("Server: %s:%d", serverAddress, serverPort)
                );
                
                analytics.logEvent("tunnel_reconnected", String.format("server:%s", serverAddress));
                notifyTunnelReconnected();
                
            } catch (Exception e) {
                connectionLog.addLog(
                    LogEntry.Type.ERROR,
                    "Failed to reconnect",
                    e.getMessage()
                );
                notifyTunnelError(e);
                // A failed reconnect ends the whole tunnel rather than leaving the loops on a
                // closed channel.
                stopTunnel();
            } finally {
                isReconnecting = false;
            }
        });
    }

    /**
     * Sends a single zero byte; it is skipped while the channel is null or closed, for example
     * between closeConnections and a new start.
     */
    private void sendKeepalive() throws IOException {
        if (tunnel != null && tunnel.isOpen()) {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) 0);
            buffer.flip();
            tunnel.write(buffer);
        }
    }

    /**
     * Called from the loops; reconnect drops repeat calls while one is pending, so errors from
     * several loops at once lead to a single reconnect.
     */
    private void handleError(Exception e) {
        connectionLog.addLog(
            LogEntry.Type.ERROR,
            "Tunnel error",
            e.getMessage()
        );
        
        notifyTunnelError(e);
        
        if (isRunning.get()) {
            reconnect();
        }
    }

    /**
     * Callbacks run in registration order on the calling executor thread.
     */
    private void notifyTunnelStarted() {
        for (TunnelCallback callback : callbacks) {
            callback.onTunnelStarted();
        }
    }

    private void notifyTunnelStopped() {
        for (TunnelCallback callback : callbacks) {
            callback.onTunnelStopped();
        }
    }

    private void notifyTunnelReconnected() {
        for (TunnelCallback callback : callbacks) {
            callback.onTunnelReconnected();
        }
    }

    private void notifyTunnelError(Exception e) {
        for (TunnelCallback callback : callbacks) {
            callback.onTunnelError(e);
        }
    }
}
