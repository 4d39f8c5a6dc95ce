/*
 * Runs the server screens against StandInBackend with ProxyCoreStub installed and ShadowVpnBuilder
 * in place of the VPN builder. Before each test the ServerDisplayUtil session is reset, and after
 * it the TaldeLioService VPN is stopped. The list test points server 1 at a live loopback socket
 * so its ping succeeds while server 2's port stays closed, and restores the port in finally. The
 * switch test connects through one row, switches to the other, and waits on the service's state
 * and on /proc for which proxy core is running.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ServerDisplayUtil;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.ProxyCoreStub;
import com.taldelio.stubs.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The server list: Home's least-loaded pick, the Servers screen's rows and pings; and picking or
 * switching a server there, a switch to Hysteria 2 included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ServersFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProxyCoreStub.install(context.getApplicationInfo());
        // Resets the display session state kept in ServerDisplayUtil so each test starts from the
        // same state.
        ServerDisplayUtil.resetSession();
    }

    @After
    public void tearDown() {
        // Stops any VPN a test started so the next test begins disconnected.
        TaldeLioService.getInstance().stopVpn();
    }

    @Test
    public void listShowsTheAccountsServersWithPingsAndHomePicksTheLeastLoaded() throws Exception {
        // Port 0 takes a free loopback port with a backlog of 50; the open listening socket is
        // what makes server 1 answer a ping.
        try (ServerSocket answering = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AppDriver.backend().setServerPort("1", answering.getLocalPort());
            AppDriver app = AppDriver.newSignedInDevice("servers");
            // A free account: the VLESS server, since Hysteria 2 is left out of a free pick.
            assertTrue(app.settleUntil(() -> "1".equals(AppPreferenceManager.getInstance(context).getSelectedServer()), 5000));
            assertEquals("本地 VLESS", ((TextView) app.view("selectedServer")).getText().toString());

            app.drawer("nav_servers");
            // Two rows, one per server of the account, counted only once their views are laid out.
            assertTrue(app.settleUntil(() -> rows(app).size() == 2, 5000));
            List<Server> listed = ((ServersFragment) app.fragment()).getAvailableServers();
            assertEquals("1", listed.get(0).getId());
            assertEquals("2", listed.get(1).getId());
            // Server 1 answers on its port, server 2's port is closed.
            assertTrue(app.settleUntil(() -> listed.get(0).getLocalPing() >= 0 && listed.get(1).getLocalPing() == -1, 10_000));
        } finally {
            // Server 1's port is put back to 24443 even when an assertion failed, because the
            // backend is shared.
            AppDriver.backend().setServerPort("1", 24443);
        }
    }

    @Test
    public void confirmingARowConnectsToItAndAnotherRowSwitchesToHysteria2() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("switch");
        // Today's check-in grants the free account its time on the premium Hysteria 2 server.
        app.click("checkinButton");
        app.drawer("nav_servers");
        assertTrue(app.settleUntil(() -> rows(app).size() == 2, 5000));

        // The first pick shows connect_server_message with the server's name and connects once it
        // is confirmed.
        pick(app, "VLESS", R.string.connect_server_message, "Loopback VLESS");
        // The VPN only comes up after it is allowed and the started services are run; the wait
        // then allows up to 30 seconds for traffic on server 1.
        app.allowVpn().runStartedServices();
        assertTrue(app.settleUntil(() -> connectedTo("1"), 30_000));
        assertEquals("1", AppPreferenceManager.getInstance(context).getSelectedServer());

        // Picking another row while connected shows switch_server_message instead of the connect
        // message.
        pick(app, "Hysteria", R.string.switch_server_message, "Loopback Hysteria 2");
        app.runStartedServices();
        // The switch leaves the Hysteria 2 core serving the tunnel, and no VLESS core behind.
        assertTrue(app.describe(), app.settleUntil(() -> connectedTo("2")
                && coreRunning("hysteria2_client.yaml") && !coreRunning("xray_config.json"), 30_000));
        assertEquals("2", AppPreferenceManager.getInstance(context).getSelectedServer());
    }

    /** Whether a proxy core (an outside program) runs with this config file of the app. */
    private boolean coreRunning(String configName) {
        String config = new File(context.getFilesDir(), configName).getPath();
        // Each /proc entry's cmdline holds a process's arguments, so a match on the config's
        // absolute path means a core was launched with that file; unreadable or vanished entries,
        // and entries without a cmdline, count as no match, and any failure to list /proc becomes
        // an IllegalStateException.
        try (Stream<Path> processes = Files.list(Paths.get("/proc"))) {
            return processes.anyMatch(p -> {
                try {
                    return new String(Files.readAllBytes(p.resolve("cmdline"))).contains(config);
                } catch (Exception gone) {
                    return false;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Being connected is not enough: traffic must also be flowing and the current server must have
     * the given id.
     */
    private static boolean connectedTo(String serverId) {
        TaldeLioService service = TaldeLioService.getInstance();
        return service.isConnected() && service.isTrafficFlowing() && serverId.equals(service.getCurrentServer().getId());
    }

    /** Presses the row whose name holds the text and confirms the dialog, checking its message. */
    private static void pick(AppDriver app, String name, int messageId, String serverName) {
        String message = app.current().getString(messageId, serverName);
        // Every row whose name contains the text is clicked, so the text must match only one row.
        for (View row : rows(app)) {
            if (((TextView) row.findViewById(R.id.serverName)).getText().toString().contains(name)) {
                row.performClick();
            }
        }
        app.settle(300);
        // The failure message lists every shown text, making a missing or different dialog message
        // readable.
        assertTrue(app.texts().toString(), app.texts().contains(message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(300);
    }

    /**
     * Only children holding a serverName view count as rows; a RecyclerView's children are only
     * its laid-out rows, so off-screen rows are left out.
     */
    private static List<View> rows(AppDriver app) {
        RecyclerView list = app.view("serversRecyclerView");
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.serverName) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
