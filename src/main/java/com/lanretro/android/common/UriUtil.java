/*
 * Reads everything behind a Uri into a byte array, choosing the source by scheme. File Uris are
 * read from the local path, and http or https Uris are fetched through an HTTP object. That object
 * is either passed in or a shared default that is created on first use and can be replaced with
 * setHTTP. Each read failure is logged and rethrown as a RuntimeException.
 */
package com.lanretro.android.common;

import android.net.Uri;

import com.fentelor.mobile.util.HTTP;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class UriUtil {

	private static final Logger _myUriLogger = Logger.getInstance(UriUtil.class);

	public static byte[] readFile(Uri uri) {
		String path = uri.getPath();
		_myUriLogger.trace("Reading URL from file '%s'...", path);
		FileInputStream fis = null;
		try {
			// Only the Uri's path is used, so any query or fragment on a file Uri has no effect on
			// which file is opened.
			fis = new FileInputStream(path);
			return IOUtils.toByteArray(fis);
		} catch (Exception e) {
			_myUriLogger.error(e, "Error getting new URL from file '%s'", path);
			throw new RuntimeException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					_myUriLogger.warning("Error closing %s: %s", path, e.toString());
				}
			}
		}
	}

	private static HTTP _myDefaultHTTPObject = null;

	private static HTTP getDefaultHTTP() {
		// The default is built here only when setHTTP has not already supplied one.
		if (null == _myDefaultHTTPObject) {
			_myDefaultHTTPObject = new HTTP();
		}
		return _myDefaultHTTPObject;
	}

	public static void setHTTP(HTTP http) {
		_myDefaultHTTPObject = http;	
	}

	public static byte[] readHTTP(HTTP http, Uri uri) {
		if (null == http) {
			http = getDefaultHTTP();
		}
		String uriString = uri.toString();
		try {
			return http.getBytes(uriString);
		} catch (Exception e) {
			_myUriLogger.error(e, "Error fetching data from %s", uriString);
			throw new RuntimeException("Invalid access");
		}		
	}
	
	public static byte[] readHTTP(Uri uri) {
		// A still-null default is resolved inside readHTTP through getDefaultHTTP.
		return readHTTP(_myDefaultHTTPObject, uri);
	}

	public static byte[] read(Uri uri) {
		String scheme = uri.getScheme();
		// Scheme comparison is exact, so only the lowercase names file, http and https reach a
		// reader.
		if (scheme.equals("file")) {
			return readFile(uri);
		} else if (scheme.equals("http") ||	scheme.equals("https")) {
			return readHTTP(uri);	
		} else {
			_myUriLogger.error("Unknown scheme '%s'", scheme);
			throw new RuntimeException("Unsupported scheme '" + scheme + "'");
		}
	}
	
}
