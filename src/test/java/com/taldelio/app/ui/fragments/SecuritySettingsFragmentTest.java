package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

        app.click("securitySettingsLayout");
        tap("killSwitchToggle");
        assertFalse(prefs.isKillSwitchEnabled());
    }

    @Test
    public void leakSwitchesAreStored() {
        tap("netGuardToggle");
        tap("dnsLeakToggle");
        tap("ipv6LeakToggle");

        assertTrue(prefs.isNetGuardEnabled());
        assertFalse(prefs.isDNSLeakProtectionEnabled());
        assertFalse(prefs.isIpv6LeakProtectionEnabled());
    }

    private void tap(String idName) {
        app.press(app.view(idName), 2, 2);
    }
}
