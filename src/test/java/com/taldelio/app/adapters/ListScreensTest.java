package com.taldelio.app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * The list screens as MainActivity hosts them, signed in to the stand-in backend: a DNS row is saved.
 * (The news and device rows are covered by NewsTest and ProfileTest in ui/fragments.)
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("lists");
    }

    @Test
    public void dnsRowIsSavedAndChecked() {
        app.drawer("nav_settings").click("dnsSettingsLayout");
        RecyclerView list = app.view("providerList");
        app.settleUntil(() -> list.getChildCount() == DNSProvider.values().length, 5_000);

        list.getChildAt(DNSProvider.CLOUDFLARE.ordinal()).performClick();
        app.settle(300);

        assertEquals("cloudflare", new AppPreferenceManager(app.current()).getDnsProvider());
        RadioButton radio = list.getChildAt(DNSProvider.CLOUDFLARE.ordinal()).findViewById(R.id.radioButton);
        assertTrue(radio.isChecked());
    }
}
