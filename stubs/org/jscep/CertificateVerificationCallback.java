package org.jscep;

import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;

/**
 * Part of the stand-in for the jscep SCEP client (stubs/org/jscep): asks the caller's
 * CallbackHandler whether the CA certificate from the SCEP server is to be trusted.
 */
public class CertificateVerificationCallback implements Callback {

    private final X509Certificate certificate;
    private boolean verified = false;

    public CertificateVerificationCallback(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
