/*
 * Turns two-factor on through AntiLostFragment's switch, reads the stored secret, then signs out
 * and back in, which must stop at OTPVerificationActivity. code computes the TOTP code the secret
 * gives for a time step. A code 100 steps ahead must be refused, with the error shown on
 * otpLayout. The code for the current step must reach MainActivity.
 */
package com.taldelio.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.textfield.TextInputLayout;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-factor on through AntiLostFragment's switch: login stops at OTPVerificationActivity, which
 * refuses a wrong code and signs in with the one an authenticator shows for the stored secret.
 */
@RunWith(RobolectricTestRunner.class)
public class OTPVerificationActivityTest {


    @Test
    public void loginWithTwoFactorOnNeedsTheAuthenticatorsCode() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("otp");
        AppPreferenceManager prefs = new AppPreferenceManager(app.current());
        String email = prefs.getUserEmail();
        app.drawer("nav_anti_lost").click("twoFactorSwitch");
        // Read after the switch is turned on, so it is the secret that verification will use.
        String secret = prefs.get2FASecret();
        app.drawer("nav_logout");

        app.signIn(email, "secret123");
        assertTrue(app.describe(), app.current() instanceof OTPVerificationActivity);

        // One step per 30 seconds of epoch time: 90_000 ms gives step 3.
        long step = System.currentTimeMillis() / 30_000;
        // 100 steps is 3000 seconds away from now, so this code is not the current one.
        app.type("otpInput", code(secret, step + 100)).click("verifyButton");
        TextInputLayout otpLayout = app.view("otpLayout");
        assertEquals(app.current().getString(R.string.toast_invalid_otp), String.valueOf(otpLayout.getError()));
        assertTrue(app.current() instanceof OTPVerificationActivity);

        app.type("otpInput", code(secret, step)).click("verifyButton");
        assertTrue(app.describe(), app.settleUntil(() -> app.current() instanceof MainActivity, 10_000));
    }

    /** RFC 6238 as an authenticator computes it: base32 secret, HMAC-SHA1, 6 digits. */
    private static String code(String secret, long step) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Each character carries 5 bits: 16 characters give 80 bits, 10 bytes, and bits beyond a
        // whole byte are dropped by the integer division.
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase(Locale.US).toCharArray()) {
            // Five bits are shifted in per character; the int keeps only recent bits, but at most
            // 12 are ever pending, so nothing needed is lost.
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // Writes the top 8 of the pending bits; the byte cast discards everything above
                // them.
                key.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        // The step as an 8-byte big-endian counter is the HMAC message.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low 4 bits of the last byte choose an offset from 0 to 15; a SHA-1 hash is 20 bytes,
        // so the 4 bytes read always fit.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the sign bit leaves a 31-bit value.
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // Keeps the last six digits, zero-padded: 42 gives "000042".
        return String.format(Locale.US, "%06d", binary % 1_000_000);
    }
}
