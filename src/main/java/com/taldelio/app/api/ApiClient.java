/*
 * Wraps the app's REST endpoints behind one process-wide client that turns each asynchronous
 * Retrofit call into a two-method callback. Each request method reads the bearer token from
 * UserManager, and sometimes the user id too. It builds a request object or map and enqueues it on
 * the lazily created ApiService. In the Retrofit callback it checks HTTP success, body presence
 * and usually the body's own success flag before calling onSuccess or onError. Most methods also
 * log an Analytics event per outcome, and two write results back into UserManager: the
 * subscription check saves plan and active state, and the profile load updates the plan.
 */
package com.taldelio.app.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.ApiResponse;
import com.taldelio.app.models.ChangePasswordRequest;
import com.taldelio.app.models.CheckinRequest;
import com.taldelio.app.models.CheckinResponse;
import com.taldelio.app.models.DeviceListResponse;
import com.taldelio.app.models.DisconnectRequest;
import com.taldelio.app.models.RemoveDeviceRequest;
import com.taldelio.app.models.Server;
import com.taldelio.app.models.ServerListResponse;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.app.models.SubscriptionPlansResponse;
import com.taldelio.app.models.SubscriptionResponse;
import com.taldelio.app.models.UserGroupResponse;
import com.taldelio.app.models.UserProfile;
import com.taldelio.app.models.UserProfileResponse;
import com.taldelio.app.models.VoucherApplyRequest;
import com.taldelio.app.models.VoucherApplyResponse;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Singleton whose request methods are instance methods because they use the UserManager and
 * Analytics fetched in the constructor, while the service proxy itself is held in a static field
 * shared by all callers.
 */
public class ApiClient {

    /**
     * Created by the first getInstance(Context) call and kept for the life of the process;
     * contexts passed to later calls are ignored.
     */
    private static ApiClient instance;
    /**
     * Retrofit proxy built once from RetrofitClient and reused by every request method; it stays
     * null until getApiService first runs.
     */
    private static ApiService apiService;

    /**
     * Holds the application context rather than an Activity, so the singleton does not keep a
     * screen alive; it is used for string resources and for the device hash.
     */
    private final Context context;
    private final UserManager userManager;
    private final Analytics analytics;

    /**
     * Result contract for every request method: for each request exactly one of the two methods is
     * called, except in methods that accept a null callback and then call neither. Error text
     * comes from fixed strings, the server's message or a throwable's message, so it can be null
     * when the server or exception supplies none.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    /**
     * Private so only getInstance creates it; the managers are looked up once here and reused by
     * all later requests.
     */
    private ApiClient(Context context) {
        this.context = context.getApplicationContext();
        this.userManager = UserManager.getInstance(context);
        this.analytics = Analytics.getInstance(context);
    }

    /**
     * Synchronized so two threads racing on first use still share one instance; the application
     * context is taken here and again in the constructor.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds the ApiService proxy on the first call and returns the cached one afterwards. Request
     * methods always go through here instead of reading the field, so the proxy is created lazily
     * by the first request.
     */
    public static ApiService getApiService() {
        if (apiService == null) {
            Retrofit retrofit = RetrofitClient.getClient();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }

    /**
     * Static overload of getInstance that returns the Retrofit client from RetrofitClient, not an
     * ApiClient; it neither creates the singleton nor touches the cached service.
     */
    public static Retrofit getInstance() {
        return RetrofitClient.getClient();
    }

    /**
     * Fetches the server list for the current user. Only the user id is checked up front; the
     * token is sent even when null. A non-empty list is a success, while an empty or missing list
     * is reported as an error, unlike getUserDevices and getSubscriptionPlans, which pass an empty
     * list through.
     */
    public void getServers(ApiCallback<List<Server>> callback) {
        String token = userManager.getBearerToken();
        String userId = userManager.getUserId();
        // The token itself is never written to the log, only whether one exists; the user id is
        // logged as its value.
        Log.d("ApiClient", "Making API call to get servers with token: " + (token != null ? "[TOKEN_PRESENT]" : "[NO_TOKEN]") + ", userId: " + userId);

        // An empty string counts as missing, so no request is sent and no analytics event is
        // logged for this case.
        if (userId == null || userId.isEmpty()) {
            Log.e("ApiClient", "User ID is null or empty, cannot fetch servers");
            callback.onError("User ID not available");
            return;
        }

        // The try covers only creating the service and enqueuing the call; errors that happen
        // later arrive through onFailure, so the catch reports only exceptions thrown
        // synchronously during setup.
        try {
            getApiService().getServers(token, userId).enqueue(new Callback<ServerListResponse>() {
                @Override
                public void onResponse(Call<ServerListResponse> call, Response<ServerListResponse> response) {
                    Log.d("ApiClient", "API Response received - Code: " + response.code() +
                            ", Successful: " + response.isSuccessful());

                    // All three checks must pass: a 2xx code, a parsed body and the body's own
                    // success flag. A 200 reply whose body says success false falls into the else
                    // branch below and carries the server's message.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        List<Server> servers = response.body().getServers();

                        if (servers != null && !servers.isEmpty()) {
                            Log.d("ApiClient", "Successfully received " + servers.size() + " servers from API");

                            // Per-server speed limits are only logged here; the list reaches the
                            // caller unchanged.
                            for (Server server : servers) {
                                Log.d("ApiClient", "Server " + server.getName() +
                                        " speed limits from API - Default: " + server.getDefaultSpeedLimit() +
                                        " Mbps, Reduced: " + server.getReducedSpeedLimit() + " Mbps");
                            }

                            // Example: a reply with three servers logs servers_fetched with
                            // server_count 3 before the caller receives the list.
                            Bundle params = new Bundle();
                            params.putInt("server_count", servers.size());
                            analytics.logEvent("servers_fetched", params);
                            callback.onSuccess(servers);
                        } else {
                            Log.e("ApiClient", "API response successful but no server data received");
                            Bundle params = new Bundle();
                            params.putString("error", "No server data received");
                            analytics.logEvent("servers_fetch_failed", params);
                            callback.onError("No server data received");
                        }
                    } else {
                        Bundle params = new Bundle();
                        params.putInt("error_code", response.code());
                        // When a body exists its message is used as returned, which covers the
                        // success-false case; otherwise, such as a 401 with no parsed body, the
                        // fixed text is used and the HTTP code goes only to analytics.
                        String errorMsg = response.body() != null ?
                                response.body().getMessage() : "Failed to fetch servers";
                        analytics.logEvent("servers_fetch_failed", params);
                        callback.onError(errorMsg);
                    }
                }

                @Override
                public void onFailure(Call<ServerListResponse> call, Throwable t) {
                    // Network or conversion failure; the throwable message goes to logcat, to the
                    // analytics bundle and onto the end of the caller's error text.
                    Log.e("ApiClient", "API call failed: " + t.getMessage(), t);
                    Bundle params = new Bundle();
                    params.putString("error", t.getMessage());
                    analytics.logEvent("servers_fetch_failed", params);
                    callback.onError("Failed to fetch servers: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("ApiClient", "Exception when making API call: " + e.getMessage(), e);
            callback.onError("Failed to fetch servers: " + e.getMessage());
        }
    }

    /**
     * Checks the current subscription and caches it in UserManager. Any 2xx reply with a body
     * counts as success; the body's success flag is not consulted.
     */
    public void checkSubscription(ApiCallback<SubscriptionResponse> callback) {
        String token = userManager.getBearerToken();
        // No null-token check is made here, unlike getUserProfile; the request is sent either way.
        getApiService().checkSubscription(token).enqueue(new Callback<SubscriptionResponse>() {
            @Override
            public void onResponse(Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SubscriptionResponse subscriptionResponse = response.body();

                    // Plan and active state are saved only when the response carries data, yet
                    // they are read through the response's own getters; a reply without data still
                    // reaches onSuccess but leaves the stored status untouched.
                    if (subscriptionResponse.getData() != null) {
                        userManager.saveSubscriptionStatus(
                                subscriptionResponse.getPlan(),
                                subscriptionResponse.isActive()
                        );
                    }

                    Bundle params = new Bundle();
                    // is_active is logged for every successful reply, including those where
                    // nothing was saved above.
                    params.putBoolean("is_active", subscriptionResponse.isActive());
                    analytics.logEvent("subscription_checked", params);
                    callback.onSuccess(subscriptionResponse);
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("subscription_check_failed", params);
                    callback.onError("Failed to check subscription");
                }
            }

            @Override
            public void onFailure(Call<SubscriptionResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("subscription_check_failed", params);
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Lists the devices tied to the account. A present but empty list is a success with
     * device_count 0; only a null list becomes an error.
     */
    public void getUserDevices(ApiCallback<List<DeviceListResponse.Device>> callback) {
        String token = userManager.getBearerToken();
        getApiService().getUserDevices(token).enqueue(new Callback<DeviceListResponse>() {
            @Override
            public void onResponse(Call<DeviceListResponse> call, Response<DeviceListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<DeviceListResponse.Device> devices = response.body().getData();
                    if (devices != null) {
                        Bundle params = new Bundle();
                        params.putInt("device_count", devices.size());
                        analytics.logEvent("devices_fetched", params);
                        callback.onSuccess(devices);
                    } else {
                        // This branch logs no analytics event, unlike the other failure branches
                        // in this method.
                        callback.onError("No devices found");
                    }
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("devices_fetch_failed", params);
                    callback.onError("Failed to fetch devices");
                }
            }

            @Override
            public void onFailure(Call<DeviceListResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("devices_fetch_failed", params);
                callback.onError("Failed to fetch devices: " + t.getMessage());
            }
        });
    }

    /**
     * Asks the server to unlink the device with the given id; the id is captured by the callback
     * so the success event can name it.
     */
    public void removeDevice(String deviceId, ApiCallback<ApiResponse> callback) {
        String token = userManager.getBearerToken();
        // The request wraps only the device id; the token is passed separately as the first
        // argument.
        RemoveDeviceRequest request = new RemoveDeviceRequest(deviceId);

        getApiService().removeDevice(token, request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Bundle params = new Bundle();
                    params.putString("device_id", deviceId);
                    analytics.logEvent("device_removed", params);
                    callback.onSuccess(response.body());
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("device_remove_failed", params);
                    callback.onError("Failed to remove device");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("device_remove_failed", params);
                // The network-failure text comes from a string resource with the throwable message
                // as its format argument, so it follows the app's locale, while the other error
                // text in this method is a fixed English string.
                callback.onError(context.getString(R.string.error_failed_remove_device, t.getMessage()));
            }
        });
    }

    /**
     * Loads the profile and, as a side effect, pushes its subscription type into UserManager.
     * Unlike most methods here, a token is required before sending, so with no token the caller
     * gets an error without a network call.
     */
    public void getUserProfile(ApiCallback<UserProfile> callback) {
        String token = userManager.getBearerToken();
        Log.d("ApiClient", "Getting user profile with token: " + (token != null ? "[TOKEN_PRESENT]" : "[NO_TOKEN]"));

        if (token == null) {
            Log.e("ApiClient", "No authentication token available for getUserProfile");
            callback.onError("No authentication token available");
            return;
        }

        getApiService().getUserProfile(token).enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
                // The body's success flag is only logged; whether data is present decides between
                // success and failure.
                if (response.isSuccessful() && response.body() != null) {
                    UserProfileResponse profileResponse = response.body();
                    Log.d("ApiClient", "Profile response: success=" + profileResponse.isSuccess()
                            + ", message=" + profileResponse.getMessage()
                            + ", data=" + (profileResponse.getData() != null ? "present" : "null"));

                    if (profileResponse.getData() != null) {
                        UserProfile profile = profileResponse.getData();

                        // The plan update runs before onSuccess is called; a null subscription
                        // type skips it and leaves the stored plan as it was.
                        if (profile.getSubscriptionType() != null) {
                            userManager.updatePlanFromProfile(profile.getSubscriptionType());
                        }

                        Bundle params = new Bundle();
                        analytics.logEvent("user_profile_loaded", params);
                        callback.onSuccess(profile);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("error", profileResponse.getMessage());
                        analytics.logEvent("user_profile_load_failed", params);
                        // Falls back to fixed text only when the server sent no message; the
                        // analytics bundle gets the message even when it is null.
                        String errorMessage = profileResponse.getMessage() != null ?
                                profileResponse.getMessage() :
                                "Failed to load user profile";
                        callback.onError(errorMessage);
                    }
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("user_profile_load_failed", params);
                    callback.onError("Failed to load user profile");
                }
            }

            @Override
            public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("user_profile_load_failed", params);
                callback.onError("Failed to load user profile: " + t.getMessage());
            }
        });
    }

    /**
     * Sends all three password fields to the server as given; no comparison or length check
     * happens in this method, so any such check is left to the caller or the server.
     */
    public void changePassword(String currentPassword, String newPassword,
                               String confirmPassword, ApiCallback<ApiResponse> callback) {
        String token = userManager.getBearerToken();
        ChangePasswordRequest request = new ChangePasswordRequest(
                currentPassword, newPassword, confirmPassword
        );

        getApiService().changePassword(token, request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The analytics events carry no password data, only an error code on failure.
                    Bundle params = new Bundle();
                    analytics.logEvent("password_changed", params);
                    callback.onSuccess(response.body());
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("password_change_failed", params);
                    // As in getServers, a body with success false supplies its own message; a
                    // failed code without a body gets the fixed text.
                    String errorMsg = response.body() != null ?
                            response.body().getMessage() : "Failed to change password";
                    callback.onError(errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("password_change_failed", params);
                callback.onError("Failed to change password: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches the plan catalogue without a token, so it can run before login. Unlike the other
     * requests it logs no analytics events, only logcat lines.
     */
    public void getSubscriptionPlans(ApiCallback<List<SubscriptionPlan>> callback) {
        Log.d("ApiClient", "Making API call to get subscription plans");

        getApiService().getSubscriptionPlans().enqueue(new Callback<SubscriptionPlansResponse>() {
            @Override
            public void onResponse(Call<SubscriptionPlansResponse> call, Response<SubscriptionPlansResponse> response) {
                Log.d("ApiClient", "Response code: " + response.code());
                Log.d("ApiClient", "Response successful: " + response.isSuccessful());

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        SubscriptionPlansResponse plansResponse = response.body();
                        Log.d("ApiClient", "Response body received and parsed successfully");
                        Log.d("ApiClient", "Response body success field: " + plansResponse.isSuccess());
                        Log.d("ApiClient", "Response data size: " + (plansResponse.getData() != null ? plansResponse.getData().size() : "null"));
                        Log.d("ApiClient", "Response message: " + plansResponse.getMessage());

                        // Reads the first plan only for logging; the emptiness guard keeps get(0)
                        // from throwing on an empty list.
                        if (plansResponse.getData() != null && !plansResponse.getData().isEmpty()) {
                            SubscriptionPlan firstPlan = plansResponse.getData().get(0);
                            Log.d("ApiClient", "First plan ID: " + firstPlan.getId());
                            Log.d("ApiClient", "First plan name: " + firstPlan.getName());
                        }

                        // An empty list with success true still goes to onSuccess; only success
                        // false or a null list is an error. Example: a reply with success true and
                        // zero plans calls onSuccess with an empty list.
                        if (plansResponse.isSuccess() && plansResponse.getData() != null) {
                            Log.d("ApiClient", "Calling onSuccess with " + plansResponse.getData().size() + " plans");
                            callback.onSuccess(plansResponse.getData());
                        } else {
                            String errorMsg = plansResponse.getMessage() != null ?
                                    plansResponse.getMessage() : "Failed to get subscription plans";
                            Log.e("ApiClient", "API returned success=false or null data. Message: " + errorMsg);
                            callback.onError(errorMsg);
                        }
                    } else {
                        Log.e("ApiClient", "Response body is null despite successful response");
                        callback.onError("Failed to parse response body");
                    }
                } else {
                    Log.e("ApiClient", "Response not successful. Code: " + response.code());
                    // The HTTP code is appended to the text, so a 500 reply yields "Failed to get
                    // subscription plans: 500".
                    callback.onError("Failed to get subscription plans: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<SubscriptionPlansResponse> call, Throwable t) {
                Log.e("ApiClient", "Network failure: " + t.getMessage());
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Redeems a voucher code for the current user. The request is built from the code plus the
     * fixed values 0.0 and null for its other two arguments.
     */
    public void redeemVoucher(String code, ApiCallback<VoucherApplyResponse> callback) {
        String token = userManager.getBearerToken();
        VoucherApplyRequest request = new VoucherApplyRequest(code, 0.0, null);

        getApiService().redeemVoucher(token, request).enqueue(new Callback<VoucherApplyResponse>() {
            @Override
            public void onResponse(Call<VoucherApplyResponse> call, Response<VoucherApplyResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    VoucherApplyResponse voucherResponse = response.body();
                    // On success false the server message is passed on without a fallback, so the
                    // caller may receive null.
                    if (voucherResponse.isSuccess()) {
                        Bundle params = new Bundle();
                        // The code the user entered is included in the success event sent to
                        // analytics.
                        params.putString("voucher_code", code);
                        analytics.logEvent("voucher_redeemed", params);
                        callback.onSuccess(voucherResponse);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("error", voucherResponse.getMessage());
                        analytics.logEvent("voucher_redeem_failed", params);
                        callback.onError(voucherResponse.getMessage());
                    }
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("voucher_redeem_failed", params);
                    callback.onError("Failed to redeem voucher");
                }
            }

            @Override
            public void onFailure(Call<VoucherApplyResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("voucher_redeem_failed", params);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Records today's check-in for this user and device. The user id must be present and numeric
     * because the request stores it as an int; both checks return before any network call.
     */
    public void processCheckin(ApiCallback<CheckinResponse> callback) {
        String token = userManager.getBearerToken();
        String userId = userManager.getUserId();

        // Only the token's presence is logged; the user id and the login state are logged as
        // values.
        android.util.Log.i("ApiClient", "processCheckin - token: " + (token != null ? "[TOKEN_PRESENT]" : "[NO_TOKEN]"));
        android.util.Log.i("ApiClient", "processCheckin - userId: " + (userId != null ? userId : "[NO_USER_ID]"));
        android.util.Log.i("ApiClient", "processCheckin - isLoggedIn: " + userManager.isLoggedIn());

        if (userId == null || userId.isEmpty()) {
            android.util.Log.e("ApiClient", "User ID is null or empty");
            callback.onError("User not logged in");
            return;
        }

        CheckinRequest request = new CheckinRequest();
        try {
            // Example: a stored id of "42" becomes 42, while "abc" or a number beyond int range
            // throws NumberFormatException and ends with "Invalid user ID format".
            request.setUserId(Integer.parseInt(userId));
        } catch (NumberFormatException e) {
            callback.onError("Invalid user ID format");
            return;
        }
        // The device id is a hash computed from the context by DeviceUtils, not a stored value.
        request.setDeviceId(DeviceUtils.generateDeviceHash(context));

        // The date is formatted from the device clock in its default time zone as a four-digit
        // year, two-digit month and two-digit day joined by hyphens; a new formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        request.setCheckinDate(sdf.format(new Date()));

        android.util.Log.i("ApiClient", "CheckinRequest - userId: " + request.getUserId());
        android.util.Log.i("ApiClient", "CheckinRequest - deviceId: " + request.getDeviceId());
        android.util.Log.i("ApiClient", "CheckinRequest - checkinDate: " + request.getCheckinDate());
        android.util.Log.i("ApiClient", "CheckinRequest - toString: " + request.toString());

        getApiService().processCheckin(token, request).enqueue(new Callback<CheckinResponse>() {
            @Override
            public void onResponse(Call<CheckinResponse> call, Response<CheckinResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    CheckinResponse checkinResponse = response.body();
                    android.util.Log.d("ApiClient", "Checkin response received: " + checkinResponse.toString());
                    android.util.Log.d("ApiClient", "isSuccess(): " + checkinResponse.isSuccess());
                    android.util.Log.d("ApiClient", "isAlreadyCheckedIn(): " + checkinResponse.isAlreadyCheckedIn());

                    // A check-in already done for the day is reported through onSuccess too, and
                    // the caller tells the two apart from the response; isAlreadyCheckedIn is
                    // tested first, so a reply with both flags set logs checkin_already_done.
                    if (checkinResponse.isSuccess() || checkinResponse.isAlreadyCheckedIn()) {
                        Bundle params = new Bundle();
                        if (checkinResponse.isAlreadyCheckedIn()) {
                            analytics.logEvent("checkin_already_done", params);
                        } else {
                            analytics.logEvent("checkin_successful", params);
                        }
                        callback.onSuccess(checkinResponse);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("error", checkinResponse.getMessage());
                        analytics.logEvent("checkin_failed", params);
                        // Falls back to "Check-in failed" when the server sends no message;
                        // analytics receives the message even when it is null.
                        callback.onError(checkinResponse.getMessage() != null ? checkinResponse.getMessage() : "Check-in failed");
                    }
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("checkin_failed", params);
                    callback.onError("Failed to process check-in");
                }
            }

            @Override
            public void onFailure(Call<CheckinResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("checkin_failed", params);
                callback.onError("Failed to process check-in: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches the user's group. Success needs a 2xx code, a body and the body's success flag; a
     * false flag yields the server message, or a fixed fallback when there is none.
     */
    public void checkUserGroup(ApiCallback<UserGroupResponse> callback) {
        String token = userManager.getBearerToken();
        getApiService().checkUserGroup(token).enqueue(new Callback<UserGroupResponse>() {
            @Override
            public void onResponse(Call<UserGroupResponse> call, Response<UserGroupResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserGroupResponse userGroupResponse = response.body();
                    if (userGroupResponse.isSuccess()) {
                        Bundle params = new Bundle();
                        analytics.logEvent("user_group_checked", params);
                        callback.onSuccess(userGroupResponse);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("error", userGroupResponse.getMessage());
                        analytics.logEvent("user_group_check_failed", params);
                        callback.onError(userGroupResponse.getMessage() != null ? userGroupResponse.getMessage() : "Failed to check user group");
                    }
                } else {
                    Bundle params = new Bundle();
                    params.putInt("error_code", response.code());
                    analytics.logEvent("user_group_check_failed", params);
                    callback.onError("Failed to check user group");
                }
            }

            @Override
            public void onFailure(Call<UserGroupResponse> call, Throwable t) {
                Bundle params = new Bundle();
                params.putString("error", t.getMessage());
                analytics.logEvent("user_group_check_failed", params);
                callback.onError("Failed to check user group: " + t.getMessage());
            }
        });
    }

    /**
     * Reports a disconnect from the given server. The callback may be null, so every path checks
     * it; with no token the method returns early without sending anything.
     */
    public void recordDisconnect(String serverId, String disconnectReason, ApiCallback<ApiResponse> callback) {
        String token = userManager.getBearerToken();
        // Only a null token stops the call here; an empty token would still be sent.
        if (token == null) {
            Log.w("ApiClient", "No token available for recordDisconnect, skipping");
            if (callback != null) {
                callback.onError("No authentication token");
            }
            return;
        }

        DisconnectRequest request = new DisconnectRequest(serverId, disconnectReason);
        getApiService().recordDisconnect(token, request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Any 2xx reply with a body counts as recorded; the body's success flag is not
                // checked. Failures go only to logcat as warnings and produce no analytics event.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("ApiClient", "Disconnect recorded successfully for server: " + serverId);
                    Bundle params = new Bundle();
                    params.putString("server_id", serverId);
                    analytics.logEvent("disconnect_recorded", params);
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                } else {
                    Log.w("ApiClient", "Failed to record disconnect: " + response.code());
                    if (callback != null) {
                        callback.onError("Failed to record disconnect");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.w("ApiClient", "Network error recording disconnect: " + t.getMessage());
                if (callback != null) {
                    callback.onError("Network error: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Sends the remaining premium time under the key time_remaining; the log line treats the value
     * as seconds. Neither outcome logs an analytics event.
     */
    public void updatePremiumTime(int timeRemaining, ApiCallback<ApiResponse> callback) {
        String token = userManager.getBearerToken();
        if (token == null) {
            if (callback != null) {
                callback.onError("Not authenticated");
            }
            return;
        }

        Map<String, Object> body = new HashMap<>();
        // The int is autoboxed to Integer; the map holds only this one key.
        body.put("time_remaining", timeRemaining);

        getApiService().updatePremiumTime(token, body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("ApiClient", "Premium time updated to server: " + timeRemaining + " seconds");
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                } else {
                    Log.w("ApiClient", "Failed to update premium time: " + response.code());
                    if (callback != null) {
                        callback.onError("Failed to update premium time");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.w("ApiClient", "Network error updating premium time: " + t.getMessage());
                if (callback != null) {
                    callback.onError("Network error: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Sends the time used rather than the time remaining, through the same updatePremiumTime
     * service call as the method above; the two methods differ only in the map key and the log and
     * error texts.
     */
    public void syncPremiumTimeUsage(int timeUsed, ApiCallback<ApiResponse> callback) {
        String token = userManager.getBearerToken();
        if (token == null) {
            if (callback != null) {
                callback.onError("Not authenticated");
            }
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("time_used", timeUsed);

        getApiService().updatePremiumTime(token, body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("ApiClient", "Premium time usage synced: " + timeUsed + " seconds used");
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                } else {
                    Log.w("ApiClient", "Failed to sync premium time usage: " + response.code());
                    if (callback != null) {
                        callback.onError("Failed to sync premium time usage");
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.w("ApiClient", "Network error syncing premium time: " + t.getMessage());
                if (callback != null) {
                    callback.onError("Network error: " + t.getMessage());
                }
            }
        });
    }

}
