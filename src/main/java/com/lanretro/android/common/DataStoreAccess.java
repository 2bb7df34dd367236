/*
 * Stores typed values (bytes, strings, numbers, booleans and serialized objects) in a DataStore
 * whose class is loaded by name. Each put turns the value into bytes and passes them through
 * EncodingType.encode, which runs the default encoder and puts a one-byte tag in front. Each get
 * reads the bytes back, picks the decoder by that tag, strips the tag and parses the rest. Numbers
 * and booleans are stored as their decimal or "true"/"false" strings. One instance is created on
 * the first getInstance call and then returned to every caller.
 */
package com.lanretro.android.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Deprecated
public class DataStoreAccess {
	
	private static final Logger logger = Logger.getInstance(DataStoreAccess.class);
	
	/**
	 * Each constant owns its Encoder, and its ordinal is the tag byte written before the encoded
	 * data, so reordering or inserting constants changes how stored data is read back.
	 */
	private static enum EncodingType {
		NONE(new NoneEncoder()),
		FUZZED(new Fuzzer());
		
		private static final Map<EncodingType, Encoder> encoders = new HashMap<EncodingType, Encoder>();
		static {
			for (EncodingType et : EncodingType.values())
				encoders.put(et, et.encoder);
		}
		
		EncodingType(Encoder encoder) { this.encoder = encoder; }
		
		private Encoder encoder;
	
		public byte[] rawEncode(byte[] data) {
			return encoder.encode(data);
		}
		
		public byte[] rawDecode(byte[] data) {
			return encoder.decode(data);
		}
		
		// strips the encoding type tag and decodes the rest with that type
		public static byte[] decode(byte[] encoded) {
			// Example: stored bytes {1, ...} give tag 1, which is FUZZED, and FUZZED decodes the
			// remaining bytes. An empty array throws ArrayIndexOutOfBoundsException here.
			byte tag = encoded[0];
			encoded = Arrays.copyOfRange(encoded, 1, encoded.length);
			return EncodingType.fromByte(tag).rawDecode(encoded);
		}
		
		// encodes and tags the data
		public static byte[] encode(byte[] unencoded) {
			// Example: with FUZZED the result is the tag byte 1 followed by the fuzzed bytes, so
			// it is one byte longer than the encoder's output.
			EncodingType type = getDefaultEncodingType();
			unencoded = type.rawEncode(unencoded);
			byte[] result = new byte[1 + unencoded.length];
			result[0] = type.getTag();
			System.arraycopy(unencoded, 0, result, 1, unencoded.length);
			return result;
		}
		
		public static EncodingType getDefaultEncodingType() {
			return FUZZED;
		}

		// note that top 128 are mapped to negative byte tags
		public byte getTag() {
			// Ordinals 128 to 255 wrap to -128..-1, and fromByte's & 0xff restores them; for
			// example, ordinal 200 becomes byte -56 and maps back to 200.
			int res = this.ordinal();
			if (res < 128)
				return (byte) res;
			else
				return (byte) (res - 256);
		}
		
		public static EncodingType fromByte(byte b) {
			// The mask makes the tag unsigned so it can match an ordinal; a tag with no matching
			// constant is logged and thrown as UnsupportedEncodingException.
			int i = b & 0xff;
			for (EncodingType et : EncodingType.values())
				if (et.ordinal() == i)
					return et;
			logger.error("Unrecognized encoding type tag 0x%x", i);
			throw new UnsupportedEncodingException(b);
		}
		
	};
	
	private static interface Encoder {
		byte[] encode(byte[] unencoded);
		byte[] decode(byte[] encoded);
	};
	
	private static final class NoneEncoder implements Encoder {
		public byte[] encode(byte[] unencoded) {
			return unencoded;
		}
		public byte[] decode(byte[] encoded) {
			return encoded;
		}
	};
	
	
	/**
	 * Turns the data into an integer and multiplies it by a random large prime, then stores that
	 * prime times a small random prime in front of the product. decode finds the small prime by
	 * trial division, divides it out to get the large prime, and then divides the product by that.
	 * The static pool of small primes found while decoding is shared by all decode calls.
	 */
	private static final class Fuzzer implements Encoder {
		
		private static int rint(int mn, int mx) {
			// The result runs from mn up to mx - 1, because Math.random() is always below 1; for
			// example, rint(16, 20) gives 16 to 19.
			return (int) (Math.random() * (mx - mn)) + mn;
		}
		
		private static Random random = new Random();
		private static Collection<BigInteger> pool = new LinkedList<BigInteger>();
				
		private static BigInteger keyGen(int mn, int mx) {
			int bitLen = rint(mn, mx);
			return BigInteger.probablePrime(bitLen, random);
		}
		
		private static byte[] pad(byte[] data) {
			// padLen is 1..254, so the leading byte is never 0x00 or 0xFF. Those are the only
			// leading values BigInteger.toByteArray drops as redundant sign bytes, so leading zero
			// bytes of the data survive the round trip; unpad then discards this byte.
			int padLen = rint(1, 255);
			byte[] res = new byte[1 + data.length];
			res[0] = (byte) padLen;
			System.arraycopy(data, 0, res, 1, data.length);
			return res;
		}
		
		private static byte[] unpad(byte[] data) {
			return Arrays.copyOfRange(data, 1, data.length);
		}
		
		public byte[] encode(byte[] data) {
			
			// The data key has a bit length of 113 to 231.
			BigInteger key = keyGen(113, 232);
			
			data = pad(data);
			BigInteger num = new BigInteger(data);
			BigInteger trap = key;
			// Adds 11 before multiplying; decode subtracts the same 11 after dividing, so the
			// offset cancels out.
			num = num.add(BigInteger.TEN).add(BigInteger.ONE);
			num = num.multiply(trap);
			byte[] ed = num.toByteArray();
			
			// the stored key is the data key times a small prime
			BigInteger key2 = keyGen(16, 20);
			// The small factor has 16 to 19 bits, so the product has 128 to 250 bits, which
			// toByteArray writes as 17 to 32 bytes.
			key2 = key2.multiply(key);
			
			byte[] e2 = key2.toByteArray();
			
			// upper nibble holds the key length minus one (mod 16),
			// lower nibble is a random number from 0 to 15
			byte KEY_LEN = (byte) (rint(0, 15) + (((e2.length - 1) & 0xf) << 4));

			// Layout is [length byte][e2][ed], read back in that order by decode. Example: a
			// 20-byte e2 puts (19 & 0xf) = 3 in the upper nibble, and decode reads 3 + 17 = 20;
			// the 17..32 byte range fits the nibble exactly.
			byte[] res = new byte[1 + ed.length + e2.length];
			res[0] = intToByte(KEY_LEN);
			System.arraycopy(e2, 0, res, 1, e2.length);
			System.arraycopy(ed, 0, res, 1 + e2.length, ed.length);
			
			return res;
			
		}
		
		public byte[] decode(byte[] data) {
			// upper nibble of the first byte gives the key length, offset by 17
			int keyLen = ((data[0] & 0xff) >> 4) + 17;
			byte[] key = new byte[keyLen];
			System.arraycopy(data, 1, key, 0, keyLen);
			BigInteger iKey = new BigInteger(key);
			BigInteger two = new BigInteger(new byte[] {2});
			// find a cached prime that divides the key
			BigInteger p = null;
			// iKey's only prime factors are the small and the large prime, and the pool holds only
			// smallest divisors found below. So a cached value divides iKey only when it is this
			// key's small prime.
			for (BigInteger bi : pool) 
				if (iKey.divideAndRemainder(bi)[1].compareTo(BigInteger.ZERO) == 0) {
					p = bi;
					break;
				}
			if (p == null) {
				// search odd numbers for the smallest divisor of the key
				p = new BigInteger(new byte[] {3});
				// Odd trial divisors from 3 upward stop at the small prime, because it is shorter
				// than the data key; a 19-bit prime takes at most about 2^18 steps.
				while (iKey.divideAndRemainder(p)[1].compareTo(BigInteger.ZERO) != 0)
					p = p.add(two);
				pool.add(p);
			}
			iKey = iKey.divide(p);
			data = Arrays.copyOfRange(data, 1 + key.length, data.length);
			BigInteger d = new BigInteger(data);
			// The division is exact, because the product was built as (padded data + 11) × key.
			d = d.divide(iKey).subtract(BigInteger.TEN).subtract(BigInteger.ONE);
			byte[] bytes = d.toByteArray();
			bytes = unpad(bytes);
			return bytes;
		}
		
		private static byte intToByte(int i) {
			return (byte) (i < 128 ? i : i - 256);
		}
		
	};
	
	public static class UnsupportedEncodingException extends RuntimeException {
		byte tag;
		public UnsupportedEncodingException(byte tag) {
			this.tag = tag;
		}
		public String getMessage() {
			// Shows the tag as 0..255, not as a signed byte.
			return "Attempt to decode an unsupported tag " + "'" + (tag & 0xff) + "'";
		}
	}
	
	/**
	 * Loaded reflectively by createInstance, so the named class must implement DataStore and have
	 * an accessible no-argument constructor.
	 */
	private static String typeName = "com.lanretro.android.common.KeyStoreDataStore";
	
	private byte[] encode(byte[] unencoded) {
		return EncodingType.encode(unencoded);
	}
	
	private byte[] decode(byte[] maybeEncoded) {
		return EncodingType.decode(maybeEncoded);
	}
	
	private static DataStoreAccess instance = null;
	
	public static DataStoreAccess getInstance() {
		if (instance != null)
			return instance;
		else
			return instance = createInstance();
	}
	
	private static DataStoreAccess createInstance() {
		try {
			// A class that is not a DataStore fails this cast with ClassCastException, which none
			// of the catches below handles.
			DataStore ds = (DataStore) Class.forName(typeName).newInstance();
			return new DataStoreAccess(ds);			
		} catch (ClassNotFoundException e) {
			logger.error(e, "DataStoreAccess.typeName '" + typeName + "' doesn't exist");
			throw new Error(e);
		} catch (InstantiationException e) {
			// Wraps the cause from the constructor rather than the InstantiationException itself.
			logger.error(e.getCause(), "Error creating DataStore instance");
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			logger.error(e, "Access exception creating DataStore instance");
			throw new Error(e);
		}
	}
	
	private DataStore store;
	
	private DataStoreAccess(DataStore store) {
		this.store = store;
	}
	
	public byte[] getBytes(String key) {
		byte[] raw = this.store.get(key);
		return decode(raw);
	}
	
	public String getString(String key) {
		// Uses the platform default charset, as putString does, so strings round-trip on the same
		// device.
		return new String(getBytes(key));
	}
	
	public int getInteger(String key) {
		String raw = getString(key);
		return Integer.parseInt(raw);
	}
	
	public double getDouble(String key) {
		String raw = getString(key);
		return Double.parseDouble(raw);
	}
	
	public boolean getBoolean(String key) {
		String raw = getString(key);
		// Any value other than "false" (in any case) reads as true; for example, "no" gives true.
		return !raw.equalsIgnoreCase("false");
	}
	
	public Object getObject(String key) {
		// Expects the Java serialization stream written by putObject.
		byte[] data = getBytes(key);
		ByteArrayInputStream fis = new ByteArrayInputStream(data);
		ObjectInputStream ins = null;
		try {
			ins = new ObjectInputStream(fis);
			return ins.readObject();
		} catch (StreamCorruptedException e) {
			logger.error(e, "ObjectInputStream corrupted");
			throw new Error(e);
		} catch (IOException e) {
			logger.error(e, "IOException reading input");
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			logger.error(e, "Tried to read non-existent class from ObjectInputStream");
			throw new Error(e);
		} finally {
			if(ins != null){
				try {
					ins.close();
				} catch (IOException e) {
					logger.warning("Got an error closing ObjectInputStream: %s", e.toString());
				}
			}
			try {
				fis.close();
			} catch (IOException e) {
				logger.warning("Got an error closing ByteArrayInputStream: %s", e.toString());
			}
		}
	}

	public void putBytes(String key, byte[] rawData) {
		// Every put goes through here, so all stored values carry the default encoding's tag.
		this.store.put(key, encode(rawData));
	}
	
	public void putString(String key, String value) {
		putBytes(key, value.getBytes());
	}
	
	public void putInteger(String key, int value) {
		// Stored as a decimal string, which getInteger reads back with parseInt.
		putString(key, "" + value);
	}
	
	public void putDouble(String key, double value) {
		putString(key, "" + value);
	}
	
	public void putBoolean(String key, boolean value) {
		putString(key, "" + value);
	}
	
	public void putObject(String key, Object value) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objStream = null;
		try {
			objStream = new ObjectOutputStream(byteStream);
			objStream.writeObject(value);
			putBytes(key, byteStream.toByteArray());
		} catch (IOException e) {
			logger.error(e, "Error reading input");
			throw new RuntimeException(e);
		} finally {
			if(objStream != null){
				try{
					objStream.close();
				}catch (IOException e){
					logger.warning("Got an error closing ObjectOutputStream: %s", e.toString());
				}
			}
			try{
				byteStream.close();
			}catch(IOException e){
				logger.warning("Got an error closing ByteArrayOutputStream: %s", e.toString());
			}
		}
	}

	public boolean exists(String key) {
		return store.exists(key);
	}
	
	public void delete(String key) {
		store.delete(key);
	}
	
	public List<String> listKeys() {
		return this.store.list();
	}
	
};
