package com.lanretro.android.common;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** Where the machine has su, it starts a shell that reads its input until that is closed. */
    @Test
    public void suCheckReturnsWithoutWaitingForInput() throws InterruptedException {
        Thread check = new Thread(DeviceInfo::canRunSU);
        check.setDaemon(true);
        check.start();
        check.join(60000);
        assertFalse(check.isAlive());
    }
}
