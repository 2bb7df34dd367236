/*
 * Static helpers for hex, Base64 and signed or unsigned byte conversion, whole-file reads and
 * writes, $(name) template substitution, UUID generation, URL query building and command-line
 * parsing. The methods are independent except that getRandomUUID shares one random source and
 * buffer across calls; file, Base64 and OID errors are rethrown as RuntimeException.
 */
package com.fentelor.mobile.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class Util {

	private static final Logger logger = Logger.getInstance(Util.class);

	public final static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	static private final Random random = new Random(System.currentTimeMillis());
	/**
	 * Scratch buffer refilled on each getRandomUUID call; that method is synchronized so callers
	 * never share it mid-use.
	 */
	static private final byte[] randomBytes = new byte[128];

	/**
	 * Reads args as key, value pairs: createMap("a", 1, "b", 2) gives {a=1, b=2}; an odd count
	 * throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last
	 * value.
	 */
	public static <K, V> Map<K, V> createMap(Object... args) {

		Map<K, V> retval = new HashMap<K, V>();

		for (int ai = 0; ai < args.length; ai += 2) {
			retval.put((K) args[ai], (V) args[ai + 1]);
		}

		return retval;
	}

	/**
	 * When several keys share one value, only one of them survives as that value's key, chosen by
	 * the map's iteration order.
	 */
	public static <K, V> Map<V, K> inverseMap(Map<K, V> map) {
		Map<V, K> inverse = new HashMap<V, K>();

		for (K key : map.keySet()) {
			inverse.put(map.get(key), key);
		}

		return inverse;
	}

	public static String toHex(byte[] bytes) {

		char[] chars = new char[bytes.length * 2];

		for (int bi = 0; bi < bytes.length; bi++) {
			byte b = bytes[bi];
			// Masking before the shift keeps negative bytes in range: -85 (0xAB) gives 0xA0 >>> 4
			// = 10, 'A', then 0x0B, 'B'.
			chars[bi * 2] = hexChars[(b & 0xF0) >>> 4];
			chars[bi * 2 + 1] = hexChars[b & 0x0F];
		}

		return new String(chars);
	}

	/**
	 * Reads two characters per byte in either letter case; an odd-length string drops its last
	 * character, and "0aFF" gives {10, -1}.
	 */
	public static byte[] fromHex(String hexString) {

		byte[] retval = new byte[hexString.length() / 2];

		for (int i = 0; i < retval.length; i++) {
			retval[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}

		return retval;
	}

	public static String toBase64(byte[] data) {
		return Base64.encode(data);
	}

	public static byte[] fromBase64(String base64) {
		try {
			return Base64.decode(base64);
		} catch (Exception e) {
			logger.error(e, "Base64 error");
			throw new RuntimeException(e);
		}
	}

	public static void writeFile(String path, byte[] data) {

		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String readFile(String path) {
		// Decodes with the platform default charset.
		return new String(readFileBytes(path));
	}

	public static byte[] readFileBytes(String path) {

		try {
			FileInputStream fis = new FileInputStream(path);
			try {
				return IOUtils.toByteArray(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			logger.error(e, "Error reading '%s'", path);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces each $(name) with entries.get(name), or with nothing when the key is missing: "Hi
	 * $(who)!" with who=Bob gives "Hi Bob!". quoteReplacement keeps $ and \ in a value from being
	 * read as group references; errors are rethrown with the source, entries and partial output
	 * attached.
	 */
	public static String replaceMap(String source, Map<String, String> entries) {

		Matcher m;
		StringBuffer sb = new StringBuffer();

		try {
			m = Pattern.compile("\\$\\(([^)]+)\\)").matcher(source);

			while (m.find()) {
				String replacement = entries.get(m.group(1));

				if (replacement == null) {
					replacement = "";
				}

				m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			}

			m.appendTail(sb);

			return sb.toString();
		} catch (Throwable e) {
			throw new RuntimeException("Error doing map replacement: source='" + source + "'; " + "entries='" + entries
					+ "'; ret so far='" + sb.toString() + "'", e);
		}
	}

	/**
	 * Name-based UUID: the same name always gives the same UUID, from the name's bytes in the
	 * platform default charset.
	 */
	public static String getUUID(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes()).toString();
	}

	/**
	 * Hashes 128 fresh random bytes into a name-based UUID; synchronized because the Random and
	 * the byte buffer are shared static state.
	 */
	public static synchronized String getRandomUUID() {
		random.nextBytes(randomBytes);

		return UUID.nameUUIDFromBytes(randomBytes).toString();
	}

	/**
	 * Derives the UUID from the DER encoding of the OID, so the same OID string always yields the
	 * same UUID; a malformed OID surfaces as a RuntimeException.
	 */
	public static String getUUIDFromOID(String OID) {
		try {
			DERObjectIdentifier oid = new DERObjectIdentifier(OID);

			return UUID.nameUUIDFromBytes(oid.getEncoded()).toString();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Skips null or empty keys and values, URL-encodes values but not keys, and joins pairs with &
	 * in the map's iteration order: {a=1, b=""} gives "a=1", and a map with no usable pair gives
	 * "".
	 */
	public static String getQueryString(Map<String, String> map) {

		StringBuilder query = null;

		for (String key : map.keySet()) {

			if (key == null || key.length() == 0) {
				continue;
			}

			String value = map.get(key);

			if (value == null || value.length() == 0) {
				continue;
			}

			value = HTTP.encodeURIComponent(value);

			if (query == null) {
				query = new StringBuilder();
				query.append(key + "=" + value);
			} else {
				query.append("&" + key + "=" + value);
			}
		}

		return query == null ? "" : query.toString();
	}

	/**
	 * Flags start with "-"; a flag takes the next argument as its value unless that one starts
	 * with "-" or none remains. For example -v -f x y maps v to null and f to x, and y goes to the
	 * list under __ORPHANS__.
	 */
	public static FlexiMap parseArgs(String[] args) {

		FlexiMap retval = new FlexiMap();

		Collection<String> orphans = new LinkedList<String>();

		retval.put("__ORPHANS__", orphans);

		for (int ai = 0; ai < args.length; ai++) {

			String arg = args[ai];

			if (!arg.startsWith("-")) {
				orphans.add(arg);
				continue;
			}

			arg = arg.substring(1);

			String value = null;

			if ((ai + 1) < args.length) {

				String nextArg = args[ai + 1];

				if (!nextArg.startsWith("-")) {
					value = nextArg;
					ai++;
				}
			}

			retval.put(arg, value);
		}

		return retval;
	}

	/**
	 * Maps 0 to 255 onto a byte: 200 gives -56 and 127 stays 127; unsigned reverses it, so
	 * unsigned((byte) -56) is 200.
	 */
	public static byte signed(int n) {
		if (n < 128) {
			return (byte) n;
		}

		return (byte) (n - 256);
	}

	public static int unsigned(byte b) {
		return b & 0xFF;
	}
}
