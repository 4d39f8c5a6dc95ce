package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.taldelio.app.ui.activities.AuthActivity;
import com.taldelio.app.ui.fragments.AntiLostFragment;
import com.taldelio.app.ui.fragments.HelpFragment;
import com.taldelio.app.ui.fragments.HomeFragment;
import com.taldelio.app.ui.fragments.NewsFragment;
import com.taldelio.app.ui.fragments.ProfileFragment;
import com.taldelio.app.ui.fragments.ReferralFragment;
import com.taldelio.app.ui.fragments.ServersFragment;
import com.taldelio.app.ui.fragments.SettingsFragment;
import com.taldelio.app.ui.fragments.SubscriptionFragment;
import com.taldelio.app.ui.fragments.VouchersFragment;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** The launcher signed in, the drawer's screens and log out, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("main");
    }

    @Test
    public void signedInLaunchShowsHome() {
        AppDriver relaunched = new AppDriver().launch(MainActivity.class);

        assertTrue(relaunched.describe(), relaunched.current() instanceof MainActivity);
        assertTrue(relaunched.fragment() instanceof HomeFragment);
    }

    @Test
    public void eachDrawerItemAndTheReferralButtonOpenTheirScreen() {
        Map<String, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        screens.put("nav_servers", ServersFragment.class);
        screens.put("nav_news", NewsFragment.class);
        screens.put("nav_profile", ProfileFragment.class);
        screens.put("nav_subscription", SubscriptionFragment.class);
        screens.put("nav_vouchers", VouchersFragment.class);
        screens.put("nav_settings", SettingsFragment.class);
        screens.put("nav_help", HelpFragment.class);
        screens.put("nav_anti_lost", AntiLostFragment.class);
        screens.put("nav_home", HomeFragment.class);

        for (Map.Entry<String, Class<? extends Fragment>> screen : screens.entrySet()) {
            app.drawer(screen.getKey());
            assertEquals(screen.getKey(), screen.getValue(), app.fragment().getClass());
        }
        app.click("referralButton");
        assertEquals(ReferralFragment.class, app.fragment().getClass());
    }

    @Test
    public void logoutReturnsToAuthAndEndsTheSession() {
        app.drawer("nav_logout");

        assertTrue(app.describe(), app.settleUntil(() -> app.current() instanceof AuthActivity, 5_000));
        AppDriver relaunched = new AppDriver().launch(MainActivity.class);
        assertTrue(relaunched.describe(), relaunched.current() instanceof AuthActivity);
    }
}
