/*
 * Measures reachability as the time a TCP connect to host:port takes, returning milliseconds or -1
 * on any IOException. pingWithRetry repeats this with a growing pause between failed attempts.
 */
package com.taldelio.app.utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PingHelper {


    /**
     * Wysyła pingi do serwera z retry
     */
    public static int pingWithRetry(String host, int port, int timeout, int retries) {
        int lastPing = -1;

        // With zero or fewer retries the loop never runs and -1 is returned. There is no sleep
        // after the final attempt.
        for (int i = 0; i < retries; i++) {
            lastPing = ping(host, port, timeout);
            if (lastPing != -1) {
                return lastPing;
            }
            if (i < retries - 1) {
                try {
                    Thread.sleep(700L * (i + 1)); // 700ms, 1400ms, 2100ms...
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops retrying; the last result, -1, is
                    // returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return lastPing;
    }

    /**
     * Wysyła pings do serwera
     */
    public static int ping(String host, int port, int timeout) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            Log.d("PingHelper", "Pinging " + host + ":" + port);
            // The timeout bounds only the connect. The socket is closed by try-with-resources
            // right after timing.
            socket.connect(new InetSocketAddress(host, port), timeout);
            int duration = (int) (System.currentTimeMillis() - start);
            Log.d("PingHelper", "Ping success " + host + ": " + duration + "ms");
            return duration;
        } catch (IOException e) {
            Log.e("PingHelper", "Ping failed " + host + ": " + e.getMessage());
            return -1;
        }
    }
}
