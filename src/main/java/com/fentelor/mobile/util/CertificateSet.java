package com.fentelor.mobile.util;

import java.security.cert.X509Certificate;

/**
 * A collection of certificates, compared by the hash of their encoding.
 * 
 */
public class CertificateSet extends SetWithHasher<X509Certificate> {

	public CertificateSet() {
		// Uses the same hasher as CertificateMap, so both identify certificates alike.
		setHasher(new CertificateHasher());
	}
}
