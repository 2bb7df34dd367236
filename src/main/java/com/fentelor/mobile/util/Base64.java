package com.fentelor.mobile.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utilities for dealing with base 64 encoded strings.
 * 
 */
public class Base64 {

	/**
	 * Index 64 of this string is the padding '=', which decode treats as end of data.
	 */
	public static final String base64String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	public static final char[] base64Digits = base64String.toCharArray();
	public static final byte[] base64Values = getBase64Values();

	/*
	 * Build the reverse lookup table from character to digit value; characters
	 * that are not base64 digits map to -1.
	 */
	public static byte[] getBase64Values()
	{
		// Sized to cover every digit; the highest, 'z', is 122. Characters at or past 125 are
		// rejected by the length check in decode.
		byte[] tmp = new byte[125];
		Arrays.fill(tmp, (byte) -1);
		for (int i = 0; i < base64Digits.length; i++)
		{
			tmp[((byte)base64Digits[i])] = (byte)i;
		}
		return tmp;
	}

    private static ByteArrayOutputStream getBAOS(int length) {
        return new ByteArrayOutputStream(length);
    }

    private static void releaseBAOS(ByteArrayOutputStream arrayOutputStream) {
        try {
            arrayOutputStream.close();
        } catch (IOException e) {
        }
    }

    private static StringBuffer getStringBuffer(int length) {
        return new StringBuffer(length);
    }

    private static void releaseStringBuffer(StringBuffer buffer) {
    }

	/*
	 * Decode the given base64 encoded string and return the binary array.
	 */
	public static byte[] decode(String base64String) {
        // Each character carries 6 bits, so n characters give at most n*6/8 bytes: 8 characters
        // give 6, plus 3 spare.
        ByteArrayOutputStream baos = getBAOS(base64String.length() * 6 / 8 + 3);
		int buffer = 0, bufferLength = 0;
		for (int i = 0; i < base64String.length(); i++)
		{
			char next = base64String.charAt(i);
			// Line breaks, spaces and other non-digit characters are skipped rather than rejected.
			if (next >= base64Values.length || base64Values[next] < 0) {
				continue;
			}
			// The padding character ends the data
			if (base64Values[next] >= 64) {
				break;
			}
			// Older bits shift off the top unused. bufferLength is below 8 after each write, so
			// only the low 13 bits are ever read.
			buffer = (buffer << 6) | base64Values[next];
			bufferLength += 6;
			if (bufferLength >= 8) {
				baos.write((buffer >> (bufferLength - 8)) & 0xff);
				bufferLength -= 8;
			}
		}
        byte[] ret = baos.toByteArray();
        releaseBAOS(baos);
		return ret;
	}

	int MAX_LINE_LENGTH = 72;

	/*
	 * Encode the given binary array as a base64 string. Line breaks are
	 * inserted every 72 characters unless lineBreaks is true.
	 */
	public static String encode(byte[] buffer, boolean lineBreaks) {
        StringBuffer result = getStringBuffer(7000);
		int remainingBits = 0;
		int x = 0;
		int lineLength = 0;
		for (int i = 0; i < buffer.length; i++) {
			// As in decode, remainingBits is below 6 after each pass, so only the low 13 bits of x
			// matter.
			x = (x << 8) | (buffer[i] & 0xff);
			remainingBits += 8;
			while (remainingBits >= 6) {
				result.append(base64Digits[(x >> (remainingBits - 6)) & 0x3f]);
				remainingBits -= 6;
				if (++lineLength >= 72) {
					// A CRLF is inserted only when lineBreaks is false; true gives one unbroken
					// line.
					if (!lineBreaks) {
						result.append("\r\n");
					}
					lineLength = 0;
				}
			}
		}
		if (remainingBits > 0) {
			// The 2 or 4 leftover bits are padded with zero bits on the right. One input byte
			// leaves 2 bits, shifted left by 4.
			result.append(base64Digits[(x << (6 - remainingBits)) & 0x3f]);
			lineLength++;
		}
		// Lines reset at 72, a multiple of 4, so lineLength % 4 still equals the total digit count
		// % 4. One byte gives 2 digits, so "==" follows.
		switch (lineLength % 4) {
		case 1:
			result.append("===");
			break;
		case 2:
			result.append("==");
			break;
		case 3:
			result.append("=");
			break;
		}
        String ret = result.toString();
        releaseStringBuffer(result);
        return ret;
	}

	/*
	 * Encode using default line behavior.
	 */
	public static String encode(byte[] buffer) {
		return encode(buffer, false);
	}

	static final byte[] TEST_DATA = new byte[] { 1, 2, 3, 0, 0, 0, -1, -1, -1, -1 };

	/*
	 * Read the entirety of the given file, and treat it as binary data.
	 */
	public static byte[] readBinaryContent(File file) throws IOException {
		byte[] content = new byte[(int) file.length()];
		BufferedInputStream input = new BufferedInputStream(new FileInputStream(
				file));
		try {
			input.read(content);
		} finally {
			input.close();
		}
		return content;
	}

	/*
	 * Read the entirety of the file with the given name, and treat it as
	 * binary data.
	 */
	public static byte[] readBinaryContent(String fileName) throws IOException {
		return readBinaryContent(new File(fileName));
	}

}
