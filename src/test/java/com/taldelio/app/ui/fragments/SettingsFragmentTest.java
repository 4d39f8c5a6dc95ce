/*
 * Signs in a device and opens Settings from the drawer before each test, then drives each control
 * through AppDriver and reads the result through the test's own AppPreferenceManager. Dark mode
 * recreates the activity and a language change restarts it, so those tests read app.current()
 * again after the click instead of keeping the old activity. List dialogs are answered by clicking
 * their first item through the shadow list view. The sub-screen test reopens Settings from the
 * drawer before each link.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SettingsFragment from the drawer: its switches, dark mode, language, routing mode, reset notice
 * and sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private AppDriver app;
    private AppPreferenceManager prefs;

    @Before
    public void openSettings() {
        app = AppDriver.newSignedInDevice("settings");
        prefs = new AppPreferenceManager(app.current());
        app.drawer("nav_settings");
    }

    @Test
    public void eachSwitchIsStored() {
        app.click("autoConnectSwitch").click("smartServerSwitch").click("killSwitchSwitch")
                .click("appObfuscationSwitch").click("notificationsSwitch");

        assertTrue(prefs.isAutoConnect());
        assertFalse(prefs.isSmartServerSelectionEnabled());
        assertTrue(prefs.isKillSwitchEnabled());
        assertTrue(prefs.isAppObfuscationEnabled());
        assertFalse(prefs.isNotificationsEnabled());
        // The notifications click comes last, so the latest toast is its label, a colon and the
        // word for off.
        String expected = app.current().getString(R.string.setting_notifications) + ": "
                + app.current().getString(R.string.setting_off);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkModeRecreatesTheScreenAtNightAndBack() {
        Activity day = app.current();
        // Turning dark mode on recreates the activity, so a different instance becomes current.
        app.click("darkModeSwitch");

        Activity night = app.current();
        assertNotSame(day, night);
        // The mask keeps only the night bits of uiMode, since the other bits hold the UI type.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(app.<CompoundButton>view("darkModeSwitch").isChecked());

        // The second click turns dark mode off, and the current activity's configuration is back
        // to day.
        app.click("darkModeSwitch");
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                app.current().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void languageChangeRestartsIntoTheChosenLanguage() {
        Activity before = app.current();
        app.click("languageLayout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0); // English
        app.settle(300);

        assertEquals("en", prefs.getLanguage());
        // The old activity finishing while a different MainActivity is current shows a full
        // restart, not only a configuration change.
        assertTrue(before.isFinishing());
        assertTrue(app.current() instanceof MainActivity);
        assertNotSame(before, app.current());
        // The restarted activity's first locale is English, matching the stored "en".
        assertEquals("en", app.current().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void routingModeChoiceIsStored() {
        app.click("routingModeLayout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0); // smart
        app.settle(300);

        assertEquals("smart", prefs.getRoutingMode());
    }

    @Test
    public void resetNoticeShowsTheNoticeAgain() {
        // The notice is marked dismissed first so the reset has something to undo.
        prefs.setImportantNoticeDismissed(true);
        app.click("resetImportantNoticeLayout");

        assertFalse(prefs.isImportantNoticeDismissed());
        assertEquals(app.current().getString(R.string.important_notice_reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpSecurityDnsAndAppIconOpen() {
        app.click("helpLayout");
        assertTrue(app.fragment() instanceof HelpFragment);
        // Each link replaces Settings with a sub-screen, so the drawer is opened again before the
        // next link.
        app.drawer("nav_settings").click("securitySettingsLayout");
        assertTrue(app.fragment() instanceof SecuritySettingsFragment);
        app.drawer("nav_settings").click("dnsSettingsLayout");
        assertTrue(app.fragment() instanceof DNSSettingsFragment);
        app.drawer("nav_settings").click("appIconLink");
        assertTrue(app.fragment() instanceof AppIconFragment);
    }
}
