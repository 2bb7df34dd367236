/*
 * Robolectric test that an INTEGER column in a database opened through SQLAccess keeps a
 * millisecond timestamp.
 */
package com.lanretro.android.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLAccessTest {

    @Test
    public void integerColumnsKeepMillisecondTimestamps() {
        SQLAccess db = SQLAccess.getDatabase(RuntimeEnvironment.getApplication(), "test.db", 1, "CREATE TABLE t(v INTEGER)");
        db.getWritableDatabase().execSQL("INSERT INTO t VALUES(?)", new Object[] { 1700000000000L });
        // 1700000000000 is far above the int maximum of 2147483647, so the value only comes back
        // intact if it is read as a 64-bit number.
        assertEquals(1700000000000L, ((Number) db.query("SELECT v FROM t").get(0).get("v")).longValue());
    }
}
