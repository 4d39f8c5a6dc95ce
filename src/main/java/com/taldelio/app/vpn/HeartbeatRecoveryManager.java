/*
 * Counts consecutive heartbeat failures and, on the third in a row, checks the stored bearer token
 * against the server, reporting each stage through an optional callback. recordHeartbeatFailure
 * and forceReauthentication both reach triggerReauthentication, which sets an in-progress flag and
 * posts performReauthentication to the main looper five seconds later. That method checks login
 * state and token locally, then verifyTokenValidity requests the user profile on a new thread.
 * Every exit path clears the in-progress flag so a later failure can trigger another attempt, and
 * only a successful check resets the failure count.
 */
package com.taldelio.app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UserManager;

import retrofit2.Response;

/**
 * Handles automatic re-authentication when heartbeat failures occur
 */
public class HeartbeatRecoveryManager {
    private static final String TAG = "HeartbeatRecoveryManager";
    
    /**
     * Compared with >=, so the third consecutive failure triggers a check and each further failure
     * before a success triggers again, which the in-progress flag ignores while a check is
     * pending.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    private static final long REAUTH_DELAY_MS = 5000;
    
    private final Context context;
    private final Handler handler;
    private final UserManager userManager;
    
    /**
     * Read and written on the caller's thread and also written by the verification worker thread
     * when it finishes.
     */
    private int consecutiveHeartbeatFailures = 0;
    private boolean isReauthInProgress = false;
    private HeartbeatRecoveryCallback callback;
    
    public interface HeartbeatRecoveryCallback {
        void onReauthRequired();
        void onReauthSuccess();
        void onReauthFailed(String error);
        void onHeartbeatFailure(int failureCount);
    }
    
    public HeartbeatRecoveryManager(Context context, UserManager userManager) {
        this.context = context.getApplicationContext();
        this.userManager = userManager;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Called when a heartbeat failure is detected
     */
    public void recordHeartbeatFailure() {
        consecutiveHeartbeatFailures++;
        Log.w(TAG, "Heartbeat failure recorded: " + consecutiveHeartbeatFailures + "/" + MAX_CONSECUTIVE_FAILURES);
        
        if (callback != null) {
            // The callback receives the updated count, starting at 1 for the first failure.
            callback.onHeartbeatFailure(consecutiveHeartbeatFailures);
        }
        
        if (consecutiveHeartbeatFailures >= MAX_CONSECUTIVE_FAILURES) {
            Log.e(TAG, "Too many heartbeat failures, triggering re-authentication");
            triggerReauthentication();
        }
    }
    
    /**
     * Called when heartbeat succeeds (resets failure counter)
     */
    public void recordHeartbeatSuccess() {
        // A success with no prior failures changes nothing and logs nothing.
        if (consecutiveHeartbeatFailures > 0) {
            Log.d(TAG, "Heartbeat recovered after " + consecutiveHeartbeatFailures + " failures");
            consecutiveHeartbeatFailures = 0;
        }
    }
    
    /**
     * Trigger re-authentication flow
     */
    private void triggerReauthentication() {
        // While a check is pending or running, further triggers return here without notifying the
        // callback.
        if (isReauthInProgress) {
            Log.d(TAG, "Re-authentication already in progress");
            return;
        }
        
        isReauthInProgress = true;
        
        if (callback != null) {
            // onReauthRequired fires at once; the check itself starts REAUTH_DELAY_MS (5 s) later
            // on the main looper.
            callback.onReauthRequired();
        }
        
        // Run re-authentication after a short delay
        handler.postDelayed(this::performReauthentication, REAUTH_DELAY_MS);
    }
    
    /**
     * Perform the actual re-authentication
     */
    private void performReauthentication() {
        try {
            Log.d(TAG, "Performing re-authentication");
            
            // With no login or an empty token no request is made, and the flag is cleared so a
            // later failure can start a new attempt.
            if (!userManager.isLoggedIn()) {
                Log.w(TAG, "User not logged in, cannot re-authenticate");
                isReauthInProgress = false;
                if (callback != null) {
                    callback.onReauthFailed("User not logged in");
                }
                return;
            }
            
            final String bearerToken = userManager.getBearerToken();
            if (bearerToken == null || bearerToken.isEmpty()) {
                Log.e(TAG, "No valid token available for re-authentication");
                isReauthInProgress = false;
                if (callback != null) {
                    callback.onReauthFailed("No valid token");
                }
                return;
            }
            
            // A token is present; check with the server whether it is still accepted
            verifyTokenValidity(bearerToken);
            
        } catch (Exception e) {
            // Covers only the local checks and starting the thread; errors inside the worker are
            // handled by its own catch.
            Log.e(TAG, "Error during re-authentication", e);
            isReauthInProgress = false;
            if (callback != null) {
                callback.onReauthFailed(e.getMessage());
            }
        }
    }
    
    /**
     * Verify token is still valid via API call
     */
    private void verifyTokenValidity(String token) {
        // execute() blocks until the response arrives, so it runs on a new thread instead of the
        // main looper, and the callbacks below are invoked on that worker thread.
        new Thread(() -> {
            try {
                Log.d(TAG, "Verifying token validity via API");
                
                // Request the user profile to verify the token is still valid
                Response<?> response = ApiClient.getApiService()
                    .getUserProfile(token)
                    .execute();
                
                // Any 2xx response counts as valid; other codes are reported as, for example,
                // "HTTP 401" and leave the failure count unchanged.
                if (response.isSuccessful()) {
                    Log.d(TAG, "Token verification successful (HTTP 200)");
                    consecutiveHeartbeatFailures = 0;
                    isReauthInProgress = false;
                    if (callback != null) {
                        callback.onReauthSuccess();
                    }
                } else {
                    Log.e(TAG, "Token verification failed (HTTP " + response.code() + ")");
                    isReauthInProgress = false;
                    if (callback != null) {
                        callback.onReauthFailed("HTTP " + response.code());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error verifying token", e);
                isReauthInProgress = false;
                if (callback != null) {
                    callback.onReauthFailed(e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Reset recovery manager for next VPN session
     */
    public void reset() {
        // A check already posted or running is not cancelled; it still completes and notifies the
        // callback.
        consecutiveHeartbeatFailures = 0;
        isReauthInProgress = false;
        Log.d(TAG, "Heartbeat recovery manager reset");
    }
    
    /**
     * Manually trigger re-authentication
     */
    public void forceReauthentication() {
        Log.w(TAG, "Force re-authentication triggered");
        // Sets the count to the threshold so getFailureCount reports 3; if a check is already in
        // progress the trigger is ignored.
        consecutiveHeartbeatFailures = MAX_CONSECUTIVE_FAILURES;
        triggerReauthentication();
    }
    
    /**
     * Get current failure count
     */
    public int getFailureCount() {
        return consecutiveHeartbeatFailures;
    }
    
    /**
     * Check if re-authentication is in progress
     */
    public boolean isReauthInProgress() {
        return isReauthInProgress;
    }
    
    /**
     * May be null; every notification checks for null before calling it.
     */
    public void setCallback(HeartbeatRecoveryCallback callback) {
        this.callback = callback;
    }
}
