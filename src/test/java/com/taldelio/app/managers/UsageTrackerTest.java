/*
 * Drives UsageTracker the way the VPN service does for a premium server: it starts tracking, feeds
 * traffic counters and syncs, and the test waits until the backend's usage stats show their sum.
 * It then consumes nearly all free time and advances the main looper so the tracker's next check
 * shows the expired-time prompt, whose positive button must open SubscriptionFragment. The tracker
 * comes from getInstance with the current activity, and stopTracking ends what the test started.
 */
package com.taldelio.app.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taldelio.app.R;
import com.taldelio.app.ui.fragments.SubscriptionFragment;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The usage tracker as the VPN service drives it: usage reported to the backend, limits to the host. */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("usage");
    }

    @Test
    public void usageReachesTheBackendAndUsedUpFreeTimeBringsThePurchasePrompt() throws Exception {
        // The check-in grants the time consumed later: taking 3599 seconds leaves one second, so
        // the grant is an hour.
        app.click("checkinButton").settle(1000);
        UsageTracker tracker = UsageTracker.getInstance(app.current());
        // What TaldeLioService does on connecting to a premium server, then its traffic counters.
        tracker.startTracking();
        tracker.setConnectedToPremiumServer(true);
        tracker.markConnectionEstablished();
        app.settle(500);
        // 4096 + 1024 = 5120, the monthly_high_speed_used value the backend must report after the
        // sync.
        tracker.updateDataUsage(4096, 1024);
        tracker.syncUsageToServer();

        // Polls up to 5000 ms, because the sync is not awaited here.
        assertTrue(app.settleUntil(() -> app.backendGet("user_groups_api/get_usage_stats")
                .get("monthly_high_speed_used").getAsLong() == 5120, 5_000));

        // An hour later: one second of the check-in time is left when the tracker next checks.
        UserManager.getInstance(app.current()).consumeFreeTime(3599);
        // idleFor runs main-looper tasks due within the next 10 seconds of Robolectric's clock,
        // reaching the tracker's next check without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        app.settle(300);

        // The latest dialog shown anywhere in the app; it must be showing and carry the
        // free-time-expired text.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(app.current().getString(R.string.toast_free_time_expired), message.getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(300);
        assertTrue(app.fragment() instanceof SubscriptionFragment);
        tracker.stopTracking();
    }
}
