/*
 * Runs the VLESS data path under Robolectric, with ShadowVpnBuilder in place of the VPN builder.
 * Before each test, ProxyCoreStub is installed and a VlessConnection for the fixed server is
 * connected, blocking until a callback reports; after each test it is disconnected. One test reads
 * back the JSON config that connect wrote. The other sends hand-built TCP packets into the TUN,
 * through TunToSocksForwarder and the core's SOCKS port to a loopback bulk server, and times
 * downloads with and without a speed limit.
 */
package com.taldelio.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.taldelio.app.models.Server;
import com.taldelio.stubs.ProxyCoreStub;
import com.taldelio.stubs.ShadowVpnBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The data path's rules: the VLESS core's config written from a Server's fields, and the Java
 * forwarder holding its speed limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class DataPathTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Server server = new Server.Builder().setId("9").setName("v").setHost("vless.example")
            .setPort(8443).setVpnType("vless").setVlessUuid("u-u-i-d").setVlessPublicKey("pk")
            .setVlessShortId("ab").setVlessSni("sni.example").setVlessFlow("xtls-rprx-vision")
            .setVlessTransport("tcp").build();
    private VlessConnection vless;

    @Before
    public void startCore() throws Exception {
        ProxyCoreStub.install(context.getApplicationInfo());
        vless = new VlessConnection(context, server);
        // Both callbacks count down, so the wait ends on success or failure alike; the one-slot
        // array carries the error out of the anonymous class, and assertNull tells the two
        // outcomes apart.
        CountDownLatch up = new CountDownLatch(1);
        String[] error = {null};
        vless.setCallback(new VlessConnection.ConnectionCallback() {
            public void onConnected() { up.countDown(); }
            public void onDisconnected() { }
            public void onError(String e) { error[0] = e; up.countDown(); }
            public boolean protect(int fd) { return true; }
        });
        vless.connect();
        assertTrue(up.await(30, TimeUnit.SECONDS));
        assertNull(error[0]);
    }

    @After
    public void stopCore() {
        vless.disconnect();
    }

    @Test
    public void vlessConfigIsWrittenFromTheServersFields() throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "xray_config.json").toPath())));
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        // The core must take SOCKS on loopback port 10808, the port the forwarder test reaches
        // through VlessConnection.SOCKS_PORT.
        assertEquals("127.0.0.1:10808:socks", inbound.getString("listen") + ":" + inbound.getInt("port") + ":" + inbound.getString("protocol"));
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("vless.example:8443", vnext.getString("address") + ":" + vnext.getInt("port"));
        JSONObject user = vnext.getJSONArray("users").getJSONObject(0);
        assertEquals("u-u-i-d xtls-rprx-vision", user.getString("id") + " " + user.getString("flow"));
        JSONObject stream = outbound.getJSONObject("streamSettings");
        assertEquals("tcp reality", stream.getString("network") + " " + stream.getString("security"));
        JSONObject reality = stream.getJSONObject("realitySettings");
        assertEquals("sni.example pk ab", reality.getString("serverName") + " "
                + reality.getString("publicKey") + " " + reality.getString("shortId"));
    }

    @Test
    public void forwarderHoldsItsSpeedLimit() throws Exception {
        // Port 0 takes a free loopback port; each accepted connection gets 300,000 zero bytes and
        // is closed, ending that download with a FIN, and closing bulk at the end of the try makes
        // accept throw, ending the loop.
        try (ServerSocket bulk = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread source = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = bulk.accept()) {
                            s.getOutputStream().write(new byte[300_000]);
                        }
                    }
                } catch (Exception closed) {
                }
            });
            source.setDaemon(true);
            source.start();
            VpnService service = Robolectric.buildService(VpnService.class).create().get();
            ParcelFileDescriptor tunFd = service.new Builder().addAddress("10.8.0.2", 24).establish();
            DatagramChannel tun = ShadowVpnBuilder.peer();
            // A download thus goes TUN, forwarder, core, bulk server, and its bytes come back the
            // same way.
            TunToSocksForwarder forwarder = new TunToSocksForwarder(tunFd, "127.0.0.1:" + VlessConnection.SOCKS_PORT);
            forwarder.start();

            // 400 Kbps is 50,000 bytes a second after a 100,000-byte burst: 300,000 bytes take 4 s.
            forwarder.setSpeedLimit(400);
            long start = System.currentTimeMillis();
            assertEquals(300_000, download(tun, 40001, bulk.getLocalPort()));
            // The figures above give 4,000 ms; 3,500 leaves slack for timing.
            assertTrue(System.currentTimeMillis() - start >= 3500);

            forwarder.setSpeedLimit(0);
            start = System.currentTimeMillis();
            // A new client port makes this a separate TCP connection, not more segments of the
            // first.
            assertEquals(300_000, download(tun, 40002, bulk.getLocalPort()));
            assertTrue(System.currentTimeMillis() - start < 3000);
            forwarder.stop();
            tunFd.close();
        }
    }

    /** Opens a TCP connection through the TUN and acknowledges every segment until the FIN. */
    private static int download(DatagramChannel tun, int clientPort, int port) throws Exception {
        ShadowVpnBuilder.sendTcp(tun, 0x02, clientPort, port, 0, 0, new byte[0]);
        ByteBuffer p = ShadowVpnBuilder.receivePacket(tun);
        // Byte 33 is the TCP flags byte after a 20-byte IP header; masked to the six classic bits,
        // 0x12 is SYN plus ACK.
        assertEquals(0x12, p.get(33) & 0x3F);
        // Offset 24 is the server's sequence number, read unsigned through the mask; adding 1 for
        // its SYN gives the first data byte expected.
        long ack = (p.getInt(24) & 0xFFFFFFFFL) + 1;
        ShadowVpnBuilder.sendTcp(tun, 0x10, clientPort, port, 1, ack, new byte[0]);
        int total = 0;
        while (true) {
            p = ShadowVpnBuilder.receivePacket(tun);
            // A segment not starting at the expected byte, such as a retransmission, is skipped,
            // so no byte counts twice.
            if ((p.getInt(24) & 0xFFFFFFFFL) != ack) continue;
            // 40 is a 20-byte IP header plus a 20-byte TCP header without options: a 1,440-byte
            // packet carries 1,400 bytes, which advance both total and ack.
            int length = p.limit() - 40;
            total += length;
            ack += length;
            if ((p.get(33) & 0x01) != 0) {
                // 0x11 is FIN plus ACK; ack + 1 acknowledges the server's FIN, which takes one
                // sequence number.
                ShadowVpnBuilder.sendTcp(tun, 0x11, clientPort, port, 1, ack + 1, new byte[0]);
                ShadowVpnBuilder.receivePacket(tun); // the ACK of our FIN
                return total;
            }
            ShadowVpnBuilder.sendTcp(tun, 0x10, clientPort, port, 1, ack, new byte[0]);
        }
    }


}
