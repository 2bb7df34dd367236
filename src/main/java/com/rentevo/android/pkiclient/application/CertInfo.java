/*
 * Holds one certificate parsed from its encoded bytes, together with its renewal window and
 * profile name, in a string-keyed map. The getters read fixed keys from that map, and getExtra
 * exposes any key, including the raw bytes.
 */
package com.rentevo.android.pkiclient.application;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

class CertInfo implements ICertInfo {
    /**
     * Created once when the class loads; if X.509 is unavailable, class loading fails with an
     * Error.
     */
    private static final CertificateFactory certFactory;
    private final Map<String, Object> data = new HashMap<String, Object>();
    static {
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
            throw new Error(e);
        }
    }
    /**
     * Bytes that do not parse as a certificate throw a RuntimeException, so no CertInfo is built.
     */
    public CertInfo(byte[] data, int renewalWindowDays, String profileName) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        X509Certificate cert = null;
        try {
            cert = (X509Certificate)certFactory.generateCertificate(is);
        } catch (CertificateException ce) {
            throw new RuntimeException(ce);
        }
        try {
            is.close();
        } catch (IOException e) {

        }
        // The caller's array is stored under "rawCert" as passed.
        this.data.put("rawCert", data);
        this.data.put("certificate", cert);
        this.data.put("renewalWindow", renewalWindowDays);
        this.data.put("profileName", profileName);
        // The alias is set to the profile name, so getAlias returns null when the profile name is
        // null.
        this.data.put("alias", profileName);
    }
    @Override
    public X509Certificate getCertificate() {
        return (X509Certificate)this.data.get("certificate");
    }
    @Override
    public int getRenewalWindowDays() {
        // The value was stored as a boxed int in the constructor and is unboxed here.
        return ((Integer)this.data.get("renewalWindow")).intValue();
    }

    @Override
    public String getAlias() {
        return (String) this.data.get("alias");
    }

    @Override
    public String getProfileName() {
        return (String) this.data.get("profileName");
    }

    @Override
    public Object getExtra(String key) {
        return this.data.get(key);
    }
}
