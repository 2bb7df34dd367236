/*
 * Wraps a string-keyed map, forwarding every Map method to it, and adds getters that turn a stored
 * value into a String, int, long or nested FlexiMap. The optional getters fall back to a default
 * only when the key is absent. The numeric getters build on the string getters, which turn any
 * value, null included, into text by concatenation before parsing.
 */
package com.fentelor.mobile.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * String-keyed map with typed and optional accessors.
 */
public class FlexiMap implements Map<String, Object> {

    /**
     * Takes alternating keys and values, so init needs an even length; each key goes in by its
     * toString, so create("a", 1, "b", 2) holds a=1 and b=2.
     */
    public static FlexiMap create(Object... init) {
        FlexiMap map = new FlexiMap();
        for (int i = 0; i < init.length; i+=2) {
            map.put(init[i].toString(), init[i+1]);
        }
        return map;
    }

    protected final Map<String, Object> source;

    /**
     * Keeps the given map itself rather than a copy, so writes through either reference show in
     * both.
     */
    public FlexiMap(final Map<String, ? extends Object> source) {
        this.source = (Map<String, Object>)source;
    }

    public FlexiMap() {
        this.source = new HashMap<String, Object>();
    }

    /**
     * Delegates to {@link #get(String)}.
     *
     * @return The contents of the Map associated for the key
     */
    public Object get(Object key) {
        return get((String) key);
    }

    public Object put(String key, Object value) {
        return source.put(key, value);
    }

    public Object remove(Object key) {
        return source.remove(key);
    }

    public void putAll(Map<? extends String, ? extends Object> map) {
        source.putAll(map);
    }

    public Set<Entry<String, Object>> entrySet() {
        return source.entrySet();
    }

    public Collection<Object> values() {
        return source.values();
    }

    public Set<String> keySet() {
        return source.keySet();
    }

    public void clear() {
        source.clear();
    }

    public boolean containsValue(Object value) {
        return source.containsValue(value);
    }

    public boolean containsKey(Object key) {
        return source.containsKey(key);
    }

    public boolean isEmpty() {
        return source.isEmpty();
    }

    public int size() {
        return source.size();
    }

    /**
     * Concatenation turns an absent key or a null value into the text "null".
     */
    public String getString(String key) { return "" + get(key); }

    public String getOptString(String key, String def) { return "" + getOpt(key, def); }

    /**
     * Parses the string form, so a missing key parses "null" and fails; any parse failure is
     * rethrown wrapped in a RuntimeException.
     */
    public int getInt(String key) {
        String value = getString(key);
        try {
            return Integer.parseInt(value);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The default travels as text and is parsed back: with no key n, getOptInt("n", 5) parses "5"
     * and returns 5, while a key present with a null value parses "null" and throws.
     */
    public int getOptInt(String key, int _def) {
        String def = ""+_def;
        String value = ""+getOptString(key, def);
        try {
            return Integer.parseInt(value);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getLong(String key) {
        String value = getString(key);
        try {
            return Long.parseLong(value);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getOptLong(String key, long _def) {
        String def = ""+_def;
        String value = ""+getOptString(key, def);
        try {
            return Long.parseLong(value);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Casts the stored value to a Map and wraps it without copying, so edits through the result
     * change the nested map.
     */
    public FlexiMap getMap(String key) {
        return new FlexiMap((Map<String, Object>)get(key));
    }

    public Object get(String key) {
        return source.get(key);
    }

    /**
     * Checks presence rather than null, so a key mapped to null returns null, not def.
     */
    public Object getOpt(String key, Object def) {
        if (containsKey(key)) return get(key);
        return def;
    }

    /**
     * Each value goes through getString, so null values become "null".
     */
    public Map<String, String> toStringMap() {
        Map<String,String> result = new HashMap<String,String>();
        for (String key : keySet())
            result.put(key, getString(key));
        return result;
    }
}
