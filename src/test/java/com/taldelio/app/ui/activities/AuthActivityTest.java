/*
 * Each test gives the device a new ANDROID_ID and a new email, points the app at the backend and
 * launches MainActivity signed out, which must land on AuthActivity. Registration, the trial
 * refusal and login are driven through AppDriver. backendLogin then asks the backend directly over
 * HTTP, with the app's device hash, whether an account exists, so results do not rest only on what
 * the app shows. registerAndSignOut is the shared setup for tests that need an existing account.
 */
package com.taldelio.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.ui.fragments.HomeFragment;
import com.taldelio.app.utils.DeviceUtils;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The launcher signed out, registration with its one-trial-per-device check, and login, against
 * the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * One password for every account; the wrong-password test builds a different one from it.
     */
    private static final String PASSWORD = "secret123";

    private final Context context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private String email;

    @Before
    public void launchSignedOutOnANewDevice() {
        // The id and the email both carry System.nanoTime, so no two tests share a device id or an
        // account.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "auth-" + System.nanoTime());
        AppDriver.pointAppAtBackend();
        email = "auth." + System.nanoTime() + "@example.test";
        app = new AppDriver().launch(MainActivity.class);
    }

    @Test
    public void signedOutLaunchShowsAuth() {
        // describe() becomes the failure message, showing where the app is instead.
        assertTrue(app.describe(), app.current() instanceof AuthActivity);
    }

    @Test
    public void registerCreatesTheAccountOnTheBackendAndLandsOnHome() throws Exception {
        app.signUp(email, PASSWORD);

        assertTrue(app.describe(), app.settleUntil(() -> app.fragment() instanceof HomeFragment, 10_000));
        // 200 proves the account exists on the backend, not only in the app's state.
        assertEquals(200, backendLogin(email, PASSWORD));
    }

    @Test
    public void secondRegistrationFromTheSameDeviceIsRefusedByTheTrialCheck() throws Exception {
        registerAndSignOut();
        // The "second." prefix makes a different address registered from the same device.
        String second = "second." + email;

        app.signUp(second, PASSWORD);

        assertTrue(app.describe(), app.texts().contains(app.current().getString(R.string.free_trial_already_used_title)));
        assertTrue(app.current() instanceof AuthActivity);
        // 401 proves the refused registration never created the account.
        assertEquals(401, backendLogin(second, PASSWORD));
    }

    @Test
    public void existingAccountSignsInToHome() {
        registerAndSignOut();

        app.signIn(email, PASSWORD);

        assertTrue(app.describe(), app.settleUntil(() -> app.fragment() instanceof HomeFragment, 10_000));
    }

    @Test
    public void wrongPasswordIsRefusedAndStaysOnAuth() {
        registerAndSignOut();

        app.signIn(email, "wrong-" + PASSWORD);

        assertTrue(app.current() instanceof AuthActivity);
        // UserManager words its errors with the application context.
        assertEquals(context.getString(R.string.error_login_failed_default), ShadowToast.getTextOfLatestToast());
        // The button must be enabled again after the failure, so the user can retry.
        assertTrue(app.view("signInButton").isEnabled());
    }

    private void registerAndSignOut() {
        app.signUp(email, PASSWORD);
        // Setup failures throw IllegalStateException, which keeps them apart from the assertions
        // the tests make.
        if (!app.settleUntil(() -> app.current() instanceof MainActivity, 10_000)) {
            throw new IllegalStateException("registration did not reach Home: " + app.describe());
        }
        app.drawer("nav_logout");
        if (!app.settleUntil(() -> app.current() instanceof AuthActivity, 5_000)) {
            throw new IllegalStateException("log out did not reach AuthActivity: " + app.describe());
        }
    }

    /** The backend's own answer to a login from this device: 200 when the account is there. */
    private int backendLogin(String email, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(AppDriver.backend().baseUrl()
                + "/huaxialinkadmin/admin/api/login").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        String body = "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"device_hash\":\"" + DeviceUtils.generateDeviceHash(context) + "\"}";
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode returns error statuses such as 401 without throwing, unlike reading the
        // input stream.
        int status = http.getResponseCode();
        http.disconnect();
        return status;
    }
}
