package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.util.ASN1;

import java.security.cert.X509Certificate;

/**
 * Subclass of Payload for use in representing objects which contain key material (such as a private key or passphrase-protected certificate archive like PKCS12).
 *
 */
public class CredentialPayload extends Payload {
	public static final String defaultID = "com.lanretro.payloads.credential";
	/**
	 * Used only by the no-argument constructor; the other constructors take the type from the
	 * caller.
	 */
	public static final String type = "com.apple.security.pkcs1";

	public void init(String filename, byte[] data, String password) {
		// A null argument leaves its key absent instead of storing null.
		if (filename != null) contents.put("PayloadCertificateFileName", filename);
		if (data != null) contents.put("PayloadContent", data);
		if (password != null) contents.put("Password", password);
	}
	
	@Override
	public void init(DictObject contents) {
	}
	
	public CredentialPayload(){
		super(type,defaultID);
	}
	

	/**
	 * Instantiates a new Credential payload.
	 *
	 * @param type			the payload type string
	 * @param filename 		the name of the credential payload
	 */
	public CredentialPayload(String type, String filename) {
		// The ID is always defaultID, whatever type is passed.
		super(type, defaultID);
		init(filename, null, null);
	}

	/**
	 * Instantiates a new credential payload. 
	 *
	 * @param type			the payload type string
	 * @param filename 		the name of the credential payload
	 * @param data 			the raw data for the payload
	 * @param password 		the password to transform data with
	 */
	public CredentialPayload(String type, String filename, byte[] data, String password) {
		super(type, defaultID);
		init(filename, data, password);
	}
	
	/**
	 * Sets the Password and PayloadContent keys to the specified raw data.
	 *
	 * @param data 	the raw data to use (ex. PKCS12 (.p12, .pfx, .pkcs) or any certificate file (.cer, .crt, .der, .pem))
	 * @param password 	the password to set
	 */
	public void setData(byte[] data, String password) {
		setData(data);
		setPassword(password);
	}
	
	/**
	 * Sets the PayloadContent key for this payload.
	 *
	 * @param data 	the raw data to set
	 */
	public void setData(byte[] data) {
		// Unlike init, there is no null check here.
		contents.put("PayloadContent", data);
	}
	
	/**
	 * Set or remove (with null) the password of this payload.
	 *
	 * @param password the new password.
	 */
	public void setPassword(String password) {
		// null removes the Password key instead of storing a null value.
		if (password == null) {
			if (contents.containsKey("Password"))
				contents.remove("Password"); 
		} else contents.put("Password", password);
	}
	
	/**
	 * Remove the password of this payload.
	 *
	 * @return String the old password.
	 */
	public String removePassword() { return (String)contents.remove("Password"); }
	
	/**
	 * Extract the raw data from this payload. 
	 *
	 * @return the raw data
	 */	
	public byte[] getData() { return (byte[])contents.get("PayloadContent"); }
	
	/**
	 * Get the password of this payload. 
	 *
	 * @return the password
	 */
	public String getPassword() { return contents.getString("Password"); }
	
	/**
	 * Gets the file name corresponding to the key material data in this payload.
	 *
	 * @return the file name
	 */
	public String getFileName() { return contents.getString("PayloadCertificateFileName"); }
	
	/**
	 * Sets the file name corresponding to the key material data in this payload.
	 *
	 * @param filename the new file name
	 */
	public void setFileName(String filename) {
		contents.put("PayloadCertificateFileName", filename);
	}
	
	/**
	 * Extract the certificate from the client/credential payload's raw data.
	 *
	 * @return the certificate
	 */
	public X509Certificate getCertificate() {
		byte[] data = getData();
		// Data is required even for a PKCS12 payload, whose certificate comes from the key pair.
		if (data == null) throw new IllegalStateException("Attempt to call getCertificate() on a CredentialPayload without data");

		// PKCS12 data needs the password to decode, so it goes through the key pair; any other
		// data is parsed directly as a certificate.
		if (this instanceof PKCS12Payload) return ((PKCS12Payload)this).getKeyPair().getCertificate();
		else return ASN1.getCert(data);
	}

	/**
	 * Determine the Subject DN (in string form) of the certificate in this payload.
	 *
	 * @return String representation of certificate subject from X.509 DN attributes
	 */
	public String getSubject() { return getCertificate().getSubjectDN().toString(); }
}
