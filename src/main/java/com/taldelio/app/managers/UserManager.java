package com.taldelio.app.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.CheckinRequest;
import com.taldelio.app.models.CheckinResponse;
import com.taldelio.app.models.DeviceFraudCheckResponse;
import com.taldelio.app.models.DeviceLimitResponse;
import com.taldelio.app.models.DeviceTrialStatusResponse;
import com.taldelio.app.models.LoginRequest;
import com.taldelio.app.models.LoginResponse;
import com.taldelio.app.models.RegisterRequest;
import com.taldelio.app.models.RegisterResponse;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.app.models.SubscriptionPlansResponse;
import com.taldelio.app.models.UsageStatsResponse;
import com.taldelio.app.models.UserGroupResponse;
import com.taldelio.app.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserManager {
    
    /**
     * Existing sessions are stored under this file name, so changing it loses them.
     */
    private static final String PREFS_NAME = "TaldeLio_User_Prefs";
    
    // Keys for SharedPreferences
    private static final String KEY_TOKEN = "auth_token";
    /**
     * These key strings are persisted, and renaming one orphans the values already stored under
     * it.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_GROUP = "user_group";
    private static final String KEY_CAN_SELECT_NODES = "can_select_nodes";
    private static final String KEY_DAILY_TIME_REMAINING = "daily_time_remaining";
    private static final String KEY_LAST_CHECKIN_DATE = "last_checkin_date";
    private static final String KEY_SPEED_THROTTLED = "speed_throttled";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_PLAN = "user_plan";
    private static final String KEY_IS_PREMIUM = "is_premium_user";
    private static final String KEY_ACCOUNT_CREATION_DATE = "account_creation_date";
    private static final String KEY_FREE_TIME_REMAINING = "free_time_remaining";
    private static final String KEY_FREE_TIME_GRANTED_AT = "free_time_granted_at";
    private static final String KEY_MAX_DEVICES = "max_devices";
    private static final String KEY_NORMAL_SPEED_KBPS = "normal_speed_kbps";
    private static final String KEY_THROTTLED_SPEED_KBPS = "throttled_speed_kbps";
    private static final String KEY_MONTHLY_DATA_LIMIT = "monthly_data_limit";
    private static final String KEY_MONTHLY_DATA_USED = "monthly_data_used";
    private static final String KEY_SPEED_LIMIT = "speed_limit";

    // New user grace period in days
    private static final int NEW_USER_GRACE_PERIOD_DAYS = 1;

    private static UserManager instance;
    private SharedPreferences prefs;
    private Context context;
    /**
     * This is kept in memory only: it is not persisted, is lost when the process ends, and is not
     * reset by logout().
     */
    private boolean isVpnConnected = false;

    private UserManager(Context context) {
        // The application context is kept so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    // ==================== AUTHENTICATION ====================

    public interface AuthCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    public void login(String email, String password, AuthCallback callback) {
        String deviceHash = DeviceUtils.generateDeviceHash(context);
        String deviceName = DeviceUtils.getDeviceName();
        String deviceType = DeviceUtils.getDeviceType();
        DeviceUtils.DeviceInfo deviceInfo = DeviceUtils.getDeviceInfo();
        LoginRequest request = new LoginRequest(email, password, deviceHash, deviceName, deviceType, deviceInfo);
        
        ApiClient.getApiService().login(request).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Any non-2xx response or empty body gets the generic message, and the server's
                // body is ignored.
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    if (loginResponse.isSuccess()) {
                        // Validate required fields before saving
                        if (loginResponse.getUser() != null && loginResponse.getToken() != null) {
                            saveUserSession(loginResponse.getToken(), loginResponse.getUser());
                            // Fetch subscription plan for device limit caching
                            fetchAndCachePlanDeviceLimits();
                            callback.onSuccess(loginResponse.getMessage());
                        } else {
                            callback.onError(context.getString(R.string.error_invalid_server_response));
                        }
                    } else {
                        callback.onError(loginResponse.getMessage());
                    }
                } else {
                    callback.onError(context.getString(R.string.error_login_failed_default));
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.error_network, t.getMessage()));
            }
        });
    }

    public void register(String email, String password, String displayName, String id, AuthCallback callback) {
        String deviceHash = DeviceUtils.generateDeviceHash(context);
        String deviceName = DeviceUtils.getDeviceName();
        String deviceType = DeviceUtils.getDeviceType();
        DeviceUtils.DeviceInfo deviceInfo = DeviceUtils.getDeviceInfo();
        RegisterRequest request = new RegisterRequest(email, password, displayName, id, deviceHash, deviceName, deviceType, deviceInfo);
        
        ApiClient.getApiService().register(request).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                Log.d("UserManager", "Register response code: " + response.code());

                if (response.isSuccessful()) {
                    try {
                        RegisterResponse registerResponse = response.body();
                        Log.d("UserManager", "Register response body: " + (registerResponse != null ? "not null" : "null"));

                        if (registerResponse != null) {
                            Log.d("UserManager", "Register success: " + registerResponse.isSuccess());

                            // Check if successful - either success flag is true OR status code is 201
                            boolean isSuccess = response.code() == 201 || registerResponse.isSuccess();

                            if (isSuccess) {
                                // Save session if we have user data
                                if (registerResponse.getUser() != null && registerResponse.getToken() != null) {
                                    Log.d("UserManager", "User and token not null, saving session");
                                    saveUserSession(registerResponse.getToken(), registerResponse.getUser());
                                }
                                String message = registerResponse.getMessage() != null ? registerResponse.getMessage() : "Registration successful";
                                callback.onSuccess(message);
                            } else {
                                Log.d("UserManager", "Register failed with message: " + registerResponse.getMessage());
                                callback.onError(registerResponse.getMessage());
                            }
                        } else if (response.code() == 201) {
                            Log.d("UserManager", "201 Created but null body, treating as success");
                            callback.onSuccess("Registration successful");
                        } else {
                            Log.d("UserManager", "Successful response but null body and not 201");
                            callback.onError(context.getString(R.string.error_registration_failed_default));
                        }
                    } catch (Exception e) {
                        Log.e("UserManager", "Exception processing register response", e);
                        // A 201 is still reported as success when reading the body throws.
                        if (response.code() == 201) {
                            callback.onSuccess("Registration successful");
                        } else {
                            callback.onError("Error processing response: " + e.getMessage());
                        }
                    }
                } else {
                    if (response.code() == 409) {
                        // A 409 gets a fixed message, and the server's own text is not used.
                        callback.onError("Email already exists. Please sign in or use a different email.");
                    } else {
                        Log.d("UserManager", "Register failed with code: " + response.code());
                        callback.onError(context.getString(R.string.error_registration_failed_default));
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.error_network, t.getMessage()));
            }
        });
    }

    public void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        // This removes every key in this file, including the account creation date, the check-in
        // date and free time. It does not contact the server and leaves isVpnConnected unchanged.
        editor.clear();
        editor.apply();
    }

    public void saveUserSession(String token, com.taldelio.app.models.User user) {
        if (token == null || user == null) {
            android.util.Log.e("UserManager", "saveUserSession: token or user is null. Token: " + (token != null ? "[TOKEN_PRESENT]" : "null") + ", User: " + user);
            return;
        }

        android.util.Log.d("UserManager", "Saving user session. Token length: " + token.length() +
                ", User ID: " + user.getId() + ", Email: " + user.getEmail());

        // Check if this is a different user than previously logged in
        String previousUserId = prefs.getString(KEY_USER_ID, null);
        // This is true only when both ids are known and differ. After logout() the previous id is
        // null, but clear() has already removed everything. Plan, max devices and speed limit are
        // not in the removal list below; they are only overwritten when the new profile supplies
        // them.
        boolean isDifferentUser = previousUserId != null && user.getId() != null && !previousUserId.equals(user.getId());

        SharedPreferences.Editor editor = prefs.edit();

        // If different user logged in, clear all stale user-specific data
        if (isDifferentUser) {
            editor.remove(KEY_LAST_CHECKIN_DATE);
            editor.remove(KEY_DAILY_TIME_REMAINING);
            editor.remove(KEY_FREE_TIME_REMAINING);
            editor.remove(KEY_FREE_TIME_GRANTED_AT);
            editor.remove(KEY_ACCOUNT_CREATION_DATE);
            editor.remove(KEY_USER_GROUP);
            editor.remove(KEY_CAN_SELECT_NODES);
            editor.remove(KEY_SPEED_THROTTLED);
            editor.remove(KEY_IS_PREMIUM);
        }

        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_USER_ID, user.getId());
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putBoolean(KEY_IS_LOGGED_IN, true);

        // Save user_group and plan from login response
        String userGroup = user.getUserGroup();
        String plan = user.getPlan();

        if (userGroup != null) {
            editor.putString(KEY_USER_GROUP, userGroup);
            android.util.Log.d("UserManager", "Saved user_group from login: " + userGroup);
        }
        
        // Save speed and data limits from nested fields
        int normalSpeed = user.getNormal_speed_kbps();
        int throttledSpeed = user.getThrottled_speed_kbps();
        long monthlyLimit = user.getMonthly_data_limit();
        long monthlyUsed = user.getMonthly_data_used();
        
        editor.putInt(KEY_NORMAL_SPEED_KBPS, normalSpeed);
        editor.putInt(KEY_THROTTLED_SPEED_KBPS, throttledSpeed);
        editor.putLong(KEY_MONTHLY_DATA_LIMIT, monthlyLimit);
        editor.putLong(KEY_MONTHLY_DATA_USED, monthlyUsed);
        editor.putBoolean(KEY_SPEED_THROTTLED, user.isSpeed_throttled());

        // Save max_devices from user profile if provided
        if (user.getMax_devices() > 0) {
            editor.putInt(KEY_MAX_DEVICES, user.getMax_devices());
        }

        // Save speed_limit from user profile (Mbps)
        editor.putInt(KEY_SPEED_LIMIT, user.getSpeed_limit());
        
        android.util.Log.d("UserManager", "Saved speed settings - speed_throttled: " + user.isSpeed_throttled() +
                ", normal_speed_kbps: " + normalSpeed +
                ", throttled_speed_kbps: " + throttledSpeed + ", monthly_data_limit: " + monthlyLimit);

        if (plan != null) {
            editor.putString(KEY_PLAN, plan);
            android.util.Log.d("UserManager", "Saved plan from login: " + plan);
        }
        
        // Record account creation date on first session
        if (!prefs.contains(KEY_ACCOUNT_CREATION_DATE)) {
            editor.putLong(KEY_ACCOUNT_CREATION_DATE, System.currentTimeMillis());
        }
        
        // Use commit() instead of apply() to save synchronously
        boolean success = editor.commit();
        android.util.Log.d("UserManager", "Session saved. Success: " + success);
    }

    /**
     * Check if current user is a new user (within the grace period since account creation)
     */
    public boolean isNewUser() {
        // A missing creation date counts as new. logout() clears this key, so the next sign-in on
        // this device records a fresh date.
        if (!prefs.contains(KEY_ACCOUNT_CREATION_DATE)) {
            // If we don't have creation date, assume new user
            return true;
        }

        long creationDate = prefs.getLong(KEY_ACCOUNT_CREATION_DATE, 0);
        long currentTime = System.currentTimeMillis();
        // This is integer division, so partial days round down. For example, 30 hours is
        // 108,000,000 ms / 86,400,000 = 1 day, which is not within a 1-day grace period.
        // 24*60*60*1000 = 86,400,000 fits in an int.
        long daysSinceCreation = (currentTime - creationDate) / (24 * 60 * 60 * 1000); // Convert to days

        // New user if within grace period of account creation
        return daysSinceCreation < NEW_USER_GRACE_PERIOD_DAYS;
    }
    
    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }
    
    public String getAuthToken() {
        return prefs.getString(KEY_TOKEN, null);
    }
    
    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }
    
    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }
    
    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }
    
    /**
     * Get the bearer token for API requests
     * @return Formatted bearer token or null if not logged in
     */
    public String getBearerToken() {
        String token = getAuthToken();
        // An empty token is treated the same as a missing one. The logged-in flag is stored
        // separately and is not consulted here.
        android.util.Log.d("UserManager", "getBearerToken - raw token: " + (token != null && !token.isEmpty() ? "[TOKEN_PRESENT]" : "[NO_TOKEN]"));
        android.util.Log.d("UserManager", "getBearerToken - isLoggedIn: " + isLoggedIn());
        if (token != null && !token.isEmpty()) {
            return "Bearer " + token;
        }
        return null;
    }

    // ==================== USER GROUP MANAGEMENT ====================
    
    public interface UserGroupCallback {
        void onSuccess(UserGroupResponse response);
        void onError(String error);
    }

    public void checkUserGroup(UserGroupCallback callback) {
        String bearerToken = getBearerToken();
        // Without a token, the call fails at once and nothing is sent.
        if (bearerToken == null) {
            callback.onError("User not authenticated");
            return;
        }

        ApiClient.getApiService().checkUserGroup(bearerToken).enqueue(new Callback<UserGroupResponse>() {
            @Override
            public void onResponse(Call<UserGroupResponse> call, Response<UserGroupResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserGroupResponse userGroupResponse = response.body();
                    if (userGroupResponse.isSuccess()) {
                        saveUserGroupData(userGroupResponse);
                        // This runs after saveUserGroupData(), which commits synchronously, so the
                        // plan lookup sees the group just received.
                        fetchAndCachePlanDeviceLimits();
                        callback.onSuccess(userGroupResponse);
                    } else {
                        callback.onError(userGroupResponse.getMessage());
                    }
                } else {
                    // Handle 404 or other errors gracefully
                    if (response.code() == 404) {
                        // Create default response for missing endpoint
                        android.util.Log.d("UserManager", "User group endpoint not found (404). Using default values.");
                        // A 404 stores the default free group over whatever group was cached. This
                        // sets can_select_nodes to false and speed_throttled to true.
                        UserGroupResponse defaultResponse = createDefaultUserGroup();
                        saveUserGroupData(defaultResponse);
                        callback.onSuccess(defaultResponse);
                    } else {
                        callback.onError("Failed to check user group: " + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<UserGroupResponse> call, Throwable t) {
                android.util.Log.e("UserManager", "Network error when checking user group: " + t.getMessage());
                // Return default values on network error
                UserGroupResponse defaultResponse = createDefaultUserGroup();
                // A network failure also stores the default free group and reports success.
                // isPremiumUser() can still return true through the saved plan or the premium
                // flag, because neither is touched here.
                saveUserGroupData(defaultResponse);
                callback.onSuccess(defaultResponse);
            }
        });
    }

    // ==================== DAILY CHECK-IN ====================
    
    public interface CheckinCallback {
        void onSuccess(CheckinResponse response);
        void onError(String error);
    }

    /**
     * Process daily check-in, sending the device hash along with the user id
     */
    public void processCheckin(CheckinCallback callback) {
        String bearerToken = getBearerToken();
        String userId = getUserId();
        if (bearerToken == null || userId == null) {
            callback.onError("User not authenticated");
            return;
        }

        // Check if already checked in today (local check)
        String lastCheckinDate = prefs.getString(KEY_LAST_CHECKIN_DATE, "");
        // Locale.US keeps the digits ASCII, so this string compares equal to the dates written by
        // grantFreeTime(), needsCheckin() and hasCheckedInToday().
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The local check blocks only when the stored date is today and free time still remains.
        // Once the time is used up or expired, the request goes to the server even on the same
        // day. getFreeTimeRemainingSeconds() may also clear expired time as a side effect.
        if (todayDate.equals(lastCheckinDate) && getFreeTimeRemainingSeconds() > 0) {
            callback.onError("您今天已经签到过了，请明天再来");
            return;
        }

        CheckinRequest request = new CheckinRequest();
        // The stored user id must be a decimal integer string; otherwise parseInt throws before
        // any request is sent.
        request.setUserId(Integer.parseInt(userId));
        request.setDeviceId(DeviceUtils.generateDeviceHash(context));
        request.setCheckinDate(todayDate);
        
        ApiClient.getApiService().processCheckin(bearerToken, request).enqueue(new Callback<CheckinResponse>() {
            @Override
            public void onResponse(Call<CheckinResponse> call, Response<CheckinResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    CheckinResponse checkinResponse = response.body();
                    if (checkinResponse.isSuccess()) {
                        // Reset free time to 60 minutes (3600 seconds) after successful check-in
                        SharedPreferences.Editor editor = prefs.edit();
                        long currentTime = System.currentTimeMillis();
                        
                        // A successful check-in always sets 3600 seconds and restarts the 24-hour
                        // window, whatever time was left before.
                        editor.putInt(KEY_FREE_TIME_REMAINING, 60 * 60); // 60 minutes in seconds
                        editor.putLong(KEY_FREE_TIME_GRANTED_AT, currentTime);
                        
                        // Update daily time remaining (set to full 60 minutes)
                        editor.putInt(KEY_DAILY_TIME_REMAINING, 60 * 60);
                        
                        // Update last check-in date (LOCAL DATE, not server date)
                        editor.putString(KEY_LAST_CHECKIN_DATE, todayDate);

                        android.util.Log.d("UserManager", "Saved check-in date: " + todayDate +
                                ", free time: 3600 seconds");
                        
                        // Apply changes
                        editor.apply();
                        callback.onSuccess(checkinResponse);
                    } else {
                        callback.onError(checkinResponse.getMessage());
                    }
                } else {
                    callback.onError("Failed to process check-in");
                }
            }

            @Override
            public void onFailure(Call<CheckinResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    // ==================== USAGE TRACKING ====================
    
    public interface UsageStatsCallback {
        void onSuccess(UsageStatsResponse response);
        void onError(String error);
    }

    public void getUsageStats(UsageStatsCallback callback) {
        String bearerToken = getBearerToken();
        if (bearerToken == null) {
            callback.onError("User not authenticated");
            return;
        }

        ApiClient.getApiService().getUsageStats(bearerToken).enqueue(new Callback<UsageStatsResponse>() {
            @Override
            public void onResponse(Call<UsageStatsResponse> call, Response<UsageStatsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UsageStatsResponse usageResponse = response.body();
                    if (usageResponse.isSuccess()) {
                        callback.onSuccess(usageResponse);
                    } else {
                        callback.onError(usageResponse.getMessage());
                    }
                } else {
                    // Handle 404 or other errors gracefully
                    if (response.code() == 404) {
                        // Create default response for missing endpoint
                        android.util.Log.d("UserManager", "Usage stats endpoint not found (404). Using default values.");
                        // Unlike the user-group defaults, these usage defaults are only returned
                        // and are never written to preferences.
                        UsageStatsResponse defaultResponse = createDefaultUsageStats();
                        callback.onSuccess(defaultResponse);
                    } else {
                        callback.onError("Failed to get usage statistics: " + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<UsageStatsResponse> call, Throwable t) {
                android.util.Log.e("UserManager", "Network error when fetching usage stats: " + t.getMessage());
                // Return default values on network error
                UsageStatsResponse defaultResponse = createDefaultUsageStats();
                callback.onSuccess(defaultResponse);
            }
        });
    }

    /**
     * Create default usage stats response for when API endpoint is missing
     */
    private UsageStatsResponse createDefaultUsageStats() {
        UsageStatsResponse defaultResponse = new UsageStatsResponse();
        defaultResponse.setSuccess(true);
        defaultResponse.setMessage("Default usage statistics");
        defaultResponse.setDailyTimeUsed(0);
        defaultResponse.setDailyTimeLimit(3600); // 60 minutes in seconds
        defaultResponse.setDailyTimeRemaining(3600);
        defaultResponse.setMonthlyHighSpeedUsed(0L);
        // 5 * 1024^3 = 5,368,709,120 bytes.
        defaultResponse.setMonthlyHighSpeedLimit(5368709120L); // 5GB in bytes
        defaultResponse.setMonthlyHighSpeedRemaining(5368709120L);
        defaultResponse.setSpeedThrottled(false);
        defaultResponse.setNormalSpeedKbps(0);
        defaultResponse.setThrottledSpeedKbps(0);
        defaultResponse.setCurrentSessionTime(0);
        defaultResponse.setTotalSessionsToday(0);
        return defaultResponse;
    }

    /**
     * Create default user group response for when API endpoint is missing
     */
    public UserGroupResponse createDefaultUserGroup() {
        UserGroupResponse defaultResponse = new UserGroupResponse();
        defaultResponse.setSuccess(true);
        defaultResponse.setMessage("Default user group");
        defaultResponse.setUserGroup("free");
        defaultResponse.setCanSelectNodes(false);
        defaultResponse.setDailyTimeRemaining(3600); // 60 minutes for free users
        // The default group is free, throttled and unable to select nodes.
        defaultResponse.setSpeedThrottled(true);
        defaultResponse.setNeedsCheckin(true);
        defaultResponse.setLastCheckinDate("");
        return defaultResponse;
    }

    // ==================== UTILITY METHODS ====================
    
    private void saveUserGroupData(UserGroupResponse response) {
        // Log current user_group before saving
        String oldUserGroup = prefs.getString(KEY_USER_GROUP, "free");
        String newUserGroup = response.getUserGroup();
        android.util.Log.d("UserManager", "saveUserGroupData - OLD user_group: " + oldUserGroup + ", NEW user_group: " + newUserGroup);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_GROUP, newUserGroup);
        editor.putBoolean(KEY_CAN_SELECT_NODES, response.isCanSelectNodes());
        editor.putInt(KEY_DAILY_TIME_REMAINING, response.getDailyTimeRemaining());
        editor.putBoolean(KEY_SPEED_THROTTLED, response.isSpeedThrottled());
        // max_devices may already be set from login; only overwrite if API returns a positive value
        int maxDevices = response.getMaxDevices();
        // A value of 0 or below leaves the limit cached at login or from subscription plans in
        // place.
        if (maxDevices > 0) {
            editor.putInt(KEY_MAX_DEVICES, maxDevices);
        }

        // Only update free time if user is a free user
        if ("free".equals(response.getUserGroup())) {
            // Use premium_time_remaining if available, otherwise daily_time_remaining
            int premiumTime = response.getPremiumTimeRemaining();
            // A non-positive premium time falls back to the daily time remaining.
            if (premiumTime <= 0) {
                premiumTime = response.getDailyTimeRemaining();
            }

            // Check if server has a different check-in date than what we stored locally
            String serverCheckinDate = response.getLastCheckinDate();
            String localCheckinDate = prefs.getString(KEY_LAST_CHECKIN_DATE, "");
            // A null server date never counts as a new check-in. Any other value that differs from
            // the stored string does count, and that includes an empty string when a date is
            // stored locally.
            boolean hasNewCheckin = (serverCheckinDate != null && !serverCheckinDate.equals(localCheckinDate));

            // Get current local premium time
            int currentLocalTime = prefs.getInt(KEY_FREE_TIME_REMAINING, 0);

            // Only update if:
            // 1. There's a new check-in from server, OR
            // 2. The API reports more time than we have locally
            boolean shouldUpdateTime = hasNewCheckin || (premiumTime > currentLocalTime);

            // Without a new check-in, the stored time is only ever raised by the server, never
            // lowered, so locally consumed seconds are not undone by a stale server value. For
            // example, local 1200 and server 1800 stores 1800, while local 1200 and server 900
            // keeps 1200. Any update also restarts the 24-hour expiry window.
            if (shouldUpdateTime) {
                editor.putInt(KEY_FREE_TIME_REMAINING, premiumTime);
                editor.putLong(KEY_FREE_TIME_GRANTED_AT, System.currentTimeMillis());
                android.util.Log.d("UserManager", "Updated free user time from API: " + premiumTime + " seconds (was " + currentLocalTime + ", newCheckin=" + hasNewCheckin + ")");
            } else {
                android.util.Log.d("UserManager", "Keeping local time: " + currentLocalTime + " seconds (API has " + premiumTime + ")");
            }
        }
        // Premium/intermediate users: do NOT touch free time

        // Save last check-in date from server to prevent duplicate check-ins
        String lastCheckinFromServer = response.getLastCheckinDate();
        // This runs after the comparison above, so that comparison saw the previously stored date.
        // A null or empty server date leaves the local date unchanged.
        if (lastCheckinFromServer != null && !lastCheckinFromServer.isEmpty()) {
            editor.putString(KEY_LAST_CHECKIN_DATE, lastCheckinFromServer);
        }

        // Use commit() to make this synchronous
        boolean success = editor.commit();
        // Because commit() is synchronous, this read reflects what was just written.
        String afterSave = prefs.getString(KEY_USER_GROUP, "free");
        android.util.Log.d("UserManager", "saveUserGroupData - AFTER SAVE (commit=" + success + "), stored user_group: " + afterSave);
        
        // VERIFY the save was successful
        if (!newUserGroup.equals(afterSave)) {
            android.util.Log.e("UserManager", "ERROR: user_group was NOT saved correctly! Expected: " + newUserGroup + ", Got: " + afterSave);
        } else {
            android.util.Log.d("UserManager", "SUCCESS: user_group saved correctly as: " + afterSave);
        }
    }
    
    // Getters for stored data
    public String getUserGroup() {
        // A missing group reads as "free", so a fresh install is treated as a free user.
        return prefs.getString(KEY_USER_GROUP, "free");
    }
    
    public boolean canSelectNodes() {
        return prefs.getBoolean(KEY_CAN_SELECT_NODES, false);
    }
    
    /**
     * This defaults to 0 until a check-in or group response stores a value.
     */
    public int getDailyTimeRemaining() {
        return prefs.getInt(KEY_DAILY_TIME_REMAINING, 0);
    }
    
    public boolean isSpeedThrottled() {
        return prefs.getBoolean(KEY_SPEED_THROTTLED, false);
    }
    
    /**
     * A premium result overrides the group, so a user whose stored group is "free" but whose plan
     * is premium is not treated as free.
     */
    public boolean isFreeUser() {
        // If user has premium subscription, they are NOT a free user
        if (isPremiumUser()) {
            return false;
        }
        // Otherwise a free user only if the stored group is "free"
        return "free".equals(getUserGroup());
    }
    
    public boolean isIntermediateUser() {
        return "intermediate".equals(getUserGroup());
    }
    
    /**
     * The checks run in order: the plan (case-insensitive), then the explicit flag, then the group
     * (case-sensitive). The first true result wins.
     */
    public boolean isPremiumUser() {
        // Check plan from login response first
        String savedPlan = prefs.getString(KEY_PLAN, null);
        if ("premium".equalsIgnoreCase(savedPlan)) return true;

        // Check explicit isPremium flag from subscription status API
        if (prefs.getBoolean(KEY_IS_PREMIUM, false)) return true;

        // Check user group from usage profile
        return "premium".equals(getUserGroup());
    }

    /**
     * Update local plan info from user profile API response.
     */
    public void updatePlanFromProfile(String plan) {
        if (plan == null || plan.isEmpty()) return;

        String currentPlan = prefs.getString(KEY_PLAN, null);
        // The comparison ignores case and the stored value is lowercased, so "Premium" over
        // "premium" causes no write.
        if (!plan.equalsIgnoreCase(currentPlan)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_PLAN, plan.toLowerCase());
            boolean success = editor.commit();
            android.util.Log.d("UserManager", "Updated plan from profile: " + currentPlan + " -> " + plan + " (saved: " + success + ")");
        }
    }
    
    public void saveSubscriptionStatus(String plan, boolean isActive, boolean isPremium) {
        // Preserve user_group if already set (e.g., from login)
        String existingUserGroup = prefs.getString(KEY_USER_GROUP, null);
        
        SharedPreferences.Editor editor = prefs.edit();
        if (isActive) {
            editor.putBoolean(KEY_IS_PREMIUM, isPremium);
            if (plan != null) {
                String normalizedPlan = plan.toLowerCase();
                // Map subscription status plan names to user_group values
                if ("basic".equals(normalizedPlan)) {
                    normalizedPlan = "free";
                } else if ("enterprise".equals(normalizedPlan)) {
                    normalizedPlan = "premium";
                }
                // Only update user_group if it wasn't set, was "free", or matches the new value
                if (existingUserGroup == null || existingUserGroup.isEmpty() || 
                    "free".equals(existingUserGroup) || 
                    normalizedPlan.equals(existingUserGroup)) {
                    // Overwrite only when no group is stored, it is empty, it is "free", or it
                    // already matches. An active subscription with a different plan never replaces
                    // a stored paid group; only the inactive branch below resets it.
                    editor.putString(KEY_USER_GROUP, normalizedPlan);
                    android.util.Log.d("UserManager", "Updated user_group to: " + normalizedPlan + " (was: " + existingUserGroup + ")");
                } else {
                    android.util.Log.d("UserManager", "Keeping existing user_group: " + existingUserGroup + " (API returned: " + normalizedPlan + ")");
                }
            }

            // Premium users can select nodes
            if (isPremium) {
                // The active branch only ever sets node selection to true; it never clears it.
                editor.putBoolean(KEY_CAN_SELECT_NODES, true);
            }
        } else {
            // Inactive subscription: revert to free group without node selection, speed throttled
            editor.putBoolean(KEY_IS_PREMIUM, false);
            // The inactive branch resets the group regardless of what was stored. KEY_PLAN is left
            // as is, so a stored "premium" plan still makes isPremiumUser() true.
            editor.putString(KEY_USER_GROUP, "free");
            editor.putBoolean(KEY_CAN_SELECT_NODES, false);
            editor.putBoolean(KEY_SPEED_THROTTLED, true);
        }
        editor.apply();
        android.util.Log.d("UserManager", "Saved subscription status. Plan: " + plan + ", Active: " + isActive + ", Premium: " + isPremium);
    }
    
    /**
     * Overload that derives the premium flag from the plan name
     */
    public void saveSubscriptionStatus(String plan, boolean isActive) {
        // Only "premium" (in any case) sets the premium flag. "enterprise" still maps the group to
        // premium above but leaves the flag false.
        saveSubscriptionStatus(plan, isActive, "premium".equalsIgnoreCase(plan));
    }
    
    public boolean needsCheckin() {
        // Only free users need check-in
        if (!isFreeUser()) {
            return false;
        }
        String lastCheckinDate = prefs.getString(KEY_LAST_CHECKIN_DATE, "");
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return !todayDate.equals(lastCheckinDate);
    }
    
    /**
     * Get the last check-in date
     * @return Date string, or empty string if no check-in
     */
    public String getLastCheckinDate() {
        return prefs.getString(KEY_LAST_CHECKIN_DATE, "");
    }
    
    /**
     * Save the last check-in date (used when syncing from server)
     * @param date Date string
     */
    public void saveCheckinDate(String date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_CHECKIN_DATE, date);
        editor.apply();
        android.util.Log.d("UserManager", "Saved check-in date from server: " + date);
    }
    
    /**
     * Check if user has remaining free time from daily check-in
     */
    public boolean hasFreeTimeRemaining() {
        // Only free users have free time
        if (!isFreeUser()) {
            return false;
        }
        int freeTime = prefs.getInt(KEY_FREE_TIME_REMAINING, 0);
        long grantedAt = prefs.getLong(KEY_FREE_TIME_GRANTED_AT, 0);
        
        // Check if free time exists and hasn't expired (24 hours)
        if (freeTime <= 0 || grantedAt == 0) {
            return false;
        }
        
        // Check if 24 hours have passed since free time was granted
        long currentTime = System.currentTimeMillis();
        // 86,400,000 fits in an int before it is widened to long.
        long twentyFourHoursInMs = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
        
        // The check is strictly greater-than, so time granted exactly 24 hours ago is still valid.
        // Expiry removes the stored time, which means this read method can also write preferences.
        if (currentTime - grantedAt > twentyFourHoursInMs) {
            // Free time has expired, clear it
            clearFreeTime();
            return false;
        }
        
        return true;
    }
    
    /**
     * Get remaining free time in seconds
     */
    public int getFreeTimeRemaining() {
        // Only free users have free time
        if (!isFreeUser()) {
            return 0;
        }
        if (!hasFreeTimeRemaining()) {
            return 0;
        }
        return prefs.getInt(KEY_FREE_TIME_REMAINING, 0);
    }
    
    /**
     * Get remaining free time in seconds
     * Premium/intermediate users get 0
     */
    public int getFreeTimeRemainingSeconds() {
        // Only free users have free time
        if (!hasFreeTimeRemaining()) {
            // The free-user check happens inside hasFreeTimeRemaining(), which also expires time
            // older than 24 hours.
            return 0;
        }
        return prefs.getInt(KEY_FREE_TIME_REMAINING, 0);
    }
    
    /**
     * Consume free time by specified seconds
     */
    public void consumeFreeTime(int seconds) {
        if (!hasFreeTimeRemaining()) {
            return;
        }
        
        int currentFreeTime = prefs.getInt(KEY_FREE_TIME_REMAINING, 0);
        // The result is clamped at zero, but a negative argument adds time. Consuming time leaves
        // the grant timestamp, and so the 24-hour window, unchanged.
        int newFreeTime = Math.max(0, currentFreeTime - seconds);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_FREE_TIME_REMAINING, newFreeTime);
        editor.apply();
    }
    
    /**
     * Clear free time (when it expires or is used up)
     */
    public void clearFreeTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_FREE_TIME_REMAINING);
        editor.remove(KEY_FREE_TIME_GRANTED_AT);
        editor.apply();
    }
    
    /**
     * Check if user can connect to VPN
     * Free users can always connect (to free servers)
     * Premium/intermediate users always have access
     */
    public boolean canConnectVPN() {
        // Premium/intermediate users always have access
        if (!isFreeUser()) {
            return true;
        }
        // Free users: ALWAYS allow connection to free servers
        android.util.Log.d("UserManager", "Free user can always connect to free servers");
        return true;
    }
    
    /**
     * Check if user has access to premium (paid tier) servers
     */
    public boolean hasPremiumServerAccess() {
        // Premium/intermediate users have direct access
        if (!isFreeUser()) {
            return true;
        }
        
        // Free users have access if they have free time remaining
        return hasFreeTimeRemaining();
    }
    
    /**
     * Get the remaining time for premium server access
     * Returns duration in seconds that user can access premium servers
     */
    public int getPremiumAccessTimeRemaining() {
        // Premium/intermediate tier users have unlimited premium access
        if (!isFreeUser()) {
            // Integer.MAX_VALUE stands for unlimited. Callers should compare against it rather
            // than add to it, since adding overflows.
            return Integer.MAX_VALUE;
        }
        
        return getFreeTimeRemainingSeconds();
    }
    
    /**
     * Grant free time to user (typically for daily check-in)
     */
    public void grantFreeTime() {
        // This grants the same 3600 seconds as a check-in but leaves the daily time remaining
        // unchanged.
        if (isFreeUser()) {
            SharedPreferences.Editor editor = prefs.edit();
            long currentTime = System.currentTimeMillis();

            // Grant 60 minutes (60 * 60 = 3600 seconds) of free time
            editor.putInt(KEY_FREE_TIME_REMAINING, 60 * 60); // 60 minutes in seconds
            editor.putLong(KEY_FREE_TIME_GRANTED_AT, currentTime);
            editor.apply();

            // Save the check-in date
            editor.putString(KEY_LAST_CHECKIN_DATE, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            editor.apply();

            android.util.Log.d("UserManager",
                    "Granted 60 minutes of free time at " + new Date().toString());
        }
    }

    /**
     * Update grant timestamp without resetting time remaining,
     * restarting the 24-hour expiration countdown.
     */
    public void updateFreeTimeGrantedTimestamp() {
        // This only restarts the 24-hour window; the seconds remaining stay the same.
        if (isFreeUser()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_FREE_TIME_GRANTED_AT, System.currentTimeMillis());
            editor.apply();
            android.util.Log.d("UserManager", "Updated free time granted timestamp");
        }
    }

    /**
     * Check if user has checked in today (local device date)
     */
    public boolean hasCheckedInToday() {
        String lastCheckinDate = prefs.getString(KEY_LAST_CHECKIN_DATE, "");
        // An empty string means no check-in has been recorded.
        if (lastCheckinDate.isEmpty()) {
            return false;
        }
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return lastCheckinDate.equals(todayDate);
    }

    /**
     * Fetch subscription plan from backend and cache the device limit.
     * Called after login so getDeviceLimit() can return the correct value.
     */
    private void fetchAndCachePlanDeviceLimits() {
        ApiClient.getApiService().getSubscriptionPlans().enqueue(new Callback<SubscriptionPlansResponse>() {
            @Override
            public void onResponse(Call<SubscriptionPlansResponse> call, Response<SubscriptionPlansResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    java.util.List<SubscriptionPlan> plans = response.body().getData();
                    if (plans == null || plans.isEmpty()) {
                        android.util.Log.w("UserManager", "Subscription plans list is empty");
                        return;
                    }

                    String userGroup = getUserGroup();

                    // Determine target plan type
                    String targetType;
                    // This is the reverse of the basic-to-free mapping in
                    // saveSubscriptionStatus(). Every other group is used as the plan type
                    // unchanged, and matching is case-sensitive.
                    if ("free".equals(userGroup)) {
                        targetType = "basic";
                    } else {
                        targetType = userGroup;
                    }

                    android.util.Log.d("UserManager", "Fetching plans for userGroup=" + userGroup + ", targetType=" + targetType);

                    for (SubscriptionPlan plan : plans) {
                        android.util.Log.d("UserManager", "Checking plan type=" + plan.getType() + ", max_devices=" + plan.getMaxDevices() + ", speed_limit=" + plan.getSpeedLimit());
                        if (targetType.equals(plan.getType())) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // This stores the plan type itself. For a "premium" group, KEY_PLAN
                            // becomes "premium" and isPremiumUser() then returns true through the
                            // plan; for a free user it becomes "basic".
                            editor.putString(KEY_PLAN, plan.getType());
                            android.util.Log.d("UserManager", "Cached plan type from subscription_plans: " + plan.getType());
                            if (plan.getMaxDevices() > 0) {
                                editor.putInt(KEY_MAX_DEVICES, plan.getMaxDevices());
                                android.util.Log.d("UserManager", "Cached device limit from subscription_plans: " + plan.getMaxDevices() + " (type=" + targetType + ")");
                            }
                            // Unlike max devices, the speed limit is written even when it is 0.
                            editor.putInt(KEY_SPEED_LIMIT, plan.getSpeedLimit());
                            android.util.Log.d("UserManager", "Cached speed_limit from subscription_plans: " + plan.getSpeedLimit() + " Mbps (type=" + targetType + ")");
                            editor.apply();
                            android.util.Log.d("UserManager", "Successfully cached plan data. isPremiumUser=" + isPremiumUser());
                            // The first plan whose type matches wins, and any later duplicates are
                            // ignored.
                            return;
                        }
                    }
                    android.util.Log.w("UserManager", "No plan found for type=" + targetType + " in subscription_plans");
                } else {
                    android.util.Log.w("UserManager", "Subscription plans API failed or returned null");
                }
            }

            @Override
            public void onFailure(Call<SubscriptionPlansResponse> call, Throwable t) {
                android.util.Log.w("UserManager", "Could not fetch subscription plans for device limit: " + t.getMessage());
            }
        });
    }

    /**
     * Get max device limit for the current user.
     * Returns cached value from backend if available, otherwise defaults.
     * Premium/intermediate: 5 devices, Free: 2 devices.
     */
    public int getDeviceLimit() {
        // First check if we have a cached value from the backend
        int cachedLimit = prefs.getInt(KEY_MAX_DEVICES, 0);
        // A value of 0 or a missing value means no limit has been cached yet, so the tier defaults
        // apply: 5 for premium or intermediate, 2 otherwise.
        if (cachedLimit > 0) {
            return cachedLimit;
        }
        // Fallback defaults
        if (isPremiumUser() || isIntermediateUser()) {
            return 5;
        }
        return 2;
    }

    /**
     * Refresh user profile data from the backend via checkUserGroup.
     */
    public void refreshUserProfile() {
        checkUserGroup(new UserGroupCallback() {
            @Override
            public void onSuccess(UserGroupResponse response) {
                android.util.Log.d("UserManager", "Profile refreshed successfully via checkUserGroup");
            }
            
            @Override
            public void onError(String error) {
                android.util.Log.e("UserManager", "Failed to refresh profile: " + error);
            }
        });
    }

    /**
     * Sync a free user's remaining premium time back to the backend.
     */
    public void syncPremiumTimeToBackend() {
        if (!isFreeUser()) {
            return; // Only sync premium time for free users
        }
        
        // Get the current locally tracked premium time
        int currentPremiumTime = getFreeTimeRemainingSeconds();
        // Nothing is sent when no time remains, so the server keeps whatever value it last
        // received.
        if (currentPremiumTime <= 0) {
            // Don't sync if time is expired or invalid
            android.util.Log.d("UserManager", "Skipping sync - no valid time remaining to sync: " + currentPremiumTime);
            return;
        }
        
        android.util.Log.d("UserManager", "Syncing premium time to backend: " + currentPremiumTime + " seconds");
        
        // Send to backend
        ApiClient.getInstance(context).updatePremiumTime(currentPremiumTime, new ApiClient.ApiCallback<com.taldelio.app.models.ApiResponse>() {
            @Override
            public void onSuccess(com.taldelio.app.models.ApiResponse result) {
                android.util.Log.d("UserManager", "Premium time synced to backend successfully");
            }
            
            @Override
            public void onError(String error) {
                android.util.Log.w("UserManager", "Failed to sync premium time to backend: " + error);
            }
        });
    }

    /**
     * Update free/premium time from API response, capped at 3600 seconds.
     * For FREE users only. Premium/intermediate have no free time.
     */
    public void updatePremiumTimeFromApi(int apiPremiumTime) {
        // Only update for FREE users
        if (!isFreeUser()) {
            return;
        }
        
        // Sanity check: API should not return more than 3600 seconds
        if (apiPremiumTime > 60 * 60) {
            android.util.Log.w("UserManager", "API returned unreasonable premium time: " + apiPremiumTime + " seconds. Capping to 3600 seconds (60 minutes)");
            apiPremiumTime = 60 * 60;
        }
        
        // Use the API's value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_FREE_TIME_REMAINING, apiPremiumTime);
        editor.putLong(KEY_FREE_TIME_GRANTED_AT, System.currentTimeMillis());
        editor.apply();
        android.util.Log.d("UserManager", "Updated premium time from API: " + apiPremiumTime + " seconds");
    }

    /**
     * Get normal speed limit in kbps
     * @return Normal speed in kbps
     */
    public int getNormalSpeedKbps() {
        return prefs.getInt(KEY_NORMAL_SPEED_KBPS, 0);
    }

    /**
     * Get throttled speed limit in kbps
     * @return Throttled speed in kbps
     */
    public int getThrottledSpeedKbps() {
        return prefs.getInt(KEY_THROTTLED_SPEED_KBPS, 0);
    }

    /**
     * Save speed limits from API response
     * @param normalKbps Normal speed in kbps
     * @param throttledKbps Throttled speed in kbps
     */
    public void saveSpeedLimits(int normalKbps, int throttledKbps) {
        // Each speed is saved only when it is positive, so a 0 never replaces a stored value.
        if (normalKbps == 0 && throttledKbps == 0) {
            return; // Don't save if both are 0
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (normalKbps > 0) {
            editor.putInt(KEY_NORMAL_SPEED_KBPS, normalKbps);
        }
        if (throttledKbps > 0) {
            editor.putInt(KEY_THROTTLED_SPEED_KBPS, throttledKbps);
        }
        editor.apply();
        android.util.Log.d("UserManager", "Updated speed limits from API - normal: " + normalKbps + " Kbps, throttled: " + throttledKbps + " Kbps");
    }

    /**
     * Get speed limit in Mbps
     * @return Speed limit in Mbps
     */
    public int getSpeedLimit() {
        return prefs.getInt(KEY_SPEED_LIMIT, 0);
    }

    /**
     * Get monthly data limit in bytes
     * @return Monthly limit in bytes
     */
    public long getMonthlyDataLimitBytes() {
        return prefs.getLong(KEY_MONTHLY_DATA_LIMIT, 0);
    }

    /**
     * Get monthly data used in bytes
     * @return Monthly data used in bytes
     */
    public long getMonthlyDataUsedBytes() {
        return prefs.getLong(KEY_MONTHLY_DATA_USED, 0);
    }

    /**
     * Get remaining monthly data in bytes
     * @return Remaining data in bytes (0 if limit reached or unlimited)
     */
    public long getRemainingMonthlyDataBytes() {
        long limit = getMonthlyDataLimitBytes();
        long used = getMonthlyDataUsedBytes();
        // 0 is returned both when no limit is set and when the limit is used up, so callers cannot
        // tell the two apart. For example, a limit of 5,368,709,120 with 6,000,000,000 used also
        // returns 0.
        if (limit <= 0) {
            return 0; // Unlimited or no limit set
        }
        return Math.max(0, limit - used);
    }

    /**
     * Check if user has reached their device limit
     */
    public void checkDeviceLimit(DeviceLimitCallback callback) {
        String bearerToken = getBearerToken();
        if (bearerToken == null || bearerToken.isEmpty()) {
            callback.onError("Authentication token not available");
            return;
        }

        // The device hash is generated again on each call.
        String deviceId = com.taldelio.app.utils.DeviceUtils.generateDeviceHash(context);

        ApiClient.getApiService().checkDeviceLimit(bearerToken, deviceId).enqueue(new Callback<DeviceLimitResponse>() {
            @Override
            public void onResponse(Call<DeviceLimitResponse> call, Response<DeviceLimitResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DeviceLimitResponse deviceLimitResponse = response.body();
                    if (deviceLimitResponse.isSuccess()) {
                        android.util.Log.d("UserManager", "Device limit check successful: " +
                                deviceLimitResponse.getCurrentDevices() + "/" + deviceLimitResponse.getMaxDevices());
                        callback.onSuccess(deviceLimitResponse);
                    } else {
                        android.util.Log.e("UserManager", "Device limit check failed: " + deviceLimitResponse.getMessage());
                        callback.onError(deviceLimitResponse.getMessage());
                    }
                } else {
                    String errorMsg = "Failed to check device limit (HTTP " + response.code() + ")";
                    android.util.Log.e("UserManager", errorMsg);
                    callback.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<DeviceLimitResponse> call, Throwable t) {
                String errorMsg = "Network error: " + (t.getMessage() != null ? t.getMessage() : "Unknown error");
                android.util.Log.e("UserManager", "Device limit check network error: " + errorMsg);
                callback.onError(errorMsg);
            }
        });
    }

    // ==================== DEVICE TRIAL ABUSE PREVENTION ====================

    /**
     * Check if device has already used the free trial
     * @param deviceHash The unique device hash
     * @param callback Callback with trial status
     */
    public void checkDeviceTrialUsage(String deviceHash, DeviceTrialCallback callback) {
        android.util.Log.d("UserManager", "Checking device free trial usage for device hash: " + deviceHash);

        ApiClient.getApiService().checkDeviceTrialUsage(deviceHash).enqueue(new Callback<DeviceTrialStatusResponse>() {
            @Override
            public void onResponse(Call<DeviceTrialStatusResponse> call, Response<DeviceTrialStatusResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DeviceTrialStatusResponse trialResponse = response.body();
                    if (trialResponse.isSuccess()) {
                        android.util.Log.d("UserManager", "Device trial check successful: trialUsed=" + trialResponse.isTrialUsed());
                        callback.onSuccess(trialResponse);
                    } else {
                        android.util.Log.e("UserManager", "Device trial check failed: " + trialResponse.getMessage());
                        callback.onError(trialResponse.getMessage());
                    }
                } else {
                    String errorMsg = "Failed to check device trial status (HTTP " + response.code() + ")";
                    android.util.Log.e("UserManager", errorMsg);
                    callback.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<DeviceTrialStatusResponse> call, Throwable t) {
                String errorMsg = "Network error: " + (t.getMessage() != null ? t.getMessage() : "Unknown error");
                android.util.Log.e("UserManager", "Device trial check network error: " + errorMsg);
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Check device fraud status, i.e. whether a device has been used for trial before
     * 
     * @param deviceHash The device hash
     * @param callback Callback with fraud check result
     */
    public void checkDeviceFraud(String deviceHash, DeviceFraudCallback callback) {
        // The device hash must be at least 16 characters long, or substring() throws before the
        // request is made.
        android.util.Log.d("UserManager", "Checking device fraud status for device: " + deviceHash.substring(0, 16) + "...");

        ApiClient.getApiService().checkDeviceFraud(deviceHash).enqueue(new Callback<DeviceFraudCheckResponse>() {
            @Override
            public void onResponse(Call<DeviceFraudCheckResponse> call, Response<DeviceFraudCheckResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    DeviceFraudCheckResponse fraudResponse = response.body();
                    android.util.Log.d("UserManager", "Device fraud check response: success=" + fraudResponse.isSuccess());
                    
                    // A success flag with no data is reported as an error rather than a success.
                    if (fraudResponse.isSuccess() && fraudResponse.getData() != null) {
                        DeviceFraudCheckResponse.FraudCheckData data = fraudResponse.getData();
                        android.util.Log.d("UserManager", "Fraud check: is_fraud=" + data.isFraudDevice() + 
                                ", trial_used=" + data.isTrialUsed());
                        
                        if (data.isFraudDevice()) {
                            android.util.Log.w("UserManager", "DEVICE FRAUD DETECTED: Device already used trial on " + data.getFirstEmail());
                        }
                        callback.onSuccess(fraudResponse);
                    } else {
                        android.util.Log.e("UserManager", "Invalid fraud response data");
                        callback.onError("Invalid server response");
                    }
                } else {
                    String errorMsg = "Failed to check device fraud (HTTP " + response.code() + ")";
                    android.util.Log.e("UserManager", errorMsg);
                    callback.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<DeviceFraudCheckResponse> call, Throwable t) {
                String errorMsg = "Network error checking fraud: " + (t.getMessage() != null ? t.getMessage() : "Unknown");
                android.util.Log.e("UserManager", "Device fraud check network error: " + errorMsg);
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * Callback for device fraud check
     */
    public interface DeviceFraudCallback {
        void onSuccess(DeviceFraudCheckResponse response);
        void onError(String error);
    }

    /**
     * Callback for device limit checks
     */
    public interface DeviceLimitCallback {
        void onSuccess(DeviceLimitResponse response);
        void onError(String error);
    }

    /**
     * Callback for device trial status checks
     */
    public interface DeviceTrialCallback {
        void onSuccess(DeviceTrialStatusResponse response);
        void onError(String error);
    }

    /**
     * Check if VPN is connected
     */
    public boolean isVpnConnected() {
        return isVpnConnected;
    }

    /**
     * Set VPN connection state
     */
    public void setVpnConnected(boolean connected) {
        this.isVpnConnected = connected;
    }

}
