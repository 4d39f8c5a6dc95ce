/*
 * Shows the user's two-factor setup as a QR code, lets them save it as a PNG in the shared image
 * collection, and lets them toggle a two-factor flag. onCreate loads the stored secret or, when
 * none exists, generates a 16-letter one and stores it, so the same secret is reused across
 * visits. onCreateView inflates the layout, and setupViews wires the save button and the switch,
 * then builds the otpauth TOTP URL and renders it into qrBitmap. saveQRCodeToGallery depends on
 * that bitmap, which stays null if encoding failed.
 */
package com.taldelio.app.ui.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.OutputStream;
import java.util.UUID;

public class AntiLostFragment extends Fragment {
    private ImageView qrCodeImage;
    private MaterialButton saveButton;
    private SwitchMaterial twoFactorSwitch;
    private AppPreferenceManager preferenceManager;
    /**
     * Set by generateQRCode and read by saveQRCodeToGallery; null until encoding succeeds.
     */
    private Bitmap qrBitmap;
    /**
     * Replaced only when the stored value is null or empty, so an authenticator already set up
     * with this code keeps matching.
     */
    private String secretKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = AppPreferenceManager.getInstance(requireContext());
        secretKey = preferenceManager.get2FASecret();
        
        // An empty string counts as missing, so both cases get a freshly generated secret that is
        // saved right away.
        if (secretKey == null || secretKey.isEmpty()) {
            secretKey = generateSecretKey();
            preferenceManager.save2FASecret(secretKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anti_lost, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        qrCodeImage = view.findViewById(R.id.qrCodeImage);
        saveButton = view.findViewById(R.id.saveButton);
        twoFactorSwitch = view.findViewById(R.id.twoFactorSwitch);

        saveButton.setOnClickListener(v -> saveQRCodeToGallery());
        
        // The switch is set before the listener is attached, so restoring the saved state neither
        // writes it back nor shows a toast.
        twoFactorSwitch.setChecked(preferenceManager.isTwoFactorEnabled());
        twoFactorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setTwoFactorEnabled(isChecked);
            if (isChecked) {
                Toast.makeText(getContext(), getString(R.string.toast_2fa_enabled), 
                    Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.toast_2fa_disabled), 
                    Toast.LENGTH_SHORT).show();
            }
        });

        // Runs last because it needs qrCodeImage and saveButton assigned above.
        generateQRCode();
    }

    private String generateSecretKey() {
        // A 36-character UUID loses its 4 dashes, leaving 32 hex digits, and the first 16 are
        // kept. Each digit 0-f becomes the letter A-P, because the otpauth secret is base32 and
        // authenticators refuse the digits 0, 1, 8 and 9.
        StringBuilder key = new StringBuilder();
        for (char c : UUID.randomUUID().toString().replace("-", "").substring(0, 16).toCharArray())
            key.append((char) ('A' + Character.digit(c, 16)));
        return key.toString();
    }

    private void generateQRCode() {
        try {
            String appName = getString(R.string.app_name);
            String accountName = preferenceManager.getEmail();
            // Without a saved email, a fixed account name is used so the label part of the URL is
            // never empty.
            if (accountName == null || accountName.isEmpty()) {
                accountName = "user@mail.example";
            }

            //  TOTP URL
            String totpUrl = String.format(
                "otpauth://totp/%s:%s?secret=%s&issuer=%s",
                appName, accountName, secretKey, appName
            );

            MultiFormatWriter writer = new MultiFormatWriter();
            // Requests a 500 by 500 matrix, which BarcodeEncoder turns into a bitmap of the same
            // size.
            BitMatrix bitMatrix = writer.encode(totpUrl, BarcodeFormat.QR_CODE, 500, 500);
            BarcodeEncoder encoder = new BarcodeEncoder();
            qrBitmap = encoder.createBitmap(bitMatrix);
            
            qrCodeImage.setImageBitmap(qrBitmap);
            saveButton.setEnabled(true);
        } catch (WriterException e) {
            // On encoding failure the save button is disabled, so the user cannot try to save a
            // bitmap that was never made.
            Snackbar.make(requireView(), R.string.anti_lost_save_error, Snackbar.LENGTH_LONG).show();
            saveButton.setEnabled(false);
        }
    }

    private void saveQRCodeToGallery() {
        // Covers the case where encoding failed or has not run yet.
        if (qrBitmap == null) {
            Snackbar.make(requireView(), R.string.anti_lost_save_error, Snackbar.LENGTH_LONG).show();
            return;
        }

        // The millisecond timestamp gives each save its own display name, so repeated saves create
        // separate images.
        String fileName = "taldelio_2fa_" + System.currentTimeMillis() + ".png";
        String description = getString(R.string.app_name) + " 2FA QR Code";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DESCRIPTION, description);

        try {
            Context context = requireContext();
            ContentResolver resolver = context.getContentResolver();
            // insert creates the gallery entry first; the PNG bytes go into it through the stream
            // opened on the returned Uri.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outputStream = resolver.openOutputStream(uri);
            
            if (outputStream == null) {
                // A null stream is turned into an exception so it reaches the same error snackbar
                // as other failures.
                throw new Exception("Failed to create output stream");
            }

            // The quality value 100 has no effect for PNG, which is lossless.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            
            Snackbar.make(requireView(), R.string.anti_lost_save_success, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(requireView(), R.string.anti_lost_save_error, Snackbar.LENGTH_LONG).show();
        }
    }
}
