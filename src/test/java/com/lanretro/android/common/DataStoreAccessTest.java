/*
 * Robolectric tests for the device-key-store data store. Values of each supported type are written
 * through the DataStoreAccess singleton and must read back unchanged. The lower-level
 * KeyStoreDataStore is then used to check stored keys, deletion and the error for a missing key.
 */
package com.lanretro.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreAccessTest {

    @Test
    public void valuesOfEachTypeRoundTripThroughTheDeviceKeyStore() {
        DataStoreAccess access = DataStoreAccess.getInstance();
        byte[] bytes = { 0, -1, 127, -128, 42 };
        access.putBytes("test.bytes", bytes);
        access.putString("test.string", "hello, world");
        access.putInteger("test.int", -123456);
        access.putDouble("test.double", 3.25);
        access.putBoolean("test.boolean", false);
        // The object value is a list, which must come back equal to the list that was put in.
        access.putObject("test.object", Arrays.asList("a", "b"));

        assertArrayEquals(bytes, access.getBytes("test.bytes"));
        assertEquals("hello, world", access.getString("test.string"));
        assertEquals(-123456, access.getInteger("test.int"));
        assertEquals(3.25, access.getDouble("test.double"), 0);
        assertFalse(access.getBoolean("test.boolean"));
        assertEquals(Arrays.asList("a", "b"), access.getObject("test.object"));

        KeyStoreDataStore store = new KeyStoreDataStore();
        // The raw bytes read from the store must differ from the plain input, so the value is not
        // stored as given.
        assertFalse(Arrays.equals(bytes, store.get("test.bytes")));
        List<String> keys = store.list();
        assertTrue(keys.containsAll(Arrays.asList("test.bytes", "test.string", "test.object")));
        // After delete, exists must report false for that key.
        store.delete("test.bytes");
        assertFalse(store.exists("test.bytes"));
    }

    /**
     * Reading a key that was never stored must throw KeyStoreException rather than return null.
     */
    @Test(expected = KeyStoreDataStore.KeyStoreException.class)
    public void missingKeyIsAKeyStoreError() {
        new KeyStoreDataStore().get("test.missing");
    }
}
