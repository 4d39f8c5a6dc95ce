/*
 * Asks the update server whether a newer app version exists, either on demand or every 24 hours on
 * a single background thread, and reports the result to registered listeners. The request goes to
 * the cached API domain when one exists and carries the installed version name and the stored auth
 * token as headers. A successful reply is parsed into latestVersion and updateAvailable, written
 * to the connection log and analytics, then passed to every UpdateCallback. HTTP errors and
 * exceptions reach the same callbacks through onError. Callbacks run on whichever thread ran the
 * check.
 */
package com.taldelio.app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;
import com.taldelio.app.utils.DomainManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    /**
     * Used only when DomainManager has no cached domain.
     */
    private static final String UPDATE_CHECK_URL = "https://service-one.example/api/app-update/check.php";

    // Timeout configuration
    private static final int TIMEOUT_SECONDS = 30;

    // Check interval in hours
    private static final int CHECK_INTERVAL_HOURS = 24;

    private final Context context;
    private final OkHttpClient httpClient;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final ScheduledExecutorService executor;
    private final List<UpdateCallback> callbacks;

    /**
     * Version name of the installed package, read once in the constructor. It stays null if the
     * lookup failed.
     */
    private String currentVersion;
    /**
     * Updated while a successful response is parsed. A later failed check does not clear these
     * values.
     */
    private String latestVersion;
    private boolean updateAvailable;
    /**
     * Skips a check that starts while another is running. It is cleared in finally, so an error
     * never leaves it set.
     */
    private boolean isChecking;

    public interface UpdateCallback {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdateAvailable(String currentVersion, String latestVersion);
        void onError(Exception error);
    }

    public static class UpdateInfo {
        private final String currentVersion;
        private final String latestVersion;
        private final String updateUrl;
        private final boolean forceUpdate;
        private final String changelog;

        public UpdateInfo(String currentVersion, String latestVersion, String updateUrl,
                          boolean forceUpdate, String changelog) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.updateUrl = updateUrl;
            this.forceUpdate = forceUpdate;
            this.changelog = changelog;
        }

        public String getCurrentVersion() { return currentVersion; }
        public String getLatestVersion() { return latestVersion; }
        public String getUpdateUrl() { return updateUrl; }
        public boolean isForceUpdate() { return forceUpdate; }
        public String getChangelog() { return changelog; }
    }

    public UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.callbacks = new ArrayList<>();
        loadCurrentVersion();
    }

    private void loadCurrentVersion() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            connectionLog.addLog(LogEntry.Type.ERROR, "Failed to get current version", e.getMessage());
        }
    }

    /**
     * Listeners equal to one already registered are ignored, so a listener added twice is still
     * notified once per result.
     */
    public void addCallback(UpdateCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(UpdateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * With zero initial delay the first check runs at once, then every 24 hours on the executor
     * thread. Callbacks from these runs therefore arrive off the main thread.
     */
    public void startPeriodicCheck() {
        executor.scheduleAtFixedRate(
                this::checkForUpdate,
                0,
                CHECK_INTERVAL_HOURS,
                TimeUnit.HOURS
        );
    }

    /**
     * A shut-down executor accepts no new tasks, so startPeriodicCheck cannot be used again on
     * this instance.
     */
    public void stopPeriodicCheck() {
        executor.shutdown();
    }

    /**
     * The HTTP call is synchronous and blocks for up to the 30 s timeouts. Callbacks are notified
     * before this method returns.
     */
    public void checkForUpdate() {
        if (isChecking) {
            Log.d(TAG, "Update check already in progress, skipping");
            return;
        }

        isChecking = true;
        Log.d(TAG, "Starting update check - Current version: " + currentVersion);

        try {
            // The cached API domain, when set, replaces the built-in host.
            String cachedDomain = DomainManager.getInstance(context).getCachedDomain();
            String url = cachedDomain != null ? cachedDomain + "/api/app-update/check.php" : UPDATE_CHECK_URL;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Current-Version", currentVersion)
                    .addHeader("Platform", "android")
                    .addHeader("Authorization", "Bearer " + preferenceManager.getAuthToken())
                    .build();

            Log.d(TAG, "Sending request to: " + url);

            // try-with-resources closes the response and its body on every path, including parse
            // failures.
            try (Response response = httpClient.newCall(request).execute()) {
                Log.d(TAG, "Response received - Code: " + response.code() + ", Success: " + response.isSuccessful());

                if (response.isSuccessful() && response.body() != null) {
                    // The body can be read only once, so its text is kept for both logging and
                    // parsing.
                    String jsonResponse = response.body().string();
                    Log.d(TAG, "Response body: " + jsonResponse);

                    JSONObject json = new JSONObject(jsonResponse);
                    // latest_version and update_available are required. If either is missing or of
                    // the wrong type, the JSONException reaches the outer catch and is reported as
                    // an error. The remaining fields are optional and default to empty strings and
                    // false.
                    latestVersion = json.getString("latest_version");
                    updateAvailable = json.getBoolean("update_available");
                    String updateUrl = json.optString("update_url");
                    boolean forceUpdate = json.optBoolean("force_update", false);
                    String changelog = json.optString("changelog");

                    Log.d(TAG, "Parsed response - Latest: " + latestVersion + ", Available: " + updateAvailable);

                    connectionLog.addLog(LogEntry.Type.INFO, "Update check completed",
                            String.format("Current: %s, Latest: %s, Available: %b",
                                    currentVersion, latestVersion, updateAvailable));

                    Bundle bundle = new Bundle();
                    bundle.putString("update_status",
                            String.format("current:%s,latest:%s,available:%b",
                                    currentVersion, latestVersion, updateAvailable));
                    analytics.logEvent("update_check", bundle);

                    if (updateAvailable) {
                        notifyUpdateAvailable(new UpdateInfo(
                                currentVersion, latestVersion, updateUrl, forceUpdate, changelog));
                    } else {
                        notifyNoUpdateAvailable(currentVersion, latestVersion);
                    }
                } else {
                    // Non-2xx or bodiless responses go to callbacks through onError but, unlike
                    // exceptions, are not written to the connection log.
                    int code = response.code();
                    Log.e(TAG, "Update check failed with HTTP code: " + code);
                    notifyError(new Exception("Server returned HTTP " + code));
                }
            }
        } catch (Exception e) {
            // Covers network failures, timeouts and parse errors. The message is logged before
            // listeners are told.
            connectionLog.addLog(LogEntry.Type.ERROR, "Update check failed", e.getMessage());
            notifyError(e);
        } finally {
            isChecking = false;
        }
    }

    /**
     * Listeners must not add or remove callbacks while being notified, because the list is
     * iterated directly.
     */
    private void notifyUpdateAvailable(UpdateInfo updateInfo) {
        for (UpdateCallback callback : callbacks) {
            callback.onUpdateAvailable(updateInfo);
        }
    }

    private void notifyNoUpdateAvailable(String currentVersion, String latestVersion) {
        for (UpdateCallback callback : callbacks) {
            callback.onNoUpdateAvailable(currentVersion, latestVersion);
        }
    }

    private void notifyError(Exception error) {
        for (UpdateCallback callback : callbacks) {
            callback.onError(error);
        }
    }

    /**
     * These return the last stored values, which are null or false before any successful check.
     */
    public String getCurrentVersion() { return currentVersion; }
    public String getLatestVersion() { return latestVersion; }
    public boolean isUpdateAvailable() { return updateAvailable; }
}
