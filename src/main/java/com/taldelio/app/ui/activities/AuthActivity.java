/*
 * Sign-in and registration screen sharing one form, with isLoginMode choosing which action the
 * main button triggers. On success, login either passes email and password to
 * OTPVerificationActivity, when two-factor is enabled in preferences, or finishes through
 * loginSuccess. Registration first uses a device hash to check whether this device has used the
 * free trial, then registers and reuses loginSuccess. The button is disabled while a request runs
 * and restored by resetButton on any failure. The saved language is applied in attachBaseContext,
 * and changing it restarts the activity.
 */
package com.taldelio.app.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.DeviceTrialStatusResponse;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.DeviceUtils;
import com.taldelio.app.utils.LocaleHelper;

public class AuthActivity extends AppCompatActivity {

    private TextInputLayout emailLayout, passwordLayout;
    private TextInputEditText emailInput, passwordInput;
    private Button signInButton;
    private TextView registerLink;
    private ImageButton languageButton;
    private AppPreferenceManager preferenceManager;
    private UserManager userManager;
    /**
     * True means the main button signs in; the register link flips it.
     */
    private boolean isLoginMode = true;

    /**
     * Runs before onCreate, so fields are not yet set and a fresh AppPreferenceManager is built on
     * newBase. Wrapping the context here makes every resource lookup use the saved language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Apply the saved locale to the activity
        AppPreferenceManager prefManager = new AppPreferenceManager(newBase);
        Context context = LocaleHelper.setLocale(newBase, prefManager.getLanguage());
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        preferenceManager = new AppPreferenceManager(this);
        userManager = UserManager.getInstance(this);

        initializeViews();
        setupListeners();
    }

    private void initializeViews() {
        emailLayout = findViewById(R.id.emailLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        signInButton = findViewById(R.id.signInButton);
        registerLink = findViewById(R.id.registerLink);
        languageButton = findViewById(R.id.languageButton);
    }

    private void setupListeners() {
        signInButton.setOnClickListener(v -> handleAuthAction());
        registerLink.setOnClickListener(v -> toggleAuthMode());
        languageButton.setOnClickListener(v -> showLanguageDialog());
    }

    private void toggleAuthMode() {
        isLoginMode = !isLoginMode;
        // Button and link texts are swapped together so they always describe the same mode.
        signInButton.setText(isLoginMode ? R.string.btn_sign_in : R.string.btn_register);
        registerLink.setText(isLoginMode ? R.string.text_no_account : R.string.text_have_account);
    }

    private void handleAuthAction() {
        String email = emailInput.getText().toString().trim();
        // Both values are trimmed, so leading or trailing spaces never reach login or
        // registration.
        String password = passwordInput.getText().toString().trim();

        if (validateInput(email, password)) {
            // Disabling blocks a second submission. resetButton re-enables it on failure, while
            // success leaves the screen.
            signInButton.setEnabled(false);
            signInButton.setText(getString(isLoginMode ? R.string.status_signing_in : R.string.status_registering));

            if (isLoginMode) {
                userManager.login(email, password, new UserManager.AuthCallback() {
                    @Override
                    public void onSuccess(String message) {
                        // Posted to the UI thread because this block shows toasts and starts
                        // activities.
                        runOnUiThread(() -> {
                            // A null or blank message falls back to a localized default.
                            String toastMessage = (message == null || message.trim().isEmpty())
                                    ? getString(R.string.toast_login_successful_default)
                                    : message;
                            Toast.makeText(AuthActivity.this, toastMessage, Toast.LENGTH_SHORT).show();

                            // Check if 2FA is enabled
                            if (preferenceManager.isTwoFactorEnabled()) {
                                // Navigate to OTP verification screen
                                Intent intent = new Intent(AuthActivity.this, OTPVerificationActivity.class);
                                intent.putExtra("user_email", email);
                                intent.putExtra("user_password", password);
                                startActivity(intent);
                                finish();
                            } else {
                                // Direct login without 2FA
                                loginSuccess(email, password);
                            }
                        });
                    }
                    @Override
                    public void onError(String message) {
                        runOnUiThread(() -> {
                            String toastMessage = (message == null || message.trim().isEmpty())
                                    ? getString(R.string.toast_login_failed_default)
                                    : message;
                            Toast.makeText(AuthActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                            // Restores the button so the user can try again.
                            resetButton();
                        });
                    }
                });
            } else {
                checkDeviceTrialAndRegister(email, password);
            }
        }
    }

    private void resetButton() {
        signInButton.setEnabled(true);
        // The text follows the current mode, so a toggle made while the button was disabled is
        // reflected.
        signInButton.setText(isLoginMode ? R.string.btn_sign_in : R.string.btn_register);
    }

    /**
     * Shared ending of login without 2FA and of successful registration. It marks the session as
     * logged in and stores the email before opening MainActivity.
     */
    private void loginSuccess(String email, String password) {
        // Save user data
        preferenceManager.setLoggedIn(true);
        preferenceManager.setUserEmail(email);

        // Show success message
        Toast.makeText(this, getString(R.string.toast_login_successful), Toast.LENGTH_SHORT).show();

        // Navigate to main activity, retrying once after a short delay if the launch fails
        Log.d("AuthActivity", "Login success flow. Launching MainActivity.");
        final Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops this and any earlier activity from the back stack, so
        // Back from MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Log.e("AuthActivity", "Failed to launch MainActivity, retrying shortly", e);
            // Retries once after 500 ms. If that also fails, the user is told to reopen the app,
            // while the logged-in flag is already saved.
            new Handler(getMainLooper()).postDelayed(() -> {
                try {
                    startActivity(intent);
                    finish();
                } catch (ActivityNotFoundException ex) {
                    Log.e("AuthActivity", "Retry failed to launch MainActivity", ex);
                    Toast.makeText(this, getString(R.string.toast_login_successful) + " - please reopen the app", Toast.LENGTH_LONG).show();
                }
            }, 500);
        }
    }

    private boolean validateInput(String email, String password) {
        // Both checks always run, so both field errors can show at once.
        boolean valid = true;

        // Validate email
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            valid = false;
        } else {
            // Clearing the error removes a message left from an earlier failed attempt.
            emailLayout.setError(null);
        }

        // Validate password
        if (TextUtils.isEmpty(password) || password.length() < 5) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            valid = false;
        } else {
            passwordLayout.setError(null);
        }

        return valid;
    }

    /**
     * Check if current device has already used free trial before attempting registration
     */
    private void checkDeviceTrialAndRegister(String email, String password) {
        // The trial check below is keyed on this hash, so it reflects the device rather than the
        // entered email.
        String deviceHash = DeviceUtils.generateDeviceHash(this);
        Log.d("AuthActivity", "Checking device free trial usage before registration");

        userManager.checkDeviceTrialUsage(deviceHash, new UserManager.DeviceTrialCallback() {
            @Override
            public void onSuccess(DeviceTrialStatusResponse response) {
                runOnUiThread(() -> {
                    // Skips all UI work when the response arrives after the screen has started
                    // closing.
                    if (!isFinishing() && !isDestroyed()) {
                        if (response.isTrialUsed()) {
                            // Device has already used free trial - show error and prevent registration
                            Log.w("AuthActivity", "Device has already used free trial");

                            // The dialog is non-cancelable, so OK is the only way out; it
                            // re-enables the button, and registration is not attempted.
                            new MaterialAlertDialogBuilder(AuthActivity.this)
                                    .setTitle(R.string.free_trial_already_used_title)
                                    .setMessage(R.string.free_trial_already_used_message)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        resetButton(); // Re-enable the register button
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            // Device is eligible for free trial - proceed with registration
                            Log.d("AuthActivity", "Device is eligible for free trial, proceeding with registration");
                            proceedWithRegistration(email, password);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    Log.w("AuthActivity", "Error checking device trial status: " + message);

                    // If we can't check device trial status, proceed with registration anyway
                    Toast.makeText(AuthActivity.this, R.string.free_trial_check_failed, Toast.LENGTH_SHORT).show();
                    // A failed check does not block sign-up: the user is warned and registration
                    // continues.
                    proceedWithRegistration(email, password);
                });
            }
        });
    }

    /**
     * Proceed with user registration
     */
    private void proceedWithRegistration(String email, String password) {
        // The email is passed for both of the first two arguments and the password for both of the
        // next two.
        userManager.register(email, email, password, password, new UserManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    // Unlike the error path, the success message is shown as received, with no
                    // default text.
                    Toast.makeText(AuthActivity.this, message, Toast.LENGTH_SHORT).show();
                    loginSuccess(email, password);
                });
            }
            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    String toastMessage = (message == null || message.trim().isEmpty())
                            ? getString(R.string.toast_registration_failed_default)
                            : message;
                    Toast.makeText(AuthActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                    resetButton();
                });
            }
        });
    }

    private void showLanguageDialog() {
        final String[] languages = {
                getString(R.string.settings_language_english),
                getString(R.string.settings_language_chinese)
        };

        String currentLanguage = preferenceManager.getLanguage();
        // Any stored value other than "zh" preselects English.
        int selectedIndex = currentLanguage.equals("zh") ? 1 : 0;

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(languages, selectedIndex, (dialog, which) -> {
                    // Index 1 maps to "zh" and every other index to "en", matching the order of
                    // the languages array.
                    String selectedLanguage = which == 1 ? "zh" : "en";
                    // Choosing the current language just closes the dialog. Otherwise the new
                    // value is saved and the activity restarts with its own intent, so
                    // attachBaseContext applies the language.
                    if (!selectedLanguage.equals(currentLanguage)) {
                        preferenceManager.setLanguage(selectedLanguage);
                        Toast.makeText(this, R.string.settings_language_changed, Toast.LENGTH_SHORT).show();
                        // Recreate the activity to show changes
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                    // Runs in both cases, including after finish has been called.
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
