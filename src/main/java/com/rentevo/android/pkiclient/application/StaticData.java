package com.rentevo.android.pkiclient.application;

import com.fentelor.mobile.util.ASN1;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

/**
 * Data compiled into the app: the trusted profile-signing roots.
 */
final class StaticData {

    /** Base64 DER of each trusted profile-signing root. */
    private static final String[] TRUSTED_PROFILE_ROOTS = {
    };

    static Collection<X509Certificate> getTrustedProfileCerts() {
        final X509Certificate[] certs = new X509Certificate[TRUSTED_PROFILE_ROOTS.length];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = ASN1.getCert(Base64.decode(TRUSTED_PROFILE_ROOTS[i]));
        }
        return Arrays.asList(certs);
    }
}
