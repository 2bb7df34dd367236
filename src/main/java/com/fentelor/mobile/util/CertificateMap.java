package com.fentelor.mobile.util;

import java.security.cert.X509Certificate;

/**
 * A map of certificates to arbitrary objects.
 * 
 */
public class CertificateMap<T> extends MapWithHasher<X509Certificate, T> {

	public CertificateMap() {
		// Keys are matched through CertificateHasher, by the SHA-1 of their encoding.
		setHasher(new CertificateHasher());
	}
}
