/*
 * Opens AntiLostFragment from the drawer on a new signed-in device, and prefs reads the values the
 * fragment stores. The first test checks the secret's form, decodes the QR bitmap with ZXing into
 * an otpauth URL carrying the email and the secret, and reopens the screen to show the secret
 * stays the same. The second saves the QR code through MediaStore, checks the single insert
 * recorded and its file, then turns the switch on and checks it is stored.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** AntiLostFragment from the drawer: the two-factor secret, its QR code, saving it, the switch. */
@RunWith(RobolectricTestRunner.class)
public class AntiLostFragmentTest {

    private AppDriver app;
    private AppPreferenceManager prefs;

    @Before
    public void openAntiLost() {
        app = AppDriver.newSignedInDevice("antilost");
        prefs = new AppPreferenceManager(app.current());
        app.drawer("nav_anti_lost");
    }

    @Test
    public void secretIsMadeOnceAndShownAsOtpauthQrCode() throws Exception {
        String secret = prefs.get2FASecret();
        // Only the letters A to P pass, exactly 16 of them; the secret itself is the failure
        // message.
        assertTrue(secret, secret.matches("[A-P]{16}"));

        String url = decodeQr(app.view("qrCodeImage"));
        assertTrue(url, url.startsWith("otpauth://totp/"));
        // The email follows a colon, and the secret is followed directly by the issuer parameter.
        assertTrue(url, url.contains(":" + prefs.getEmail() + "?secret=" + secret + "&issuer="));

        // Leaving for Home and coming back builds the screen again; the secret must not change.
        app.drawer("nav_home").drawer("nav_anti_lost");
        assertEquals(secret, prefs.get2FASecret());
        assertTrue(decodeQr(app.view("qrCodeImage")).contains("secret=" + secret));
    }

    @Test
    public void qrCodeIsSavedAndSwitchIsStored() {
        ShadowContentResolver resolver = shadowOf(app.current().getContentResolver());
        app.click("saveButton");
        // The shadow resolver records each insert, and exactly one image row is expected.
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(app.describe(), app.texts().contains(app.current().getString(R.string.anti_lost_save_success)));
        // The file saved under the row's display name must hold bytes, not just exist as a row.
        assertTrue(AppDriver.savedImage(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).length() > 0);

        app.click("twoFactorSwitch");
        // The switch's state must be written to preferences, not only shown.
        assertTrue(prefs.isTwoFactorEnabled());
    }

    private static String decodeQr(ImageView image) throws Exception {
        // The image must hold a BitmapDrawable, or the cast throws and the test fails.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the pixels row by row, with the width as the stride, into the array
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the pixels into black and white; decode throws when no QR code is
        // found, failing the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
