/*
 * A set that decides identity by a string key from a pluggable Hasher rather than by equals:
 * elements live in a HashMap under that key, so two elements with the same key count as one.
 */
package com.fentelor.mobile.util;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;

public class SetWithHasher<T> extends AbstractSet<T> {

	Hasher<T> hasher = new Hasher<T>() {
		public String hash(T x) {
			return x.hashCode() + "";
		}
	};

	HashMap<String, T> set = new HashMap<String, T>();

	/**
	 * Entries already stored keep keys from the previous hasher, so set it before adding.
	 */
	public void setHasher(Hasher<T> hasher) {
		this.hasher = hasher;
	}

	public boolean add(T x) {
		// An element whose key is already present replaces the stored one and returns false; with
		// the default hasher a null element throws NullPointerException.
		return set.put(hasher.hash(x), x) == null;
	}

	public int size() {
		return set.size();
	}

	public Iterator<T> iterator() {
		return set.values().iterator();
	}

	public boolean contains(Object obj) {
		try {
			// Any exception from the hasher, such as a null argument with the default one, is
			// reported as absent instead of thrown.
			return set.containsKey(hasher.hash((T) obj));
		} catch (Exception e) {
			return false;
		}
	}

	public boolean remove(Object obj) {

		try {
			return set.remove(hasher.hash((T) obj)) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
