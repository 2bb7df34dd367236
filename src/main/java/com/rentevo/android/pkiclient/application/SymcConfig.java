/*
 * Holds an enrollment URL in a JSON object under the "url" key. It is built from raw bytes, a
 * URI's contents or a plain string, and written back with encode. Both byte conversions use the
 * platform default charset, so encode output parses back through the byte constructor.
 */
package com.rentevo.android.pkiclient.application;

import android.net.Uri;

import com.lanretro.android.common.Logger;
import com.lanretro.android.common.UriUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class SymcConfig {
	private static final Logger logger = Logger.getInstance(SymcConfig.class);

	public static final String KEY_ENROLL_URL = "url";

	protected final JSONObject contents;

	/**
	 * Throws RuntimeException when the bytes are not a JSON object or have no "url" entry.
	 */
	public SymcConfig(byte[] data) {
		String dataString = new String(data);
		try {
			contents = new JSONObject(dataString);
		} catch (JSONException e) {
			throw new RuntimeException("Invalid data");
		}

		if (!contents.has(KEY_ENROLL_URL)) {
			throw new RuntimeException("Missing required field");
		}
	}

	public SymcConfig(String enrollUrl) {
		contents = new JSONObject();
		setEnrollURL(enrollUrl);
	}

	public String getEnrollURL() {
		try {
			return contents.getString(KEY_ENROLL_URL);
		} catch (JSONException e) {
			logger.error(e, "Error getting URL from %s", KEY_ENROLL_URL);
			throw new RuntimeException("Missing required field");
		}
	}

	public void setEnrollURL(String url) {
		try {
			contents.put(KEY_ENROLL_URL, url);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] encode() {
		String data = contents.toString();
		return data.getBytes();
	}

	/**
	 * Reads the whole URI content through UriUtil and parses it with the byte constructor's
	 * checks.
	 */
	public static SymcConfig readFrom(Uri url) {
		byte[] data = UriUtil.read(url);
		return new SymcConfig(data);
	}
}
