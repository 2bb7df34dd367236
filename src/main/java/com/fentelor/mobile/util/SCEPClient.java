/*
 * Builds a PKCS#10 certificate request for an RSA key pair and enrolls it with a SCEP server
 * through the jscep Client, returning the issued X.509 certificate. The static helpers assemble
 * the request bottom-up: getTBSCSR encodes the subject, public key, challenge password and an
 * optional subjectAltName extension request, and getCSR signs that encoding with the key pair. An
 * instance holds the state between steps: a key pair from generateCertAndKey, generateCert or the
 * key and certificate setters, the name fields and passcode from the setters, the request from
 * generateCSR or setCSR, and the CA certificates fetched during enroll. Calls must run in that
 * order, because generateCSR needs the key pair and enroll needs both the key pair and the
 * request; the static enroll runs the whole sequence.
 */
package com.fentelor.mobile.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.jscep.CertificateVerificationCallback;
import org.jscep.client.Client;
import org.jscep.transaction.EnrolmentTransaction;
import org.jscep.transaction.Transaction;

public class SCEPClient {

	// ASN1 OIDs
	private static final String OID_ExtensionRequest = "1.2.840.113549.1.9.14";
	private static final String OID_PrincipalName = "1.3.6.1.4.1.311.20.2.3";
	private static final String OID_SubjectAltName = "2.5.29.17";
	private static final String OID_RSA = "1.2.840.113549.1.1.1";

	// Default key size
	private static final int defaultKeySize = 2048;

	private static final Logger logger = Logger.getInstance(SCEPClient.class);

	// Subject Alternate Name fields

	private String upn = null;
	/**
	 * Each of these name fields, when non-null at the next generateCSR call, becomes one
	 * subjectAltName entry in the request.
	 */
	private String dnsName = null;
	private String rfc822Name = null;
	private String uri = null;

	/**
	 * Sent as the challenge password attribute of the request.
	 */
	private String passcode = null;

	/**
	 * Parsed as an X.500 name by getTBSCSR, so requests carry CN=Test when setSubject is never
	 * called.
	 */
	private String subject = "CN=Test";

	/**
	 * Supplies the public key and signature for the request, and the certificate and private key
	 * handed to the jscep Client; setCertificate and setPrivateKey create it when it is still
	 * null.
	 */
	private KeyPair keyPair = null;
	/**
	 * Fixed at the moment generateCSR runs, so later changes to the name fields, passcode or key
	 * pair do not reach it until generateCSR runs again.
	 */
	private CertificationRequest csr = null;

	/**
	 * CA certificates from the last enroll call; stays null before enrolling, and keeps its
	 * earlier value when a later fetch fails.
	 */
	private Collection<X509Certificate> roots = null;

	/**
	 * Encodes the key as the DER SEQUENCE of modulus and public exponent (the PKCS#1 RSAPublicKey
	 * form), which getTBSCSR places in SubjectPublicKeyInfo next to the RSA algorithm identifier.
	 */
	private static byte[] getKeyData(RSAPublicKey key) {

		ASN1Sequence keySeq = ASN1.getSequence(new DERInteger(key.getModulus()),
				new DERInteger(key.getPublicExponent()));

		return keySeq.getDEREncoded();
	}

	// Arguments are (tag, value) pairs; pairs with a null value are skipped
	public static ASN1Sequence getSubjectAltName(Object... args) {

		List lst = new ArrayList();

		// Integer division drops a trailing unpaired argument: five arguments give two pairs and
		// the fifth is ignored.
		for (int i = 0; i < (args.length / 2); i++) {

			int idx = i * 2;

			Object obj = args[i * 2 + 1];

			if (obj == null)
				continue;

			// A value that is not ASN1Encodable, or a tag that is not an Integer, throws
			// ClassCastException here.
			ASN1Encodable asn1Encodable = (ASN1Encodable) obj;
			int tag = (Integer) args[idx];

			GeneralName genName = new org.bouncycastle.asn1.x509.GeneralName(tag, asn1Encodable);

			lst.add(genName);
		}

		// When every value is null no extension is built, and callers must handle the null return.
		if (lst.size() == 0)
			return null;

		GeneralName[] genNames = (GeneralName[]) lst.toArray(new GeneralName[lst.size()]);

		ASN1Sequence seq = ASN1.getSequence(genNames);

		org.bouncycastle.asn1.x509.GeneralNames gnames = new org.bouncycastle.asn1.x509.GeneralNames(seq);

		// Wraps the DER encoding of the GeneralNames in an OCTET STRING, giving the Extension form
		// SEQUENCE {subjectAltName OID, extnValue}.
		return getExtension(OID_SubjectAltName, new DEROctetString(gnames.getDEREncoded()));
	}

	/**
	 * Builds the body of an otherName GeneralName: the principal-name OID followed by the UTF-8
	 * value in an explicit [0] tag; getTBSCSR pairs it with tag 0, the otherName choice.
	 */
	private static ASN1Sequence getUPN(String value) {
		return ASN1.getSequence(new DERObjectIdentifier(OID_PrincipalName),
				new DERTaggedObject(true, 0, new DERUTF8String(value)));
	}

	private static ASN1Sequence getExtension(String oid, ASN1Encodable value) {
		return ASN1.getSequence(new DERObjectIdentifier(oid), value);
	}

	/**
	 * Returns the unsigned body of the request: subject, RSA public key info, and an attribute set
	 * holding the challenge password plus, when any alternative name is given, an extensionRequest
	 * attribute. Any error while encoding is rethrown as a RuntimeException.
	 */
	public static CertificationRequestInfo getTBSCSR(RSAPublicKey publicKey, String subject, String challengePassword,
			String dnsName, String UPN, String rfc822Name, String uri) {

		ASN1Sequence extensions = null;

		DERUTF8String dnsNameAsn1 = null;
		ASN1Sequence UPNAsn1 = null;
		DERIA5String rfc822NameAsn1 = null;
		DERIA5String uriAsn1 = null;

		dnsNameAsn1 = dnsName != null ? new DERUTF8String(dnsName) : null;

		// UPN:
		UPNAsn1 = UPN != null ? getUPN(UPN) : null;

		// rfc822Name
		rfc822NameAsn1 = rfc822Name != null ? new DERIA5String(rfc822Name) : null;
		uriAsn1 = uri != null ? new DERIA5String(uri) : null;

		ASN1Sequence san = null;

		// Names go in the order dNSName, otherName (UPN), URI, rfc822Name, with nulls skipped; for
		// example, with only dnsName and uri set the extension holds two GeneralNames in that
		// order.
		if (dnsName != null || UPN != null || rfc822Name != null || uri != null) {
			logger.trace("At least one SubjectAltName element was present -- creating SAN extension...");
			san = getSubjectAltName(GeneralName.dNSName, dnsNameAsn1, 0, UPNAsn1, GeneralName.uniformResourceIdentifier,
					uriAsn1, GeneralName.rfc822Name, rfc822NameAsn1);
		} 

		ASN1Set extensionsSet = null;

		if (san != null) {
			// The extensionRequest attribute value is a SET holding one Extensions SEQUENCE, which
			// in turn holds the single subjectAltName extension.
			extensionsSet = ASN1.getSet(ASN1.getSequence(san));
		}

		if (extensionsSet != null) {
			extensions = ASN1.getSequence(new DERObjectIdentifier(OID_ExtensionRequest), extensionsSet);
		} 

		try {
			// Both branches encode subject and key the same way; they differ only in whether the
			// extensionRequest attribute follows the challenge in the attribute set.
			if (extensions != null) {
				return new CertificationRequestInfo(new X509Name(subject), new SubjectPublicKeyInfo(
						new AlgorithmIdentifier(new DERObjectIdentifier(OID_RSA), DERNull.INSTANCE),
						getKeyData(publicKey)), ASN1.getSet(ASN1.getChallenge(challengePassword), extensions));
			}

			return new CertificationRequestInfo(new X509Name(subject), new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(new DERObjectIdentifier(OID_RSA), DERNull.INSTANCE),
					getKeyData(publicKey)), ASN1.getSet(ASN1.getChallenge(challengePassword)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Signs the DER encoding of the request body with keyPair and wraps body, algorithm identifier
	 * and signature into the final request. The public key must be an RSAPublicKey; any other type
	 * fails the cast and, like every other error here, comes back as a RuntimeException.
	 */
	public static CertificationRequest getCSR(KeyPair keyPair, String subject, String challengePassword, String dnsName,
			String UPN, String rfc822Name, String uri) {

		try {

			CertificationRequestInfo tbscsr = getTBSCSR((RSAPublicKey) keyPair.getPublicKey(), subject,
					challengePassword, dnsName, UPN, rfc822Name, uri);

			byte[] encoded = tbscsr.getEncoded();

			// The identifier written below names SHA-1 with RSA, so the server checks these
			// signature bytes against that algorithm.
			byte[] signature = keyPair.sign(encoded);

			// sha1WithRSAEncryption
			return new CertificationRequest(tbscsr, new AlgorithmIdentifier(
					new DERObjectIdentifier(OID.SHA1WithRSA), DERNull.INSTANCE), new DERBitString(
					signature));

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Generate a key and CSR for the given subject, challenge, dnsName, and URL, then enroll
	public static KeyPair enroll(String url, String caID, String subject, String dnsName, String challenge) {
		// A fresh client keeps state from leaking between calls; the key comes first because
		// generateCSR throws without it, and the CSR comes before the instance enroll, which
		// throws without either.
		SCEPClient scepClient = new SCEPClient();

		KeyPair keyPair = scepClient.generateCertAndKey(defaultKeySize);
		scepClient.setDNSName(dnsName);
		scepClient.setPasscode(challenge);
		scepClient.setSubject(subject);
		scepClient.generateCSR();
		X509Certificate client = scepClient.enroll(url, caID);
		// Replaces the certificate the key pair held before enrolling with the one the server
		// issued, so the returned pair carries the issued certificate.
		keyPair.setCertificate(client);

		return keyPair;
	}

	public void setUPN(String upn) {
		this.upn = upn;
	}

	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	public void setRFC822Name(String rfc822Name) {
		this.rfc822Name = rfc822Name;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Replaces any existing key pair; a request built earlier still holds the old public key until
	 * generateCSR runs again.
	 */
	public KeyPair generateCertAndKey(int keySize) {

		logger.trace("Generating %d-bit key and corresponding certificate...", keySize);

		keyPair = KeyPair.generate(keySize);

		return keyPair;
	}

	/**
	 * Wraps an existing private key and has KeyPair build a self-signed certificate for it,
	 * discarding any key pair held before.
	 */
	public X509Certificate generateCert(PrivateKey privateKey) {
		logger.trace("Generating a self-signed certificate...");
		keyPair = new KeyPair(privateKey);
		keyPair.generateCert();
		return keyPair.getCertificate();
	}

	/**
	 * Creating an empty KeyPair when none exists lets the certificate and the private key be set
	 * in either order.
	 */
	public void setCertificate(X509Certificate certificate) {
		if (keyPair == null) {
			keyPair = new KeyPair();
		}
		keyPair.setCertificate(certificate);
	}

	public void setPrivateKey(PrivateKey privateKey) {
		if (keyPair == null) {
			keyPair = new KeyPair(privateKey);
		} else {
			keyPair.setPrivateKey(privateKey);
		}
	}

	/**
	 * Requires a key pair; the current name fields and passcode are read now and fixed into the
	 * stored request.
	 */
	public CertificationRequest generateCSR() {

		if (keyPair == null) {
			logger.error("Attempt to call SCEPClient.generateCSR() before key is initialized.");
			throw new RuntimeException("Invalid state: private key not initialized");
		}

		// The passcode is logged only as **** or null, so the log shows whether one is set but not
		// its value.
		logger.trace("Generating a CSR with subject=%s, passcode=%s, dnsName=%s, upn=%s, rfc822Name=%s, uri=%s",
				subject, passcode != null ? "****" : null, dnsName, upn, rfc822Name, uri);

		csr = getCSR(keyPair, subject, passcode, dnsName, upn, rfc822Name, uri);

		return csr;
	}

	public void setCSR(CertificationRequest csr) {
		this.csr = csr;
	}

	/**
	 * Sends the stored request to the SCEP server at url, handing the key pair's certificate and
	 * private key and caID to the jscep Client, then waits until the server leaves the pending
	 * state.
	 */
	public X509Certificate enroll(String url, String caID) {
		if (keyPair == null || csr == null) {
			logger.error("Attempt to call SCEPClient.enroll(%s) before keyPair/csr initialized", url);
			throw new RuntimeException("Invalid state: private key / CSR not initialized");
		}

		URL serverURL;

		try {
			serverURL = new URL(url);
		} catch (MalformedURLException e) {
			logger.error(e, "Bad URL given to SCEPClient.enroll(%s)", url);
			throw new RuntimeException(e);
		}

		logger.subtrace("Constructing client...");

		// keyPair.getCertificate() must already be set, which generateCertAndKey, generateCert or
		// setCertificate arrange; Handler answers the callbacks the client raises.
		Client client = new org.jscep.client.Client(serverURL, keyPair.getCertificate(), keyPair.getPrivateKey(),
				new Handler(), caID);

		logger.subtrace("Creating enrollment transaction...");

		// A failure to fetch CA certificates only logs a warning; enrollment continues and
		// getRoots keeps its previous value.
		try {
			roots = client.getCaCertificate();
		} catch (IOException e) {
			logger.warning("Error getting CA certificates from SCEP server: %s", e.toString());
		}

		EnrolmentTransaction trans;
		Transaction.State state;

		try {
			trans = client.enrol(csr);

			logger.info("Sending SCEPEnroll transaction...");

			state = trans.send();

			// Polls every 2.5 seconds for as long as the server answers CERT_REQ_PENDING; an
			// interrupt during the wait ends enrollment with a RuntimeException.
			while (state == Transaction.State.CERT_REQ_PENDING) {
				logger.trace("State = CERT_REQ_PENDING...waiting for 2.5 seconds then re-polling...");
				try {
					Thread.sleep(2500L);
				} catch (InterruptedException e) {
					logger.error(e, "Thread.sleep was interrupted!");
					throw new RuntimeException(e);
				}
				state = trans.poll();
			}
		} catch (IOException e1) {
			logger.error(e1, "IOException enrolling for certificate...");
			throw new RuntimeException(e1);
		}

		logger.trace("SCEPEnroll Transaction result:" + state.toString());

		// Any final state other than CERT_ISSUED becomes a RuntimeException naming that state.
		if (Transaction.State.CERT_ISSUED != state) {
			logger.error("Enrollment state (%s) was not CERT_ISSUED", state.name());
			throw new RuntimeException("Enroll failed (" + state.name() + ")");
		}

		CertStore certStore = trans.getCertStore();

		logger.info("Certificate was issued!");
		logger.trace("Issued CertStore=" + certStore);

		Collection<? extends Certificate> certs;
		try {
			// A null selector asks the CertStore for all of its certificates.
			certs = certStore.getCertificates(null);
		} catch (CertStoreException e) {
			logger.error(e, "Error reading issued certificate");
			throw new RuntimeException(e);
		}

		Iterator<? extends Certificate> iter = certs.iterator();

		if (!iter.hasNext()) {
			logger.error("Server said certificate was issued, but no certificates found in response!");
			throw new RuntimeException("No certificates found in response");
		}

		// Returns the first certificate the iterator yields, cast to X509Certificate.
		X509Certificate cert = (X509Certificate) iter.next();

		logger.trace("Got certificate:" + cert.getSubjectDN() + "/" + cert.getSerialNumber().toString(16));

		return cert;
	}

	public Collection<X509Certificate> getRoots() {

		// Returns null, after a warning, until an enroll call has fetched the CA certificates.
		if (roots == null) {
			logger.warning("Attempt to get roots before enrollment.");
		}

		return roots;
	}

	/**
	 * Callback handler given to the jscep Client: each CertificateVerificationCallback is answered
	 * with setVerified(true), and any other callback type is logged and rejected with
	 * UnsupportedCallbackException, which stops handling of the remaining callbacks.
	 */
	static class Handler implements CallbackHandler {
		public boolean verify(X509Certificate cert) {
			return true;
		}

		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

			logger.subtrace("Callback handler invoked with %d callbacks", callbacks.length);

			for (int i = 0; i < callbacks.length; i++) {

				Callback cb = callbacks[i];

				logger.subtrace("CALLBACK[%d]:" + cb, i);

				if (cb instanceof CertificateVerificationCallback) {
					((CertificateVerificationCallback) cb).setVerified(true);
				} else {
					logger.error("Unsupported SCEP callback type: %s", cb.getClass().getName());
					throw new UnsupportedCallbackException(cb);
				}
			}

			logger.subtrace("Callback handler exiting...");
		}
	}
}
