/*
 * Checks a six-digit one-time code against the two-factor secret in AppPreferenceManager and, only
 * on a match, repeats the login with the email and password from the Intent. isValidCode derives
 * the expected codes with decodeBase32 and HMAC-SHA1. A match disables the button and calls
 * UserManager.login, whose callback either goes on to loginSuccess or shows the error and
 * re-enables the button. The resend button only clears the field and its error.
 */
package com.taldelio.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.LocaleHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Second step of a login with two-factor on: the code from the authenticator that scanned
 * AntiLostFragment's QR code is checked against the stored secret before the sign-in completes.
 */
public class OTPVerificationActivity extends AppCompatActivity {

    private TextInputLayout otpLayout;
    private TextInputEditText otpInput;
    private Button verifyButton;
    private AppPreferenceManager preferenceManager;
    private UserManager userManager;
    private String email, password;

    /**
     * Runs before onCreate, so the fields are not yet set and a fresh AppPreferenceManager reads
     * the language. The context must be wrapped before super.attachBaseContext for the activity's
     * resources to use that locale.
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
        setContentView(R.layout.activity_otp_verification);
        preferenceManager = new AppPreferenceManager(this);
        userManager = UserManager.getInstance(this);
        // Passed by AuthActivity after its login succeeded.
        email = getIntent().getStringExtra("user_email");
        password = getIntent().getStringExtra("user_password");

        otpLayout = findViewById(R.id.otpLayout);
        otpInput = findViewById(R.id.otpInput);
        verifyButton = findViewById(R.id.verifyButton);
        Button resendButton = findViewById(R.id.resendButton);

        verifyButton.setOnClickListener(v -> verifyCode());
        // The authenticator shows a new code every 30 seconds; this clears the field for it.
        resendButton.setOnClickListener(v -> {
            otpInput.setText("");
            otpLayout.setError(null);
        });
    }

    private void verifyCode() {
        String code = otpInput.getText().toString().trim();
        String secret = preferenceManager.get2FASecret();
        // An empty field or a missing secret fails without computing any HMAC, and all three
        // failures show the same error.
        if (code.isEmpty() || secret == null || !isValidCode(secret, code)) {
            otpLayout.setError(getString(R.string.toast_invalid_otp));
            return;
        }
        otpLayout.setError(null);
        // Disabled while the login request is in flight, so a second tap cannot send another. Only
        // onError enables it again, since success leaves the screen.
        verifyButton.setEnabled(false);

        userManager.login(email, password, new UserManager.AuthCallback() {
            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> loginSuccess());
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    // A null or blank server message falls back to the default failure text, so
                    // the toast is never empty.
                    String toastMessage = (message == null || message.trim().isEmpty())
                            ? getString(R.string.toast_login_failed_default)
                            : message;
                    Toast.makeText(OTPVerificationActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                    verifyButton.setEnabled(true);
                });
            }
        });
    }

    /**
     * As AuthActivity's loginSuccess: login state and email are stored, and MainActivity starts
     * on an emptied back stack.
     */
    private void loginSuccess() {
        preferenceManager.setLoggedIn(true);
        preferenceManager.setUserEmail(email);
        Toast.makeText(this, getString(R.string.toast_login_successful), Toast.LENGTH_SHORT).show();

        Log.d("OTPVerificationActivity", "Code verified. Launching MainActivity.");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * TOTP (RFC 6238) as authenticators compute it from the otpauth URI: the secret is base32,
     * HMAC-SHA1 over 30-second steps, 6 digits. The steps before and after the current one are
     * accepted too, for clock drift between the two devices.
     */
    private static boolean isValidCode(String secret, String code) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decodeBase32(secret), "HmacSHA1"));
            // Integer division gives the number of 30-second steps since the Unix epoch. At
            // 1,000,000,000,000 ms the step is 33,333,333 and the loop tries 33,333,332 to
            // 33,333,334, so a code is accepted for about 30 seconds either side of its own
            // window. doFinal resets the Mac, so each step starts fresh with the same key.
            long step = System.currentTimeMillis() / 30_000;
            for (long s = step - 1; s <= step + 1; s++) {
                byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(s).array());
                // The low 4 bits of the last byte pick an offset from 0 to 15. Four bytes from
                // there are read big-endian with the sign bit cleared, and a 20-byte SHA-1 hash
                // always has room because 15 + 4 = 19. For example, a last byte ending in hex a
                // gives offset 10 and bytes 10 to 13.
                int offset = hash[hash.length - 1] & 0x0f;
                int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
                // The last six decimal digits are compared as a zero-padded string, so a computed
                // 12,345 must be typed as 012345. A typed code with inner spaces or other
                // characters never matches.
                if (String.format(Locale.US, "%06d", binary % 1_000_000).equals(code)) return true;
            }
        } catch (Exception e) {
            Log.e("OTPVerificationActivity", "Code check failed: " + e.getMessage());
        }
        return false;
    }

    /** RFC 4648 base32, upper or lower case; padding and other characters are skipped. */
    private static byte[] decodeBase32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        // Each known character yields 5 bits, which collect in buffer, and a byte is written
        // whenever 8 or more are held. Example: "MY" gives 12 and 24, ten bits 0110011000; the top
        // eight, 01100110, are written as 0x66 and the last two wait. Fewer than 8 bits left at
        // the end are dropped. buffer is never cleared, because older bits shift out of the int
        // and write keeps only the low 8 bits.
        for (char c : text.toUpperCase(Locale.US).toCharArray()) {
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0) continue;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
