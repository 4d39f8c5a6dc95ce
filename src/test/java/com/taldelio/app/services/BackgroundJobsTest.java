/*
 * Exercises the background work a signed-in MainActivity starts, by taking the service intents and
 * scheduled jobs it recorded and driving those services by hand through Robolectric controllers.
 * `startedService` consumes the recorded start requests until it finds the wanted service. The
 * domain-switch test swaps entries of RetrofitClient's static domain list and resets its static
 * client, then restores both in `finally` so later tests reach the usual backend. The two connect
 * tests share the `vpn` controller. `connectingDevice` fills it and `disconnect` must run
 * afterwards in `finally`. They advance the main looper's clock to fire the delayed log uploads,
 * then count uploads recorded by `AppDriver.backend()`.
 */
package com.taldelio.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.taldelio.app.api.RetrofitClient;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.utils.DomainManager;
import com.taldelio.app.utils.ServerDisplayUtil;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.ProxyCoreStub;
import com.taldelio.stubs.ShadowVpnBuilder;
import com.taldelio.stubs.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The background work MainActivity starts: BackgroundService's expiry notification when the network
 * comes up, GFWDetectionService's domain switch, and the log upload that a connect schedules.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The application on which Robolectric records started services, scheduled jobs and
     * notifications.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The next service MainActivity started of the given class, as the system would receive it. */
    private Intent startedService(Class<?> cls, String action) {
        // Each call removes intents from the queue, including the ones it skips. For a queue of A,
        // B, C, asking for C discards A and B, so a later call cannot find them. A null action
        // matches any action.
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        throw new AssertionError("MainActivity did not start " + cls.getSimpleName());
    }

    @Test
    public void backgroundServicePostsTheExpiryNotificationWhenTheNetworkComesUp() {
        AppDriver app = AppDriver.newSignedInDevice("expired");
        Intent start = startedService(BackgroundService.class, null);
        // Delivers the recorded intent with flags 0 and start id 1, as a first start from the
        // system.
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // Hands every registered callback the active network, as if it had just come up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The notification is looked up by id 3, the id the test expects the expiry notice to use.
        assertTrue(app.settleUntil(() -> shadowOf(nm).getNotification(3) != null, 10_000));
        Notification expired = shadowOf(nm).getNotification(3);
        assertEquals("Subscription Expired", shadowOf(expired).getContentTitle().toString());
    }

    @Test
    public void gfwDetectionJobSwitchesToTheFallbackDomainWhenTheCurrentOneFails() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("gfw");
        JobScheduler scheduler = app.current().getSystemService(JobScheduler.class);
        JobInfo job = null;
        // If several jobs target the service, the last one listed is used.
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(GFWDetectionService.class.getName())) {
                job = pending;
            }
        }
        assertNotNull("MainActivity schedules GFWDetectionService", job);

        String standIn = AppDriver.backend().baseUrl();
        String dead;
        // Binding port 0 gets a free port; once the socket is closed nothing listens there, so
        // requests to `dead` are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // The second built-in domain is the stand-in; the first fails to resolve here.
        List<String> builtIn = new ArrayList<>(RetrofitClient.DOMAIN_LIST);
        // Index 1 now points at the backend, so the fallback has a reachable domain after the
        // stored one fails.
        RetrofitClient.DOMAIN_LIST.set(1, standIn);
        try {
            // The process starts again with the stored domain that now fails.
            DomainManager.getInstance(context).setCurrentDomain(dead);
            // Clearing both statics makes `initialize` and `getClient` rebuild the client from the
            // stored `dead` domain, as on a fresh process start.
            ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
            ReflectionHelpers.setStaticField(RetrofitClient.class, "currentBaseUrl", null);
            RetrofitClient.initialize(context);
            RetrofitClient.getClient();
            GFWDetectionService service = Robolectric.buildService(GFWDetectionService.class).create().get();
            // Built by hand with the scheduled job's id and extras; the remaining arguments are
            // null, 0 or false.
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null,
                    null, 0, false, false, false, null, null, null);

            // `true` means the job keeps working asynchronously and reports completion later,
            // which the shadow records as finished.
            assertTrue(service.onStartJob(params));
            // Waits without running the main looper, so no request of the screens can switch the
            // domain through RetrofitClient's own fallback in the meantime.
            ShadowJobService shadow = Shadow.extract(service);
            // Polls the wall clock for up to 30 seconds, sleeping 50 ms between checks.
            for (long end = System.currentTimeMillis() + 30_000;
                 !shadow.getIsJobFinished() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertTrue(shadow.getIsJobFinished());

            assertEquals(standIn, DomainManager.getInstance(context).getCachedDomain());
            // The client's base URL is the chosen domain followed by the `StandInBackend.BASE`
            // path.
            assertEquals(standIn + StandInBackend.BASE, RetrofitClient.getCurrentBaseUrl());
        } finally {
            // The list is restored entry by entry in place, undoing the `set` on index 1.
            for (int i = 0; i < builtIn.size(); i++) {
                RetrofitClient.DOMAIN_LIST.set(i, builtIn.get(i));
            }
            AppDriver.pointAppAtBackend();
            RetrofitClient.initialize(context);
        }
    }

    @Test
    @Config(shadows = ShadowVpnBuilder.class)
    public void connectUploadsTheLogsToTheDomainSettingAMinuteLater() throws Exception {
        AppDriver app = connectingDevice("autolog");
        // Counted first so only uploads from this connection are considered.
        int before = AppDriver.backend().uploads().size();
        try {
            assertTrue(app.settleUntil(() -> UserManager.getInstance(context).isVpnConnected(), 30_000));

            // Advances the main looper's clock by a minute, running the tasks scheduled within it,
            // including the delayed upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue(app.settleUntil(() -> AppDriver.backend().uploads().size() > before, 60_000));
            // The first upload recorded after the count taken above.
            StandInBackend.Upload upload = AppDriver.backend().uploads().get(before);
            String email = UserManager.getInstance(context).getEmail();
            assertTrue(upload.fileName(), upload.fileName().contains(email.replaceAll("[@.]", "_")));
        } finally {
            disconnect();
        }
    }

    @Test
    @Config(shadows = ShadowVpnBuilder.class)
    public void aLogUploadThatFailsIsRetriedFiveSecondsLater() throws Exception {
        AppDriver app = connectingDevice("autologretry");
        int before = AppDriver.backend().uploads().size();
        try {
            assertTrue(app.settleUntil(() -> UserManager.getInstance(context).isVpnConnected(), 30_000));
            try (ServerSocket socket = new ServerSocket(0)) {
                // The current domain becomes a closed port, so the minute-later upload fails.
                DomainManager.getInstance(context).setCurrentDomain("http://127.0.0.1:" + socket.getLocalPort());
            }

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Waits until the upload manager logs that it scheduled its one-shot retry.
            assertTrue(app.settleUntil(() -> ShadowLog.getLogsForTag("AutoLogUploadManager").stream()
                    .anyMatch(log -> log.msg.startsWith("Scheduling one-shot")), 60_000));

            AppDriver.pointAppAtBackend();
            // With the domain pointed back at the backend, five more seconds fire the retry, which
            // must now arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(app.settleUntil(() -> AppDriver.backend().uploads().size() > before, 60_000));
        } finally {
            disconnect();
        }
    }

    /**
     * Null until `connectingDevice` runs; `disconnect` sends its stop request through it.
     */
    private ServiceController<TaldeLioService> vpn;

    /**
     * A new device that signs up and presses connect on Home; the VPN service it asks for runs as
     * the system would start it. The caller waits for the connection inside its try, so that its
     * finally disconnects even when the connect fails.
     */
    private AppDriver connectingDevice(String emailPrefix) throws IOException {
        ProxyCoreStub.install(context.getApplicationInfo());
        ServerDisplayUtil.resetSession(); // a new process: Home picks the least-loaded server
        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        AppDriver app = AppDriver.newSignedInDevice(emailPrefix);
        app.settle(1000).click("connectButton");
        Intent connect = startedService(TaldeLioService.class, TaldeLioService.ACTION_CONNECT);
        // Start id 1 here; `disconnect` continues with start id 2 on the same controller.
        vpn = Robolectric.buildService(TaldeLioService.class, connect).create().startCommand(0, 1);
        return app;
    }

    private void disconnect() {
        // A disconnect-action intent delivered to the running service stops the connection that
        // `connectingDevice` began.
        vpn.withIntent(new Intent(context, TaldeLioService.class)
                .setAction(TaldeLioService.ACTION_DISCONNECT)).startCommand(0, 2);
    }
}
