/*
 * A map that identifies keys by a string from a pluggable hasher instead of by equals. Two
 * HashMaps keyed by that string hold the key and the value, and every change updates both. Keys
 * that give the same string count as one key, so put replaces the earlier key and value. For
 * example, the default hasher turns a hashCode of 42 into "42", so two unequal keys with hashCode
 * 42 share one slot. Entries stored before setHasher stay under their old strings and are looked
 * up with the new hasher.
 */
package com.fentelor.mobile.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapWithHasher<K, V> extends AbstractMap<K, V> {
	/**
	 * setValue returns the value passed in, and setKey the key passed in.
	 */
	public static class Entry<K, V> implements Map.Entry<K, V> {
		K key;
		V value;

		public Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public V setValue(V value) {
			this.value = value;
			return value;
		}

		public K setKey(K key) {
			this.key = key;
			return key;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

	}

	public void setHasher(Hasher<K> hasher) {
		this.hasher = hasher;
	}

	protected Hasher<K> hasher = new Hasher<K>() {
		public String hash(K object) {
			return "" + object.hashCode();
		}
	};
	protected HashMap<String, K> keys = new HashMap<String, K>();
	protected HashMap<String, V> values = new HashMap<String, V>();

	@Override
	public V remove(Object key) {
		try {
			// The cast is unchecked, so a key of the wrong type or a null key reaches the hasher.
			// If the hasher throws, the exception is swallowed and null is returned; the default
			// hasher throws on null.
			String strHash = hasher.hash((K) key);
			keys.remove(strHash);
			return this.values.remove(strHash);
		} catch (Exception e) {
			// Key could not be hashed
		}
		return null;
	}

	@Override
	public V put(K key, V value) {
		// Unlike remove, get and containsKey, put does not catch hasher exceptions, so a null key
		// with the default hasher throws here.
		String strHash = hasher.hash(key);
		// The returned previous value is looked up by hash string, so it may belong to a different
		// but colliding key.
		V before = values.get(strHash);
		keys.put(strHash, key);
		values.put(strHash, value);
		return before;
	}

	@Override
	public V get(Object key) {
		try {
			String strHash = hasher.hash((K) key);
			return values.get(strHash);
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public boolean containsKey(Object key) {
		try {
			return this.values.containsKey(hasher.hash((K)key));
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// A view of the map: removing through it, its iterator or clear() removes from the map.
		// Setting an entry's value does not reach the map.
		return new AbstractSet<java.util.Map.Entry<K, V>>() {
			public int size() {
				return keys.size();
			}

			public Iterator<java.util.Map.Entry<K, V>> iterator() {
				final Iterator<String> strHashes = keys.keySet().iterator();
				return new Iterator<java.util.Map.Entry<K, V>>() {
					String strHash;

					public boolean hasNext() {
						return strHashes.hasNext();
					}

					public java.util.Map.Entry<K, V> next() {
						strHash = strHashes.next();
						return new Entry<K, V>(keys.get(strHash), values.get(strHash));
					}

					// Removes by the hash string of the entry last returned by next, keeping keys
					// and values in step.
					public void remove() {
						strHashes.remove();
						values.remove(strHash);
					}
				};
			}
		};
	}

}
