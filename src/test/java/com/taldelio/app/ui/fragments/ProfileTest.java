/*
 * Checks the profile screen against the backend: account details and devices, removing a device,
 * changing the password, renewing and logging out. openProfile signs in and waits for the device
 * list. changePassword fills the dialog and waits for the outcome, errorShown reads and closes an
 * error dialog, and positive presses an AlertDialog's positive button.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.ui.activities.AuthActivity;
import com.taldelio.app.utils.DeviceUtils;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screen from the drawer, signed in to the stand-in backend: account and devices shown,
 * a device removed, the password changed, renew, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private AppDriver app;
    private RecyclerView devices;

    @Before
    public void openProfile() {
        app = AppDriver.newSignedInDevice("profile");
        app.drawer("nav_profile");
        devices = app.view("devicesList");
        // Waits until at least one device row is bound, because the tests read row 0.
        assertTrue(app.describe(), app.settleUntil(() -> devices.getChildCount() > 0, 10_000));
    }

    @Test
    public void showsTheAccountAndRemovesADevice() {
        // The device hash computed here must match both the account header and the first row, so
        // the current device is listed first.
        String hash = DeviceUtils.generateDeviceHash(app.current());
        assertEquals(app.current().getString(R.string.subscription_type_basic),
                ((TextView) app.view("membershipLevelText")).getText().toString());
        assertEquals(hash, ((TextView) app.view("currentDeviceId")).getText().toString());
        assertEquals(hash, ((TextView) devices.getChildAt(0).findViewById(R.id.deviceId)).getText().toString());
        int before = devices.getAdapter().getItemCount();

        devices.getChildAt(0).findViewById(R.id.removeButton).performClick();
        app.settle(300);
        // Removal asks for confirmation; the device is removed only after the positive button.
        positive(ShadowDialog.getLatestDialog());

        // The adapter count drops by exactly one once the backend confirms the removal.
        assertTrue(app.settleUntil(() -> devices.getAdapter().getItemCount() == before - 1, 10_000));
        assertEquals(app.current().getString(R.string.toast_device_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordRulesThenLogOutAndTheNewPasswordSignsIn() {
        UserManager user = UserManager.getInstance(app.current());
        String email = user.getEmail();

        // "short" has 5 characters, below the minimum of 8, so the app refuses it before sending
        // any request.
        changePassword("secret123", "short"); // refused here, before any request: under 8 characters
        assertEquals(app.current().getString(R.string.error_password_min_length), errorShown());

        changePassword("wrong-password", "newsecret99"); // refused by the backend
        // The backend's failure message is placed into the app's error string.
        assertEquals(app.current().getString(R.string.error_failed_change_password, "Failed to change password"),
                errorShown());

        // secret123 is the account's current password, so this change succeeds and newsecret99 is
        // used below to sign in.
        changePassword("secret123", "newsecret99");
        assertEquals(app.current().getString(R.string.toast_password_changed), ShadowToast.getTextOfLatestToast());

        app.click("logoutButton");
        positive(ShadowDialog.getLatestDialog());
        app.settle(300);
        assertFalse(user.isLoggedIn());
        // Logging out clears the session and finishes the current activity.
        assertTrue(app.current().isFinishing());

        app.launch(MainActivity.class);
        // Without a session, launching MainActivity ends in AuthActivity.
        app.settleUntil(() -> app.current() instanceof AuthActivity, 5_000);
        app.signIn(email, "newsecret99");
        assertTrue(app.describe(), app.settleUntil(() -> app.current() instanceof MainActivity, 10_000));
        // Signing in with the new password restores the same UserManager's logged-in state.
        assertTrue(user.isLoggedIn());
    }

    @Test
    public void renewOpensThePlansAndBackReturns() {
        app.click("renewMembershipButton");
        // Renew replaces the profile with the plans fragment, and back returns to the profile.
        assertTrue(app.fragment() instanceof SubscriptionFragment);

        app.current().onBackPressed();
        app.settle(300);
        assertTrue(app.fragment() instanceof ProfileFragment);
    }

    private void changePassword(String current, String next) {
        // Clears earlier toasts, so the wait below can tell a new toast from an old one.
        ShadowToast.reset();
        app.click("changePasswordButton");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.currentPassword)).setText(current);
        ((TextView) dialog.findViewById(R.id.newPassword)).setText(next);
        ((TextView) dialog.findViewById(R.id.confirmPassword)).setText(next);
        positive(dialog);
        // Done once a new dialog (an error) or any toast (success) appears, within 10 seconds.
        app.settleUntil(() -> ShadowDialog.getLatestDialog() != dialog || ShadowToast.getTextOfLatestToast() != null, 10_000);
    }

    /** The message of the error dialog showing, which is then closed. */
    private String errorShown() {
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // Reads the standard AlertDialog message view.
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        positive(error);
        return message;
    }

    private void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(300);
    }
}
