/*
 * Setup signs in a new device and gives the active network an IPv6 link address. sendWarning
 * broadcasts the warning intent locally, with the issues NetworkSettingsHelper finds for that
 * network, lets the app settle, and returns the latest dialog only while it shows. The first test
 * checks the dialog's issue text and its settings button. The second ticks don't-show-again,
 * dismisses the dialog and expects the next broadcast to show nothing.
 */
package com.taldelio.app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.R;
import com.taldelio.app.utils.NetworkSettingsHelper;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

/**
 * The warning TaldeLioService broadcasts when the network has IPv6: Home shows NetworkSettingsDialog,
 * whose button opens the system's wireless settings, where private DNS lives.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkWarningTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void signInOnAnIpv6Network() throws Exception {
        app = AppDriver.newSignedInDevice("ipv6");
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("2001:db8::5"), 64));
        // With an IPv6 address on the active network's link, checkNetworkIssues must name the IPv6
        // issue, as the first test asserts.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
    }

    private Dialog sendWarning() {
        Intent warning = new Intent("com.taldelio.app.NETWORK_SETTINGS_WARNING")
                .putExtra("issues", NetworkSettingsHelper.checkNetworkIssues(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(warning);
        app.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, which lets the second test assert that nothing appeared.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void ipv6WarningShowsTheDialogOverHomeAndItsButtonOpensTheWirelessSettings() {
        Dialog dialog = sendWarning();

        assertTrue(dialog != null);
        TextView issues = dialog.findViewById(R.id.tv_issues);
        // trim allows whitespace around the issue text in the view.
        assertEquals(app.current().getString(R.string.network_issue_ipv6), issues.getText().toString().trim());

        dialog.findViewById(R.id.btn_open_settings).performClick();

        // The click must start the wireless settings activity and close the dialog.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dontShowAgainKeepsTheNextWarningQuiet() {
        Dialog dialog = sendWarning();
        ((CheckBox) dialog.findViewById(R.id.cb_dont_show)).setChecked(true);
        dialog.findViewById(R.id.btn_ignore).performClick();
        // Clears the latest dialog, so only a dialog shown by the next broadcast can be returned.
        ShadowDialog.reset();

        assertEquals(null, sendWarning());
    }
}
