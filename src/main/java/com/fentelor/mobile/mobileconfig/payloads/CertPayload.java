package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.Util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;

/**
 * Represents a payload where a certificate is presented as an
 * item in the <code>PayloadContent</code> dictionary.
 */
public class CertPayload extends CredentialPayload {

	/**
	 * The right PayloadType for this class: {@value}
	 */
	public static final String type = "com.apple.security.pkcs1";
	
	/**
	 * A default display name of "Intermediate certificate"
	 */
	public static final String defaultDisplayName = "Intermediate certificate";
	
	/**
	 * A default ID of "org.example.mobileconfig.profile-service"
	 */
	public static final String defaultID ="org.example.mobileconfig.profile-service";

	/**
	 * Constructs an empty CertPayload with the default ID.
	 */
	public CertPayload() {
		// Only the ID is set; the type and display name are left to the superclass default.
		super();
		setID(defaultID);
	}
	
	/**
	 * Constructs a CertPayload of payload type {@value #type} with the given display name.
	 * @param displayName The <code>PayloadDisplayName</code> for the item
	 */
	public CertPayload(String displayName) {
		super(type,displayName);
		setID(defaultID);
	}
	
	/**
	 * Constructs a CertPayload. For example, if you're adding
	 * a .CER file as a payload for an iOS device, you could
	 * add it like this:
	 * 
	 * <pre>
	 * 	MobileConfig m = new MobileConfig();
	 * 	
	 * 	byte[] certData = Util.readFile("root-certificate.cer");
	 * 	m.addPayload(new CertPayload(
	 * 		"Intermediate certificate",certData));
	 * 
	 * 	// Print the m.toString() to get back the full XML
	 * </pre>
	 * 
	 * @param displayName The <code>PayloadDisplayName</code> for the item
	 * @param certBytes The <code>Certificate</code> item in the <code>PayloadContent</code>
	 */
	public CertPayload(String displayName,byte[] certBytes) {
		super(type,displayName,certBytes,null);
		setID(defaultID);
	}
	
	public CertPayload(X509Certificate cert) {
		// The data is passed as null and set afterward, because getEncoded throws a checked
		// exception and super must be the first statement.
		super(type,cert.getSubjectDN().getName(),null,null);
		byte[] certBytes;
		try {
			certBytes = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			// An encoding failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
		setData(certBytes);
		// The ID and UUID come from the SHA-1 digest of the DER encoding, so the same certificate
		// always yields the same ID and UUID. The ID is defaultID + "." + the hex of the 20-byte
		// digest, and nameUUIDFromBytes gives a name-based type 3 UUID.
		byte[] digestBytes = Crypto.getSHA1Digest(certBytes);
		setID(defaultID + "." + Util.toHex(digestBytes));
		setUUID(UUID.nameUUIDFromBytes(digestBytes).toString());
	}
	
}
