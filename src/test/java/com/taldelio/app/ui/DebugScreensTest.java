/*
 * Starts TestVPNActivity and VPNDebugActivity directly with AppDriver. The first test reads the
 * commands the screen queued for TaldeLioService through nextServiceCommand, without running the
 * service, and checks the status text after each click. The second sends VPNDebugActivity to port
 * 9 on loopback through extras and waits for its result text.
 */
package com.taldelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.taldelio.app.models.Server;
import com.taldelio.app.utils.ServerConfig;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.stubs.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The two debug screens the manifest declares: each opens, runs its check and shows the result. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    /** The next command the screen sent TaldeLioService; the test does not run it (its server is not on loopback). */
    private static Intent nextServiceCommand() {
        // Each call takes the next queued start, so connect and disconnect are read in the order
        // the clicks sent them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaldeLioService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void testVpnScreenSendsConnectAndDisconnectToTheServiceAndSaysSo() {
        // With a null prepare result, VpnService.prepare returns null, so no consent screen stands
        // between the click and the service command.
        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), TestVPNActivity.class));
        TextView status = app.view("statusText");

        app.click("connectButton");

        Intent connect = nextServiceCommand();
        assertEquals(TaldeLioService.ACTION_CONNECT, connect.getAction());
        // The server extra is compared with ServerConfig's default server by id only.
        assertEquals(ServerConfig.getDefaultServer().getId(), ((Server) connect.getParcelableExtra("server")).getId());
        assertEquals("Connected to VPN", status.getText().toString());

        // The same button, clicked again, now sends the disconnect.
        app.click("connectButton");

        assertEquals(TaldeLioService.ACTION_DISCONNECT, nextServiceCommand().getAction());
        assertEquals("Disconnected", status.getText().toString());
    }

    @Test
    public void vpnDebugScreenRunsItsChecksIntoTheResultView() {
        // The probe goes to a closed port on this machine, never to the built-in host.
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), VPNDebugActivity.class)
                .putExtra("host", "127.0.0.1").putExtra("port", 9));

        app.click("testButton");

        TextView result = app.view("debugText");
        // Polls up to 30 seconds for the closing line; the results build up in one view, so the
        // start line must still be first.
        assertTrue(app.settleUntil(() -> result.getText().toString().contains("Handshake simulation completed."), 30_000));
        assertTrue(result.getText().toString().startsWith("Starting VPN connection test..."));
    }
}
