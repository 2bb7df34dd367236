/*
 * Turns a key of type K into a string through hash.
 */
package com.fentelor.mobile.util;

public interface Hasher<K> {
    public String hash(K key) ;
}
