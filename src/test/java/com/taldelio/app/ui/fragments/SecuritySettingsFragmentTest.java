/*
 * Opens the security settings from Settings on a signed-in device before each test and checks what
 * each toggle stores, read back through the test's own AppPreferenceManager. The kill switch test
 * also checks the toast from the immediate network check and that the restored Settings switch
 * shows the stored value. The VPN test builds shadow networks so a callback for Wi-Fi arrives
 * while the VPN is the active network. tap sends a real touch, since the switches only act when
 * pressed.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * SecuritySettingsFragment from Settings. Its switches act only on a press (isPressed), so they
 * are tapped with touch events as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsFragmentTest {

    private AppDriver app;
    private AppPreferenceManager prefs;

    @Before
    public void openSecurity() {
        app = AppDriver.newSignedInDevice("security");
        // The test reads stored values through its own manager built on the current activity, not
        // through the fragment.
        prefs = new AppPreferenceManager(app.current());
        app.drawer("nav_settings").click("securitySettingsLayout");
    }

    @Test
    public void killSwitchTurnsOnAndOffThroughNetworkSecurity() {
        tap("killSwitchToggle");
        assertTrue(prefs.isKillSwitchEnabled());
        // NetworkSecurity reports the active network, which is no VPN, at once.
        assertEquals(app.current().getString(R.string.unsecure_network_blocked), ShadowToast.getTextOfLatestToast());

        // Back in Settings, its restored switches show the stored value and write nothing.
        app.current().onBackPressed();
        app.settle(300);
        assertTrue(prefs.isKillSwitchEnabled());
        assertTrue(app.<CompoundButton>view("killSwitchSwitch").isChecked());

        // Reopens the security screen, and the second tap turns the kill switch back off.
        app.click("securitySettingsLayout");
        tap("killSwitchToggle");
        assertFalse(prefs.isKillSwitchEnabled());
    }

    @Test
    public void killSwitchWarnsOfNoNetworkEventWhileTheVpnIsTheActiveNetwork() {
        // The active network is a connected VPN with a VPN transport; a separate Wi-Fi network
        // with only a Wi-Fi transport is prepared for the callback below.
        ConnectivityManager cm = app.current().getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
        NetworkInfo vpnInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(vpn, vpnInfo);
        shadowOf(cm).setActiveNetworkInfo(vpnInfo);
        shadowOf(cm).setNetworkCapabilities(vpn, capabilities(NetworkCapabilities.TRANSPORT_VPN));
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));

        // The toast count is taken before the tap, so an equal count afterwards means neither the
        // tap nor the Wi-Fi event showed a warning.
        int toastsShown = ShadowToast.shownToastCount();
        tap("killSwitchToggle");
        // Every registered callback receives onAvailable for Wi-Fi, as a network change would
        // deliver it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }

        assertTrue(prefs.isKillSwitchEnabled());
        assertEquals(toastsShown, ShadowToast.shownToastCount());
    }

    @Test
    public void leakSwitchesAreStored() {
        // One tap each; the asserted values imply net guard started off and both leak protections
        // started on.
        tap("netGuardToggle");
        tap("dnsLeakToggle");
        tap("ipv6LeakToggle");

        assertTrue(prefs.isNetGuardEnabled());
        assertFalse(prefs.isDNSLeakProtectionEnabled());
        assertFalse(prefs.isIpv6LeakProtectionEnabled());
    }

    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        return capabilities;
    }

    /**
     * Presses two pixels in from the view's top-left corner; a touch sets the pressed state the
     * switches check, which a plain click call would not.
     */
    private void tap(String idName) {
        app.press(app.view(idName), 2, 2);
    }
}
