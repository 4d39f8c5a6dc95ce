/*
 * Starts the system certificate install screen for an X.509 certificate and records the
 * certificate under a caller-chosen alias in a static in-memory map shared by the whole process.
 * The other static methods look up or clear that map. Nothing is kept across process restarts, and
 * no install result is read back.
 */
package com.taldelio.app.security;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertificateKeyChain {
    private static final Map<String, X509Certificate> trustedCerts = new HashMap<>();

    public static void setCertificateAlias(Context context, X509Certificate certificate, String alias) 
            throws KeyChainException {
        try {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate.getEncoded());
            context.startActivity(intent);
            
            // The entry is added as soon as the activity is started, before the user finishes or
            // cancels the install, so a listed alias does not show that the certificate reached
            // the system store; reusing an alias overwrites the earlier certificate.
            trustedCerts.put(alias, certificate);
        } catch (Exception e) {
            // Any failure, including an encoding error, is rewrapped with only its message, so the
            // original cause and stack trace are dropped.
            throw new KeyChainException("Failed to install certificate: " + e.getMessage());
        }
    }

    /**
     * Searches the values by X509Certificate equality, so the cost grows with the number of
     * aliases.
     */
    public static boolean isCertificateAliased(X509Certificate certificate) {
        return trustedCerts.containsValue(certificate);
    }

    public static void clearTrustedCertificates() {
        trustedCerts.clear();
    }

    public static X509Certificate getCertificateByAlias(String alias) {
        return trustedCerts.get(alias);
    }
}
