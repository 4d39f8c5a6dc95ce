/*
 * Drives VPN connect and disconnect end to end under Robolectric, with ShadowVpnBuilder in place
 * of the system VPN builder. setUp installs ProxyCoreStub as the core and starts a loopback TCP
 * echo server. The first test writes raw IPv4/TCP packets into the TUN peer channel, expects the
 * echo back through the tunnel, and compares the service's RX traffic count with the bytes
 * received. Other tests stop the VPN from the notification action, from the quick settings tile,
 * or by killing the core process. tearDown always stops the VPN and closes the echo socket.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ServerDisplayUtil;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.app.vpn.VpnQuickSettingsTile;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.ProxyCoreStub;
import com.taldelio.stubs.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Home's connect and disconnect: the tier gate, MainActivity.startVpn, TaldeLioService CONNECT
 * with the stand-in core, TCP carried through the TUN, then DISCONNECT; and a core that exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class HomeConnectionTest {

    /**
     * Loopback echo server; each test connects to its port through the tunnel.
     */
    private ServerSocket echo;

    @Before
    public void setUp() throws Exception {
        // The core must be installed before any test starts TaldeLioService, which launches it as
        // a child process.
        ProxyCoreStub.install(RuntimeEnvironment.getApplication().getApplicationInfo());
        // Resets ServerDisplayUtil's session state so one test's choices do not leak into the
        // next.
        ServerDisplayUtil.resetSession();
        // Port 0 asks for a free ephemeral port, with a backlog of 50, bound only to loopback.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                // Serves one client at a time until echo.close() in tearDown makes accept throw,
                // which ends the loop through the empty catch.
                while (true) {
                    try (Socket s = echo.accept()) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        byte[] b = new byte[4096];
                        // Copies bytes back until the client closes its side, when read returns
                        // -1.
                        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    }
                }
            } catch (Exception closed) {
            }
        });
        // Daemon thread, so a blocked accept never keeps the JVM alive after the run.
        server.setDaemon(true);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so no VPN or core process is left running into the next
        // test.
        TaldeLioService.getInstance().stopVpn();
        echo.close();
    }

    @Test
    public void connectCarriesTcpThroughTheTunnelAndDisconnectStopsTheService() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("connect");
        Context context = RuntimeEnvironment.getApplication();
        // Holds the RX byte count from the latest traffic-stats broadcast; every later broadcast
        // overwrites it.
        AtomicLong rxCounted = new AtomicLong();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                rxCounted.set(intent.getLongExtra(TaldeLioService.EXTRA_RX_BYTES, 0));
            }
        }, new IntentFilter(TaldeLioService.ACTION_TRAFFIC_STATS));
        // Home has loaded the list and picked the VLESS server.
        assertTrue(app.settleUntil(() -> "1".equals(AppPreferenceManager.getInstance(context).getSelectedServer()), 5000));

        TaldeLioService service = connect(app);
        // The status reads warming up straight after connect, before any traffic has passed.
        assertEquals(app.current().getString(R.string.status_warming_up), text(app, "connectionStatus"));

        DatagramChannel tun = ShadowVpnBuilder.peer();
        int port = echo.getLocalPort();
        // Flag 0x02 is a SYN from port 40000 to the echo port, with sequence 1000 and no payload.
        ShadowVpnBuilder.sendTcp(tun, 0x02, 40000, port, 1000, 0, new byte[0]);
        ByteBuffer synAck = ShadowVpnBuilder.receivePacket(tun);
        // With a 20-byte IPv4 header, byte 33 is the TCP flags byte; masking to six bits and
        // expecting 0x12 means SYN and ACK.
        assertEquals(0x12, synAck.get(33) & 0x3F);
        // received sums the lengths of every packet read from the TUN, which the RX counter must
        // then reach.
        long received = synAck.limit();
        // Flag 0x18 is PSH and ACK; the sequence is 1001 because the SYN used 1000, and the
        // acknowledgement is the reply's sequence (bytes 24 to 27) read as unsigned plus one.
        ShadowVpnBuilder.sendTcp(tun, 0x18, 40000, port, 1001, (synAck.getInt(24) & 0xFFFFFFFFL) + 1, "hello tunnel".getBytes());
        StringBuilder echoed = new StringBuilder();
        // "hello tunnel" is 12 characters, and the echo may come back split over several segments,
        // so packets are read until all 12 arrive.
        while (echoed.length() < 12) {
            ByteBuffer p = ShadowVpnBuilder.receivePacket(tun);
            received += p.limit();
            // The payload starts at byte 40, after the 20-byte IPv4 and 20-byte TCP headers.
            echoed.append(new String(p.array(), 40, p.limit() - 40));
        }
        assertEquals("hello tunnel", echoed.toString());
        // Waits so that a traffic-stats broadcast sent after the echo has reached the receiver.
        app.waitFor(2100);
        // The service's count may be larger, since it can include other packets, but it must be at
        // least what reached the TUN.
        assertTrue(rxCounted.get() >= received);

        // The same button disconnects while connected; runStartedServices delivers the resulting
        // command to the service.
        app.click("connectButton").runStartedServices();
        assertShowsDisconnected(app, service);
    }

    @Test
    public void notificationActionAndQuickSettingsTileDisconnect() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("stop");
        TaldeLioService service = connect(app);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's first action is the disconnect.
        shown.actions[0].actionIntent.send();
        app.runStartedServices();
        assertShowsDisconnected(app, service);

        // Waits before reconnecting, then uses the tile as the second way to stop.
        app.waitFor(2100);
        service = connect(app);
        Robolectric.buildService(VpnQuickSettingsTile.class).create().get().onClick();
        app.runStartedServices();
        assertShowsDisconnected(app, service);
    }

    @Test
    public void aCoreThatExitsTearsTheVpnDown() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("core-exit");
        TaldeLioService service = connect(app);
        assertTrue(app.settleUntil(service::isTrafficFlowing, 10_000));
        // The stand-in core is the app's only child process.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        assertShowsDisconnected(app, service);
        // Both the TUN interface and the traffic flag must be cleared, not only the UI.
        assertFalse(service.isVpnInterfaceActive() || service.isTrafficFlowing());
    }

    /** Presses connect on Home, as a person would, and waits until Home shows connected. */
    private static TaldeLioService connect(AppDriver app) {
        // allowVpn grants VPN consent; runStartedServices then runs the CONNECT command
        // MainActivity sends.
        app.click("connectButton").allowVpn().runStartedServices();
        assertTrue(app.describe(), app.settleUntil(() -> TaldeLioService.getInstance().isConnected()
                && text(app, "connectButton").equals(app.current().getString(R.string.disconnect)), 30_000));
        return TaldeLioService.getInstance();
    }

    /** The service stopped itself and its core, and Home shows disconnected. */
    private static void assertShowsDisconnected(AppDriver app, TaldeLioService service) {
        assertTrue(app.describe(), app.settleUntil(() -> text(app, "connectionStatus")
                .equals(app.current().getString(R.string.status_disconnected)), 10_000));
        // The service must have called stopSelf, and its core must be stopped as well.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isConnected() || service.isXrayCoreRunning());
        assertEquals(app.current().getString(R.string.connect), text(app, "connectButton"));
    }

    private static String text(AppDriver app, String id) {
        // Every id read through this helper is assumed to be a TextView.
        return ((TextView) app.view(id)).getText().toString();
    }


}
