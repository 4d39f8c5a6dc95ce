package com.taldelio.app.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldelio.app.api.LogUploadService;
import com.taldelio.app.utils.DomainManager;
import com.taldelio.app.utils.LogCollector;
import com.taldelio.app.utils.StartupLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Automatically uploads VPN logs 60 seconds after the user clicks the Connect button.
 * The upload is deferred while the VPN is not connected.
 * Has a 60-minute cooldown to prevent spam.
 */
public class AutoLogUploadManager {
    
    private static final String TAG = "AutoLogUploadManager";
    private static final String PREFS_NAME = "auto_log_upload_prefs";
    private static final String KEY_LAST_UPLOAD_TIME = "last_upload_time";
    private static final String KEY_ENABLED = "auto_upload_enabled";
    private static final String KEY_INSTALL_ID = "install_id";
    
    // Cooldown period: 60 minutes in milliseconds (3600 seconds)
    private static final long UPLOAD_COOLDOWN_MS = 60 * 60 * 1000L;
    
    // Delay after connecting: 60 seconds
    private static final long UPLOAD_DELAY_MS = 60 * 1000L;
    
    // One-shot retry: single retry after 5s if first upload fails
    private boolean uploadRetried = false;

    // Max times to defer upload if VPN not connected when timer fires
    private static final int MAX_UPLOAD_DEFERS = 3;
    /**
     * Counts defers within one connect cycle. It is reset on each click, on a connected check, and
     * when the limit is hit.
     */
    private int uploadDeferCount = 0;
    
    /**
     * Process-wide instance, created lazily under the class lock in getInstance.
     */
    private static AutoLogUploadManager instance;
    
    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler;
    private boolean isEnabled = true;
    private Runnable uploadRunnable;
    
    private AutoLogUploadManager(Context context) {
        // Application context, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to enabled until setEnabled(false) has been stored.
        this.isEnabled = prefs.getBoolean(KEY_ENABLED, true);
        
        // Check for first install/reinstall - clear cooldown if needed
        checkForReinstall();
        
        Log.d(TAG, "AutoLogUploadManager initialized, enabled: " + isEnabled);
        StartupLogger.log("AutoLogUploadManager: initialized, enabled=" + isEnabled);
    }
    
    /**
     * Check if this is a first run or a reinstall and clear the cooldown if so.
     * The package's first install time is stored as the install id; when nothing is
     * stored or the stored value differs, the last upload time is reset.
     */
    private void checkForReinstall() {
        try {
            // firstInstallTime changes on reinstall but not on update, so an update keeps the
            // cooldown. If the lookup throws, the stored cooldown stays as it is.
            long currentInstallTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
            
            // 0 means nothing has been stored yet.
            long storedInstallId = prefs.getLong(KEY_INSTALL_ID, 0);
            
            // Clear cooldown if:
            // 1. First run: no stored install ID
            // 2. Reinstall: stored install ID differs from current install time
            if (storedInstallId == 0 || storedInstallId != currentInstallTime) {
                Log.d(TAG, "First run or reinstall detected, clearing cooldown");
                StartupLogger.log("AutoLogUploadManager: first run/reinstall, clearing cooldown");
                prefs.edit()
                        .putLong(KEY_INSTALL_ID, currentInstallTime)
                        .putLong(KEY_LAST_UPLOAD_TIME, 0)
                        .apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking for reinstall: " + e.getMessage());
        }
    }
    
    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized AutoLogUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoLogUploadManager(context);
        }
        return instance;
    }
    
    /**
     * Called when the user clicks the Connect button.
     * This starts the 60-second countdown for auto-upload.
     */
    public void onConnectButtonClicked() {
        Log.d(TAG, "onConnectButtonClicked() called, isEnabled=" + isEnabled);
        StartupLogger.log("Auto log upload: connect button clicked, enabled=" + isEnabled);
        
        if (!isEnabled) {
            Log.d(TAG, "Auto upload disabled, skipping");
            return;
        }
        
        // Cancel any existing scheduled upload
        cancelScheduledUpload();
        
        // Reset retry flag for this connect cycle
        uploadDeferCount = 0;
        // Resetting both flags makes each click a fresh cycle, with up to 3 defers and one retry.
        uploadRetried = false;

        // Schedule upload for 60 seconds from now
        Log.d(TAG, "Connect clicked, scheduling log upload in " + (UPLOAD_DELAY_MS / 1000) + " seconds");
        StartupLogger.log("Auto log upload: scheduled for " + (UPLOAD_DELAY_MS / 1000) + " seconds from now");
        
        // Stored so that cancelScheduledUpload can remove it; a later click replaces it.
        uploadRunnable = () -> {
            Log.d(TAG, "Upload timer fired (" + (UPLOAD_DELAY_MS / 1000) + "s elapsed), uploading logs...");
            StartupLogger.log("Auto log upload: timer fired, starting upload");
            uploadLogs();
        };
        // Handler delays use uptime, so time spent in deep sleep does not count toward the 60 s.
        handler.postDelayed(uploadRunnable, UPLOAD_DELAY_MS);
        Log.d(TAG, "Upload scheduled successfully");
    }
    
    /**
     * Cancels any scheduled upload.
     */
    public void cancelScheduledUpload() {
        if (uploadRunnable != null) {
            // Removes whichever runnable is stored, either the initial timer or the latest defer.
            handler.removeCallbacks(uploadRunnable);
            uploadRunnable = null;
            Log.d(TAG, "Cancelled scheduled upload");
        }
    }
    
    /**
     * Check if we're within the cooldown period and upload logs if allowed.
     * Defers the upload while the VPN is not connected.
     */
    private void uploadLogs() {
        Log.d(TAG, "uploadLogs() called");
        StartupLogger.log("Auto log upload: uploadLogs() called");
        
        // 0 means never uploaded, or reset by checkForReinstall.
        long lastUploadTime = prefs.getLong(KEY_LAST_UPLOAD_TIME, 0);
        long currentTime = System.currentTimeMillis();
        // An upload 59 minutes after the last one is skipped, and one at 60 minutes proceeds.
        long timeSinceLastUpload = currentTime - lastUploadTime;
        // Truncated for logging only; for example, 119,999 ms gives 1 minute. The cooldown test
        // uses the exact milliseconds.
        long minutesSinceLastUpload = timeSinceLastUpload / 1000 / 60;
        
        Log.d(TAG, "Cooldown check: lastUploadTime=" + lastUploadTime + 
                ", timeSinceLastUpload=" + minutesSinceLastUpload + " minutes" +
                ", cooldownRequired=" + (UPLOAD_COOLDOWN_MS / 1000 / 60) + " minutes");
        
        // Check if we're within the cooldown period
        if (lastUploadTime > 0 && timeSinceLastUpload < UPLOAD_COOLDOWN_MS) {
            Log.d(TAG, "Upload cooldown active, skipping (last upload: " + 
                    minutesSinceLastUpload + " minutes ago)");
            StartupLogger.log("Auto log upload: cooldown active, skipping");
            return;
        }
        
        // Get user email
        UserManager userManager = UserManager.getInstance(context);
        // Without an email nothing is uploaded and no defer is scheduled.
        String email = userManager.getEmail();
        
        if (email == null || email.isEmpty()) {
            Log.w(TAG, "No user email, skipping auto upload");
            StartupLogger.log("Auto log upload: no user email, skipping");
            return;
        }

        // VPN not connected: defer the upload instead of uploading stale logs
        if (!userManager.isVpnConnected()) {
            Log.d(TAG, "VPN not connected, deferring auto upload by " + (UPLOAD_DELAY_MS / 1000) + "s");
            StartupLogger.log("Auto log upload: VPN not connected, deferring");
            // With 3 defers of 60 s each, the last check falls 240 s after the click. After that
            // the cycle ends with nothing uploaded.
            if (uploadDeferCount < MAX_UPLOAD_DEFERS) {
                uploadDeferCount++;
                // Stored in uploadRunnable, so a click or setEnabled(false) can cancel a pending
                // defer.
                uploadRunnable = () -> uploadLogs();
                handler.postDelayed(uploadRunnable, UPLOAD_DELAY_MS);
            } else {
                Log.d(TAG, "Max upload defers reached, giving up this cycle");
                StartupLogger.log("Auto log upload: max defers reached, skipping");
                uploadDeferCount = 0;
            }
            return;
        }
        uploadDeferCount = 0;

        Log.d(TAG, "Starting auto log upload for user: " + email);
        StartupLogger.log("Auto log upload: starting for user " + email);
        
        // Collect and upload logs in background
        new Thread(() -> {
            // Collection and upload run off the main thread. The last upload time is written when
            // the server answers with success, so a failed upload leaves the cooldown as it was.
            try {
                Log.d(TAG, "Background thread started for log collection");
                
                // Collect logs with error handling
                File logFile = null;
                try {
                    logFile = LogCollector.collectLogs(context, email);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError collecting logs: " + e.getMessage());
                    return; // Exit gracefully
                } catch (Exception e) {
                    Log.e(TAG, "Exception collecting logs: " + e.getMessage(), e);
                    return; // Exit gracefully
                }
                
                // A null file ends the attempt without touching the last upload time.
                if (logFile != null) {
                    Log.d(TAG, "Log file collected successfully: " + logFile.getAbsolutePath());
                    
                    // Upload to server with error handling
                    try {
                        uploadLogFile(logFile);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception uploading log file: " + e.getMessage(), e);
                        // Try to delete the file even if upload failed
                        try {
                            LogCollector.deleteLogFile(logFile);
                        } catch (Exception deleteError) {
                            Log.e(TAG, "Error deleting log file after upload failure: " + deleteError.getMessage());
                        }
                        return; // Exit gracefully
                    }
                } else {
                    Log.e(TAG, "Failed to collect logs - logFile is null");
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "CRITICAL: Unexpected error in background upload thread: " + e.getMessage(), e);
                // Catch-all to prevent any crashes in background thread
            }
        }).start();
    }
    
    private void uploadLogFile(File logFile) {
        try {
            // The body reads from the file, so the file must exist until the call finishes. That
            // is why deletion waits for the callbacks.
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), logFile);
            MultipartBody.Part multipartPart = MultipartBody.Part.createFormData("file", 
                    logFile.getName(), requestBody);
            
            // A new client and Retrofit are built for each upload. The 30 s limits bound the
            // connect, each write and each read.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            
            String domain = DomainManager.getInstance(context).getCachedDomain();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(domain != null ? domain + "/" : "https://vpnapp.example/")
                    .client(okHttpClient)
                    .build();
            
            LogUploadService service = retrofit.create(LogUploadService.class);
            
            Call<ResponseBody> call = service.uploadLog(multipartPart);
            // enqueue returns at once. On Android, Retrofit delivers these callbacks on the main
            // thread, the same thread as the handler.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Always delete the temp file, even on HTTP error
                    LogCollector.deleteLogFile(logFile);
                    
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Auto log upload successful");
                        StartupLogger.logSuccess("Auto log upload completed successfully");
                        uploadRetried = false; // reset retry flag on success
                        // Update last upload time
                        try {
                            prefs.edit().putLong(KEY_LAST_UPLOAD_TIME, System.currentTimeMillis()).apply();
                            Log.d(TAG, "Last upload time updated");
                        } catch (Exception e) {
                            Log.e(TAG, "Error updating last upload time: " + e.getMessage());
                            // Don't crash - this is not critical
                        }
                    } else {
                        Log.e(TAG, "Auto log upload failed with code: " + response.code());
                        StartupLogger.logFailure("Auto log upload failed with code: " + response.code());
                    }
                }
                
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Always delete the temp file, even on network failure
                    LogCollector.deleteLogFile(logFile);
                    
                    Log.e(TAG, "Auto log upload error: " + t.getMessage());
                    StartupLogger.logFailure("Auto log upload error: " + t.getMessage());

                    // One-shot auto-upload retry: schedule a single retry after 5s
                    if (!uploadRetried && UserManager.getInstance(context).isVpnConnected()) {
                        uploadRetried = true;
                        Log.d(TAG, "Scheduling one-shot auto-upload retry in 5s");
                        StartupLogger.log("Auto log upload: scheduling one-shot retry");
                        handler.postDelayed(() -> uploadLogs(), 5000L);
                    } else {
                        uploadRetried = false; // reset for next cycle
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building or queuing the request throws. The file is deleted here
            // because no callback will run.
            Log.e(TAG, "Error uploading log file: " + e.getMessage(), e);
            // Always delete the temp file, even on exception
            LogCollector.deleteLogFile(logFile);
        }
    }
    
    /**
     * Enable or disable auto log upload
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        // Persisted so the constructor reads the choice back after a restart.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        Log.d(TAG, "Auto upload " + (enabled ? "enabled" : "disabled"));
        
        if (!enabled) {
            // Cancels a pending timer or defer; an upload already started is not stopped.
            cancelScheduledUpload();
        }
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
}
