/*
 * Multiplies data by a key as big-endian two's-complement integers and divides by the key to
 * reverse it, with helpers for random bytes and hex dumps. main prints twenty round trips, the
 * first with fixed strings and the rest with random data and keys.
 */
package com.lanretro.android.common;

import java.math.BigInteger;
import java.util.Arrays;

class Fuzz {
	
	public static byte[] fuzz(byte[] data, byte[] key) {
		BigInteger iData = new BigInteger(data);
		BigInteger iKey = new BigInteger(key);
		return iData.multiply(iKey).toByteArray();
	}
	
	public static byte[] deFuzz(byte[] data, byte[] key) {
		BigInteger iData = new BigInteger(data);
		BigInteger iKey = new BigInteger(key);
		return iData.divide(iKey).toByteArray();
	}
	
	/**
	 * Returns mn up to mx - 1; mx itself is never reached.
	 */
	public static int rint(int mn, int mx) {
		return (int) (Math.random() * (mx - mn)) + mn;
	}	
	
	public static byte[] random(int mn, int mx) {
		int len = rint(mn, mx);
		byte[] res = new byte[len];
		for (int i = 0; i < len; i++) {
			// Gives bytes from -128 to 126, because rint excludes 127.
			res[i] = (byte) rint(-128, 127);
		}
		return res;
	}
	
	public static String toHex(byte[] data) {
		// Three characters per byte, two hex digits and a space; for example, {10, -1} gives "0a
		// ff ".
		char[] chars = new char[data.length * 3];
		for (int i = 0; i < data.length; i++) {
			int amt = data[i] & 0xff;
			chars[3 * i + 0] = "0123456789abcdef".charAt((amt >> 4) & 0xf);
			chars[3 * i + 1] = "0123456789abcdef".charAt((amt >> 0) & 0xf);
			chars[3 * i + 2] = ' ';
		}
		return new String(chars);
	}
	
	public static void main(String argv[]) {
		byte[] input = "This is the input, it will be fuzzed".getBytes();
		byte[] key = "thekey!!".getBytes();
		
		for (int i = 0; i < 20; i++) {
			
			byte[] fuzzed = fuzz(input, key);
			
			System.out.println("input=\t" + toHex(input));
			System.out.println("key=\t" + toHex(key));
			System.out.println("fuzzed=\t" + toHex(fuzzed));
			
			byte[] deFuzzed = deFuzz(fuzzed, key);
			System.out.println("deFuzzed=\t" + toHex(deFuzzed));
			System.out.println("OK = " + Arrays.equals(input, deFuzzed));
			
			input = random(24, 128);
			// The key length runs from 8 up to one less than the input length.
			key = random(8, input.length);
		}						

		
	}
	
};
