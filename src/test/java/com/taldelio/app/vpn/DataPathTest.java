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
    private static final byte[] CLIENT = {10, 8, 0, 2};
    private static final byte[] LOOPBACK = {127, 0, 0, 1};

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
            TunToSocksForwarder forwarder = new TunToSocksForwarder(tunFd, "127.0.0.1:" + VlessConnection.SOCKS_PORT);
            forwarder.start();

            // 400 Kbps is 50,000 bytes a second after a 100,000-byte burst: 300,000 bytes take 4 s.
            forwarder.setSpeedLimit(400);
            long start = System.currentTimeMillis();
            assertEquals(300_000, download(tun, 40001, bulk.getLocalPort()));
            assertTrue(System.currentTimeMillis() - start >= 3500);

            forwarder.setSpeedLimit(0);
            start = System.currentTimeMillis();
            assertEquals(300_000, download(tun, 40002, bulk.getLocalPort()));
            assertTrue(System.currentTimeMillis() - start < 3000);
            forwarder.stop();
            tunFd.close();
        }
    }

    /** Opens a TCP connection through the TUN and acknowledges every segment until the FIN. */
    private static int download(DatagramChannel tun, int clientPort, int port) throws Exception {
        send(tun, 0x02, clientPort, port, 0, 0);
        ByteBuffer p = receive(tun);
        assertEquals(0x12, p.get(33) & 0x3F);
        long ack = (p.getInt(24) & 0xFFFFFFFFL) + 1;
        send(tun, 0x10, clientPort, port, 1, ack);
        int total = 0;
        while (true) {
            p = receive(tun);
            if ((p.getInt(24) & 0xFFFFFFFFL) != ack) continue;
            int length = p.limit() - 40;
            total += length;
            ack += length;
            if ((p.get(33) & 0x01) != 0) {
                send(tun, 0x11, clientPort, port, 1, ack + 1);
                receive(tun); // the ACK of our FIN
                return total;
            }
            send(tun, 0x10, clientPort, port, 1, ack);
        }
    }

    private static void send(DatagramChannel tun, int flags, int clientPort, int port, long seq, long ack) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(40);
        b.put(0, (byte) 0x45).putShort(2, (short) 40).put(8, (byte) 64).put(9, (byte) 6);
        b.put(12, CLIENT).put(16, LOOPBACK);
        b.putShort(10, (short) TcpIpHelper.calculateChecksum(b.array(), 0, 20));
        b.putShort(20, (short) clientPort).putShort(22, (short) port).putInt(24, (int) seq).putInt(28, (int) ack);
        b.put(32, (byte) 0x50).put(33, (byte) flags).putShort(34, (short) 65535);
        b.putShort(36, (short) TcpIpHelper.calculateTcpChecksum(CLIENT, LOOPBACK, b.array(), 20, 20));
        tun.write(b);
    }

    private static ByteBuffer receive(DatagramChannel tun) throws Exception {
        tun.configureBlocking(false);
        ByteBuffer b = ByteBuffer.allocate(65535);
        long end = System.currentTimeMillis() + 10_000;
        while (tun.read(b) <= 0) {
            assertTrue("no packet from the forwarder", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        b.flip();
        return b;
    }
}
