/*
 * Static wrappers around Android KeyChain and the AndroidKeyStore that report outcomes through
 * KeyChainCallback. Installing starts the system installer, and choosing shows the system alias
 * picker. Getting and deleting each run on a new thread and post their results to the activity's
 * UI thread. Only success or an error message is reported; no certificate or alias is passed back.
 */
package com.taldelio.app.security;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyChainHelper {
    private static final String TAG = "KeyChainHelper";

    public static void installCertificate(
            Activity activity,
            byte[] certificateData,
            String alias,
            KeyChainCallback callback) {
        try {
            Intent installIntent = KeyChain.createInstallIntent();
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificateData);
            installIntent.putExtra(KeyChain.EXTRA_NAME, alias);
            activity.startActivity(installIntent);
            // Success means the install screen was started, not that the user completed the
            // install.
            callback.onSuccess();
        } catch (Exception e) {
            Log.e(TAG, "Error installing certificate", e);
            callback.onError(e.getMessage());
        }
    }

    public static void chooseCertificate(
            Activity activity,
            KeyChainCallback callback) {
        // The chosen alias is only checked for null; either outcome is posted to the UI thread via
        // runOnUiThread.
        KeyChain.choosePrivateKeyAlias(
            activity,
            new KeyChainAliasCallback() {
                @Override
                public void alias(String alias) {
                    if (alias != null) {
                        activity.runOnUiThread(() -> callback.onSuccess());
                    } else {
                        activity.runOnUiThread(() -> callback.onError("No certificate selected"));
                    }
                }
            },
            null,  // No key types
            null,  // No issuers
            null,  // No URI
            null   // No alias
        );
    }

    public static void getCertificate(
            Activity activity,
            String alias,
            KeyChainCallback callback) {
        // KeyChain.getPrivateKey and getCertificateChain may block and must not run on the main
        // thread, hence the separate thread.
        new Thread(() -> {
            try {
                PrivateKey privateKey = KeyChain.getPrivateKey(activity, alias);
                X509Certificate[] chain = KeyChain.getCertificateChain(activity, alias);
                
                // Requires both a key and a non-empty chain; a missing alias or denied access
                // shows up as null or an exception, and each is reported as an error.
                if (privateKey != null && chain != null && chain.length > 0) {
                    activity.runOnUiThread(() -> callback.onSuccess());
                } else {
                    activity.runOnUiThread(() -> callback.onError("Certificate not found"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting certificate", e);
                activity.runOnUiThread(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    public static void deleteCertificate(
            Activity activity,
            String alias,
            KeyChainCallback callback) {
        new Thread(() -> {
            try {
                // Works on the AndroidKeyStore provider rather than KeyChain, so only entries this
                // app holds there can be found.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // An absent alias is reported as an error instead of being treated as a no-op.
                if (!keyStore.containsAlias(alias)) {
                    activity.runOnUiThread(() -> callback.onError("Certificate not found"));
                    return;
                }
                keyStore.deleteEntry(alias);
                activity.runOnUiThread(() -> callback.onSuccess());
            } catch (Exception e) {
                Log.e(TAG, "Error deleting certificate", e);
                activity.runOnUiThread(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    public interface KeyChainCallback {
        void onSuccess();
        void onError(String message);
    }
}
