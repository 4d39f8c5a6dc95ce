/*
 * Drives the referral screen end to end through AppDriver on a signed-in device. friendPays
 * registers a second account over HTTP against StandInBackend, orders a plan with the code read
 * from the screen and marks the order paid, and then the screen is opened again so the asserted
 * balance and history come from a fresh load. The first test checks a pending reward, copying the
 * code and the refused withdrawal. The second shifts the backend clock past the hold and always
 * puts the system clock back in finally, since AppDriver.backend() is shared by every test.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldelio.app.R;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;

/**
 * The referral screen from the navigation header: the code, balance and history of rewards for
 * friends who paid with the code, the code copied, and the withdraw button gated on the minimum.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Test
    public void showsCodeAndHistoryCopiesTheCodeAndRefusesAnEarlyWithdrawal() throws Exception {
        // openReferral returns the same driver, so creating the device and opening the screen
        // happen in one expression; the code is read before any payment exists.
        AppDriver app = openReferral(AppDriver.newSignedInDevice("referral"));
        String code = text(app, "referralCodeText");
        // Plan id "5" with this code yields one history entry shown as +$5.00, still pending, so
        // the withdrawable balance below stays $0.00.
        friendPays(code, "5");

        openReferral(app);
        assertEquals("$0.00", text(app, "balanceText"));
        LinearLayout history = app.view("historyContainer");
        assertEquals(1, history.getChildCount());
        // Each history row is a LinearLayout whose second child holds the amount and the status on
        // two lines.
        TextView amount = (TextView) ((LinearLayout) history.getChildAt(0)).getChildAt(1);
        assertEquals("+$5.00\n" + app.current().getString(R.string.referral_status_pending), amount.getText().toString());

        app.click("copyCodeButton");
        ClipboardManager clipboard = (ClipboardManager) app.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.current().getString(R.string.referral_code_copied), ShadowToast.getTextOfLatestToast());

        app.view("withdrawButton").performClick();
        TextView need = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The refusal message is formatted with the minimum "20" and the current balance "0.00",
        // both passed as strings.
        assertEquals(app.current().getString(R.string.referral_withdraw_need_fmt, "20", "0.00"), need.getText().toString());
        // No started activity means the early withdrawal opened nothing and only the dialog
        // appeared.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The next drawer screen has the app's own title back.
        ShadowDialog.getLatestDialog().dismiss();
        app.drawer("nav_news");
        ActionBar toolbar = ((AppCompatActivity) app.current()).getSupportActionBar();
        assertEquals(app.current().getTitle().toString(), toolbar.getTitle().toString());
    }

    @Test
    public void releasedRewardsAtTheMinimumOpenTheWithdrawLink() throws Exception {
        AppDriver app = openReferral(AppDriver.newSignedInDevice("withdraw"));
        String code = text(app, "referralCodeText");
        for (int i = 0; i < 4; i++) {
            friendPays(code, "5"); // 4 x 5.00 = the 20.00 minimum of backend-data.json
        }
        StandInBackend backend = AppDriver.backend();
        // Eight days ahead lets all four rewards leave the hold and count as released balance.
        backend.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(8))); // past the 7-day hold
        try {
            openReferral(app);
            // Four rewards of 5.00 reach exactly the 20.00 minimum, so the withdraw button should
            // now open a link instead of a dialog.
            assertEquals("$20.00", text(app, "balanceText"));
            // Earlier started activities are cleared so the next one read can only come from the
            // withdraw click.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            app.view("withdrawButton").performClick();

            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://t.me/+ExampleInvite0", opened.getDataString());
        } finally {
            backend.setClock(Clock.systemDefaultZone());
        }
    }

    /**
     * Clicks the referral entry and waits up to 10 seconds for the scroll view to turn visible; on
     * timeout the failure message is app.describe().
     */
    private static AppDriver openReferral(AppDriver app) {
        app.click("referralButton");
        View scroll = app.view("referralScroll");
        assertTrue(app.describe(), app.settleUntil(() -> scroll.getVisibility() == View.VISIBLE, 10_000));
        return app;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Another account, on its own device, buys a plan with the code; the order is marked paid. */
    private static void friendPays(String code, String planId) throws Exception {
        // System.nanoTime makes both the email and the device hash unique, so the four calls in
        // one test register four distinct accounts.
        String email = "friend" + System.nanoTime() + "@example.test";
        JsonObject reg = post("api/register", null, "{\"email\":\"" + email
                + "\",\"password\":\"secret123\",\"device_hash\":\"friend-" + System.nanoTime() + "\"}");
        // The token from the register reply authorizes the order, and referralCode ties the order
        // to the referring account.
        JsonObject order = post("dalipay_api/create_order", reg.get("token").getAsString(),
                "{\"paymentType\":\"alipay\",\"planId\":\"" + planId + "\",\"referralCode\":\"" + code + "\",\"balanceUsed\":0}");
        String orderId = order.getAsJsonObject("data").get("out_trade_no").getAsString();
        // The order is marked paid directly on the backend rather than through a payment flow; a
        // false result fails the test.
        assertTrue(AppDriver.backend().markOrderPaid(orderId, null));
    }

    /**
     * Posts the JSON to the backend base URL plus StandInBackend.BASE plus the path, adds a Bearer
     * header only when a token is given, and parses the reply body as a JSON object;
     * HttpURLConnection.getInputStream throws on an error status, so a failed call fails the test.
     */
    private static JsonObject post(String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                AppDriver.backend().baseUrl() + StandInBackend.BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
