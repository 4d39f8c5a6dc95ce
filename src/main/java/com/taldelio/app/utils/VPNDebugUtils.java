/*
 * Writes diagnostic details for UDP traffic on a `DatagramChannel` to logcat. It can dump the
 * settings of the underlying socket, print a packet as hex and, if it looks like text, as a
 * string, and poll a channel until one datagram arrives or a timeout passes. `monitorResponse`
 * hands what it receives to `logPacketInfo`. The methods only log and keep no state.
 */
package com.taldelio.app.utils;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Debug tools for VPN/UDP connections
 * - Shows socket details
 * - Logs packet contents
 * - Monitors response times
 * - Helps find connection problems
 */
public class VPNDebugUtils {
    private static final String TAG = "VPNDebugUtils";

    // Shows detailed info about a UDP socket
    public static void logSocketInfo(DatagramChannel channel) {
        try {
            // The `DatagramSocket` view of the channel, used to read the socket options below.
            DatagramSocket socket = channel.socket();
            Log.i(TAG, "Socket Debug Info:");
            Log.i(TAG, "Local socket address: " + socket.getLocalSocketAddress());
            Log.i(TAG, "Remote socket address: " + socket.getRemoteSocketAddress());
            // An SO_TIMEOUT of 0 means reads wait with no time limit.
            Log.i(TAG, "Socket timeout: " + socket.getSoTimeout());
            Log.i(TAG, "Socket receive buffer size: " + socket.getReceiveBufferSize());
            Log.i(TAG, "Socket send buffer size: " + socket.getSendBufferSize());
            Log.i(TAG, "Socket reuse address: " + socket.getReuseAddress());
            Log.i(TAG, "Socket is connected: " + socket.isConnected());
            Log.i(TAG, "Socket is bound: " + socket.isBound());
            Log.i(TAG, "Socket is closed: " + socket.isClosed());
        } catch (Exception e) {
            Log.e(TAG, "Error getting socket info: " + e.getMessage(), e);
        }
    }

    // Shows packet contents in hex and text
    public static void logPacketInfo(String direction, byte[] packet, int length) {
        // Log first few bytes in hex
        StringBuilder hexDump = new StringBuilder();
        // Caps the hex dump at 50 bytes. For example, an 80-byte packet prints 50 hex pairs
        // followed by `...`.
        int bytesToShow = Math.min(length, 50);
        for (int i = 0; i < bytesToShow; i++) {
            // `%02X` applied to a negative byte prints its unsigned value, so `-1` is shown as
            // `FF`.
            hexDump.append(String.format("%02X ", packet[i]));
        }
        if (length > 50) {
            hexDump.append("...");
        }
        Log.i(TAG, direction + " packet: " + length + " bytes: " + hexDump.toString());

        // If packet looks like text, show that too
        boolean isPrintable = true;
        // Checks the whole length, not just the 50 bytes shown. Bytes of 128 and above are
        // negative in Java, so they also count as non-text, and so does a tab.
        for (int i = 0; i < length; i++) {
            if (packet[i] < 32 && packet[i] != '\n' && packet[i] != '\r') {
                isPrintable = false;
                break;
            }
        }
        if (isPrintable) {
            // Decodes with the platform default charset and trims whitespace, so a trailing
            // newline is not shown.
            String text = new String(packet, 0, length).trim();
            Log.i(TAG, direction + " packet as text: '" + text + "'");
        }
    }

    // Waits for a server response and logs it
    public static void monitorResponse(DatagramChannel channel, ByteBuffer buffer, int timeoutMillis) {
        try {
            ((Buffer) buffer).clear();
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < timeoutMillis) {
                try {
                    // On a non-blocking channel this returns 0 when no datagram is waiting, and
                    // the loop then sleeps and tries again.
                    int bytesRead = channel.read(buffer);
                    if (bytesRead > 0) {
                        ((Buffer) buffer).flip();
                        byte[] data = new byte[bytesRead];
                        buffer.get(data);
                        logPacketInfo("Received", data, bytesRead);
                        Log.i(TAG, "Response received after " + (System.currentTimeMillis() - startTime) + "ms");
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    // Got a socket timeout, keep waiting
                    Log.w(TAG, "Socket timeout after " + (System.currentTimeMillis() - startTime) + "ms");
                    // Retries at once without the 100 ms sleep.
                    continue;
                }
                // Polls every 100 ms, so the reported wait and the timeout are only accurate to
                // about that step.
                Thread.sleep(100);
            }
            Log.w(TAG, "No response received after " + timeoutMillis + "ms");
        } catch (Exception e) {
            Log.e(TAG, "Error monitoring response: " + e.getMessage(), e);
        }
    }
}
