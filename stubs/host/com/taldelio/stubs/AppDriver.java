// Stand-in for a device and the person using it: runs the app's activities under Robolectric against
// the stand-in backend, follows the activities that the app starts, presses views by their id names or
// taps them by the text they show, keeps the device's media store (images land in files under target/),
// and prints which screen is showing with its visible texts. StartProgram and the tests use it.
package com.taldelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.billing.BillingManager;
import com.taldelio.app.database.DatabaseHelper;
import com.taldelio.app.managers.AutoLogUploadManager;
import com.taldelio.app.managers.UsageTracker;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.network.AutoReconnect;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.CacheIntegrityManager;
import com.taldelio.app.utils.ChinaDetector;
import com.taldelio.app.utils.DomainManager;
import com.taldelio.app.utils.NetworkMonitor;
import com.taldelio.app.utils.PreferenceManager;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.stubs.backend.StandInBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AppDriver {
    private static StandInBackend backend;
    private static int devices;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** The app's running started services, one instance per class, as the system keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity current;

    /** The device's media store, as each new run of the app finds it. */
    public AppDriver() {
        // Each driver registers a new provider, so rows an earlier driver inserted are gone, while
        // a device's media store keeps them; only the files under target/ remain.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The one stand-in backend of this JVM, started on a free loopback port on first use. */
    public static synchronized StandInBackend backend() {
        if (backend == null) {
            try {
                backend = StandInBackend.start(0, Paths.get("stubs/backend-data.json"));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
        }
        return backend;
    }

    /** A GET on the stand-in backend, signed in as the account this app holds, as the app would send it. */
    public JsonObject backendGet(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + StandInBackend.BASE + path).openConnection();
            c.setRequestProperty("Authorization", UserManager.getInstance(current).getBearerToken());
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points the app's domain setting at the stand-in backend. */
    public static void pointAppAtBackend() {
        DomainManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentDomain("http://127.0.0.1:" + backend().port());
    }

    /**
     * A new device (its own ANDROID_ID, so the backend's one-trial-per-device rule lets it register)
     * that starts the launcher activity, registers a new account on AuthActivity and lands on Home.
     */
    public static AppDriver newSignedInDevice(String emailPrefix) {
        newProcess();
        devices++;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + devices + "-" + System.nanoTime());
        pointAppAtBackend();
        AppDriver app = new AppDriver().launch(MainActivity.class);
        app.signUp(emailPrefix + devices + "." + System.nanoTime() + "@example.test", "secret123");
        if (!app.settleUntil(() -> app.current() instanceof MainActivity, 10_000)) {
            throw new IllegalStateException("sign-up did not reach MainActivity: " + app.describe());
        }
        return app;
    }

    /**
     * A new app process: the singletons that an earlier run in this JVM left, holding that run's
     * Context, are dropped, as a restart of the app drops them.
     */
    public static void newProcess() {
        for (Class<?> type : new Class<?>[] {AppPreferenceManager.class, UserManager.class, UsageTracker.class,
                ApiClient.class, DomainManager.class, AutoLogUploadManager.class, NetworkMonitor.class,
                DatabaseHelper.class, Analytics.class, ChinaDetector.class, CacheIntegrityManager.class,
                PreferenceManager.class, AutoReconnect.class, BillingManager.class, TaldeLioService.class}) {
            // Only these classes' instance fields and LocalBroadcastManager's mInstance are
            // cleared; other static state carries over, where a real restart clears all of it.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Registers on AuthActivity, as a person would. */
    public AppDriver signUp(String email, String password) {
        click("registerLink");
        return signIn(email, password);
    }

    /** Signs in on AuthActivity, as a person would. */
    public AppDriver signIn(String email, String password) {
        type("emailInput", email).type("passwordInput", password).click("signInButton");
        return settle(1500);
    }

    /** Starts the launcher activity as the system would. */
    public AppDriver launch(Class<? extends Activity> activityClass) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public AppDriver start(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        current = controller.get();
        settle(300);
        return this;
    }

    public Activity current() {
        return current;
    }

    /**
     * Runs the main looper for a while, so that replies of background calls reach the screens, and
     * moves to an activity that the app started, as the system would.
     */
    public AppDriver settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            followStartedActivity();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /**
     * Lets time pass on the device: like settle, but the main looper's clock moves with real time,
     * so that delayed tasks (postDelayed timers, re-enabled buttons, periodic broadcasts) run too.
     */
    public AppDriver waitFor(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            followStartedActivity();
            last = now;
        }
        return settle(0);
    }

    /** Settles until the condition holds, for at most timeoutMillis; says whether it held. */
    public boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    private void followStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        // An intent for another package is taken from the queue and nothing opens, where a device
        // would bring that app forward; one whose class is not found is dropped too.
        if (next != null && next.getComponent() != null && !isExternal(next)) {
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } catch (ClassNotFoundException e) {
                return;
            }
            controllers.add(controller);
            current = controller.get();
        } else if (current != null && current.isFinishing() && controllers.size() > 1) {
            controllers.remove(controllers.size() - 1);
            current = controllers.get(controllers.size() - 1).get();
        } else if (current != null && current.isDestroyed()) {
            current = controllers.get(controllers.size() - 1).get();
        }
    }

    private boolean isExternal(Intent intent) {
        return !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Answers the system's VPN consent (the activity that VpnService.prepare handed the app) with
     * OK, as a person would; from then on prepare returns null, as on a device.
     */
    public AppDriver allowVpn() {
        ShadowActivity.IntentForResult request = shadowOf(current).peekNextStartedActivityForResult();
        Intent consent = VpnService.prepare(current);
        if (request != null && consent != null && request.intent.filterEquals(consent)) {
            shadowOf(current).getNextStartedActivityForResult();
            ShadowVpnService.setPrepareResult(null);
            shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        return settle(50);
    }

    /**
     * Runs the services that the app (or a test) started since the last call, as the system
     * would: the first start of a service class creates it, later starts go to the same
     * instance's onStartCommand, and a service that stopped itself is destroyed.
     */
    public AppDriver runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Start ids count from 1 in each call, where the system keeps counting across all of a
        // service's starts.
        int startId = 0;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() == null || isExternal(next)) {
                continue;
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                services.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
            destroyStoppedServices();
        }
        destroyStoppedServices();
        return settle(50);
    }

    private void destroyStoppedServices() {
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) {
                return false;
            }
            controller.destroy();
            return true;
        });
    }

    public <T extends View> T view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        Dialog dialog = showingDialog();
        View found = null;
        if (dialog != null) {
            found = dialog.findViewById(id);
        }
        if (found == null) {
            found = current.findViewById(id);
        }
        if (found == null) {
            throw new IllegalStateException("no view " + idName + " on " + screenName());
        }
        @SuppressWarnings("unchecked")
        T view = (T) found;
        return view;
    }

    public AppDriver click(String idName) {
        // performClick runs the listener even on a disabled or hidden view, which a person could
        // not press.
        view(idName).performClick();
        return settle(300);
    }

    /**
     * Taps, as a finger does, the clickable view that shows this text, or the nearest clickable view
     * around it: in the showing dialog first, then on the screen.
     */
    public AppDriver tap(String text) {
        Dialog dialog = showingDialog();
        View found = null;
        if (dialog != null) {
            found = viewShowing(dialog.getWindow().getDecorView(), text);
        }
        if (found == null) {
            found = viewShowing(current.getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new IllegalStateException("no view shows \"" + text + "\" on " + screenName());
        }
        // The touch lands on the middle of the text, in the coordinates of the view that takes it:
        // the text's own view or a view around it, or else a clickable view beside it.
        float x = found.getWidth() / 2f;
        float y = found.getHeight() / 2f;
        for (View around = found; around != null; ) {
            if (around.isClickable()) {
                return press(around, x, y);
            }
            View parent = around.getParent() instanceof View ? (View) around.getParent() : null;
            if (parent != null) {
                x += around.getLeft() - parent.getScrollX();
                y += around.getTop() - parent.getScrollY();
            }
            around = parent;
        }
        // A finger on the text reaches only views under it; here the first shown clickable view in
        // the text's parent is pressed at its own middle instead.
        View beside = clickableWithin((View) found.getParent());
        if (beside == null) {
            throw new IllegalStateException("nothing to tap at \"" + text + "\" on " + screenName());
        }
        return press(beside, beside.getWidth() / 2f, beside.getHeight() / 2f);
    }

    private static View clickableWithin(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.isShown() && child.isClickable()) {
                    return child;
                }
                View found = clickableWithin(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A touch down and up on the view at (x, y) of its own, then the press's time passes. */
    public AppDriver press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The events go straight to the view, not down from the window, so ancestors never get to
        // intercept the touch as they would on a device.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return settle(300);
    }

    private static View viewShowing(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewShowing(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver type(String idName, String text) {
        TextView field = view(idName);
        // The whole text is set at once, with no focus, key events or keyboard, unlike typing;
        // text watchers still fire.
        field.setText(text);
        return this;
    }

    /** Picks an item of the navigation drawer, by its id name in drawer_menu. */
    public AppDriver drawer(String itemIdName) {
        NavigationView navView = current.findViewById(R.id.nav_view);
        int id = current.getResources().getIdentifier(itemIdName, "id", current.getPackageName());
        // The item is chosen without the drawer being opened, which a person would do first.
        navView.getMenu().performIdentifierAction(id, 0);
        return settle(300);
    }

    /** The fragment showing in fragment_container, or null. */
    public Fragment fragment() {
        if (!(current instanceof FragmentActivity)) {
            return null;
        }
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public String screenName() {
        Fragment fragment = fragment();
        return current.getClass().getSimpleName() + (fragment != null ? " / " + fragment.getClass().getSimpleName() : "");
    }

    /** Visible texts of the screen, and of a dialog showing over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(current.getWindow().getDecorView(), texts);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialog showing over the screen, or null. */
    private static Dialog showingDialog() {
        // Only the latest dialog is checked: an older one still showing after a newer one closed
        // is not found, though a person would see it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getWindow() != null ? dialog : null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen: its name, its visible texts and the latest toast. */
    public String describe() {
        StringBuilder out = new StringBuilder("== " + screenName() + "\n");
        for (String text : texts()) {
            out.append("   ").append(text.replace('\n', ' ')).append('\n');
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("   [toast] ").append(toast).append('\n');
        }
        return out.toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The file that holds the media store's image of this display name. */
    public static File savedImage(String displayName) {
        return new File("target/media-store", displayName);
    }

    /**
     * The device's shared image collection: an inserted image gets its row, and the bytes that the
     * app writes to it land in a file under target/media-store/.
     */
    public static class DeviceMediaStore extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id never inserted throws IndexOutOfBoundsException here, where the real media
            // store throws FileNotFoundException.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            File file = savedImage(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            System.out.println("media store: " + uri + " saved as " + file.getPath());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No cursor here; the real media store answers a query with the matching rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // null here, where the real provider gives the row's MIME type.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Neither this nor update below changes anything, and both report 0, where the real
            // provider changes matching rows and returns their count.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
