/*
 * Checks the DNS settings screen, where a provider row or a pair of custom addresses is written to
 * AppPreferenceManager. openDns signs in a new device, opens the screen from Settings and waits
 * for the provider list. Rows sit in DNSProvider ordinal order, so each test finds a row by its
 * enum ordinal. The custom test types into a bottom sheet and checks that an invalid address
 * leaves both the stored provider and the sheet unchanged.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.DNSProvider;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * DNSSettingsFragment from Settings: a provider row, or custom addresses, stored where
 * TaldeLioService reads them when it builds the interface (getDnsProvider, getCustomPrimaryDns,
 * getCustomSecondaryDns).
 */
@RunWith(RobolectricTestRunner.class)
public class DNSSettingsFragmentTest {

    private AppDriver app;
    private AppPreferenceManager prefs;
    private RecyclerView list;

    @Before
    public void openDns() {
        app = AppDriver.newSignedInDevice("dns");
        prefs = new AppPreferenceManager(app.current());
        app.drawer("nav_settings").click("dnsSettingsLayout");
        list = app.view("providerList");
        // Waits only until the CLOUDFLARE row exists, which is enough for the first test; the
        // CUSTOM row may lie beyond the bound children.
        app.settleUntil(() -> list.getChildCount() > DNSProvider.CLOUDFLARE.ordinal(), 5_000);
    }

    @Test
    public void providerRowIsSavedAndChecked() {
        list.getChildAt(DNSProvider.CLOUDFLARE.ordinal()).performClick();
        app.settle(300);

        assertEquals("cloudflare", prefs.getDnsProvider());
        // The row is looked up again after the click, so the check sees the radio button as
        // rebound after the selection.
        RadioButton radio = list.getChildAt(DNSProvider.CLOUDFLARE.ordinal()).findViewById(R.id.radioButton);
        assertTrue(radio.isChecked());
    }

    @Test
    public void customDnsRefusesAnInvalidAddressAndStoresAValidOne() {
        // Scrolls first so that CUSTOM has a view holder; getChildAt indexes visible children, not
        // adapter positions, so it cannot reach an off-screen row.
        list.scrollToPosition(DNSProvider.CUSTOM.ordinal());
        app.settle(100);
        list.findViewHolderForAdapterPosition(DNSProvider.CUSTOM.ordinal()).itemView.performClick();
        app.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();

        // 256 is outside the 0 to 255 range of an IPv4 octet, so the primary address must be
        // refused even though the secondary one is valid.
        app.type("primaryDnsInput", "256.1.1.1").type("secondaryDnsInput", "1.0.0.1").click("saveButton");
        assertEquals(app.current().getString(R.string.invalid_dns), ShadowToast.getTextOfLatestToast());
        // The stored provider stays at the new device's default, "google", so a refused save
        // writes nothing.
        assertEquals("google", prefs.getDnsProvider());
        // The sheet stays open after a refusal, which lets the second attempt type into the same
        // fields.
        assertTrue(sheet.isShowing());

        app.type("primaryDnsInput", "10.0.0.53").type("secondaryDnsInput", "10.0.0.54").click("saveButton");
        assertEquals("custom", prefs.getDnsProvider());
        assertEquals("10.0.0.53", prefs.getCustomPrimaryDns());
        assertEquals("10.0.0.54", prefs.getCustomSecondaryDns());
        // A valid save stores both addresses, switches the provider to "custom" and dismisses the
        // sheet.
        assertFalse(sheet.isShowing());
    }
}
