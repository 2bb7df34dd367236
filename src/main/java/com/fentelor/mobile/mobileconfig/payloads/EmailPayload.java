/*
 * Stores an email account's settings in the payload's inherited contents dictionary, each under
 * the name of a Keys constant. The no-argument constructor sets the payload type, ID and display
 * name through an inherited init, then init() writes a default IMAP account with password
 * authentication. Every typed getter and setter goes through the get, put and remove helpers,
 * which turn a Keys constant into its name, and put removes the key when given null. AuthType and
 * AccountType convert between their constants and the prefixed strings that are actually stored.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;

/**
 * Subclass of Payload used for email server configuration.
 *
 */
public class EmailPayload extends Payload implements SMIMEPayload {
	/**
	 * Payload type, ID and display name passed to the inherited init by the no-argument
	 * constructor.
	 */
	public static final String type = "com.apple.mail.managed";
	public static final String defaultID = "com.lanretro.payloads.activesync";
	public static final String defaultDisplayName = "Email Configuration";
	/**
	 * Leaves the contents untouched, so no keys are defaulted or checked by this override.
	 */
	public void init(DictObject contents) {
	}
	/**
	 * The inherited four-argument init runs first, then init() writes the default values into
	 * contents.
	 */
	public EmailPayload() {
		init(type, defaultID, defaultDisplayName, null);
		init();
	}
	
	/**
	 * Only the keys below get defaults; EmailAccountName, EmailAddress, both passwords, the IMAP
	 * path prefix and both S/MIME certificate UUIDs stay absent until set. Calling this again
	 * resets every listed key, discarding earlier settings.
	 */
	public void init() {
		put(Keys.EmailAccountDescription, "");
		put(Keys.EmailAccountType, AccountType.IMAP.getXML());
		put(Keys.IncomingMailServerAuthentication, AuthType.Password.getXML());
		put(Keys.IncomingMailServerHostName, "");
		put(Keys.IncomingMailServerPortNumber, 143);
		put(Keys.IncomingMailServerUseSSL, false);
		put(Keys.IncomingMailServerUsername, "");
		put(Keys.OutgoingMailServerAuthentication, AuthType.Password.getXML());
		put(Keys.OutgoingMailServerHostName, "");
		put(Keys.OutgoingMailServerPortNumber, 587);
		put(Keys.OutgoingMailServerUseSSL, false);
		put(Keys.OutgoingMailServerUsername, "");
		put(Keys.OutgoingPasswordSameAsIncomingPassword, false);
		put(Keys.PreventAppSheet, false);
		put(Keys.PreventMove, false);
		put(Keys.SMIMEEnabled, false);
		
	}
	
	/**
	 * Every helper uses key.name() as the dictionary key, so renaming a Keys constant changes
	 * which key is read and written.
	 */
	public Object get(Keys key) { return contents.get(key.name()); }
	public String getString(Keys key) { return contents.getString(key.name()); }
	public byte[] getBytes(Keys key) { return (byte[])contents.get(key.name()); }
	public boolean getBoolean(Keys key) { return contents.getBoolean(key.name()); }
	public int getInt(Keys key) { return contents.getInt(key.name()); }
	public boolean containsKey(Keys key) { return contents.containsKey(key.name()); }
	public void remove(Keys key) { contents.remove(key.name()); }
	/**
	 * A null value removes the key instead of storing null, so for example setEmailAddress(null)
	 * behaves like removeEmailAddress().
	 */
	public void put(Keys key, Object value) {
		if (value == null) remove(key);
		else contents.put(key.name(), value);
	}
	
	public String getAccountDescription() { return getString(Keys.EmailAccountDescription); }
	public void setEmailAccountDescription(String description) { put(Keys.EmailAccountDescription, description); }
	
	public String getAccountName() { return getString(Keys.EmailAccountName); }
	public void setAccountName(String name) { put(Keys.EmailAccountName, name); }
	public void removeAccountName() { remove(Keys.EmailAccountName); }
	
	/**
	 * Throws RuntimeException if the stored string is not exactly EmailTypeIMAP or EmailTypePOP.
	 */
	public AccountType getAccountType() { return AccountType.fromXML(getString(Keys.EmailAccountType)); }
	/**
	 * Stores the prefixed form, e.g. POP becomes "EmailTypePOP", which getAccountType reads back.
	 */
	public void setAccountType(AccountType type) { put(Keys.EmailAccountType, type.getXML()); }
	
	public String getEmailAddress() { return getString(Keys.EmailAddress); }
	public void setEmailAddress(String address) { put(Keys.EmailAddress, address); }
	public void removeEmailAddress() {	remove(Keys.EmailAddress); }
	
	/**
	 * Reads the stored string back through AuthType.fromXML, so a value without the EmailAuth
	 * prefix makes this throw.
	 */
	public AuthType getIncomingMailServerAuthentication() { return AuthType.fromXML(getString(Keys.IncomingMailServerAuthentication)); }
	/**
	 * Takes the stored string form, such as AuthType.NTLM.getXML() giving "EmailAuthNTLM"; a bare
	 * "NTLM" is stored as given and later makes the getter throw.
	 */
	public void setIncomingMailServerAuthentication(String authentication) { put(Keys.IncomingMailServerAuthentication, authentication); }

	public String getIncomingMailServerHostName() { return getString(Keys.IncomingMailServerHostName); }
	public void setIncomingMailServerHostName(String hostName) { put(Keys.IncomingMailServerHostName, hostName); }

	public String getIncomingMailServerIMAPPathPrefix() { return getString(Keys.IncomingMailServerIMAPPathPrefix); }
	public void setIncomingMailServerIMAPPathPrefix(String pathPrefix) { put(Keys.IncomingMailServerIMAPPathPrefix, pathPrefix); }
	public void removeIncomingMailServerIMAPPathPrefix() {remove(Keys.IncomingMailServerIMAPPathPrefix);}
	
	public int getIncomingMailServerPortNumber() { return getInt(Keys.IncomingMailServerPortNumber); }
	/**
	 * The int is boxed, so it is never null and this setter never removes the key.
	 */
	public void setIncomingMailServerPortNumber(int portNumber) { put(Keys.IncomingMailServerPortNumber, portNumber); }
	
	public boolean getIncomingMailServerUseSSL() { return getBoolean(Keys.IncomingMailServerUseSSL); }
	public void setIncomingMailServerUseSSL(boolean useSSL) { put(Keys.IncomingMailServerUseSSL, useSSL); }
	
	public String getIncomingMailServerUsername() { return getString(Keys.IncomingMailServerUsername); }
	public void setIncomingMailServerUsername(String username) { put(Keys.IncomingMailServerUsername, username); }
	
	public String getIncomingPassword() { return getString(Keys.IncomingPassword); }
	public void setIncomingPassword(String password) { put(Keys.IncomingPassword, password); }
	public void removeIncomingPassword() { remove(Keys.IncomingPassword); }

	
	/**
	 * Same conversion as the incoming getter, applied to the outgoing authentication key.
	 */
	public AuthType getOutgoingMailServerAuthentication() { return AuthType.fromXML(getString(Keys.OutgoingMailServerAuthentication)); }
	/**
	 * Expects the same EmailAuth-prefixed form as setIncomingMailServerAuthentication.
	 */
	public void setOutgoingMailServerAuthentication(String outgoingServerAuth) { put(Keys.OutgoingMailServerAuthentication, outgoingServerAuth); }

	public String getOutgoingMailServerHostName() { return getString(Keys.OutgoingMailServerHostName); }
	public void setOutgoingMailServerHostName(String outgoingServerHostname) { put(Keys.OutgoingMailServerHostName, outgoingServerHostname); }

	public int getOutgoingMailServerPortNumber() { return getInt(Keys.OutgoingMailServerPortNumber); }
	public void setOutgoingMailServerPortNumber(int outgoingPort){ put(Keys.OutgoingMailServerPortNumber, outgoingPort); }
	

	public boolean getOutgoingMailServerUseSSL() { return getBoolean(Keys.OutgoingMailServerUseSSL); }
	public void setOutgoingMailServerUseSSL(boolean useSSL) { put(Keys.OutgoingMailServerUseSSL, useSSL); }

	public String getOutgoingMailServerUsername() { return getString(Keys.OutgoingMailServerUsername); }
	public void setOutgoingMailServerUsername(String username) { put(Keys.OutgoingMailServerUsername, username); }

	public String getOutgoingPassword() { return getString(Keys.OutgoingPassword); }
	public void setOutgoingPassword(String password) { put(Keys.OutgoingPassword, password); }
	public void removeOutgoingPassword() { remove(Keys.OutgoingPassword);	}

	public boolean getOutgoingPasswordSameAsIncomingPassword() {return getBoolean(Keys.OutgoingPasswordSameAsIncomingPassword); }

	public void setOutgoingPasswordSameAsIncomingPassword(boolean same) { put(Keys.OutgoingPasswordSameAsIncomingPassword, same); }

	public boolean getPreventAppSheet() { return getBoolean(Keys.PreventAppSheet); }
	public void setPreventAppSheet(boolean prevent) { put(Keys.PreventAppSheet, prevent); }

	public boolean getPreventMove() { return getBoolean(Keys.PreventMove); }
	public void setPreventMove(boolean prevent) { put(Keys.PreventMove, prevent); }
	
	public boolean getSMIMEEnabled() { return getBoolean(Keys.SMIMEEnabled); }
	public void setSMIMEEnabled(boolean smime){ put(Keys.SMIMEEnabled, smime); }
	
	/**
	 * Passing null to the S/MIME UUID setters removes the key, the same as the matching remove
	 * method.
	 */
	public String getSMIMEEncryptionCertificateUUID(){ return getString(Keys.SMIMEEncryptionCertificateUUID); }
	public void setSMIMEEncryptionCertificateUUID(String uuid){ put(Keys.SMIMEEncryptionCertificateUUID, uuid); }
	public void removeSMIMEEncryptionCertificateUUID() { remove(Keys.SMIMEEncryptionCertificateUUID); }

	public String getSMIMESigningCertificateUUID(){	return getString(Keys.SMIMESigningCertificateUUID); }
	public void setSMIMESigningCertificateUUID(String uuid) { put(Keys.SMIMESigningCertificateUUID, uuid); }
	public void removeSMIMESigningCertificateUUID() { remove(Keys.SMIMESigningCertificateUUID); }

	/**
	 * Constant names are written verbatim as dictionary keys, so spelling and case must match the
	 * keys the profile expects.
	 */
	public enum Keys {
			EmailAccountDescription,
			EmailAccountName,
			EmailAccountType,
			EmailAddress,
			IncomingMailServerAuthentication,
			IncomingMailServerHostName,
			IncomingMailServerIMAPPathPrefix,
			IncomingMailServerPortNumber,
			IncomingMailServerUseSSL,
			IncomingMailServerUsername,
			IncomingPassword,
			OutgoingMailServerAuthentication,
			OutgoingMailServerHostName,
			OutgoingMailServerPortNumber,
			OutgoingMailServerUseSSL,
			OutgoingMailServerUsername,
			OutgoingPassword,
			OutgoingPasswordSameAsIncomingPassword,
			PreventAppSheet,
			PreventMove,
			SMIMEEnabled,
			SMIMEEncryptionCertificateUUID,
			SMIMESigningCertificateUUID,
	}

	public enum AuthType {
		None,
		Password,
		CRAMMD5,
		NTLM,
		HTTPMD5;
		/**
		 * Prefixes the constant name, e.g. CRAMMD5 becomes "EmailAuthCRAMMD5".
		 */
		public String getXML(){ return "EmailAuth"+name(); }
		public static AuthType fromXML(String xml) { 
			// For "EmailAuthCRAMMD5" the prefix check passes and substring(9) strips the
			// nine-character "EmailAuth", leaving "CRAMMD5". A null argument throws
			// NullPointerException here.
			if (!xml.startsWith("EmailAuth")) 
				throw new RuntimeException("Invalid ServerAuthenticationType:"+xml);
			// An unknown suffix makes valueOf throw IllegalArgumentException; the match is
			// case-sensitive.
			return AuthType.valueOf(xml.substring(9)); 
		}
	}


	public enum AccountType {
		IMAP,
		POP;
		/**
		 * Unlike AuthType, the stored form is matched against two fixed strings rather than parsed
		 * by prefix.
		 */
		public String getXML(){ return "EmailType"+name(); }
		public static AccountType fromXML(String xml) { 
			// Comparison is exact and case-sensitive; a null argument throws NullPointerException
			// from equals.
			if (xml.equals("EmailTypeIMAP")) return IMAP;
			else if (xml.equals("EmailTypePOP")) return POP;
			else throw new RuntimeException("Invalid EmailAccountType:"+xml);
		}
	}

}
