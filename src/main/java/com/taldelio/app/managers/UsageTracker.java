/*
 * Keeps one app-wide count of VPN session time and traffic, saves it to SharedPreferences, checks
 * it against daily time, monthly data and free premium-time limits, and sends the new amounts to
 * the backend. startTracking() begins a session and a one-second tick on the main looper.
 * markConnectionEstablished() starts the session clock, and updateDataUsage() adds traffic as it
 * arrives. stopTracking() saves the last figures and clears the session. The tick checks limits
 * every 10 ticks, saves every 60, and uploads after 60 ticks once the connection has been up for
 * 10 seconds. Two pairs of stored "last synced" markers let both the local totals and the server
 * receive only what is new since the previous save or upload.
 */
package com.taldelio.app.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.UsageStatsResponse;
import com.taldelio.app.utils.StartupLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A singleton reached through getInstance(); limit events go to one LimitExceededListener, and a
 * local broadcast is sent when free time runs out.
 */
public class UsageTracker {
    private static final String TAG = "UsageTracker";
    private static final String PREFS_NAME = "TaldeLio_Usage_Prefs";

    private static final String KEY_SESSION_BYTES_IN = "session_bytes_in";
    private static final String KEY_SESSION_BYTES_OUT = "session_bytes_out";
    private static final String KEY_SESSION_START_TIME = "session_start_time";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_DAILY_TIME_USED = "daily_time_used";
    private static final String KEY_MONTHLY_DATA_USED = "monthly_data_used";
    /**
     * Session seconds and bytes already added into the daily and monthly totals, so
     * saveSessionData() adds only the difference each time it runs.
     */
    private static final String KEY_LAST_SYNCED_SESSION_TIME = "last_synced_session_time";
    private static final String KEY_LAST_SYNCED_SESSION_DATA = "last_synced_session_data";
    /**
     * Session bytes and seconds already sent to the backend, so syncUsageToServer() reports deltas
     * rather than whole-session totals.
     */
    private static final String KEY_LAST_SERVER_SYNCED_SESSION_BYTES = "last_server_synced_session_bytes";
    private static final String KEY_LAST_SERVER_SYNCED_SESSION_TIME = "last_server_synced_session_time";

    /**
     * These hold "yyyy-MM-dd" and "yyyy-MM" strings that checkAndResetUsageIfNeeded() compares
     * against today.
     */
    private static final String KEY_LAST_DAILY_RESET = "last_daily_reset";
    private static final String KEY_LAST_MONTHLY_RESET = "last_monthly_reset";
    /**
     * Epoch milliseconds of the last successful upload; saveSessionData() uses it to decide
     * whether an upload is due.
     */
    private static final String KEY_LAST_SERVER_SYNC = "last_server_sync";

    // Broadcast action for VPN state changes
    public static final String BROADCAST_VPN_STATE = "com.taldelio.app.VPN_STATE";
    
    private Context context;
    private SharedPreferences prefs;
    private Handler handler;
    private Runnable trackingRunnable;

    /**
     * These are atomic so that addAndGet totals every byte report, whichever thread makes it.
     */
    private AtomicLong sessionBytesIn;
    private AtomicLong sessionBytesOut;
    /**
     * Zero means the connection has not been marked as established, and
     * getCurrentSessionTimeSeconds() returns 0 in that case.
     */
    private long sessionStartTime;
    /**
     * Time of the last free-time consumption in checkUsageLimits(); zero makes the next
     * consumption exactly one second.
     */
    private long lastUpdateTime = 0;
    /**
     * Counts ticks and is set back to 0 only after a backend sync fires, so it keeps growing while
     * the connection is not yet established.
     */
    private int syncCounter = 0;

    private boolean isTracking = false;
    /**
     * Set just before a request is queued, and cleared by each callback and by stopTracking().
     */
    private volatile boolean isSyncingUsage = false; // guards against concurrent syncs
    private long connectionEstablishedTime = 0;

    /**
     * Stays at 3600 until the limits are fetched; if the fetch fails for a free user, it becomes
     * 600.
     */
    private int dailyTimeLimitSeconds = 3600;
    /**
     * Stays at 0 until the limits are fetched; any value of 0 or less turns off the monthly limit
     * check and the percentage.
     */
    private long monthlyDataLimitBytes;
    private boolean speedThrottled;

    // Speed limits in Kbps
    private int normalSpeedKbps = 0;  // normal speed
    private int throttledSpeedKbps = 0;  // speed after throttling

    private static UsageTracker instance;

    private LimitExceededListener limitExceededListener;

    private UserManager userManager;

    // true when the VPN is connected to a premium server
    private boolean isConnectedToPremiumServer = false;

    /**
     * checkUsageLimits() passes "free_time", "daily_time" or "monthly_data" to onLimitExceeded,
     * and 2 or 0 to onFreeTimeWarning.
     */
    public interface LimitExceededListener {
        void onLimitExceeded(String limitType);
        void onSpeedThrottled(int speedLimitKbps);
        void onFreeTimeWarning(int secondsRemaining);
    }

    private UsageTracker(Context context) {
        Log.d(TAG, "=== UsageTracker Constructor Called ===");
        StartupLogger.log("=== UsageTracker Constructor Called ===");
        // The static singleton keeps only the application context, so it holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.userManager = UserManager.getInstance(context);
        Log.d(TAG, "UsageTracker initialized successfully");
        StartupLogger.log("UsageTracker initialized successfully");

        this.sessionBytesIn = new AtomicLong(0);
        this.sessionBytesOut = new AtomicLong(0);
        // Ticks are posted to the main looper, so the periodic work runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());

        // Clears yesterday's or last month's totals before any of them are read.
        checkAndResetUsageIfNeeded();
    }

    /**
     * Synchronized so that concurrent first calls create just one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized UsageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new UsageTracker(context);
        }
        return instance;
    }

    /**
     * A second call while tracking does nothing. Otherwise it zeroes the session counters and all
     * four markers, starts the tick, and fetches limits from the backend.
     */
    public void startTracking() {
        Log.d(TAG, "=== startTracking() Called ===");
        StartupLogger.log("=== startTracking() Called ===");
        if (isTracking) {
            Log.w(TAG, "Already tracking usage");
            return;
        }

        Log.d(TAG, "Starting usage tracking - initializing periodic tracking");
        StartupLogger.log("Starting usage tracking - initializing periodic tracking");
        isTracking = true;
        // The session timer starts in markConnectionEstablished(), not here
        sessionStartTime = 0;
        sessionBytesIn.set(0);
        sessionBytesOut.set(0);

        // The new session's counters start at 0, so stale markers would make current-minus-marker
        // negative and nothing would be counted until the session passed the old values.
        prefs.edit()
                .putInt(KEY_LAST_SYNCED_SESSION_TIME, 0)
                .putLong(KEY_LAST_SYNCED_SESSION_DATA, 0)
                .putInt(KEY_LAST_SERVER_SYNCED_SESSION_TIME, 0)
                .putLong(KEY_LAST_SERVER_SYNCED_SESSION_BYTES, 0)
                .apply();

        // This makes the first free-time consumption of the session one second.
        lastUpdateTime = 0;
        startPeriodicTracking();
        updateUsageLimits();
    }

    /**
     * The pending tick is removed before the save, so no tick runs against counters that are about
     * to be cleared. The save comes before the reset so the last interval is still counted. The
     * markers in preferences are left as they are until the next startTracking().
     */
    public void stopTracking() {
        if (!isTracking) return;

        Log.d(TAG, "Stopping usage tracking");
        isTracking = false;
        // If a request is still running, its callback clears this flag again when it finishes.
        isSyncingUsage = false; // reset so the next session can sync

        if (trackingRunnable != null) {
            handler.removeCallbacks(trackingRunnable);
        }

        // Save locally first
        saveSessionData();

        // Only sync premium time when connected to a premium server
        if (isConnectedToPremiumServer && userManager != null && userManager.isFreeUser()) {
            Log.d(TAG, "Syncing premium time to backend on disconnect");
            syncPremiumTimeToBackend();
        }

        sessionStartTime = 0;
        connectionEstablishedTime = 0;
        sessionBytesIn.set(0);
        sessionBytesOut.set(0);
    }

    /**
     * Takes increments, not running totals, and is ignored while not tracking. The throttle check
     * can switch on throttling at once.
     */
    public void updateDataUsage(long bytesIn, long bytesOut) {
        if (!isTracking) return;

        sessionBytesIn.addAndGet(bytesIn);
        sessionBytesOut.addAndGet(bytesOut);

        checkMonthlyDataLimit();
    }

    /**
     * Returns whole seconds, truncated; for example, 90,900 ms since the start gives 90.
     */
    public int getCurrentSessionTimeSeconds() {
        if (!isTracking || sessionStartTime == 0) return 0;
        long currentTime = System.currentTimeMillis();
        return (int) ((currentTime - sessionStartTime) / 1000);
    }

    /**
     * Only the first call after startTracking() sets the clock; later calls return early. The
     * start time is also saved to preferences.
     */
    public void markConnectionEstablished() {
        if (!isTracking) {
            Log.w(TAG, "Cannot mark connection established - not tracking");
            return;
        }

        if (sessionStartTime != 0) {
            return;
        }

        connectionEstablishedTime = System.currentTimeMillis();
        sessionStartTime = connectionEstablishedTime;

        prefs.edit()
                .putLong(KEY_SESSION_START_TIME, sessionStartTime)
                .apply();

        Log.d(TAG, "Connection established - session timer started");
        StartupLogger.log("Connection established - session timer started");
    }

    public long getCurrentSessionDataBytes() {
        return sessionBytesIn.get() + sessionBytesOut.get();
    }

    /**
     * For a free user who is not new, the stored daily total plus the live session is compared
     * with the daily limit plus remaining free time. For example, 3000 + 700 = 3700 ≥ 3600 + 0, so
     * the limit is exceeded.
     */
    public boolean isDailyTimeLimitExceeded() {
        if (userManager != null && !userManager.isFreeUser()) {
            Log.d(TAG, "Premium user - skipping daily time limit check");
            return false;
        }

        if (userManager.isNewUser()) {
            return false;
        }

        int totalDailyTimeUsed = getDailyTimeUsedSeconds() + getCurrentSessionTimeSeconds();
        int totalLimit = dailyTimeLimitSeconds + userManager.getFreeTimeRemainingSeconds();
        return totalDailyTimeUsed >= totalLimit;
    }

    /**
     * This check skips premium users through isPremiumUser(), while the daily check uses
     * isFreeUser().
     */
    public boolean isMonthlyDataLimitExceeded() {
        // Premium users have no monthly data limit
        if (userManager != null && userManager.isPremiumUser()) {
            return false;
        }
        if (monthlyDataLimitBytes <= 0) return false;

        long totalMonthlyDataUsed = getMonthlyDataUsedBytes() + getCurrentSessionDataBytes();
        return totalMonthlyDataUsed >= monthlyDataLimitBytes;
    }

    /**
     * Uses the same sums as isDailyTimeLimitExceeded() without the user-type checks, clamped at 0;
     * for example, a 3600 s limit with 3700 s used gives 0.
     */
    public int getRemainingDailyTimeSeconds() {
        int totalDailyTimeUsed = getDailyTimeUsedSeconds() + getCurrentSessionTimeSeconds();
        int totalLimit = dailyTimeLimitSeconds + userManager.getFreeTimeRemainingSeconds();
        return Math.max(0, totalLimit - totalDailyTimeUsed);
    }

    /**
     * Clamped at 0, so an unset limit of 0 always reports 0 remaining.
     */
    public long getRemainingMonthlyDataBytes() {
        long totalMonthlyDataUsed = getMonthlyDataUsedBytes() + getCurrentSessionDataBytes();
        return Math.max(0, monthlyDataLimitBytes - totalMonthlyDataUsed);
    }

    /**
     * True if throttling was flagged by the server or locally, or if the monthly cap is reached
     * right now.
     */
    public boolean shouldThrottleSpeed() {
        return speedThrottled || isMonthlyDataLimitExceeded();
    }

    /**
     * Builds one self-rescheduling runnable per startTracking(). Its saveDataCounter starts at 0
     * each time, while syncCounter is a field shared across sessions.
     */
    private void startPeriodicTracking() {
        Log.d(TAG, "=== startPeriodicTracking() Called - Starting 1-second interval timer ===");
        StartupLogger.log("=== startPeriodicTracking() Called ===");
        trackingRunnable = new Runnable() {
            private int saveDataCounter = 0;

            @Override
            public void run() {
                if (isTracking) {
                    Log.d(TAG, "Periodic tracking tick: syncCounter=" + syncCounter + ", saveDataCounter=" + saveDataCounter);
                    syncCounter++;
                    saveDataCounter++;

                    // This runs about every 10 seconds, given one tick per second.
                    if (syncCounter % 10 == 0) {
                        checkUsageLimits();
                    }

                    // Sync only once the connection has been up for at least 10 seconds
                    long connectionDuration = System.currentTimeMillis() - connectionEstablishedTime;
                    // Both conditions must hold on the same tick. For example, if the connection
                    // comes up at tick 5, at tick 60 it has been up about 55 s and the sync fires.
                    // If it comes up at tick 58, the sync waits until about tick 68.
                    if (connectionEstablishedTime > 0 && connectionDuration >= 10000 && syncCounter >= 60) {
                        Log.d(TAG, "60-second timer fired - syncing premium time and usage");
                        StartupLogger.log("60-second timer fired - syncing premium time and usage");
                        syncPremiumTimeToBackend();
                        syncUsageToServer();
                        // Running the date check here means a connection that crosses midnight
                        // zeroes the daily total without reconnecting.
                        checkAndResetUsageIfNeeded(); // reset counters when the date changes
                        syncCounter = 0;
                    }

                    // Saving does not depend on the connection being established, only on 60 ticks
                    // passing.
                    if (saveDataCounter >= 60) {
                        Log.d(TAG, "60-second timer fired - calling saveSessionData()");
                        saveSessionData();
                        saveDataCounter = 0;
                    }

                    // The next tick is posted only while tracking, so the chain ends on its own
                    // once isTracking is false.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.post(trackingRunnable);
    }

    /**
     * Spends free premium time for free users on a premium server, then checks the daily and
     * monthly limits. Listeners are called again on every check while a limit stays exceeded.
     */
    private void checkUsageLimits() {
        // Free users consume their free time while connected to a premium server
        if (userManager.isFreeUser() && userManager.hasFreeTimeRemaining() && isConnectedToPremiumServer) {
            int freeTimeRemaining = userManager.getFreeTimeRemainingSeconds();

            // Each warning window is 10 seconds wide, to match the roughly 10-second interval
            // between checks.
            if (freeTimeRemaining <= 120 && freeTimeRemaining > 110) {
                notifyFreeTimeWarning(2);
            } else if (freeTimeRemaining <= 30 && freeTimeRemaining > 20) {
                notifyFreeTimeWarning(0);
            }

            long currentTime = System.currentTimeMillis();
            if (lastUpdateTime > 0) {
                long elapsedSeconds = (currentTime - lastUpdateTime) / 1000;
                // Consume the elapsed time, clamped to 1..30 seconds
                long timeToConsume = Math.max(1, Math.min(30, elapsedSeconds));
                Log.d(TAG, "\u6d88\u8d39\u514d\u8d39\u65f6\u95f4: " + timeToConsume + " \u79d2\uff0c\u5269\u4f59: " + (freeTimeRemaining - timeToConsume) + " \u79d2");
                userManager.consumeFreeTime((int) timeToConsume);
            } else {
                // First consumption: at least 1 second
                Log.d(TAG, "\u9996\u6b21\u6d88\u8d39\u514d\u8d39\u65f6\u95f4: 1\u79d2\uff0c\u5269\u4f59: " + (freeTimeRemaining - 1) + " \u79d2");
                userManager.consumeFreeTime(1);
            }
            lastUpdateTime = currentTime;

            // Returning here skips the daily and monthly checks for this round once free time is
            // gone.
            if (!userManager.hasFreeTimeRemaining()) {
                Log.w(TAG, "Free time exhausted");
                notifyLimitExceeded("free_time");
                // Also broadcast so the main screen shows the purchase prompt
                showPurchaseAlert();
                return;
            }
        }

        if (isDailyTimeLimitExceeded()) {
            Log.w(TAG, "Daily time limit exceeded");
            notifyLimitExceeded("daily_time");
        }

        if (isMonthlyDataLimitExceeded()) {
            Log.w(TAG, "Monthly data limit exceeded");
            notifyLimitExceeded("monthly_data");
        }
    }

    /**
     * Notifies only when throttling changes from off to on; later calls do nothing while the flag
     * stays set.
     */
    private void checkMonthlyDataLimit() {
        if (isMonthlyDataLimitExceeded() && !speedThrottled) {
            Log.w(TAG, "Monthly data limit reached, enabling speed throttling");
            speedThrottled = true;
            notifySpeedThrottled();
        }
    }

    /**
     * Folds new session seconds into the daily total. For example, with the session at 150 s and
     * the marker at 90, it adds 60 and sets the marker to 150. Bytes follow the same steps, except
     * that the monthly total is not raised while throttled. The byte marker still advances then,
     * so those bytes are never added later.
     */
    private void saveSessionData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_SESSION_BYTES_IN, sessionBytesIn.get());
        editor.putLong(KEY_SESSION_BYTES_OUT, sessionBytesOut.get());
        editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());

        int currentSessionTimeSeconds = getCurrentSessionTimeSeconds();
        // apply() updates the in-memory preferences at once, so this read sees markers written by
        // earlier calls.
        int lastSyncedTime = prefs.getInt(KEY_LAST_SYNCED_SESSION_TIME, 0);
        int newTimeToAdd = currentSessionTimeSeconds - lastSyncedTime;

        if (newTimeToAdd > 0) {
            int totalDailyTime = getDailyTimeUsedSeconds() + newTimeToAdd;
            editor.putInt(KEY_DAILY_TIME_USED, totalDailyTime);
            editor.putInt(KEY_LAST_SYNCED_SESSION_TIME, currentSessionTimeSeconds);
        }

        long currentSessionDataBytes = getCurrentSessionDataBytes();
        long lastSyncedData = prefs.getLong(KEY_LAST_SYNCED_SESSION_DATA, 0);
        long newDataToAdd = currentSessionDataBytes - lastSyncedData;

        if (newDataToAdd > 0) {
            if (!shouldThrottleSpeed()) {
                long totalMonthlyData = getMonthlyDataUsedBytes() + newDataToAdd;
                editor.putLong(KEY_MONTHLY_DATA_USED, totalMonthlyData);
            }
            editor.putLong(KEY_LAST_SYNCED_SESSION_DATA, currentSessionDataBytes);
        }

        editor.apply();

        // The timestamp moves only on a successful upload, so after a failure every later save
        // tries again.
        long lastServerSync = prefs.getLong(KEY_LAST_SERVER_SYNC, 0);
        long elapsedTime = System.currentTimeMillis() - lastServerSync;
        Log.d(TAG, "Sync timer check: timeSinceLastSync=" + elapsedTime + "ms (threshold=60000ms)");
        if (elapsedTime >= 60000) {
            Log.d(TAG, "Sync timer fired - calling syncUsageToServer()");
            syncUsageToServer();
            syncPremiumTimeToBackend();
        }
    }

    /**
     * Only free users connected to a premium server report premium time; the work is done by
     * UserManager.
     */
    private void syncPremiumTimeToBackend() {
        if (userManager != null && userManager.isFreeUser()) {
            if (!isConnectedToPremiumServer) {
                return;
            }
            userManager.syncPremiumTimeToBackend();
        }
    }

    /**
     * Tells the tracker whether the VPN is connected to a premium server.
     * @param isPremium true = premium server, false = free server
     */
    public void setConnectedToPremiumServer(boolean isPremium) {
        this.isConnectedToPremiumServer = isPremium;
        Log.d(TAG, "Connected to premium server: " + isPremium);
    }

    /**
     * A successful fetch replaces all limits and speeds. A failed fetch sets fallback limits only
     * for free users; other users keep their previous values.
     */
    private void updateUsageLimits() {
        userManager.getUsageStats(new UserManager.UsageStatsCallback() {
            @Override
            public void onSuccess(UsageStatsResponse stats) {
                dailyTimeLimitSeconds = stats.getDailyTimeLimit();
                monthlyDataLimitBytes = stats.getMonthlyHighSpeedLimit();
                speedThrottled = stats.isSpeedThrottled();
                normalSpeedKbps = stats.getNormalSpeedKbps();
                throttledSpeedKbps = stats.getThrottledSpeedKbps();

                // Store the speed limits in UserManager for other components
                userManager.saveSpeedLimits(normalSpeedKbps, throttledSpeedKbps);

                Log.d(TAG, "Updated usage limits - Daily: " + dailyTimeLimitSeconds + "s, Monthly: " + (monthlyDataLimitBytes / (1024 * 1024)) + "MB" +
                      ", Throttled: " + speedThrottled + ", NormalSpeed: " + normalSpeedKbps + " Kbps, ThrottledSpeed: " + throttledSpeedKbps + " Kbps");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to update usage limits: " + error);
                if (userManager.isFreeUser()) {
                    dailyTimeLimitSeconds = 600;
                    monthlyDataLimitBytes = 250L * 1024 * 1024 * 1024;
                }
            }
        });
    }

    private int getDailyTimeUsedSeconds() {
        return prefs.getInt(KEY_DAILY_TIME_USED, 0);
    }

    private long getMonthlyDataUsedBytes() {
        return prefs.getLong(KEY_MONTHLY_DATA_USED, 0);
    }

    private void notifyLimitExceeded(String limitType) {
        if (limitExceededListener != null) {
            limitExceededListener.onLimitExceeded(limitType);
        }
    }

    /**
     * The broadcast is posted to the main looper, whichever thread hit the limit.
     */
    private void showPurchaseAlert() {
        // Broadcast on the main thread so the main screen shows the purchase prompt
        new Handler(Looper.getMainLooper()).post(() -> {
            // Receivers of this action read the "state" and "action_required" extras.
            Intent notifyIntent = new Intent(BROADCAST_VPN_STATE);
            notifyIntent.putExtra("state", "TIME_LIMIT_EXCEEDED");
            notifyIntent.putExtra("action_required", "purchase");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        });
    }

    private void notifySpeedThrottled() {
        if (limitExceededListener != null) {
            limitExceededListener.onSpeedThrottled(throttledSpeedKbps);
        }
    }

    private void notifyFreeTimeWarning(int secondsRemaining) {
        if (limitExceededListener != null) {
            limitExceededListener.onFreeTimeWarning(secondsRemaining);
        }
    }

    /**
     * The last-reset date is not changed, so the automatic daily reset works as before.
     */
    public void resetDailyUsage() {
        prefs.edit()
                .putInt(KEY_DAILY_TIME_USED, 0)
                .apply();
        Log.d(TAG, "Daily usage reset");
    }

    /**
     * Saves the current month as the last reset, so checkAndResetUsageIfNeeded() does not clear
     * the total again this month.
     */
    public void resetMonthlyUsage() {
        prefs.edit()
                .putLong(KEY_MONTHLY_DATA_USED, 0)
                .putString(KEY_LAST_MONTHLY_RESET, getCurrentYearMonth())
                .apply();
        speedThrottled = false;
        Log.d(TAG, "Monthly usage reset");
    }

    // Resets the usage counters when a new day or month has started
    private void checkAndResetUsageIfNeeded() {
        String currentDate = getCurrentDate();
        String currentYearMonth = getCurrentYearMonth();

        String lastDailyReset = prefs.getString(KEY_LAST_DAILY_RESET, "");
        String lastMonthlyReset = prefs.getString(KEY_LAST_MONTHLY_RESET, "");

        if (!currentDate.equals(lastDailyReset)) {
            Log.d(TAG, "New day detected, resetting daily usage. Last reset: " + lastDailyReset + ", Today: " + currentDate);
            prefs.edit()
                    .putInt(KEY_DAILY_TIME_USED, 0)
                    .putString(KEY_LAST_DAILY_RESET, currentDate)
                    .apply();
        }

        if (!currentYearMonth.equals(lastMonthlyReset)) {
            Log.d(TAG, "New month detected, resetting monthly usage. Last reset: " + lastMonthlyReset + ", Current: " + currentYearMonth);
            prefs.edit()
                    .putLong(KEY_MONTHLY_DATA_USED, 0)
                    .putString(KEY_LAST_MONTHLY_RESET, currentYearMonth)
                    .apply();
            speedThrottled = false;
        }
    }

    /**
     * Returns early if a sync is running, or if the token or user ID is missing. Otherwise it
     * sends the bytes and seconds added since the server markers. The markers are written when the
     * request is queued, so the next call measures from this point whatever the outcome.
     */
    public void syncUsageToServer() {
        Log.d(TAG, "=== syncUsageToServer() CALLED ===");
        System.out.println("[USAGE_SYNC] syncUsageToServer() called at " + System.currentTimeMillis());
        StartupLogger.log("=== syncUsageToServer() CALLED ===");

        // Skip concurrent calls
        if (isSyncingUsage) {
            Log.d(TAG, "syncUsageToServer() already in progress, skipping");
            StartupLogger.log("[USAGE_SYNC] Already syncing, skipping duplicate call");
            return;
        }

        if (userManager == null) {
            Log.w(TAG, "\u26a0\ufe0f Cannot sync usage: userManager is null");
            System.out.println("[USAGE_SYNC] ERROR: userManager is null");
            return;
        }

        String token = userManager.getBearerToken();
        if (token == null) {
            Log.w(TAG, "\u26a0\ufe0f Cannot sync usage: no auth token");
            System.out.println("[USAGE_SYNC] ERROR: no auth token");
            return;
        }

        long currentSessionBytes = getCurrentSessionDataBytes();
        int currentSessionTime = getCurrentSessionTimeSeconds();

        long lastSyncedBytes = prefs.getLong(KEY_LAST_SERVER_SYNCED_SESSION_BYTES, 0);
        int lastSyncedTime = prefs.getInt(KEY_LAST_SERVER_SYNCED_SESSION_TIME, 0);

        long deltaBytes = currentSessionBytes - lastSyncedBytes;
        int deltaTime = currentSessionTime - lastSyncedTime;

        Log.d(TAG, "Sync check: sessionBytes=" + currentSessionBytes + ", lastSynced=" + lastSyncedBytes + ", delta=" + deltaBytes);
        System.out.println("[USAGE_SYNC] sessionBytes=" + currentSessionBytes + ", lastSynced=" + lastSyncedBytes + ", delta=" + deltaBytes);

        // Returns only if neither delta is positive; a negative delta is then sent as 0. For
        // example, +5000 bytes and −3 s sends 5000 and 0.
        if (deltaBytes <= 0 && deltaTime <= 0) {
            Log.d(TAG, "No data to sync (delta bytes=" + deltaBytes + ", delta time=" + deltaTime + ")");
            System.out.println("[USAGE_SYNC] No data to sync");
            return;
        }

        deltaBytes = Math.max(0, deltaBytes);
        deltaTime = Math.max(0, deltaTime);

        String userId = userManager.getUserId();
        if (userId == null) {
            Log.w(TAG, "\u26a0\ufe0f Cannot sync usage: no user ID");
            System.out.println("[USAGE_SYNC] ERROR: no user ID");
            return;
        }
        // Sends 1 while not throttled, and 0 once throttling is flagged or the cap is reached.
        int isHighSpeed = !shouldThrottleSpeed() ? 1 : 0;

        Log.d(TAG, "Syncing to server: deltaBytes=" + deltaBytes + ", deltaTime=" + deltaTime + ", isHighSpeed=" + isHighSpeed);
        System.out.println("[USAGE_SYNC] SENDING: deltaBytes=" + deltaBytes + ", deltaTime=" + deltaTime + ", isHighSpeed=" + isHighSpeed + ", userId=" + userId);
        StartupLogger.log("[USAGE_SYNC] SENDING: deltaBytes=" + deltaBytes + ", deltaTime=" + deltaTime + ", isHighSpeed=" + isHighSpeed + ", userId=" + userId);

        isSyncingUsage = true;

        prefs.edit()
                .putLong(KEY_LAST_SERVER_SYNCED_SESSION_BYTES, currentSessionBytes)
                .putInt(KEY_LAST_SERVER_SYNCED_SESSION_TIME, currentSessionTime)
                .apply();

        final long finalDeltaBytes = deltaBytes;
        final int finalDeltaTime = deltaTime;
        final int finalIsHighSpeed = isHighSpeed;

        ApiClient.getApiService()
                .updateUsage(token, userId, deltaBytes, deltaTime, isHighSpeed)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "=== Usage synced to server SUCCESS ===: deltaBytes=" + finalDeltaBytes + ", deltaTime=" + finalDeltaTime + ", isHighSpeed=" + finalIsHighSpeed);
                            System.out.println("[USAGE_SYNC] SUCCESS: deltaBytes=" + finalDeltaBytes + ", deltaTime=" + finalDeltaTime + ", isHighSpeed=" + finalIsHighSpeed);
                            StartupLogger.log("[USAGE_SYNC] SUCCESS: deltaBytes=" + finalDeltaBytes + ", deltaTime=" + finalDeltaTime + ", isHighSpeed=" + finalIsHighSpeed);
                            // Only a successful response sets the last-sync time that
                            // saveSessionData() checks.
                            prefs.edit().putLong(KEY_LAST_SERVER_SYNC, System.currentTimeMillis()).apply();
                            isSyncingUsage = false;

                            try {
                                if (response.body() != null) {
                                    // The body can be read only once, so it is turned into a
                                    // string a single time and then parsed.
                                    String responseStr = response.body().string();
                                    JSONObject responseJson = new JSONObject(responseStr);
                                    JSONObject data = responseJson.optJSONObject("data");
                                    if (data != null) {
                                        boolean isThrottled = data.optBoolean("is_throttled", false);
                                        // Apply server-side throttling locally if not yet recorded
                                        if (isThrottled && !speedThrottled) {
                                            Log.w(TAG, "Server activated throttling, applying locally");
                                            speedThrottled = true;
                                            notifySpeedThrottled();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Could not parse update_usage response for throttle status: " + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "Failed to sync usage to server: " + response.code());
                            System.out.println("[USAGE_SYNC] FAILED: HTTP " + response.code());
                            StartupLogger.log("[USAGE_SYNC] FAILED: HTTP " + response.code());
                            isSyncingUsage = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "Error syncing usage to server: " + t.getMessage());
                        System.out.println("[USAGE_SYNC] ERROR: " + t.getMessage());
                        StartupLogger.log("[USAGE_SYNC] ERROR: " + t.getMessage());
                        isSyncingUsage = false;
                    }
                });
    }

    /**
     * Loads the user's usage and limits from the backend.
     */
    public void loadUsageFromServer() {
        // Sets the same limits and speeds as updateUsageLimits(), then brings in the server's
        // usage. The daily total is replaced only when the server reports more than 0.
        userManager.getUsageStats(new UserManager.UsageStatsCallback() {
            @Override
            public void onSuccess(UsageStatsResponse stats) {
                SharedPreferences.Editor editor = prefs.edit();
                dailyTimeLimitSeconds = stats.getDailyTimeLimit();
                monthlyDataLimitBytes = stats.getMonthlyHighSpeedLimit();
                speedThrottled = stats.isSpeedThrottled();
                normalSpeedKbps = stats.getNormalSpeedKbps();
                throttledSpeedKbps = stats.getThrottledSpeedKbps();

                // Store the speed limits in UserManager
                userManager.saveSpeedLimits(normalSpeedKbps, throttledSpeedKbps);

                if (stats.getDailyTimeUsed() > 0) {
                    editor.putInt(KEY_DAILY_TIME_USED, stats.getDailyTimeUsed());
                }

                // Take the server value when it is lower than the local count or nothing is stored yet
                if (stats.getMonthlyHighSpeedUsed() < prefs.getLong(KEY_MONTHLY_DATA_USED, 0) ||
                    prefs.getLong(KEY_MONTHLY_DATA_USED, 0) == 0) {
                    editor.putLong(KEY_MONTHLY_DATA_USED, stats.getMonthlyHighSpeedUsed());
                }

                editor.apply();
                Log.d(TAG, "Loaded usage from server - Monthly used: " + (stats.getMonthlyHighSpeedUsed() / (1024 * 1024)) + "MB / " + (monthlyDataLimitBytes / (1024 * 1024)) + "MB limit");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Failed to load usage from server: " + error);
            }
        });
    }

    /**
     * Capped at 100, with integer division; for example, 1.5 GB used of a 2 GB cap gives 75.
     */
    public int getMonthlyUsagePercentage() {
        if (monthlyDataLimitBytes <= 0) return 0;
        long totalMonthlyDataUsed = getMonthlyDataUsedBytes() + getCurrentSessionDataBytes();
        return (int) Math.min(100, (totalMonthlyDataUsed * 100) / monthlyDataLimitBytes);
    }

    public String getMonthlyDataUsedFormatted() {
        long totalUsed = getMonthlyDataUsedBytes() + getCurrentSessionDataBytes();
        return formatBytes(totalUsed);
    }

    public String getMonthlyDataLimitFormatted() {
        return formatBytes(monthlyDataLimitBytes);
    }

    /**
     * Uses 1024-based units and the default locale's decimal separator; for example, 1536 bytes
     * gives "1.5 KB" and 3 GiB gives "3.00 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * A new formatter on each call, using the device's default time zone.
     */
    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(new Date());
    }

    private String getCurrentYearMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Returns the normal speed limit in Kbps.
     */
    public int getNormalSpeedKbps() {
        return normalSpeedKbps;
    }

    /**
     * Returns the throttled speed limit in Kbps.
     */
    public int getThrottledSpeedKbps() {
        return throttledSpeedKbps;
    }

    /**
     * Holds one listener; a later call replaces it, and null stops notifications.
     */
    public void setLimitExceededListener(LimitExceededListener listener) {
        this.limitExceededListener = listener;
    }
}
