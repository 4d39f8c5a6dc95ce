// Stand-in for the proxy cores (the VLESS core libxray.so and libhysteria.so), which are outside
// programs the app runs from nativeLibraryDir. It reads either config (the JSON VlessConnection writes,
// the YAML Hysteria2Connection writes), serves SOCKS5 without authentication on the address that the
// config names, and relays each CONNECT directly, to loopback destinations only.
// install() puts a launcher for it under each core's file name into the app's nativeLibraryDir.
package com.taldelio.stubs;

import android.content.pm.ApplicationInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike a real core it never reaches the server its config names. It takes only the first
 * inbound's listen and port from JSON, or the first indented listen line from YAML, and ignores
 * every other setting.
 */
public class ProxyCoreStub {

    /** Core file names the app runs from nativeLibraryDir. */
    private static final String[] CORE_NAMES = {"libxray.so", "libhysteria.so"};

    /**
     * Writes a shell launcher that runs this class in a new JVM under each core's name into the
     * app's nativeLibraryDir (a temporary folder when Robolectric leaves it unset).
     */
    public static void install(ApplicationInfo info) throws IOException {
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = Files.createTempDirectory("native-lib").toString();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        String script = "#!/bin/sh\nexec '" + java + "' -cp '" + System.getProperty("java.class.path")
                + "' " + ProxyCoreStub.class.getName() + " \"$@\"\n";
        for (String name : CORE_NAMES) {
            File f = new File(info.nativeLibraryDir, name);
            Files.write(f.toPath(), script.getBytes(StandardCharsets.UTF_8));
            f.setExecutable(true);
        }
    }

    /** Arguments as the app passes them: {@code run -c <json>} or {@code client -c <yaml>}. */
    public static void main(String[] args) throws IOException {
        String config = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-c".equals(args[i])) config = new String(Files.readAllBytes(new File(args[i + 1]).toPath()), StandardCharsets.UTF_8);
        }
        if (config == null) throw new IllegalArgumentException("usage: run|client -c <config>");
        String host;
        int port;
        if (config.trim().startsWith("{")) {
            JsonObject inbound = JsonParser.parseString(config).getAsJsonObject()
                    .getAsJsonArray("inbounds").get(0).getAsJsonObject();
            host = inbound.get("listen").getAsString();
            port = inbound.get("port").getAsInt();
        } else {
            Matcher m = Pattern.compile("(?m)^\\s+listen:\\s*\"?([^\"\\s]+):(\\d+)").matcher(config);
            if (!m.find()) throw new IllegalArgumentException("no socks5 listen address in config");
            host = m.group(1);
            port = Integer.parseInt(m.group(2));
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        System.out.println("stand-in core: SOCKS5 listening on " + host + ":" + port);
        // Ends with the app: its pipe to our stdin closes when it destroys us or exits.
        Thread watch = new Thread(() -> {
            try { while (System.in.read() >= 0) { } } catch (IOException ignored) { }
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    /** One SOCKS5 session (RFC 1928): no-auth greeting, CONNECT, then relay both ways. */
    private static void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            // Picks no authentication without looking at the methods the client offered, so it
            // never sends 0xFF, the SOCKS5 answer for no acceptable method.
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            InetAddress addr;
            if (head[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                addr = InetAddress.getByName(new String(name, StandardCharsets.US_ASCII));
            } else {
                byte[] raw = new byte[head[3] == 4 ? 16 : 4];
                in.readFully(raw);
                addr = InetAddress.getByAddress(raw);
            }
            int port = in.readUnsignedShort();
            // CONNECT only, and only to this machine.
            int reply = head[1] != 1 ? 7 : addr.isLoopbackAddress() ? 0 : 2;
            Socket target = null;
            if (reply == 0) {
                try {
                    target = new Socket(addr, port);
                } catch (IOException e) {
                    reply = 5;
                }
            }
            out.write(new byte[]{5, (byte) reply, 0, 1, 0, 0, 0, 0, 0, 0});
            if (target == null) {
                client.close();
                return;
            }
            Socket remote = target;
            Thread up = new Thread(() -> pipe(client, remote));
            up.start();
            pipe(remote, client);
            up.join();
            remote.close();
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    /** Copies until end of stream, then half-closes the other side. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
