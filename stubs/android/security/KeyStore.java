package android.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's key store (android.security.KeyStore, which SDK 35 no longer has):
 * an in-memory map shared by every instance, with the members KeyStoreAccess reaches by
 * reflection. Error codes follow KeyStoreAccess: 1 no error, 7 key not found.
 */
public class KeyStore {

    public static final int NO_ERROR = 1;
    public static final int KEY_NOT_FOUND = 7;

    /** Ordinals as KeyStoreAccess.stateRaw reads them: LOCKED is 2, UNINITIALIZED is 3. */
    public enum State { UNLOCKED, UNUSED, LOCKED, UNINITIALIZED }

    private static final KeyStore INSTANCE = new KeyStore();

    private final Map<String, byte[]> entries = new TreeMap<String, byte[]>();
    private int lastError = NO_ERROR;

    public static KeyStore getInstance() {
        return INSTANCE;
    }

    public synchronized State state() {
        return State.UNLOCKED;
    }

    public synchronized byte[] get(String key) {
        byte[] value = entries.get(key);
        lastError = value == null ? KEY_NOT_FOUND : NO_ERROR;
        return value == null ? null : value.clone();
    }

    public synchronized boolean put(String key, byte[] value) {
        entries.put(key, value.clone());
        lastError = NO_ERROR;
        return true;
    }

    public synchronized boolean delete(String key) {
        boolean found = entries.remove(key) != null;
        lastError = found ? NO_ERROR : KEY_NOT_FOUND;
        return found;
    }

    public synchronized boolean contains(String key) {
        boolean found = entries.containsKey(key);
        lastError = found ? NO_ERROR : KEY_NOT_FOUND;
        return found;
    }

    /** The names that start with prefix, with the prefix taken off. */
    public synchronized String[] saw(String prefix) {
        List<String> names = new ArrayList<String>();
        for (String key : entries.keySet()) {
            if (key.startsWith(prefix)) {
                names.add(key.substring(prefix.length()));
            }
        }
        lastError = NO_ERROR;
        return names.toArray(new String[names.size()]);
    }

    public synchronized int getLastError() {
        return lastError;
    }
}
