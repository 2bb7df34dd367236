package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.CertificateSet;
import com.fentelor.mobile.util.KeyPair;
import com.fentelor.mobile.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;

/**
 * Subclass of Payload used to represent PKCS12 key material in a Configuration Profile.
 *
 */
public class PKCS12Payload extends CredentialPayload {

	/** The payload type of a PKCS12 payload. */
	public static final String type = "com.apple.security.pkcs12";

	/** The default ID of a PKCS12 payload. */
	public static final String defaultID = "com.lanretro.payloads.credential.pkcs12";
	
	/** Instantiate a new PKCS12Payload using defaults. */
	public PKCS12Payload() {
		// The inherited no-argument constructor sets CredentialPayload.type; the type and ID are
		// replaced here.
		setPayloadType(type);
		setID(defaultID);
	}

	/** The logger instance for this class. */
	public static final Logger logger = Logger.getInstance(PKCS12Payload.class);
	
	/**
	 * Instantiates a new PKCS12 payload.
	 *
	 * @param filename the file name to give to this payload.
	 */
	public PKCS12Payload(String filename) {
		super(type, filename);
		// Replaces the CredentialPayload.defaultID set by the superclass constructor.
		setID(defaultID);
	}

	/**
	 * Instantiates a new PKCS12 payload.
	 *
	 * @param filename the filename to give to this payload
	 * @param data the PKCS12 data to use for this payload
	 * @param password 	the password used to encrypt the PKCS12 data
	 */
	public PKCS12Payload(String filename, byte[] data, String password){
		super(type, filename, data, password);
		setID(defaultID);
		try {
			// The certificate's subject DN becomes both file name and display name, replacing the
			// filename argument. If parsing fails, this is only logged; data, password and the
			// given filename stay stored.
			String subject = KeyPair.fromPKCS12(data, password).getCertificate().getSubjectDN().toString();
			setFileName(subject);
			setDisplayName(subject);
		} catch (Exception e) {
			logger.error(e, "*** WARNING *** Failed to parse PKCS12 being used in PKCS12Payload. The default PayloadFileName / PayloadDisplayName will not be set.");
		}
	}
	
	/**
	 * Extract a KeyPair (certificate and private key) from this PKCS12 payload using its password.
	 *
	 * @return the certificate and key pair
	 */
	public KeyPair getKeyPair() {
		// Both data and password are required. The PKCS12 is parsed again on every call.
		if (getData() == null || getPassword() == null) throw new IllegalStateException("Attempt to call getKeyPair() on a PKCS12Payload without data/password");
		return KeyPair.fromPKCS12(getData(), getPassword()); 
	}

	/**
	 * Retrieve all "other" X509 certificates contained embedded within this PKCS12 payload.
	 * These are found when decrypting the PKCS12 payload. They are all certificates
	 * other than whatever certificate is used to define the private key in the PKCS12.
	 *
	 * @return the set of other certificates contained within this payload
	 */
	public Set<X509Certificate> getOtherCertificates() {
		Set<X509Certificate> rv = new CertificateSet();
		byte[] data = getData();
		char[] password = getPassword().toCharArray();
		
		KeyStore p12 = null;
		
		try {
			p12 = KeyStore.getInstance("pkcs12");
		} catch (KeyStoreException kse) {
			logger.error(kse, "KeyStoreException getting PKCS12 KeyStore instance");
			// Checked exceptions here and below are logged, then rethrown as RuntimeException. A
			// wrong password usually shows up as the IOException from load.
			throw new RuntimeException(kse);
		}
		
		try {
			p12.load(new ByteArrayInputStream(data), password);
		} catch (NoSuchAlgorithmException nsae) {
			logger.error(nsae, "NoSuchAlgorithmException loading PKCS12");
			throw new RuntimeException(nsae);
		} catch (CertificateException ce) {
			logger.error(ce, "CertificateException loading PKCS12");
			throw new RuntimeException(ce);
		} catch (IOException ioe) {
			logger.error(ioe, "IOException loading PKCS12");
			throw new RuntimeException(ioe);
		}

		Enumeration<String> aliases = null;
		try {
			aliases = p12.aliases();
		} catch (KeyStoreException kse) {
			logger.error(kse, "KeyStoreException getting aliases from PKCS12");
			throw new RuntimeException(kse);
		}
		
		// A failure on one alias is logged and that alias is skipped, so the rest are still
		// collected.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			
			boolean isCert = false;
			try {
				isCert = p12.isCertificateEntry(alias);
			} catch (KeyStoreException kse) {
				logger.warning("KeyStoreException checking if alias %s was a certificate entry: %s",alias,kse.toString());
				continue;
			}
			
			// A certificate-only entry is added directly because it has no private key or user
			// certificate.
			if (isCert) {
				//this entry is a certificate ... get it and copy to rv set (if not null)
				X509Certificate cert = null;
				
				try {
					cert = (X509Certificate)p12.getCertificate(alias);
					if (cert != null) {
						logger.trace("Got certificate %s from non-private-key alias %s",ASN1.getCommonName(cert),alias);
						rv.add(cert);
					}
				} catch (KeyStoreException kse) {
					logger.trace("KeyStoreException getting certificate chain for non-private-key alias alias '%s': %s",alias,kse.toString());
				}
			} else {
				//walk the certificate chain for this alias but skip the "user" certificate (we already have that)
				Certificate userCert = null;
				Certificate[] chain = null;

				try {
					userCert = p12.getCertificate(alias);
					chain = p12.getCertificateChain(alias);
					if (chain != null) {
						logger.trace("Got chain of %d certificates for alias '%s'",chain.length,alias);
						for (Certificate c : chain) {
							// Certificate.equals compares encoded forms, so only the alias's own
							// user certificate is left out of the chain.
							if (!c.equals(userCert)) {
								X509Certificate xc = (X509Certificate)c;
								logger.trace("Got non-user cert %s from chain",ASN1.getCommonName(xc));
								rv.add(xc);
							}
						}
					}
				} catch (KeyStoreException kse) {
					logger.trace("KeyStoreException getting certificate chain for private-key alias alias '%s': %s",alias,kse.toString());
				}
			}
		}
		
		return rv;
	}
	
	/** 
	 * Extract the certificate from the PKCS12Payload's raw data.
	 *
	 * @return the certificate
	 */
	@Override public X509Certificate getCertificate() {
		return getKeyPair().getCertificate();
	}
}
