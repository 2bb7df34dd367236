/*
 * Holds the profile-signing root certificates built into the app as Base64-encoded DER strings. On
 * request it turns them into X509Certificate objects that callers can use as trust anchors.
 */
package com.rentevo.android.pkiclient.application;

import com.fentelor.mobile.util.ASN1;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

/**
 * Data compiled into the app: the trusted profile-signing roots.
 */
final class StaticData {

    /**
     * Base64 DER of each trusted profile-signing root: the stand-in enrollment service's root
     * (stubs/server/root.p12).
     */
    private static final String[] TRUSTED_PROFILE_ROOTS = {
            "MIIDCTCCAfOgAwIBAgIRAIEclt8lbl8FJYwinbUSfwYwCwYJKoZIhvcNAQEFMEIxITAfBgNV"
            + "BAMMGFN0YW5kLWluIEVucm9sbG1lbnQgUm9vdDEdMBsGA1UECgwURXhhbXBsZSBPcmdhbml6"
            + "YXRpb24wHhcNMDAwMTAxMDAwMDAwWhcNMjAwMTAxMDAwMDAwWjBCMSEwHwYDVQQDDBhTdGFu"
            + "ZC1pbiBFbnJvbGxtZW50IFJvb3QxHTAbBgNVBAoMFEV4YW1wbGUgT3JnYW5pemF0aW9uMIIB"
            + "IjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwX4QSr8t7W/WIJVk8Eps6xUl2iEJQSYy"
            + "301n9Y+qmhItV3Itb0GnITHdJgddW9buvO7B+x316l7XW2WGPexA3o9+Kdr7WZvQVfL1vgn9"
            + "Vj/PTe8bfG8KoVQyGqnfAIAHemV8rRrnEcJ09DUQRuS/0KOQ+RMrmMXe0tEecckoR6gsM5D+"
            + "9TXNldzAJ1Idd9LvyCJVIeb2GBAuHAFGnwFyGXmVEph4hEk9LrgR/m4WGC68DeirKbyZ+rUx"
            + "e1SYFhQMADX/Pl8A8IY3zC3tDQ5TdOgJC2bOoAQqVHbT0TV9UD1THKKAF20Qk7O48zFDJ6ej"
            + "xDZ9Z2fKYcYdEWLF2PGYbQIDAQABMAsGCSqGSIb3DQEBBQOCAQEAlT6Tvgil8vEPpEGmA1Xh"
            + "ezei2six0PymZtPAo4tKuYjHtZ4IeMjPqqgE3NuHkuUl6NbAY6iZ2Og01VYdXmD4hSP0HWOZ"
            + "62GC97gmhyH77Q9EmbQq7LgRNPQii7Cs0sOjcRhURCmlpm5PU1USEsS0VHmIdPXWoYQU2Jtv"
            + "3faXDThfCe3GfzNfgS5C427l0T1MUksHlJ6v0TkvVKNHiyq9R8F5ZwBBR0CSlB78/Tv5CUC8"
            + "ON426KO6BQYNYk12I4ohIMZ1hGVt0wLAC9RDEODKAHr2hhJcz8T4B87h+DT0/DAvVXGKkUjM"
            + "J7xc9rcb90rT5U1rKMnNoFXCu/pfAQnqjA==",
    };

    /**
     * Parses every root again on each call: Base64.decode yields the DER bytes and ASN1.getCert
     * builds the certificate, in the array's order. Arrays.asList returns a fixed-size list backed
     * by the new array, so callers can replace entries but can't add or remove them. An empty
     * string array gives an empty list.
     */
    static Collection<X509Certificate> getTrustedProfileCerts() {
        final X509Certificate[] certs = new X509Certificate[TRUSTED_PROFILE_ROOTS.length];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = ASN1.getCert(Base64.decode(TRUSTED_PROFILE_ROOTS[i]));
        }
        return Arrays.asList(certs);
    }
}
