/*
 * Runs a user-space TCP endpoint on the TUN. A single reader thread parses packets and keys
 * sessions by their address and port pair. Each new SYN gets a session thread that opens a SOCKS5
 * connection, answers with SYN-ACK and then pumps proxy data back as segments. Client payload goes
 * the other way through the uplink pool, one segment in flight per session, and is acknowledged
 * only after the socket write returns. Every outgoing packet is built by TcpSession.send and
 * written under the forwarder's lock. start must come before any traffic, and stop closes all
 * sessions and the pool.
 */
package com.taldelio.app.vpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taldelio.app.network.SpeedLimiter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Java TUN-to-SOCKS forwarder: reads IPv4 packets from the TUN, carries each TCP connection
 * through a SOCKS5 CONNECT to the local proxy and writes the answers back as IPv4/TCP packets.
 * Payload bytes in both directions pass the speed limiter. Other protocols are dropped.
 */
public class TunToSocksForwarder {

    private static final String TAG = "TunToSocksForwarder";
    // Segment size sent back into the TUN; fits any MTU of 1240 and above.
    private static final int MSS = 1200;
    /**
     * TCP flag bits as they appear in byte 13 of the TCP header.
     */
    private static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

    private final ParcelFileDescriptor tunFd;
    private final String socksHost;
    private final int socksPort;
    /**
     * Shared by every session and by both directions, so one limit covers the combined traffic.
     */
    private final SpeedLimiter speedLimiter = new SpeedLimiter(0);
    /**
     * Keyed by clientIp:clientPort>remoteIp:remotePort. The reader thread adds entries and session
     * threads remove them in close, hence the concurrent map.
     */
    private final Map<String, TcpSession> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    // Carries client payload to the SOCKS sockets so the TUN reader never waits on them.
    private final ExecutorService uplink = Executors.newCachedThreadPool();

    // Counters as Tun2SocksManager reports them: tx packets, tx bytes, rx packets, rx bytes.
    private final AtomicLong txPackets = new AtomicLong(), txBytes = new AtomicLong();
    private final AtomicLong rxPackets = new AtomicLong(), rxBytes = new AtomicLong();

    /**
     * Read by the reader thread, so it is volatile so that a stop() from another thread is seen.
     */
    private volatile boolean running = false;
    /**
     * Assigned in start before the reader thread exists; every write to it goes through send under
     * this instance's lock.
     */
    private FileOutputStream tunOut;

    public TunToSocksForwarder(ParcelFileDescriptor tunFd, String socksAddr) {
        this.tunFd = tunFd;
        int colon = socksAddr.lastIndexOf(':');
        this.socksHost = socksAddr.substring(0, colon);
        this.socksPort = Integer.parseInt(socksAddr.substring(colon + 1));
    }

    public void setSpeedLimit(int kbps) {
        speedLimiter.setSpeedLimit(kbps);
    }

    public void start() {
        // Set before the reader starts so its loop condition holds on the first pass.
        running = true;
        tunOut = new FileOutputStream(tunFd.getFileDescriptor());
        Thread reader = new Thread(this::readLoop, "tun-forwarder");
        // Daemon, because the TUN read can block indefinitely and must not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        Log.d(TAG, "Forwarding TUN to SOCKS " + socksHost + ":" + socksPort);
    }

    public void stop() {
        running = false;
        // Closing each session wakes any thread waiting on its window and closes its socket, which
        // ends that session's read loop.
        for (TcpSession s : sessions.values()) {
            s.close();
        }
        sessions.clear();
        // Queued payload writes are dropped and running ones are interrupted.
        uplink.shutdownNow();
        Log.d(TAG, "Forwarder stopped");
    }

    public long[] getStats() {
        // Each counter is read separately, so the four values need not come from the same instant.
        return new long[]{txPackets.get(), txBytes.get(), rxPackets.get(), rxBytes.get()};
    }

    private void readLoop() {
        // One read returns one packet. The stream is not closed here: the fd belongs to the
        // service, and a read still blocked after stop() returns on the next packet.
        FileInputStream in = new FileInputStream(tunFd.getFileDescriptor());
        byte[] buf = new byte[65535];
        try {
            int n;
            // The loop ends on end of stream or a zero-length read, as well as on stop.
            while (running && (n = in.read(buf)) > 0) {
                // Rechecked because stop() may have run while the read was blocked.
                if (!running) break;
                // Every packet read from the TUN counts as tx, including those dropped as non-TCP.
                txPackets.incrementAndGet();
                txBytes.addAndGet(n);
                // IPv4 and TCP only.
                if ((buf[0] >> 4) == 4 && buf[9] == 6) {
                    handleTcp(buf, n);
                }
            }
        } catch (IOException e) {
            // Only failures while running are logged; an error after stop is ignored.
            if (running) Log.e(TAG, "TUN read failed: " + e.getMessage());
        }
    }

    /**
     * Parses the IPv4 and TCP headers in place and routes the segment. A bare SYN creates a
     * session, and data or FIN for an unknown pair is reset. RST closes the session, ACK updates
     * the send window, and payload or FIN goes to onData.
     */
    private void handleTcp(byte[] p, int len) throws IOException {
        // The header length counts 32-bit words, so the usual value 5 gives 20 bytes.
        int ipLen = (p[0] & 0x0F) * 4;
        // The IP total length caps the packet, so any bytes read past it are ignored.
        int totalLen = Math.min(len, u16(p, 2));
        int tcpLen = ((p[ipLen + 12] >> 4) & 0x0F) * 4;
        // Only the low six bits are kept, so the ECN bits never count as flags.
        int flags = p[ipLen + 13] & 0x3F;
        long seq = u32(p, ipLen + 4);
        long ack = u32(p, ipLen + 8);
        int dataOff = ipLen + tcpLen;
        // For example, a total of 60 with 20-byte IP and 20-byte TCP headers leaves 20 payload
        // bytes.
        int dataLen = totalLen - dataOff;
        String key = ip(p, 12) + ":" + u16(p, ipLen) + ">" + ip(p, 16) + ":" + u16(p, ipLen + 2);
        TcpSession s = sessions.get(key);

        if (s == null) {
            // A retransmitted SYN for a known pair falls to the session path, where it carries no
            // ACK, data or FIN and so does nothing.
            if ((flags & SYN) != 0 && (flags & ACK) == 0) {
                s = new TcpSession(key, p, ipLen, seq);
                sessions.put(key, s);
                // Each session has its own thread because the proxy connect and the proxy read
                // both block.
                Thread t = new Thread(s, "tun-tcp-" + s.clientPort);
                t.setDaemon(true);
                t.start();
            } else if ((flags & RST) == 0 && (dataLen > 0 || (flags & FIN) != 0)) {
                // Data for a connection we no longer know: reset it.
                TcpSession gone = new TcpSession(key, p, ipLen, seq);
                // The reset uses the client's acknowledgement number as its sequence; clientSeq is
                // already seq + 1 from the constructor.
                gone.ourSeq = ack;
                // This session is never stored or started; it only supplies the addresses and
                // numbers for one packet.
                gone.send(RST, null, 0, 0);
            }
            return;
        }
        if ((flags & RST) != 0) {
            s.close();
            return;
        }
        // An ACK also carries a fresh window and wakes a session thread blocked on a full window.
        if ((flags & ACK) != 0) {
            s.onAck(ack, u16(p, ipLen + 14));
        }
        // A FIN with no data still goes to onData so that its sequence number is consumed and
        // acknowledged.
        if (dataLen > 0 || (flags & FIN) != 0) {
            s.onData(p, dataOff, dataLen, seq, (flags & FIN) != 0);
        }
    }

    private static int u16(byte[] b, int off) {
        // Big-endian unsigned read: the bytes 0x01, 0xBB give 443.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private static long u32(byte[] b, int off) {
        // Returned as a long so sequence numbers above 2^31 stay positive.
        return ((long) u16(b, off) << 16) | u16(b, off + 2);
    }

    private static String ip(byte[] b, int off) {
        return (b[off] & 0xFF) + "." + (b[off + 1] & 0xFF) + "." + (b[off + 2] & 0xFF) + "." + (b[off + 3] & 0xFF);
    }

    /** One TCP connection from the TUN, relayed through its own SOCKS5 socket. */
    private class TcpSession implements Runnable {
        final String key;
        final byte[] clientIp = new byte[4];
        final byte[] remoteIp = new byte[4];
        final int clientPort, remotePort;
        // Next sequence number we send, next one expected from the client, and the client's
        // last acknowledgement and window (no window scaling: our SYN-ACK carries no options).
        long ourSeq, clientSeq, clientAcked;
        int clientWindow;
        /**
         * finReceived and finSent together decide when close runs; writing marks a client segment
         * still being written to the socket.
         */
        boolean finReceived, finSent, closed, writing;
        /**
         * Null until run connects, so onData turns data away until then.
         */
        Socket socket;

        TcpSession(String key, byte[] p, int ipLen, long seq) {
            this.key = key;
            System.arraycopy(p, 12, clientIp, 0, 4);
            System.arraycopy(p, 16, remoteIp, 0, 4);
            clientPort = u16(p, ipLen);
            remotePort = u16(p, ipLen + 2);
            // The SYN itself takes one sequence number, so the first data byte is seq + 1; the
            // mask wraps 0xFFFFFFFF to 0.
            clientSeq = (seq + 1) & 0xFFFFFFFFL;
            clientWindow = u16(p, ipLen + 14);
            // The mask turns the signed random int into an unsigned 32-bit initial sequence.
            ourSeq = random.nextInt() & 0xFFFFFFFFL;
            // Nothing is in flight yet, so the window check starts from zero outstanding bytes.
            clientAcked = ourSeq;
        }

        @Override
        public void run() {
            // The SYN-ACK goes out only after the proxy accepts CONNECT, so a refused destination
            // ends with a reset instead of a completed handshake.
            try {
                socket = new Socket();
                // 5000 ms connect timeout to the local proxy.
                socket.connect(new InetSocketAddress(socksHost, socksPort), 5000);
                socksConnect(socket.getInputStream(), socket.getOutputStream());
                synchronized (this) {
                    // Under the lock because onAck and deliver touch the sequence fields from
                    // other threads.
                    send(SYN | ACK, null, 0, 0);
                    // The SYN-ACK consumes one sequence number.
                    ourSeq = (ourSeq + 1) & 0xFFFFFFFFL;
                }
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[MSS];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Throttled before the lock is taken, so waiting for bandwidth never blocks
                    // onAck or deliver on this session.
                    speedLimiter.acquire(n);
                    synchronized (this) {
                        // Keep within the client's receive window.
                        while (!closed && ((ourSeq - clientAcked) & 0xFFFFFFFFL) + n > clientWindow) {
                            // For example, 64500 unacknowledged bytes plus a 1200-byte read exceed
                            // a 65535 window, so the thread waits until onAck or close notifies
                            // it, rechecking every 100 ms.
                            wait(100);
                        }
                        // A session closed while waiting drops the data it read.
                        if (closed) return;
                        send(ACK | PSH, buf, 0, n);
                        ourSeq = (ourSeq + n) & 0xFFFFFFFFL;
                    }
                }
                // End of stream from the proxy becomes a FIN; the session closes only once both
                // directions have finished.
                synchronized (this) {
                    if (closed) return;
                    send(FIN | ACK, null, 0, 0);
                    // The FIN consumes one sequence number.
                    ourSeq = (ourSeq + 1) & 0xFFFFFFFFL;
                    finSent = true;
                    if (finReceived) close();
                }
            } catch (Exception e) {
                // Any failure, including a refused SOCKS reply or a connect timeout, resets the
                // client connection once; a session that is already closed stays silent.
                synchronized (this) {
                    if (!closed) {
                        Log.w(TAG, "TCP " + key + " failed: " + e.getMessage());
                        try { send(RST | ACK, null, 0, 0); } catch (IOException ignored) {}
                        close();
                    }
                }
            }
        }

        /** SOCKS5 greeting without authentication, then CONNECT to the IPv4 destination. */
        private void socksConnect(InputStream rawIn, OutputStream out) throws IOException {
            DataInputStream in = new DataInputStream(rawIn);
            // SOCKS version 5, one method offered, method 0 (no authentication).
            out.write(new byte[]{5, 1, 0});
            byte[] choice = new byte[2];
            in.readFully(choice);
            // The reply's second byte is the chosen method, which must be 0.
            if (choice[1] != 0) throw new IOException("SOCKS auth method refused");
            // Version 5, command CONNECT, reserved 0, address type IPv4, four address bytes, then
            // the port high byte first; port 443 is sent as 0x01, 0xBB.
            out.write(new byte[]{5, 1, 0, 1, remoteIp[0], remoteIp[1], remoteIp[2], remoteIp[3],
                    (byte) (remotePort >> 8), (byte) remotePort});
            byte[] head = new byte[4];
            in.readFully(head);
            // The second byte of the reply is its status; anything but 0 ends the session.
            if (head[1] != 0) throw new IOException("SOCKS CONNECT failed, reply " + head[1]);
            // Skip the bound address (IPv4, domain or IPv6) and port.
            int addrLen = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
            // Two more bytes for the port; after this the stream carries only relayed data.
            in.readFully(new byte[addrLen + 2]);
        }

        /**
         * Records the client's latest acknowledgement and window and wakes the session thread
         * waiting in run.
         */
        synchronized void onAck(long ack, int window) {
            clientAcked = ack;
            clientWindow = window;
            notifyAll();
        }

        /**
         * Accepts a segment only when no earlier one is still being written, so at most one uplink
         * task per session runs and bytes reach the socket in order.
         */
        void onData(byte[] p, int off, int len, long seq, boolean fin) throws IOException {
            Socket sock;
            synchronized (this) {
                sock = socket;
                // Only in-order data is taken, one segment at a time; anything else is answered
                // with the ACK we expect.
                if (seq != clientSeq || sock == null || finReceived || writing) {
                    // The repeated ACK carries clientSeq, telling the client which byte is
                    // expected next.
                    send(ACK, null, 0, 0);
                    return;
                }
                // Claimed under the lock so a second segment arriving now is refused.
                writing = true;
            }
            // The reader reuses its buffer, so the payload is copied before it is handed on.
            final byte[] data = Arrays.copyOfRange(p, off, off + len);
            // The write runs on the pool because the throttle and the socket write may block, and
            // the TUN reader serves every session.
            uplink.execute(() -> {
                try {
                    deliver(sock, data, fin);
                } catch (IOException e) {
                    Log.w(TAG, "TCP " + key + " failed: " + e.getMessage());
                }
            });
        }

        /**
         * Writes the client's bytes to the proxy, then advances clientSeq and sends the ACK, so
         * the client sees the acknowledgement only after the socket write returns.
         */
        private void deliver(Socket sock, byte[] data, boolean fin) throws IOException {
            int len = data.length;
            // A bare FIN has no bytes to write and goes straight to the acknowledgement.
            if (len > 0) {
                speedLimiter.acquire(len);
                try {
                    sock.getOutputStream().write(data, 0, len);
                } catch (IOException e) {
                    synchronized (this) {
                        // Cleared before the reset so the flag never stays set on a dead session.
                        writing = false;
                        send(RST | ACK, null, 0, 0);
                        close();
                    }
                    return;
                }
            }
            synchronized (this) {
                writing = false;
                // The FIN takes one sequence number: 100 bytes with FIN at clientSeq 5000 move it
                // to 5101.
                clientSeq = (clientSeq + len + (fin ? 1 : 0)) & 0xFFFFFFFFL;
                send(ACK, null, 0, 0);
                if (fin) {
                    finReceived = true;
                    // Half-closes the proxy socket so the far side sees end of stream while its
                    // data can still flow back.
                    try { sock.shutdownOutput(); } catch (IOException ignored) {}
                    // Closes only once both FINs have been exchanged.
                    if (finSent) close();
                }
            }
        }

        synchronized void close() {
            closed = true;
            // Removes the entry only if the map still holds this session, so a newer session on
            // the same pair stays.
            sessions.remove(key, this);
            // Wakes run out of its window wait so it sees closed and returns.
            notifyAll();
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        }

        /** Writes one IPv4/TCP packet from the remote end to the client into the TUN. */
        void send(int flags, byte[] data, int off, int len) throws IOException {
            // A 20-byte IP header plus a 20-byte TCP header with no options; a 1200-byte payload
            // gives 1240 bytes.
            byte[] pkt = new byte[40 + len];
            // Version 4 with a header length of 5 words.
            pkt[0] = 0x45;
            pkt[2] = (byte) (pkt.length >> 8);
            pkt[3] = (byte) pkt.length;
            pkt[6] = 0x40; // don't fragment
            pkt[8] = 64;   // TTL
            pkt[9] = 6;    // TCP
            System.arraycopy(remoteIp, 0, pkt, 12, 4);
            System.arraycopy(clientIp, 0, pkt, 16, 4);
            // Summed while the checksum field is still zero, as the IPv4 header checksum requires.
            int ipSum = TcpIpHelper.calculateChecksum(pkt, 0, 20);
            pkt[10] = (byte) (ipSum >> 8);
            pkt[11] = (byte) ipSum;

            put16(pkt, 20, remotePort);
            put16(pkt, 22, clientPort);
            // High and low halves of the sequence; put16 keeps only the low 16 bits of each value.
            put16(pkt, 24, (int) (ourSeq >> 16));
            put16(pkt, 26, (int) ourSeq);
            put16(pkt, 28, (int) (clientSeq >> 16));
            put16(pkt, 30, (int) clientSeq);
            pkt[32] = 0x50; // header length 20
            pkt[33] = (byte) flags;
            // Advertises a fixed 65535-byte window to the client.
            put16(pkt, 34, 65535);
            if (len > 0) System.arraycopy(data, off, pkt, 40, len);
            // Computed after the payload is copied in, since it covers the segment from offset 20
            // together with both addresses.
            int tcpSum = TcpIpHelper.calculateTcpChecksum(remoteIp, clientIp, pkt, 20, 20 + len);
            pkt[36] = (byte) (tcpSum >> 8);
            pkt[37] = (byte) tcpSum;

            // Locks the forwarder, not the session, because all sessions share one TUN stream and
            // whole packets must not interleave.
            synchronized (TunToSocksForwarder.this) {
                tunOut.write(pkt);
            }
            // rx counts whole packets including their headers.
            rxPackets.incrementAndGet();
            rxBytes.addAndGet(pkt.length);
        }
    }

    private static void put16(byte[] b, int off, int v) {
        // Writes the low 16 bits big-endian; higher bits are dropped.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
