package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.KeyPair;
import com.fentelor.mobile.util.Logger;

import java.security.cert.X509Certificate;

/**
 * Represents a standard <code>com.apple.eas.account</code> ActiveSync payload.
 */
public class ActiveSyncPayload extends Payload implements SMIMEPayload {

	public static final String type = "com.apple.eas.account";
	public static final String defaultDisplayName = "ActiveSync Configuration";
	public static final String defaultID = "com.lanretro.payloads.activesync";
	
	private static final Logger logger = Logger.getInstance(ActiveSyncPayload.class);

	/**
	 * Instantiates an empty ActiveSync payload with an empty host. The payload is initialized to
	 * reasonable defaults in any case.
	 */
	public ActiveSyncPayload() {
		// Unlike the host constructor, this one does not set the type, ID or display name.
		super();
		init("");
	}
	
	/**
	 * Instantiates an empty ActiveSync payload with the specified host.
	 * @param host The ActiveSync host this payload connects to
	 */
	public ActiveSyncPayload(String host) {
		super(type,defaultID,defaultDisplayName);
		init(host);
	}
	
	/**
	 * Both constructors call this. It sets MailNumberOfPastDaysToSync to 3 and all flags to false.
	 * An empty host is stored as an empty string, because only null removes a key.
	 */
	public void init(String host) {
		setHost(host);
		setMailNumberOfPastDaysToSync(3);
		setPreventAppSheet(false);
		setPreventMove(false);
		setSMIMEEnabled(false);
		setSSL(false);
	}
	
	/**
	 * Strongly-typed keys for this dictionary.
	 */
	public enum Keys {
		
		/** The identity certificate data. */
		Certificate,
		
		/** The subject name from the embedded certificate. */
		CertificateName,
		
		/** The password for the identity certificate. Must be used with {@link #Certificate}. */
		CertificatePassword,
		
		/* The email address of the user. */
		EmailAddress,
		
		/* The host name or IP address for the ActiveSync account. */
		Host,
		
		/* The number of days worth of email to synchronize. */
		MailNumberOfPastDaysToSync,
		
		/* The ActiveSync account password. */
		Password,
		
		/* The UUID of another payload describing the certificate to be used
		 * for identity credentials for the ActiveSync account.
		 */
		PayloadCertificateUUID,
		
		/* If true, the user is not permitted to enable use of the Mail drop box. */
		PreventAppSheet,
		
		/* 	If true, the user is not permitted to use “Move” from the Mail app on the iOS device.	*/
		PreventMove,
		
		/* True to enable S/MIME. */
		SMIMEEnabled,
		
		/* The UUID of the payload with a certificate for S/MIME encryption. */
		SMIMEEncryptionCertificateUUID,
		
		/* The UUID of the payload with a certificate for S/MIME signing. */
		SMIMESigningCertificateUUID,

		
		/* True to use SSL. */
		SSL,
		
		UserName;
	}
	
	/**
	 * Keys are stored under the enum constant names, so renaming a constant changes the key
	 * written to the plist.
	 */
	public Object get(Keys key) { return contents.get(key.name()); };
	public String getString(Keys key) { return contents.getString(key.name()); };
	public byte[] getBytes(Keys key) { return (byte[])contents.get(key.name()); };
	public boolean getBoolean(Keys key) { return contents.getBoolean(key.name()); };
	public int getInt(Keys key) { return contents.getInt(key.name()); };
	public boolean containsKey(Keys key) { return contents.containsKey(key.name()); };
	public void remove(Keys key) { contents.remove(key.name()); };

	/**
	 * A null value removes the key, so any object setter given null clears that field.
	 */
	public void put(Keys key,Object value) {
		if (value == null) {
			remove(key);
		} else {
			contents.put(key.name(),value) ;
		}
	}

	/**
	 * Copies the data, password and UUID from the PKCS12 payload, then derives CertificateName and
	 * UserName from its certificate.
	 */
	public void setIdentityCertificate(PKCS12Payload pkcs) {
		setIdentityCertificateRaw(pkcs.getData());
		setIdentityCertificatePassword(pkcs.getPassword());
		setIdentityCertificateUUID(pkcs.getUUID());
		setFieldsFromCert(pkcs.getCertificate());
	}

	/**
	 * Fields are only set, never cleared. If the certificate has no short name or UPN, any
	 * existing CertificateName or UserName is kept.
	 */
	public void setFieldsFromCert(X509Certificate cert) {
		String subjectName = ASN1.getShortName(cert);
		if (subjectName != null) {
			put(Keys.CertificateName,subjectName);
		}
		String upn = ASN1.getUPN(cert);
		if (upn != null) {
			logger.trace("Got UPN '%s' from identity certificate -- setting UserName.",upn); 
			setUserName(upn);
		} else {
			logger.trace("Identity certificate's UPN was NULL -- not setting UserName."); 
		}
	}
	
	public void setIdentityCertificateRaw(byte[] pkcs12) {
		put(Keys.Certificate,pkcs12);
	}
	public void setIdentityCertificate(byte[] pkcs12, String password) {
		setIdentityCertificateRaw(pkcs12);
		setIdentityCertificatePassword(password);
		// A parse failure is logged and swallowed. The raw data and password are still stored, but
		// CertificateName and UserName are left unchanged.
		try {
			setFieldsFromCert(KeyPair.fromPKCS12(pkcs12,password).getCertificate());
		} catch (Throwable t) {
			logger.error(t, "*WARNING* Got error trying to parse identity certificate, so unable to set CertificateName.");
		}
		
	}
	/**
	 * Only the certificate data and its name are removed. The password, PayloadCertificateUUID and
	 * UserName stay.
	 */
	public void removeIdentityCertificate() {
		remove(Keys.Certificate);
		remove(Keys.CertificateName);
	}
	public byte[] getIdentityCertificateBytes() {
		return getBytes(Keys.Certificate);
	}
	public X509Certificate getIdentityCertificate() {
		return ASN1.getCert(getBytes(Keys.Certificate));
	}
	public String getIdentityCertificateUUID() {
		return getString(Keys.PayloadCertificateUUID);
	}
	public void removeIdentityCertificateUUID() {
		remove(Keys.PayloadCertificateUUID);
	}
	public void setIdentityCertificateUUID(String uuid) {
		put(Keys.PayloadCertificateUUID,uuid);
	}
	
	public String getEmailAddress() {
		return getString(Keys.EmailAddress);
	}
	public void setEmailAddress(String email) {
		put(Keys.EmailAddress,email);
	}
	public void removeEmailAddress() {
		remove(Keys.EmailAddress);
	}
	
	public void setHost(String host) {
		put(Keys.Host,host);
	}
	public String getHost(String host) {
		return getString(Keys.Host);
	}
	
	public int getMailNumberOfPastDaysToSync() {
		return getInt(Keys.MailNumberOfPastDaysToSync);
	}
	
	public void setMailNumberOfPastDaysToSync(int days) {
		// The int is autoboxed, so the key holds an Integer.
		put(Keys.MailNumberOfPastDaysToSync,days);
	}
	
	public String getAccountPassword() {
		return getString(Keys.Password);
	}
	
	public void setAccountPassword(String password) {
		put(Keys.Password,password);
	}
	public void removeAccountPassword() {
		remove(Keys.Password);
	}
	
	public String getIdentityCertificatePassword() {
		return getString(Keys.CertificatePassword);
	}
	public void setIdentityCertificatePassword(String password) {
		put(Keys.CertificatePassword,password);
	}
	public void removeIdentityCertificatePassword() {
		remove(Keys.CertificatePassword);
	}

	public boolean getPreventAppSheet() {
		return getBoolean(Keys.PreventAppSheet);
	}
	public void setPreventAppSheet(boolean option) {
		put(Keys.PreventAppSheet,option);
	}
	public boolean getPreventMove() {
		return getBoolean(Keys.PreventMove);
	}
	public void setPreventMove(boolean move) {
		put(Keys.PreventMove,move);
	}
	/**
	 * AllowMove is not stored itself; it is the inverse of PreventMove.
	 */
	public boolean getAllowMove() {
		return !getPreventMove();
	}
	public void setAllowMove(boolean allow) {
		setPreventMove(!allow);
	}
	
	@Override
	public boolean getSMIMEEnabled() {
		return getBoolean(Keys.SMIMEEnabled);
	}
	public void setSMIMEEnabled(boolean enabled) {
		put(Keys.SMIMEEnabled,enabled);
	}
	
	@Override
	public String getSMIMEEncryptionCertificateUUID() {
		return getString(Keys.SMIMEEncryptionCertificateUUID);
	}
	@Override
	public void setSMIMEEncryptionCertificateUUID(String uuid) {
		put(Keys.SMIMEEncryptionCertificateUUID,uuid);
	}
	public void removeSMIMEEncryptionCertificateUUID() {
		remove(Keys.SMIMEEncryptionCertificateUUID);
	}	
	@Override
	public String getSMIMESigningCertificateUUID() {
		return getString(Keys.SMIMESigningCertificateUUID);
	}
	@Override
	public void setSMIMESigningCertificateUUID(String uuid) {
		put(Keys.SMIMESigningCertificateUUID,uuid);
	}
	public void removeSMIMESigningCertificateUUID() {
		remove(Keys.SMIMESigningCertificateUUID);
	}	
	
	public boolean getSSL() {
		return getBoolean(Keys.SSL);
	}
	public void setSSL(boolean ssl) {
		put(Keys.SSL,ssl);
	}
	
	public String getUserName() {
		return getString(Keys.UserName);
	}
	
	public void setUserName(String user) {
		put(Keys.UserName,user);
	}
	
	public void removeUserName() {
		remove(Keys.UserName);
	}

	@Override
	public void init(DictObject dict) {
		// Unimplemented
	}


}
