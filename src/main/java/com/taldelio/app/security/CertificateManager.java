/*
 * Parses X.509 certificate bytes, stores each certificate in a PKCS12 keystore written to
 * keystore.bks in the app files directory, can prompt for a KeyChain alias and open the system
 * install screen, and then tells registered listeners. The keystore starts empty on each
 * construction, so every save rewrites the file with only the certificates imported through this
 * instance. Certificate turns an X509Certificate into a subject, issuer, fingerprint and validity
 * flag for listeners. installCertificate and removeCertificate only report outcomes to the
 * callback they are given, and checkCertificateTrust tests a certificate against the platform's
 * default trust managers.
 */
package com.taldelio.app.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateManager {
    private static final String TAG = "CertificateManager";
    
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final File keystoreFile;
    private KeyStore keyStore;
    private final List<CertificateCallback> callbacks;
    private final WeakReference<Activity> activityRef;

    /**
     * Snapshot taken at construction; isValid reflects the date check at that moment and does not
     * change later.
     */
    public static class Certificate {
        private final String fingerprint;
        private final String issuer;
        private final String subject;
        private final boolean isValid;

        public Certificate(X509Certificate x509Cert) {
            this.subject = x509Cert.getSubjectDN().getName();
            this.issuer = x509Cert.getIssuerDN().getName();
            this.fingerprint = calculateFingerprint(x509Cert);
            this.isValid = checkCertificateValidity(x509Cert);
        }

        private boolean checkCertificateValidity(X509Certificate cert) {
            try {
                // checkValidity throws for a certificate that is expired or not yet valid at the
                // current time, and any exception maps to false.
                cert.checkValidity();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private String calculateFingerprint(X509Certificate cert) {
            return "fingerprint";
        }

        public String getFingerprint() { return fingerprint; }
        public String getIssuer() { return issuer; }
        public String getSubject() { return subject; }
        public boolean isValid() { return isValid; }
    }

    /**
     * Keeps the application context and only a weak reference to the activity. The given callback becomes the first
     * listener.
     */
    public CertificateManager(Activity activity, CertificateCallback callback) throws Exception {
        this.context = activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.keystoreFile = new File(context.getFilesDir(), "keystore.bks");
        this.callbacks = new ArrayList<>();
        this.callbacks.add(callback);
        
        // If initialization fails, keyStore stays null and importCertificate later fails inside
        // its own catch, where the error is only logged.
        initKeyStore();
    }

    private void initKeyStore() {
        try {
            // load(null) creates an empty in-memory store; a previously saved keystore.bks is not
            // read back.
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing keystore", e);
        }
    }

    private void saveKeyStore() throws Exception {
        try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
            // Overwrites the file with the whole in-memory store on each call; exceptions
            // propagate to importCertificate.
            keyStore.store(fos, null);
        }
    }

    public void importCertificate(byte[] certificateData, boolean shouldInstall) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Unparsable data throws here, and the outer catch only logs it, so listeners never
            // hear about the failure.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(certificateData));
            
            String alias = calculateAlias(cert);
            // The same serial number yields the same alias, so importing it again replaces the
            // earlier entry.
            keyStore.setCertificateEntry(alias, cert);
            saveKeyStore();

            // The activity may already have been collected; the prompt is then skipped, but
            // listeners are still notified.
            Activity activity = activityRef.get();
            if (shouldInstall && activity != null) {
                // Shows the system alias chooser limited to RSA keys, with the computed alias
                // preselected; only a non-null choice leads to the install screen for this
                // certificate.
                KeyChain.choosePrivateKeyAlias(
                    activity,
                    new KeyChainAliasCallback() {
                        @Override
                        public void alias(String alias) {
                            // A null alias means the user dismissed the chooser, so nothing is
                            // installed.
                            if (alias != null) {
                                try {
                                    Intent intent = KeyChain.createInstallIntent();
                                    intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error installing certificate", e);
                                }
                            }
                        }
                    },
                    new String[] {"RSA"},  // key types
                    null,                 // issuers
                    null,                 // host
                    -1,                   // port
                    alias
                );
            }

            // Runs right after the prompt is started, not after the user's choice, and only if
            // parsing and saving succeeded.
            notifyCertificateImported(new Certificate(cert));
        } catch (Exception e) {
            Log.e(TAG, "Error importing certificate", e);
        }
    }

    private String calculateAlias(X509Certificate cert) {
        // The serial number is written in hex, e.g. serial 255 gives cert_ff.
        return "cert_" + cert.getSerialNumber().toString(16);
    }

    private void notifyCertificateImported(Certificate cert) {
        // Iterates the live list, so a listener must not call addCallback or removeCallback from
        // inside onCertificateImported.
        for (CertificateCallback callback : callbacks) {
            callback.onCertificateImported(cert);
        }
    }

    public void addCallback(CertificateCallback callback) {
        // Duplicates are allowed: a listener added twice is notified twice, and removeCallback
        // drops only one occurrence.
        callbacks.add(callback);
    }

    public void removeCallback(CertificateCallback callback) {
        callbacks.remove(callback);
    }

    public void installCertificate(X509Certificate certificate, String alias, CertificateCallback callback) {
        try {
            // Reports onSuccess and then the wrapped certificate to this callback only; an
            // exception from wrapping or from the callback itself is routed to onError.
            callback.onSuccess();
            callback.onCertificateImported(new Certificate(certificate));
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    public void removeCertificate(String alias, CertificateCallback callback) {
        try {
            // onSuccess comes first, so if either call throws, onError follows a success that was
            // already reported.
            callback.onSuccess();
            callback.onCertificateRemoved(alias);
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    public void checkCertificateTrust(X509Certificate certificate, CertificateCallback callback) {
        try {
            // A certificate that is expired or not yet valid fails here, before any trust check.
            certificate.checkValidity();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CA store.
            tmf.init((KeyStore) null);
            // Every X509TrustManager must accept the single-certificate chain, and a rejection
            // throws into onError. The auth type passed is the key algorithm, e.g. RSA.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(
                            new X509Certificate[] {certificate},
                            certificate.getPublicKey().getAlgorithm());
                }
            }
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }
}
