/*
 * Shows the account screen: membership level and time left, an ID generated for this device,
 * throttle speed and monthly data use, and the list of registered devices, with actions to change
 * the password, renew, upgrade, remove a device and log out. Profile and device data arrive
 * through asynchronous ApiClient callbacks, while throttle and data figures are read directly from
 * UserManager. Each callback touches views only if the fragment still has an activity, and then
 * only on the UI thread. The API client and user manager are obtained in onCreateView, views are
 * bound in onViewCreated, and loading runs from onViewCreated and again from onResume.
 */
package com.taldelio.app.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.ApiResponse;
import com.taldelio.app.models.DeviceListResponse;
import com.taldelio.app.models.UserProfile;
import com.taldelio.app.ui.adapters.DeviceAdapter;
import com.taldelio.app.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements the adapter's action listener so a row's remove action comes back to onRemoveDevice
 * here.
 */
public class ProfileFragment extends Fragment implements DeviceAdapter.OnDeviceActionListener {

    private TextView membershipLevelText;
    private TextView membershipTimeText;
    private TextView currentDeviceText;
    private TextView throttleSpeedText;
    private TextView monthlyDataText;
    private TextView remainingDataText;
    private ProgressBar dataLimitProgress;
    private MaterialButton changePasswordBtn;
    private MaterialButton renewMembershipBtn;
    private MaterialButton logoutBtn;
    private MaterialButton upgradeButton;
    private RecyclerView devicesRecyclerView;

    private DeviceAdapter deviceAdapter;
    /**
     * Rows shown by deviceAdapter; loadUserDevices replaces its contents and removeDevice drops
     * single entries, each followed by an adapter notification.
     */
    private List<DeviceListResponse.Device> deviceList;
    private ApiClient apiClient;
    private UserManager userManager;

    /**
     * Both singletons are fetched here because onViewCreated calls loadProfileData right after,
     * which needs them.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Initialize API client and user manager
        apiClient = ApiClient.getInstance(requireContext());
        userManager = UserManager.getInstance(requireContext());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        membershipLevelText = view.findViewById(R.id.membershipLevelText);
        membershipTimeText = view.findViewById(R.id.membershipTimeText);
        currentDeviceText = view.findViewById(R.id.currentDeviceId);
        throttleSpeedText = view.findViewById(R.id.throttleSpeedText);
        monthlyDataText = view.findViewById(R.id.monthlyDataText);
        remainingDataText = view.findViewById(R.id.remainingDataText);
        dataLimitProgress = view.findViewById(R.id.dataLimitProgress);
        changePasswordBtn = view.findViewById(R.id.changePasswordButton);
        renewMembershipBtn = view.findViewById(R.id.renewMembershipButton);
        logoutBtn = view.findViewById(R.id.logoutButton);
        upgradeButton = view.findViewById(R.id.upgradeButton);
        devicesRecyclerView = view.findViewById(R.id.devicesList);

        // Set up RecyclerView
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts empty; rows appear only once getUserDevices answers.
        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(deviceList, this);
        devicesRecyclerView.setAdapter(deviceAdapter);

        // Set click listeners
        changePasswordBtn.setOnClickListener(v -> showChangePasswordDialog());
        renewMembershipBtn.setOnClickListener(v -> handleRenewMembership());
        logoutBtn.setOnClickListener(v -> handleLogout());
        upgradeButton.setOnClickListener(v -> openUpgradePage());

        // Load user profile and devices
        loadProfileData();
    }

    /**
     * Runs on every return to the foreground, and also right after onViewCreated on first display,
     * so profile and devices are requested from both places then; displayThrottleAndBandwidth is
     * called only from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh data when fragment becomes visible
        Log.d("ProfileFragment", "Fragment resumed, refreshing profile data");
        loadProfileData();
        displayThrottleAndBandwidth();
    }

    /**
     * The dialog closes on the Change button whatever was typed; if validation fails an error
     * dialog appears instead and nothing is sent.
     */
    private void showChangePasswordDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null);
        TextInputEditText currentPassword = dialogView.findViewById(R.id.currentPassword);
        TextInputEditText newPassword = dialogView.findViewById(R.id.newPassword);
        TextInputEditText confirmPassword = dialogView.findViewById(R.id.confirmPassword);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_change_password_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.button_change), (dialog, which) -> {
                    String current = currentPassword.getText().toString();
                    String newPass = newPassword.getText().toString();
                    String confirm = confirmPassword.getText().toString();

                    if (validatePasswords(current, newPass, confirm)) {
                        updatePassword(current, newPass);
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show();
    }

    /**
     * Navigate to subscription fragment for membership renewal
     */
    private void handleRenewMembership() {
        // Navigate to SubscriptionFragment for membership renewal
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();

        // Replaces whatever is in fragment_container and adds the step to the back stack, so Back
        // returns to this profile screen.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, subscriptionFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Checks stop at the first failure and show its error: all fields filled, then new equals
     * confirm, then length of at least 8; e.g. "abc" twice fails on length, while "abcdefgh" and
     * "abcdefgx" fail on mismatch.
     */
    private boolean validatePasswords(String current, String newPass, String confirm) {
        if (current.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
            showError(getString(R.string.error_all_fields_required));
            return false;
        }

        if (!newPass.equals(confirm)) {
            showError(getString(R.string.error_passwords_dont_match));
            return false;
        }

        if (newPass.length() < 8) {
            showError(getString(R.string.error_password_min_length));
            return false;
        }

        return true;
    }

    private void updatePassword(String currentPassword, String newPassword) {
        // The new password is passed for both the new and confirmation arguments, since
        // validatePasswords already required the two typed values to be equal.
        apiClient.changePassword(currentPassword, newPassword, newPassword, new ApiClient.ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The response can arrive after the fragment is detached; without this check
                // requireContext would throw.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(requireContext(), getString(R.string.toast_password_changed), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showError(getString(R.string.error_failed_change_password, error));
                    });
                }
            }
        });
    }

    /**
     * Starts the profile request and then the device request without waiting, so their callbacks
     * may finish in either order and update separate views.
     */
    private void loadProfileData() {
        // Load profile data from API
        Log.d("ProfileFragment", "Loading profile data...");
        Log.d("ProfileFragment", "UserManager isLoggedIn: " + userManager.isLoggedIn());
        Log.d("ProfileFragment", "UserManager has token: " + (userManager.getAuthToken() != null && !userManager.getAuthToken().isEmpty()));

        apiClient.getUserProfile(new ApiClient.ApiCallback<UserProfile>() {
            @Override
            public void onSuccess(UserProfile profile) {
                Log.d("ProfileFragment", "Profile data received successfully");
                if (profile != null) {
                    Log.d("ProfileFragment", "Subscription Type: " + profile.getSubscriptionType());
                    Log.d("ProfileFragment", "Subscription Expiry: " + profile.getSubscriptionExpiry());
                    Log.d("ProfileFragment", "Device ID: " + profile.getCurrentDeviceId());
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A successful call with no profile shows fixed fallback texts, including
                        // an unavailable ID, whereas the error path still shows the generated
                        // device ID.
                        if (profile == null) {
                            Log.e("ProfileFragment", "Profile is null, using fallback values");
                            membershipLevelText.setText(getString(R.string.status_free));
                            membershipTimeText.setText(getString(R.string.status_no_active_subscription));
                            currentDeviceText.setText(getString(R.string.status_id_not_available));
                            return;
                        }

                        // Set membership level
                        String subscriptionType = profile.getSubscriptionType();
                        String displayType;
                        
                        // Determine subscription type with defaults
                        if (subscriptionType == null || subscriptionType.isEmpty() || "free".equalsIgnoreCase(subscriptionType)) {
                            displayType = getString(R.string.subscription_type_free);
                        } else if ("basic".equalsIgnoreCase(subscriptionType)) {
                            displayType = getString(R.string.subscription_type_basic);
                        } else if ("premium".equalsIgnoreCase(subscriptionType)) {
                            displayType = getString(R.string.subscription_type_premium);
                        } else {
                            // Capitalize first letter for custom types
                            displayType = subscriptionType.substring(0, 1).toUpperCase() + 
                                         subscriptionType.substring(1).toLowerCase();
                        }
                        membershipLevelText.setText(displayType);
                        Log.d("ProfileFragment", "Set membership level: " + subscriptionType);

                        // Calculate and set time remaining
                        String expiryDate = profile.getSubscriptionExpiry();
                        // Without an expiry date the subscription is shown as not active, whatever
                        // the type above says.
                        if (expiryDate != null && !expiryDate.isEmpty()) {
                            int daysLeft = calculateDaysLeft(expiryDate);
                            Log.d("ProfileFragment", "Days left calculated: " + daysLeft);
                            // Positive days show a count, zero shows "expires today" and negatives
                            // show expired; an unparseable date yields 0 and so also reads as
                            // "expires today".
                            if (daysLeft > 0) {
                                String timeText = getString(R.string.days_remaining, daysLeft);
                                membershipTimeText.setText(timeText);
                                Log.d("ProfileFragment", "Set time remaining: " + timeText);
                            } else if (daysLeft == 0) {
                                membershipTimeText.setText(getString(R.string.status_expires_today));
                                Log.d("ProfileFragment", "Subscription expires today");
                            } else {
                                membershipTimeText.setText(getString(R.string.status_expired));
                                Log.d("ProfileFragment", "Subscription expired");
                            }
                        } else {
                            membershipTimeText.setText(getString(R.string.status_no_active_subscription));
                            Log.d("ProfileFragment", "No expiry date, showing no active subscription");
                        }

                        // Set device ID generated from the current device
                        String deviceId = getDeviceId();
                        currentDeviceText.setText(deviceId);
                        Log.d("ProfileFragment", "Profile data display completed. Device ID: " + deviceId);
                    });
                }
            }

            @Override
            public void onError(String error) {
                Log.e("ProfileFragment", "Failed to load profile data: " + error);
                if (getActivity() != null) {
                    // On failure the screen still gets the free label, an unavailable-subscription
                    // text and the generated device ID before the error dialog.
                    getActivity().runOnUiThread(() -> {
                        // Show fallback values even on error
                        membershipLevelText.setText(getString(R.string.status_free));
                        membershipTimeText.setText(getString(R.string.status_unable_load_subscription));
                        String deviceId = getDeviceId();
                        currentDeviceText.setText(deviceId);
                        showError(getString(R.string.error_failed_load_profile, error));
                    });
                }
            }
        });

        // Load user devices
        loadUserDevices();
    }

    /**
     * Fetches the registered devices and replaces the whole list on success; on failure the
     * current rows stay and an error dialog is shown.
     */
    private void loadUserDevices() {
        apiClient.getUserDevices(new ApiClient.ApiCallback<List<DeviceListResponse.Device>>() {
            @Override
            public void onSuccess(List<DeviceListResponse.Device> devices) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Clearing first makes a refresh replace rather than append, so
                        // onViewCreated and onResume loads do not duplicate rows;
                        // notifyDataSetChanged then rebinds every row.
                        deviceList.clear();
                        for (DeviceListResponse.Device device : devices) {
                            deviceList.add(device);
                        }
                        deviceAdapter.notifyDataSetChanged();
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showError(getString(R.string.error_failed_load_devices, error));
                    });
                }
            }
        });
    }

    /**
     * Called by DeviceAdapter; asks for confirmation before anything is sent to the server.
     */
    @Override
    public void onRemoveDevice(DeviceListResponse.Device device) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_remove_device_title))
                .setMessage(getString(R.string.dialog_remove_device_message))
                .setPositiveButton(getString(R.string.button_remove), (dialog, which) -> {
                    removeDevice(device);
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show();
    }

    /**
     * The row is removed locally only after the server reports success, so a failed call leaves
     * the list as it was.
     */
    private void removeDevice(DeviceListResponse.Device device) {
        apiClient.removeDevice(device.getId(), new ApiClient.ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Removes the same device object the adapter passed in, then rebinds all
                        // rows.
                        deviceList.remove(device);
                        deviceAdapter.notifyDataSetChanged();
                        Toast.makeText(requireContext(), getString(R.string.toast_device_removed), Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showError(getString(R.string.error_failed_remove_device, error));
                    });
                }
            }
        });
    }

    /**
     * On confirmation the stored session is cleared before the hosting activity is finished; the
     * toast is raised after the finish call.
     */
    private void handleLogout() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_logout_title))
                .setMessage(getString(R.string.dialog_logout_message))
                .setPositiveButton(getString(R.string.button_logout), (dialog, which) -> {
                    // Clear user session
                    userManager.logout();

                    // Close the activity
                    requireActivity().finish();
                    Toast.makeText(requireContext(), getString(R.string.toast_logged_out), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .show();
    }

    /**
     * Every failure on this screen is reported through this modal dialog with a single OK button.
     */
    private void showError(String message) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.dialog_error_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok), null)
                .show();
    }

    /**
     * Produces the ID shown on screen from the current context rather than from server data.
     */
    private String getDeviceId() {
        return DeviceUtils.generateDeviceHash(requireContext());
    }

    /**
     * Parses a yyyy-MM-dd date as midnight local time and returns whole days between now and then.
     */
    private int calculateDaysLeft(String expiryDate) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date expiry = dateFormat.parse(expiryDate);
            if (expiry != null) {
                Date today = new Date();
                long diffInMillis = expiry.getTime() - today.getTime();
                // DAYS.convert truncates toward zero: expiry tomorrow with now at 15:00 is 9
                // hours, giving 0, and expiry today at 15:00 is -15 hours, also 0, so both read as
                // "expires today"; expiry yesterday is -39 hours, giving -1.
                return (int) TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            Log.e("ProfileFragment", "Error parsing expiry date: " + e.getMessage());
        }
        // Reached when parsing throws or returns null, so bad input counts as expiring today.
        return 0;
    }

    /**
     * Display throttle speed and bandwidth information
     */
    private void displayThrottleAndBandwidth() {
        // Reads throttle and data figures synchronously from UserManager and writes them to the
        // views; any exception falls back to short not-available texts.
        try {
            boolean isThrottled = userManager.isSpeedThrottled();
            int throttledSpeedKbps = userManager.getThrottledSpeedKbps();
            long monthlyLimitBytes = userManager.getMonthlyDataLimitBytes();
            long monthlyUsedBytes = userManager.getMonthlyDataUsedBytes();
            long remainingBytes = userManager.getRemainingMonthlyDataBytes();

            // Display throttle speed
            if (isThrottled && throttledSpeedKbps > 0) {
                // Convert Kbps to Mbps for display
                double speedMbps = throttledSpeedKbps / 1000.0;
                // Divides by 1000, so 1500 kbps shows as "1.5 Mbps"; a throttled state with no
                // positive speed shows the limited label instead.
                throttleSpeedText.setText(String.format("%.1f Mbps", speedMbps));
            } else if (isThrottled) {
                throttleSpeedText.setText(getString(R.string.status_limited));
            } else {
                throttleSpeedText.setText(getString(R.string.status_unlimited));
            }

            // Convert bytes to GB for display
            long usedGb = monthlyUsedBytes / 1024 / 1024 / 1024;
            // Integer division by 1024 three times truncates, so 1.9 GiB used shows as 1 GB and
            // anything under 1 GiB as 0.
            long limitGb = monthlyLimitBytes / 1024 / 1024 / 1024;
            long remainingGb = remainingBytes / 1024 / 1024 / 1024;

            monthlyDataText.setText(getString(R.string.monthly_data_usage_format, usedGb, limitGb));
            remainingDataText.setText(getString(R.string.gb_remaining_format, remainingGb));

            // Update progress bar
            if (monthlyLimitBytes > 0) {
                // Percentage of the limit used, computed in long before the int cast, e.g. 950 MB
                // of a 1000 MB limit gives 95; a zero or negative limit skips the bar entirely.
                int progress = (int) ((monthlyUsedBytes * 100) / monthlyLimitBytes);
                // Caps the bar at full when use exceeds the limit, e.g. 120 shows as 100.
                dataLimitProgress.setProgress(Math.min(progress, 100));

                // Change color if approaching limit
                if (progress > 90) {
                    // Above 90 percent the bar switches to the platform's horizontal progress
                    // drawable.
                    dataLimitProgress.setProgressDrawable(requireContext().getDrawable(android.R.drawable.progress_horizontal));
                }
            }

            Log.d("ProfileFragment", String.format(
                    "Throttle: throttled=%s, speed=%d kbps, limit=%d GB, used=%d GB, remaining=%d GB",
                    isThrottled, throttledSpeedKbps, limitGb, usedGb, remainingGb
            ));
        } catch (Exception e) {
            // Only the throttle and monthly texts are replaced here; the remaining-data text and
            // progress bar keep whatever they last showed.
            Log.e("ProfileFragment", "Error displaying throttle data: " + e.getMessage());
            throttleSpeedText.setText(getString(R.string.status_not_available_short));
            monthlyDataText.setText(getString(R.string.status_not_available_short));
        }
    }

    /**
     * Open subscription upgrade page in browser
     */
    private void openUpgradePage() {
        // Opens the subscribe page through an ACTION_VIEW intent; if no app can handle it,
        // startActivity throws and the message is shown as a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/subscribe"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Could not open upgrade page: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
