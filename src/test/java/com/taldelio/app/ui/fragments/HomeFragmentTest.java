package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        assertTrue(status.getText().toString(), status.getText().toString()
                .contains(app.current().getString(R.string.premium_access_remaining, 60)));
        JsonObject group = backendGet("api/user_groups/check");
        assertEquals(3600, group.get("premium_time_remaining").getAsInt());
        String day = group.get("last_checkin_date").getAsString();

        app.click("checkinButton").settle(1000);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Check-in failed"));
        assertEquals(3600, UserManager.getInstance(app.current()).getFreeTimeRemainingSeconds());
        assertEquals(day, backendGet("api/user_groups/check").get("last_checkin_date").getAsString());
    }

    private JsonObject backendGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.backend().baseUrl() + StandInBackend.BASE + path).openConnection();
        c.setRequestProperty("Authorization", UserManager.getInstance(app.current()).getBearerToken());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
