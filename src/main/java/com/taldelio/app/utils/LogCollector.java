/*
 * Builds one plain-text diagnostic report in memory and writes it to a file in the app's cache
 * directory, returning that file so a caller can share it and later hand it to deleteLogFile.
 * collectLogs drives the whole flow: it writes a header of device and app facts, then calls the
 * helpers in a fixed order, each appending its own section to the one shared StringBuilder. Most
 * helpers catch their own exceptions and write an error line instead, so one failing probe leaves
 * the rest of the report intact. The public IP check and the connectivity test ask the VPN service
 * singleton whether it is connected and, if so, send their HTTP requests through a local SOCKS
 * proxy, so the numbers describe the tunnel rather than the raw line. Filtered logcat and the
 * crash buffer are read last from child processes. Because the work includes blocking network
 * calls and sleeps, callers must run it off the UI thread.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.taldelio.app.models.Server;
import com.taldelio.app.vpn.TaldeLioService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Collects application logs for debugging purposes.
 * Generates a log file containing device info, app info, and logcat output.
 */
public class LogCollector {
    private static final String TAG = "LogCollector";
    /**
     * Used twice: passed to logcat as the -t count and reused as a cap in the reader loop, so at
     * most 20000 filtered logcat lines reach the report.
     */
    private static final int MAX_LOG_LINES = 20000;

    // Connect/read timeout for the connectivity test, direct IP check and throughput probe.
    private static final int CONNECTIVITY_TEST_TIMEOUT_MS = 20000;
    // Local SOCKS5 port used to send requests through the VPN tunnel.
    private static final int LOCAL_SOCKS_PORT = 10808;
    // Throughput probe download size.
    private static final int THROUGHPUT_PROBE_BYTES = 2 * 1024 * 1024;

    /**
     * Collect logs and save to a timestamped file
     * @param context Application context
     * @param userEmail Email of the logged-in user (for identification)
     * @return File object of the created log file, or null on failure
     */
    public static File collectLogs(Context context, String userEmail) {
        // Stays null unless every step succeeds; every failure path below returns null rather than
        // this reference.
        File logFile = null;
        // Every section is held here until a single write at the end, so a large logcat dump lives
        // in memory, which is why OutOfMemoryError is caught below.
        StringBuilder logContent = new StringBuilder();

        // Any exception escaping the steps below, including those not caught inside a helper, ends
        // in one of the catch blocks and makes the method return null.
        try {
            // Generate filename: log_yyyyMMdd_HHmmss_email_version.txt
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String timestamp = dateFormat.format(new Date());
            String version = getAppVersion(context);
            String safeEmail = userEmail.replaceAll("[@.]", "_"); // Replace @ and . with _
            // Produces a name such as log_<timestamp>_user_example_com_<version>.txt; the version
            // may be "unknown" when getAppVersion fails.
            String filename = String.format("log_%s_%s_%s.txt", timestamp, safeEmail, version);

            //  Create log file in cache directory
            File cacheDir = context.getCacheDir();
            // Only a File object is created here; nothing touches the disk until the FileWriter at
            // the end.
            logFile = new File(cacheDir, filename);

            // 1. Add header with device and app info
            logContent.append("=== Northwind App Log ===\n");
            // A second new Date is taken here, so the header time can differ by a second from the
            // timestamp in the file name.
            logContent.append("Date: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n");
            logContent.append("Email: ").append(userEmail).append("\n");
            logContent.append("App Version: ").append(version).append("\n");
            logContent.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            logContent.append("Android Version: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            // The fingerprint pins the exact system build, which the model and release number
            // alone do not.
            logContent.append("Build: ").append(Build.FINGERPRINT).append("\n");

            // 2. Add network connectivity information
            addNetworkInfo(context, logContent);

            // 2b. Add carrier information for ISP-specific debugging
            addCarrierInfo(context, logContent);

            // 2c. Add VPN connection status and active server
            addVpnStatus(context, logContent);

            // 2d. Add public IP address
            addPublicIpAddress(logContent);

            // 2e. Add connectivity test and throughput probe
            addYouTubeConnectivityTest(logContent);

            // 3. Add startup log
            addStartupLog(logContent);

            // Closes the summary block; every helper section has already been appended above this
            // marker, and raw logcat follows it.
            logContent.append("=========================\n\n");

            // 4. Collect all app-relevant logs using logcat
            // Includes: VlessConnection, Tun2Socks, VPN, Carrier, Network, HTTP, Fragment lifecycles
            Process logcatProcess = null;
            // Declared outside the inner try so the finally block can close the reader and kill
            // the process on every path.
            BufferedReader bufferedReader = null;

            try {
                // -d dumps the current buffer and exits instead of streaming, which lets the read
                // loop reach end of stream; -v threadtime prefixes each line with date, time, pid
                // and tid; -t keeps the last MAX_LOG_LINES lines; each "Tag:V" spec admits every
                // priority of that tag, and the wildcard specs govern all other tags.
                logcatProcess = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-v", "threadtime", "-t", String.valueOf(MAX_LOG_LINES),
                    // --- App logs ---
                    "VlessConnection:V","TaldeLioService:V","VpnService:V","Tun2SocksManager:V","TProxyService:V",
                    "VPN_DEBUG:V","CarrierDetector:V","NetworkMonitor:V","ConnectivityManager:V",
                    "MainActivity:V","HomeFragment:V","HelpFragment:V","SettingsFragment:V",
                    "DNSSettingsFragment:V","SecuritySettingsFragment:V","ServerListFragment:V",
                    "LoginActivity:V","RegisterActivity:V",
                    "AppPreferenceManager:V","UserManager:V","ServerManager:V",
                    "UpdateManager:V","UpdateChecker:V","ApiClient:V","LogCollector:V","StartupLogger:V",
                    // --- Network / HTTP layers ---
                    "OkHttp:V","Retrofit:V","RetrofitClient:V",
                    // --- Xray / proxy core ---
                    "Xray:V","libxray:V","xray.core:V","xray.app.dns:V","xray.app.router:V",
                    "xray.proxy:V","xray.transport:V",
                    // --- Native Go VPN Logs ---
                    "GoLog:V",
                    // --- Native / Tun2Socks tags ---
                    "Go:V","libc:V","DEBUG:V","libgojni:V",
                    "hev-socks5-tunnel:V","hev-socks5:V","sockstun:V","TProxyService:V",
                    // --- Errors and warnings from other tags, silence the rest ---
                    "*:E","*:W","*:S"
                });

                if (logcatProcess != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                    String line;
                    int lineCount = 0;

                    // Stops at end of stream or after MAX_LOG_LINES lines, whichever comes first.
                    while ((line = bufferedReader.readLine()) != null && lineCount < MAX_LOG_LINES) {
                        logContent.append(line).append("\n");
                        lineCount++;
                    }

                    // Timeout to prevent indefinite blocking
                    boolean finished = logcatProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
                    // waitFor is called only after draining the output, since logcat blocked on a
                    // full pipe could not exit; if the loop stopped at the line cap with output
                    // still pending, logcat can stay blocked and is killed here after 10 seconds.
                    if (!finished) {
                        Log.w(TAG, "Logcat process timeout after 10 seconds, destroying process");
                        logcatProcess.destroy();
                    }
                }

            } catch (Exception e) {
                // A logcat failure is logged and written into the report, and collection continues
                // with the crash buffer instead of aborting.
                Log.e(TAG, "Error executing logcat: " + e.getMessage());
                logContent.append("\n[ERROR] Failed to collect logcat: ").append(e.getMessage()).append("\n");
            } finally {
                // Guaranteed cleanup
                if (bufferedReader != null) {
                    try {
                        // The reader is closed before the process is destroyed; destroy on an
                        // already exited process has no effect, so running it on every path is
                        // harmless.
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing buffered reader: " + e.getMessage());
                    }
                }
                if (logcatProcess != null) {
                    try {
                        logcatProcess.destroy();
                    } catch (Exception e) {
                        Log.e(TAG, "Error destroying process: " + e.getMessage());
                    }
                }
            }

            // Collect crash buffer separately
            logContent.append("\n--------- crash buffer (previous crashes) ---------\n");
            // A separate process is needed because -b crash selects a different ring buffer from
            // the one read above.
            Process crashProcess = null;
            BufferedReader crashReader = null;
            
            try {
                // Collect crash buffer specifically
                crashProcess = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-b", "crash", "-d", "-v", "threadtime"
                });
                
                // No -t limit is passed for this buffer; the 500-line cap below is applied only on
                // the reading side.
                crashReader = new BufferedReader(new InputStreamReader(crashProcess.getInputStream()));
                String line;
                int crashLineCount = 0;
                final int MAX_CRASH_LINES = 500; // Limit crash buffer to 500 lines
                
                while ((line = crashReader.readLine()) != null && crashLineCount < MAX_CRASH_LINES) {
                    logContent.append(line).append("\n");
                    crashLineCount++;
                }
                
                // Zero lines means logcat produced no output for the crash buffer, which the
                // report states explicitly rather than leaving the section blank.
                if (crashLineCount == 0) {
                    logContent.append("(crash buffer empty - no crashes recorded)\n");
                }
                
                // Same ordering rule as above: drain first, then wait up to 5 seconds and kill the
                // process if it has not exited.
                boolean finished = crashProcess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
                if (!finished) {
                    crashProcess.destroy();
                }
                
            } catch (Exception e) {
                // Crash buffer may not be accessible on some devices
                logContent.append("[ERROR] Failed to read crash buffer: ").append(e.getMessage()).append("\n");
            } finally {
                if (crashReader != null) {
                    try {
                        crashReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                if (crashProcess != null) {
                    try {
                        crashProcess.destroy();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }

            // Write all content to file
            FileWriter writer = new FileWriter(logFile);
            // An IOException from creating or writing the file is caught below and yields null, so
            // callers receive the file only after the whole text was written.
            writer.write(logContent.toString());
            writer.close();

            Log.d(TAG, "Logs collected successfully: " + logFile.getAbsolutePath());
            // Ownership of the file passes to the caller, who is expected to remove it with
            // deleteLogFile once it is no longer needed.
            return logFile;

        } catch (OutOfMemoryError e) {
            //   OOM protection - graceful failure instead of crash
            Log.e(TAG, "OutOfMemoryError while collecting logs: " + e.getMessage());
            // Only OutOfMemoryError is caught among Errors; any other Error still propagates to
            // the caller.
            return null; // Return null to indicate failure gracefully
        } catch (IOException e) {
            Log.e(TAG, "IOException while collecting logs: " + e.getMessage(), e);
            return null;
        } catch (Exception e) {
            // Catches runtime failures such as the NullPointerException from a null email, keeping
            // the contract that failure always means a null return.
            Log.e(TAG, "Unexpected error while collecting logs: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Get application version name
     */
    private static String getAppVersion(Context context) {
        try {
            // Flags 0 requests no extra package data; only versionName is read.
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get app version", e);
            // The string "unknown" then appears in both the file name and the header in place of a
            // version.
            return "unknown";
        }
    }

    /**
     * Add network connectivity information to log
     */
    private static void addNetworkInfo(Context context, StringBuilder logContent) {
        try {
            android.net.ConnectivityManager connectivityManager = 
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // A null manager appends nothing at all, not even a placeholder line.
            if (connectivityManager != null) {
                android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                
                // A null active network means the device currently has no default network, which
                // is reported as a single line.
                if (activeNetwork != null) {
                    logContent.append("Network Type: ").append(activeNetwork.getTypeName()).append("\n");
                    logContent.append("Network Subtype: ").append(activeNetwork.getSubtypeName()).append("\n");
                    logContent.append("Network Connected: ").append(activeNetwork.isConnected()).append("\n");
                    logContent.append("Network Available: ").append(activeNetwork.isAvailable()).append("\n");
                } else {
                    logContent.append("Network: No active network\n");
                }
            }
        } catch (Exception e) {
            // Any exception from the connectivity queries becomes one error line, so the header
            // continues with carrier info.
            logContent.append("Network Info Error: ").append(e.getMessage()).append("\n");
        }
    }

    /**
     * Add VPN connection status, active server info, and connection duration
     */
    private static void addVpnStatus(Context context, StringBuilder logContent) {
        try {
            logContent.append("\n--- VPN Status ---\n");

            // Get VPN service instance
            TaldeLioService vpnService = TaldeLioService.getInstance();

            // 1. VPN Connection Status
            if (vpnService != null) {
                // A null singleton is reported as Unknown rather than Disconnected, keeping
                // "service absent" distinguishable from "service idle".
                boolean isConnected = vpnService.isConnected();
                logContent.append("VPN Status: ").append(isConnected ? "Connected" : "Disconnected").append("\n");
            } else {
                logContent.append("VPN Status: Unknown (service not initialized)\n");
            }

            // 2. Active Server Information
            if (vpnService != null) {
                // The server block is read only from the live service; a null server means the
                // service exists but holds no active server.
                Server currentServer = vpnService.getCurrentServer();
                if (currentServer != null) {
                    logContent.append("VPN Server: ").append(currentServer.getName()).append("\n");
                    logContent.append("Server IP: ").append(currentServer.getHost())
                            .append(":").append(currentServer.getPort()).append("\n");
                    logContent.append("Server Protocol: ").append(currentServer.getDisplayProtocol()).append("\n");
                    logContent.append("Server Type: ").append(currentServer.isPremium() ? "Premium" : "Free").append("\n");
                } else {
                    logContent.append("VPN Server: Not connected\n");
                }
            } else {
                logContent.append("VPN Server: Service not available\n");
            }

            // 3. Connection Duration
            SharedPreferences prefs = context.getSharedPreferences("TaldeLio_VPN_Prefs", Context.MODE_PRIVATE);
            // A stored value of 0, the default when the key is missing, means no start time and
            // the duration line is left out entirely.
            long connectionStartTime = prefs.getLong("connection_start_time", 0);
            if (connectionStartTime > 0) {
                // Example: a start time 125000 ms ago gives 125000 / 60000 = 2 minutes and (125000
                // % 60000) / 1000 = 5 seconds, printed as "2m 5s".
                long connectionDuration = System.currentTimeMillis() - connectionStartTime;
                long durationMinutes = connectionDuration / 60000;
                long durationSeconds = (connectionDuration % 60000) / 1000;
                logContent.append("Connection Duration: ").append(durationMinutes).append("m ")
                        .append(durationSeconds).append("s\n");
            }

            // Blank line separates this section from the public IP section that follows.
            logContent.append("\n");

        } catch (Exception e) {
            // An exception partway through leaves the lines already appended in place, followed by
            // this error line.
            logContent.append("VPN Status Error: ").append(e.getMessage()).append("\n\n");
        }
    }

    /**
     * Fetch and add public IP address
     * When VPN is connected, fetches IP THROUGH the VPN tunnel to prove it's working correctly
     */
    private static void addPublicIpAddress(StringBuilder logContent) {
        logContent.append("\n--- Public IP Address ---\n");
        
        // Sources are tried in this order; the first one that answers 200 with a non-empty first
        // line wins and ends the method.
        String[] ipCheckUrls = {
            "https://api4.ipify.org",
            "https://ipv4.icanhazip.com",
            "https://ipv4bot.whatismyipaddress.com"
        };

        // If VPN is connected, fetch IP THROUGH VPN tunnel to show VPN is working
        TaldeLioService vpnService = TaldeLioService.getInstance();
        // The tunnel path runs only when the singleton exists and reports a connection; otherwise
        // execution goes straight to the direct fallback.
        if (vpnService != null && vpnService.isConnected()) {
            // Requests sent to this local SOCKS port leave through the tunnel, so the address
            // returned is the tunnel's exit address.
            Proxy vpnProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT));
            
            for (String urlString : ipCheckUrls) {
                // Up to three attempts per URL, but only a SocketTimeoutException leads to a
                // retry; a non-200 answer, an empty body or any other exception breaks out to the
                // next URL.
                for (int retry = 0; retry <= 2; retry++) {
                    try {
                        URL url = new URL(urlString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection(vpnProxy);
                        connection.setRequestMethod("GET");
                        // This path uses a fixed 30-second timeout instead of
                        // CONNECTIVITY_TEST_TIMEOUT_MS.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                            // Only the first line of the body is read, since these services answer
                            // with the bare address.
                            String publicIp = reader.readLine();
                            reader.close();
                            connection.disconnect();
                            
                            if (publicIp != null && !publicIp.isEmpty()) {
                                logContent.append("Public IP: ").append(publicIp.trim()).append("\n");
                                logContent.append("IP Check Source: ").append(urlString).append(" (via VPN proxy)\n");
                                logContent.append("\n");
                                // Returning here skips the direct fallback entirely, so a
                                // successful tunnel check yields exactly one Public IP line.
                                return;
                            }
                        }
                        connection.disconnect();
                        // Reached after a non-200 code or an empty first line; both move on to the
                        // next source without retrying.
                        break;
                        
                    } catch (java.net.SocketTimeoutException e) {
                        if (retry < 2) {
                            int nextRetry = retry + 1;
                            // Backoff doubles per attempt: retry 0 sleeps 500 ms, retry 1 sleeps
                            // 1000 ms, and at retry 2 no sleep happens and the loop ends.
                            long backoff = (long) (500 * Math.pow(2, retry));
                            Log.w(TAG, "IP check timeout for " + urlString + " (attempt " + nextRetry + "/2), retrying in " + backoff + "ms");
                            try {
                                Thread.sleep(backoff);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag so callers can still see it, then
                                // stops retrying this URL.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            Log.w(TAG, "IP check failed for " + urlString + " after 2 retries (timeout)");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "IP check error for " + urlString + ": " + e.getMessage());
                        break;
                    }
                }
            }
            
            // Printed after every tunnel source has failed for any reason; execution then
            // continues into the direct fallback below, so a connected but failing tunnel can
            // produce both this line and a direct result.
            logContent.append("Public IP: Unable to retrieve via VPN proxy (all sources timed out)\n");
        }
        
        // Fallback: try direct connection
        try {
            // Same source order and retry rules as the tunnel path, but over a default connection
            // with the 20-second timeout.
            for (String urlString : ipCheckUrls) {
                for (int retry = 0; retry <= 2; retry++) {
                    try {
                        URL url = new URL(urlString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout((int) CONNECTIVITY_TEST_TIMEOUT_MS);
                        connection.setReadTimeout((int) CONNECTIVITY_TEST_TIMEOUT_MS);
                        
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                            String publicIp = reader.readLine();
                            reader.close();
                            connection.disconnect();
                            
                            if (publicIp != null && !publicIp.isEmpty()) {
                                logContent.append("Public IP: ").append(publicIp.trim()).append("\n");
                                logContent.append("IP Check Source: ").append(urlString).append(" (direct)\n");
                                logContent.append("\n");
                                return;
                            }
                        }
                        connection.disconnect();
                        break;
                        
                    } catch (java.net.SocketTimeoutException e) {
                        if (retry < 2) {
                            int nextRetry = retry + 1;
                            long backoff = (long) (500 * Math.pow(2, retry));
                            Log.w(TAG, "Direct IP check timeout for " + urlString + " (attempt " + nextRetry + "/2), retrying in " + backoff + "ms");
                            try {
                                Thread.sleep(backoff);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            Log.w(TAG, "Direct IP check failed for " + urlString + " after 2 retries");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Direct IP check error for " + urlString + ": " + e.getMessage());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The inner catches handle each attempt, so this outer catch only covers anything
            // thrown outside them.
            logContent.append("Public IP: Unable to retrieve (" + e.getMessage() + ")\n");
        }
        
        // If every direct attempt fails, no Public IP line is written by the fallback; the section
        // ends with only this blank line.
        logContent.append("\n");
    }

    /**
     * Test connectivity to well-known sites and the service's own domains.
     * When VPN is connected, tests THROUGH the VPN tunnel (via SOCKS5) for accurate results.
     */
    private static void addYouTubeConnectivityTest(StringBuilder logContent) {
        // Determine whether to test through VPN tunnel or direct
        TaldeLioService vpnService = TaldeLioService.getInstance();
        // Decided once, so every URL test and the throughput probe use the same path even if the
        // VPN state changes mid-run.
        boolean vpnEnabled = vpnService != null && vpnService.isConnected();
        // Proxy.NO_PROXY makes openConnection bypass any proxy selection and connect directly.
        Proxy proxy = vpnEnabled
                ? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", LOCAL_SOCKS_PORT))
                : Proxy.NO_PROXY;

        logContent.append("\n--- Connectivity Test ---\n");
        if (vpnEnabled) {
            logContent.append("Path: THROUGH VPN TUNNEL (SOCKS5 127.0.0.1:").append(LOCAL_SOCKS_PORT).append(")\n");
            logContent.append("These numbers describe the Northwind tunnel.\n\n");
        } else {
            logContent.append("Path: DIRECT (VPN not connected)\n");
            logContent.append("These numbers describe the user's own ISP line, NOT our service.\n");
            logContent.append("In a restricted region, failures here are expected.\n\n");
        }

        // Test well-known sites and the service's own domains (through proxy when VPN is on)
        String[] testUrls = {
            "https://www.microsoft.com",
            "https://www.apple.com",
            "https://northwind-vpn.example",
            "https://northwind-vpn-net.example",
            "https://northwind-vpn-org.example"
        };

        // For each URL a local DNS lookup is logged first, then a timed HEAD request; a failure in
        // one URL is recorded and the loop moves on.
        for (String urlString : testUrls) {
            // The full URL, scheme included, is printed as the heading for each entry.
            String domain = urlString;
            logContent.append(domain).append(":\n");
            
            try {
                // Resolve domain to IP addresses (local DNS)
                long dnsStartTime = System.currentTimeMillis();
                URL url = new URL(urlString);
                String host = url.getHost();
                
                try {
                    // Resolution uses InetAddress on the device rather than the proxy, which is
                    // why the line is labeled local even when the tunnel is active.
                    java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(host);
                    StringBuilder ipList = new StringBuilder();
                    for (java.net.InetAddress addr : addresses) {
                        if (ipList.length() > 0) ipList.append(", ");
                        ipList.append(addr.getHostAddress());
                    }
                    long dnsTime = System.currentTimeMillis() - dnsStartTime;
                    logContent.append("  DNS (local): ").append(ipList.toString()).append(" (").append(dnsTime).append("ms)\n");
                } catch (Exception dnsEx) {
                    // A DNS failure here is recorded but does not skip the HTTP check that
                    // follows.
                    logContent.append("  DNS (local) FAILED: ").append(dnsEx.getMessage()).append("\n");
                }

                // HTTP connectivity check (through proxy if VPN is on)
                long startTime = System.currentTimeMillis();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
                // HEAD fetches only the status and headers, so the measured time reflects
                // connection setup and the server's reply rather than a page download.
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout((int) CONNECTIVITY_TEST_TIMEOUT_MS);
                connection.setReadTimeout((int) CONNECTIVITY_TEST_TIMEOUT_MS);
                // getResponseCode then reports the final status after any redirects
                // HttpURLConnection follows, and the measured time includes them.
                connection.setInstanceFollowRedirects(true);
                
                // This call opens the connection, so connect and read timeouts surface here as
                // SocketTimeoutException.
                int responseCode = connection.getResponseCode();
                long responseTime = System.currentTimeMillis() - startTime;
                
                // Any 2xx or 3xx counts as OK; for example a 301 that was not followed reads OK,
                // while 403 reads FAILED.
                String statusText = (responseCode >= 200 && responseCode < 400) ? "OK" : "FAILED";
                logContent.append("  Status: ").append(responseCode).append(" (").append(statusText).append(")\n");
                logContent.append("  Response Time: ").append(responseTime).append(" ms");
                
                // Example: 1200 ms is not below 500 but is below 1500, so it is labeled Good; 3000
                // ms or more is Very Slow.
                if (responseTime < 500) {
                    logContent.append(" (Excellent)");
                } else if (responseTime < 1500) {
                    logContent.append(" (Good)");
                } else if (responseTime < 3000) {
                    logContent.append(" (Slow)");
                } else {
                    logContent.append(" (Very Slow)");
                }
                logContent.append("\n");
                
                connection.disconnect();
                
            } catch (java.net.SocketTimeoutException e) {
                // Prints ">20s" for the 20000 ms timeout. SocketTimeoutException and
                // UnknownHostException are subclasses of IOException, so their catches must stay
                // ahead of the IOException catch.
                logContent.append("  TIMEOUT (>").append((int) CONNECTIVITY_TEST_TIMEOUT_MS / 1000).append("s)\n");
            } catch (java.net.UnknownHostException e) {
                logContent.append("  DNS FAILED (Cannot resolve)\n");
            } catch (java.io.IOException e) {
                // Any other I/O failure, such as a refused connection or a TLS error, is reported
                // with its message.
                logContent.append("  CONNECTION FAILED (").append(e.getMessage()).append(")\n");
            } catch (Exception e) {
                logContent.append("  ERROR (").append(e.getMessage()).append(")\n");
            }
        }
        
        // Throughput probe: downloads a fixed amount of data and reports measured Mbps
        addThroughputProbe(logContent, proxy, vpnEnabled);
        
        // Closes the section after the throughput probe has appended its own lines.
        logContent.append("\n");
    }

    /**
     * Downloads up to THROUGHPUT_PROBE_BYTES from a public speed-test URL
     * through the same proxy path as the connectivity test above (or direct,
     * when no VPN) and reports measured throughput in Mbps.
     */
    private static void addThroughputProbe(StringBuilder logContent, Proxy proxy, boolean vpnEnabled) {
        // 2 * 1024 * 1024 / (1024 * 1024) = 2, so the heading reads "2MB download".
        logContent.append("\nThroughput probe (").append(THROUGHPUT_PROBE_BYTES / (1024 * 1024)).append("MB download, ")
                .append(vpnEnabled ? "via tunnel" : "direct").append("):\n");

        HttpURLConnection probeConn = null;
        InputStream probeStream = null;
        try {
            // The endpoint is asked for exactly THROUGHPUT_PROBE_BYTES bytes, so a complete
            // download equals that count.
            URL url = new URL("https://speed.cloudflare.com/__down?bytes=" + THROUGHPUT_PROBE_BYTES);
            probeConn = (HttpURLConnection) url.openConnection(proxy);
            probeConn.setRequestMethod("GET");
            probeConn.setConnectTimeout(CONNECTIVITY_TEST_TIMEOUT_MS);
            probeConn.setReadTimeout(CONNECTIVITY_TEST_TIMEOUT_MS);

            int code = probeConn.getResponseCode();
            // Any status other than 200 ends the probe early; the finally block still disconnects.
            if (code != 200) {
                logContent.append("  Probe unavailable (HTTP ").append(code).append(")\n");
                return;
            }

            probeStream = probeConn.getInputStream();
            // Reads in 16 KiB chunks; only the byte count is kept and the data is discarded.
            byte[] buffer = new byte[16 * 1024];
            long totalRead = 0;
            long startTime = System.currentTimeMillis();
            // A wall-clock cap on the whole read phase, separate from the per-read timeout; it is
            // checked only after each read, so one slow read can run past it.
            long deadline = startTime + CONNECTIVITY_TEST_TIMEOUT_MS;
            int n;

            // Ends at end of stream or once the deadline has passed.
            while ((n = probeStream.read(buffer)) != -1) {
                totalRead += n;
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
            }

            // Clamping to 1 ms keeps the division below from dividing by zero on an instant
            // download.
            long elapsedMs = Math.max(1, System.currentTimeMillis() - startTime);
            // Example: 2,097,152 bytes in 4000 ms gives 16,777,216 bits / 4 s / 1,000,000 ≈ 4.19
            // Mbps; rates are decimal megabits while the MB figure below is binary.
            double mbps = ((double) totalRead * 8.0) / (elapsedMs / 1000.0) / 1_000_000.0;

            // The truncated note appears whenever fewer bytes than requested arrived, which
            // includes a deadline break or an early end of stream.
            logContent.append(String.format(Locale.US,
                    "  Downloaded %.2f MB in %.1f s = %.2f Mbps%s\n",
                    totalRead / (1024.0 * 1024.0),
                    elapsedMs / 1000.0,
                    mbps,
                    totalRead < THROUGHPUT_PROBE_BYTES ? " (truncated by timeout)" : ""));

            // A verdict is given only for the tunnel path; for example 4.19 Mbps is at least 3.0
            // and reads HEALTHY, 1.0 reads SLOW, 0.3 reads SEVERELY DEGRADED.
            if (vpnEnabled) {
                if (mbps < 0.5) {
                    logContent.append("  VERDICT: SEVERELY DEGRADED \u2014 investigate forwarder/server\n");
                } else if (mbps < 3.0) {
                    logContent.append("  VERDICT: SLOW\n");
                } else {
                    logContent.append("  VERDICT: HEALTHY\n");
                }
            }
        } catch (Exception e) {
            // Failures before or during the download, including a read timeout, are reported as a
            // single line.
            logContent.append("  Probe failed: ").append(e.getMessage()).append("\n");
        } finally {
            // Closes the stream and disconnects on every path, including the early return for a
            // non-200 status.
            if (probeStream != null) {
                try {
                    probeStream.close();
                } catch (IOException ignored) {
                }
            }
            if (probeConn != null) {
                probeConn.disconnect();
            }
        }
    }

    /**
     * Add carrier/ISP information to log for ISP-specific debugging
     */
    private static void addCarrierInfo(Context context, StringBuilder logContent) {
        try {
            android.telephony.TelephonyManager telephonyManager = 
                (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // A null manager, as on devices without telephony, leaves the carrier lines out
            // entirely.
            if (telephonyManager != null) {
                String operatorName = telephonyManager.getNetworkOperatorName();
                // The network operator string is the numeric MCC plus MNC code, unlike the display
                // names read around it.
                String networkOperator = telephonyManager.getNetworkOperator();
                String simOperatorName = telephonyManager.getSimOperatorName();
                
                logContent.append("Carrier: ").append(operatorName).append("\n");
                logContent.append("Carrier Code: ").append(networkOperator).append("\n");
                logContent.append("SIM Operator: ").append(simOperatorName).append("\n");
                
                // Add network type (LTE, 3G, etc.)
                int networkType = telephonyManager.getNetworkType();
                // The raw integer constant is written without translation to a name such as LTE.
                logContent.append("Network Type Code: ").append(networkType).append("\n");
            }
        } catch (Exception e) {
            // If a later call throws, for instance the network type query, the carrier lines
            // already appended stay in the report above this error line.
            logContent.append("Carrier Info Error: ").append(e.getMessage()).append("\n");
        }
    }

    /**
     * Add startup log from StartupLogger
     */
    private static void addStartupLog(StringBuilder logContent) {
        logContent.append("\n--- Startup Log ---\n");
        
        try {
            // Get last 500 lines from StartupLogger
            String startupLog = StartupLogger.getRecentLogs(500);
            
            // A null or empty result gets a placeholder line instead of empty markers.
            if (startupLog != null && !startupLog.isEmpty()) {
                logContent.append("=== Startup Log (startup_log.txt) ===\n");
                // Appended as-is with no added newline, so the end marker starts on its own line
                // only if the text ends with one.
                logContent.append(startupLog);
                logContent.append("=== End Startup Log ===\n");
            } else {
                logContent.append("Startup log not available or empty\n");
            }
        } catch (Exception e) {
            logContent.append("Error reading startup log: ").append(e.getMessage()).append("\n");
        }
        
        // Blank line separates this section from the closing header marker in collectLogs.
        logContent.append("\n");
    }

    /**
     * Delete a log file
     * @param logFile File to delete
     */
    public static void deleteLogFile(File logFile) {
        // A null reference or a file that no longer exists is a silent no-op.
        if (logFile != null && logFile.exists()) {
            // A false return from delete is only logged; the caller is not told whether deletion
            // succeeded.
            if (logFile.delete()) {
                Log.d(TAG, "Log file deleted: " + logFile.getName());
            } else {
                Log.w(TAG, "Failed to delete log file: " + logFile.getName());
            }
        }
    }
}
