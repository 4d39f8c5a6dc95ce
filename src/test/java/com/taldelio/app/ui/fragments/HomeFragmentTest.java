/*
 * Checks Home's daily check-in against the backend: the first check-in grants 60 minutes, and a
 * second one on the same day is refused. It compares the UI, the backend's user group and
 * UserManager.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Home's daily check-in, signed in to the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("checkin");
    }

    @Test
    public void checkInGrantsAnHourOnceAndASecondCheckInTheSameDayIsRefused() throws Exception {
        app.click("checkinButton").settle(1000);

        TextView status = app.view("checkinStatus");
        // The status text must contain the remaining-time string formatted with 60 minutes.
        assertTrue(status.getText().toString(), status.getText().toString()
                .contains(app.current().getString(R.string.premium_access_remaining, 60)));
        JsonObject group = app.backendGet("api/user_groups/check");
        // 3600 seconds is the same 60 minutes as the backend stores it.
        assertEquals(3600, group.get("premium_time_remaining").getAsInt());
        // The day of the first check-in is kept to show that the refused one does not change it.
        String day = group.get("last_checkin_date").getAsString();

        app.click("checkinButton").settle(1000);

        // The refusal arrives as a toast starting "Check-in failed".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Check-in failed"));
        // The local balance stays at 3600, so the refused check-in adds no second hour.
        assertEquals(3600, UserManager.getInstance(app.current()).getFreeTimeRemainingSeconds());
        assertEquals(day, app.backendGet("api/user_groups/check").get("last_checkin_date").getAsString());
    }
}
