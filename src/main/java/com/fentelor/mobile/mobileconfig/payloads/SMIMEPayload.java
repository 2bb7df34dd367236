/*
 * Declares the S/MIME settings a mail payload exposes: an enabled flag and the UUIDs of its
 * encryption and signing certificate payloads, both readable and settable.
 */
package com.fentelor.mobile.mobileconfig.payloads;

public interface SMIMEPayload
{
    boolean getSMIMEEnabled();

    String getSMIMEEncryptionCertificateUUID();

    String getSMIMESigningCertificateUUID();

    void setSMIMEEncryptionCertificateUUID(String value);

    void setSMIMESigningCertificateUUID(String value);
}
