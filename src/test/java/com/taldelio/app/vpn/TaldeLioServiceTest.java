/*
 * Tests TaldeLioService under Robolectric. Each test drops the singletons and registers a receiver
 * that appends every BROADCAST_VPN_STATE intent to states, in arrival order. The tests then drive
 * the service through a start command, through UsageTracker's limit listener read by reflection,
 * or through the private getSpeedLimitForUser. They check the broadcasts and preferences that
 * follow.
 */
package com.taldelio.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.utils.AppPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's own rules: a connect without a server, a usage limit, the user's speed limit.
 */
@RunWith(RobolectricTestRunner.class)
public class TaldeLioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> states = new ArrayList<>();

    @Before
    public void setUp() {
        // The singletons would otherwise keep the preferences of an earlier test's application.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UsageTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferenceManager.class, "instance", null);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(TaldeLioService.BROADCAST_VPN_STATE));
    }

    @Test
    public void connectWithoutServerBroadcastsTheFailure() {
        Intent connect = new Intent(context, TaldeLioService.class).setAction(TaldeLioService.ACTION_CONNECT);
        // No server has been saved in this test, so the ACTION_CONNECT start, with start id 1,
        // takes the service's failure path.
        Robolectric.buildService(TaldeLioService.class, connect).create().startCommand(0, 1);
        // LocalBroadcastManager delivers on the main looper, so states stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent failure = states.get(0);
        // The default of true makes a missing extra fail the assertion.
        assertFalse(failure.getBooleanExtra("connected", true));
        assertEquals("No server configured", failure.getStringExtra("error"));
    }

    @Test
    public void usageLimitReachedStopsTheVpn() {
        TaldeLioService service = Robolectric.buildService(TaldeLioService.class).create().get();
        AppPreferenceManager.getInstance(context).setVpnConnectionIntended(true);

        // Relies on creating the service having set this listener on the tracker, which the test
        // then calls directly.
        UsageTracker.LimitExceededListener listener =
                ReflectionHelpers.getField(UsageTracker.getInstance(context), "limitExceededListener");
        listener.onLimitExceeded("daily_time");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppPreferenceManager.getInstance(context).isVpnConnectionIntended());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The order is checked: DISCONNECTED comes first, and LIMIT_EXCEEDED, carrying the limit
        // type passed in, comes last.
        assertEquals("DISCONNECTED", states.get(0).getStringExtra("state"));
        Intent limit = states.get(states.size() - 1);
        assertEquals("LIMIT_EXCEEDED", limit.getStringExtra("state"));
        assertEquals("daily_time", limit.getStringExtra("limit_type"));
    }

    @Test
    public void speedLimitIsTheThrottledSpeedForAThrottledFreeUserAndNoneForPremium() {
        TaldeLioService service = Robolectric.buildService(TaldeLioService.class).create().get();
        // Of the two limits saved, the throttled free user is expected to get the second, 512.
        UserManager.getInstance(context).saveSpeedLimits(10000, 512);
        // commit writes synchronously, so the next call reads these values.
        context.getSharedPreferences("TaldeLio_User_Prefs", Context.MODE_PRIVATE).edit()
                .putString("user_group", "free").putBoolean("speed_throttled", true).commit();

        assertEquals(512, (int) ReflectionHelpers.callInstanceMethod(service, "getSpeedLimitForUser"));

        // user_group and speed_throttled stay set; only the premium plan changes the answer to 0,
        // no limit.
        context.getSharedPreferences("TaldeLio_User_Prefs", Context.MODE_PRIVATE).edit()
                .putString("user_plan", "premium").commit();

        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(service, "getSpeedLimitForUser"));
    }
}
