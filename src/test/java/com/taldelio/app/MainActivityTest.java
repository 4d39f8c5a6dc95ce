/*
 * Drives MainActivity through AppDriver on a device that `signIn` signs in before every test,
 * checking the screen each drawer item opens, the update, share, language and support actions, and
 * logout. `app.drawer(id)` picks a menu item by its resource name, and `app.fragment()` reads the
 * screen then shown. `settleUntil` polls a condition up to a bound and returns whether it came
 * true, which is what the `assertTrue` checks. Dialogs are found either as the latest shown Dialog
 * or, for the update dialog, by fragment tag. Intents that leave the app are read from the
 * application's queue of started activities.
 */
package com.taldelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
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
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher signed in, the drawer's screens, its actions that open no screen (update check,
 * share, language, customer service) and log out, against the stand-in backend. AppDriver's settle
 * drops the VIEW intents that leave the app, so those are picked without settling.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set anew before each test; JUnit builds a fresh test instance per method, so no state
     * carries over through this field.
     */
    private AppDriver app;

    @Before
    public void signIn() {
        // "main" is the email prefix, as `connectingDevice` in the jobs tests passes it.
        app = AppDriver.newSignedInDevice("main");
    }

    @Test
    public void signedInLaunchShowsHome() {
        // A second driver launches MainActivity from scratch, so the start screen comes from the
        // stored session and not from the activity `signIn` left running.
        AppDriver relaunched = new AppDriver().launch(MainActivity.class);

        assertTrue(relaunched.describe(), relaunched.current() instanceof MainActivity);
        assertTrue(relaunched.fragment() instanceof HomeFragment);
    }

    @Test
    public void eachDrawerItemAndTheReferralButtonOpenTheirScreen() {
        // A LinkedHashMap keeps the insertion order, so the drawer is walked in this order and
        // ends on Home, where the referral button is then clicked.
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
            // The item's id is the failure message, naming which entry opened the wrong screen.
            assertEquals(screen.getKey(), screen.getValue(), app.fragment().getClass());
        }
        app.click("referralButton");
        assertEquals(ReferralFragment.class, app.fragment().getClass());
    }

    @Test
    public void logoutReturnsToAuthAndEndsTheSession() {
        app.drawer("nav_logout");

        assertTrue(app.describe(), app.settleUntil(() -> app.current() instanceof AuthActivity, 5_000));
        // Relaunching shows the session itself was ended, not just that the screen changed.
        AppDriver relaunched = new AppDriver().launch(MainActivity.class);
        assertTrue(relaunched.describe(), relaunched.current() instanceof AuthActivity);
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseButtonOpensTheDownload() {
        app.drawer("nav_check_update");
        assertTrue(app.describe(), app.settleUntil(() -> updateDialog() != null, 10_000));
        Dialog dialog = updateDialog().getDialog();
        // The title must be formatted with "2.1.0", the newer version the backend is expected to
        // report.
        assertEquals(app.current().getString(R.string.update_available_title, "2.1.0"),
                ((TextView) dialog.findViewById(R.id.updateTitle)).getText().toString());

        dialog.findViewById(R.id.updateButton).performClick();
        // The button's intent is taken straight from the application's started-activity queue.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/download/android", view.getDataString());
    }

    @Test
    public void updateDialogKeepsTheUpdateWhenTheActivityIsRecreated() {
        app.drawer("nav_check_update");
        assertTrue(app.describe(), app.settleUntil(() -> updateDialog() != null, 10_000));
        Activity before = app.current();

        // `recreate` replaces the activity; `assertNotSame` proves a new instance, and
        // `updateDialog` searches that new instance's fragment manager, so the dialog and its
        // version must survive recreation.
        before.recreate();
        app.settle(300);

        assertNotSame(before, app.current());
        Dialog dialog = updateDialog().getDialog();
        assertEquals(app.current().getString(R.string.update_available_title, "2.1.0"),
                ((TextView) dialog.findViewById(R.id.updateTitle)).getText().toString());
        dialog.findViewById(R.id.updateButton).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://app.example/download/android", view.getDataString());
    }

    @Test
    public void latestVersionSaysUpToDate() throws Exception {
        // Sets the installed versionName to the same "2.1.0" the backend offers, so the check
        // finds nothing newer.
        PackageInfo info = shadowOf(app.current().getPackageManager())
                .getInternalMutablePackageInfo(app.current().getPackageName());
        info.versionName = "2.1.0";
        // Resolved before the action so the lambda below can use it as an effectively final value.
        String upToDate = app.current().getString(R.string.app_up_to_date);

        app.drawer("nav_check_update");

        assertTrue(app.settleUntil(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // No fragment was added under the update tag.
        assertEquals(null, updateDialog());
    }

    @Test
    public void shareShowsTheShareDialog() {
        app.drawer("nav_share");
        // No settle here: the test expects the share dialog to be showing as soon as `drawer`
        // returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.current().getString(R.string.share_dialog_message),
                ((TextView) dialog.findViewById(R.id.shareMessage)).getText().toString());
        // The cast throws if the QR image holds any drawable other than a BitmapDrawable, and the
        // bitmap must not be null.
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap());
    }

    @Test
    public void languageChoiceIsStoredAndRestartsTheActivity() {
        Activity before = app.current();
        app.drawer("nav_language");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0); // English
        app.settle(300);

        // The stored choice is read through the old activity as a Context.
        assertEquals("en", new AppPreferenceManager(before).getLanguage());
        assertTrue(before.isFinishing());
        assertNotSame(before, app.current());
        // The new activity's configuration must carry the chosen locale first.
        assertEquals("en", app.current().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void customerServiceOpensTheSupportLink() {
        NavigationView nav = app.current().findViewById(R.id.nav_view);
        // Runs the item's action on the NavigationView's menu directly instead of through
        // `app.drawer`, so the VIEW intent is still queued when it is read.
        nav.getMenu().performIdentifierAction(R.id.nav_customer_service, 0);

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the start of the link is checked.
        assertTrue(view.getDataString(), view.getDataString().startsWith("https://t.me/"));
    }

    /**
     * Looks in whichever activity is current, so after a recreate it finds the restored fragment;
     * it returns null when nothing has that tag.
     */
    private DialogFragment updateDialog() {
        return (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("UpdateDialog");
    }
}
