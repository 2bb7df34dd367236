/*
 * Wraps a JSON object of per-payload settings and exposes typed accessors over it. The JSON comes
 * either from a raw string or from the string stored under PAYLOAD_METADATA_KEY in a payload's
 * contents. The Field enum maps each known setting to its JSON key, and the typed getters read
 * through get and getString, so values are taken as text and converted afterwards. Bad JSON and
 * missing metadata are reported as RuntimeException.
 */
package com.rentevo.android.pkiclient.application;

import com.lanretro.android.common.Logger;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.util.KeyPair;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadMetaData {
	/**
	 * Each constant carries the JSON key it reads and writes, so changing a key string changes
	 * which entry existing metadata is read from.
	 */
	public enum Field {
		RENEWAL_WINDOW("renewalWindow"),
		PROFILE_NAME("profileName"),
		POST_PROCESSING_CONFIG("postProcessingConfiguration"),
		POST_PROCESSING_CODE("postProcessingCode"),
		ALIAS("alias"),
		SESSION_CERT("sessionCert")
		;
		
		protected String key;
		Field(String key) { this.key = key; }
		public String getKey() { return key; }
	}
	
	private static final Logger logger = Logger.getInstance(PayloadMetaData.class);

	public static final String PAYLOAD_METADATA_KEY = "MetaDataForSymantecClient";

	protected JSONObject json;
	
	protected void init(String data) {
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			logger.error(e, "MetaData is not valid JSON");
			throw new RuntimeException("Invalid JSON", e);
		}
	}
		
	public PayloadMetaData(String data) {
		init(data);
	}

	/**
	 * Throws RuntimeException when the payload has no metadata entry, so a constructed instance
	 * always holds parsed JSON.
	 */
	public PayloadMetaData(Payload payload) {
		if (!payload.getContents().containsKey(PAYLOAD_METADATA_KEY)) {
			logger.error("User Certificate Payload has no " + PAYLOAD_METADATA_KEY + ".");
			throw new RuntimeException("No MetaData");
		}
		
		logger.trace("Using metadata from certificate payload");
		init(payload.getContents().getString(PAYLOAD_METADATA_KEY));
	}

	public Object rawGet(String key) { return json.opt(key); }
	public Object get(Field f) { return json.opt(f.getKey()); }

	public void rawPut(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void put(Field f, Object value) {
		try {
			json.put(f.getKey(), value);
		} catch (JSONException e) {
			logger.error(e, "Unexpected JSONException");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any stored value is turned into text by concatenation, so a number 30 comes back as "30" and
	 * a boolean true as "true". An absent key yields null.
	 */
	public String getString(Field f) {
		Object result = get(f);
		if (result == null) return null;
		return result+"";
	}

	/**
	 * Parses the text form from getString, so a stored 30 and a stored "30" both give 30.
	 */
	public int getInt(Field f) {
		return Integer.parseInt(getString(f));
	}

	public boolean rawContains(String key) {
		return json.has(key);
	}
	
	public boolean contains(Field f) {
		return json.has(f.getKey());
	}
	
	public int getRenewalWindow() {
		return getInt(Field.RENEWAL_WINDOW);
	}

	public String getProfileName() {
		return getString(Field.PROFILE_NAME);
	}

	public String getPostProcessingConfig() {
		return getString(Field.POST_PROCESSING_CONFIG);
	}

	public String getPostProcessingCode() {
		return getString(Field.POST_PROCESSING_CODE);
	}
	
	/**
	 * Enabled only when the entry exists and its text equals "true" in any case. For example, a
	 * JSON true or "TRUE" enables it, while "yes" does not.
	 */
	public boolean isPostProcessingEnabled() {
		if (!contains(Field.POST_PROCESSING_CONFIG)) return false;
		return getString(Field.POST_PROCESSING_CONFIG).equalsIgnoreCase("true");
	}
	
	/**
	 * Falls back to the profile name when no explicit alias is stored.
	 */
	public String getAlias() {
		if (contains(Field.ALIAS)) return getString(Field.ALIAS);
		return getString(Field.PROFILE_NAME);
	}

	/**
	 * The session certificate is a nested JSON object. Its "data" entry holds Base64-encoded
	 * PKCS12 bytes, and its "password" entry unlocks them.
	 */
	public byte[] getSessionCertData() {
		JSONObject cert = (JSONObject)get(Field.SESSION_CERT);
		if (cert == null) return null;
		
		if (!cert.has("data")) return null;
		return Base64.decode(cert.optString("data"));
	}
	
	public String getSessionCertPassword() {
		JSONObject cert = (JSONObject)get(Field.SESSION_CERT);
		if (cert == null) return null;
		
		return cert.optString("password");
	}
	
	/**
	 * Returns null when the nested object or its data entry is absent. Otherwise it opens the
	 * decoded PKCS12 bytes with the stored password.
	 */
	public KeyPair getSessionCert() {
		byte[] data = getSessionCertData();
		if (data == null) return null;
		
		String password = getSessionCertPassword();
		if (password == null) return null;
		
		return KeyPair.fromPKCS12(data, password);
	}
	
	/**
	 * Serialises a reparsed copy with the session certificate removed. The text form therefore
	 * omits the PKCS12 data and password, while the live object keeps them.
	 */
	public String toString() {
		try {
			JSONObject clone = new JSONObject(json.toString());
			clone.remove(Field.SESSION_CERT.getKey());
			return clone.toString();
		} catch (JSONException e) {
			logger.error(e, "Unexpected JSONException");
			throw new RuntimeException(e);
		}
	}
}
