/*
 * Keys a certificate by the lowercase hex SHA-1 of its encoding, or returns null if encoding or
 * hashing throws.
 */
package com.fentelor.mobile.util;

import java.security.cert.X509Certificate;

/**
 * Hasher for certificates.
 * 
 */
public class CertificateHasher implements Hasher<X509Certificate> {

	@Override
	public String hash(X509Certificate cert) {
		try {
			return Util.toHex(Crypto.getSHA1Digest(cert.getEncoded()))
					.toLowerCase();
		} catch (Exception ex) {
			return null;
		}
	}

}
