/*
 * Listener that CertificateManager notifies of imported certificates, removed aliases, successes
 * and error messages.
 */
package com.taldelio.app.security;

public interface CertificateCallback {
    void onCertificateImported(CertificateManager.Certificate certificate);
    void onCertificateRemoved(String alias);
    void onError(String message);
    void onSuccess();
}
