/*
 * Checks MainScreen's navigation: its buttons open the certificate list, which shows its notice
 * when nothing is enrolled, and Help, whose logo leads back home.
 */
package com.rentevo.android.pkiclient.application;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Starts the activity that from started last and fails unless its class is exactly expected,
     * so the cast after it cannot fail.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Activity next = Device.start(Device.nextStarted(from));
        assertEquals(expected, next.getClass());
        return expected.cast(next);
    }

    @Test
    public void opensCertificateListWithNoCertificatesText() throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.viewCertificates).performClick();
        ViewCertificates list = follow(main, ViewCertificates.class);
        TextView none = list.findViewById(R.id.noCertificates);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No certificates are installed.", none.getText().toString());
    }

    @Test
    public void opensHelpAndHelpGoesHome() throws Exception {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.helpButton).performClick();
        Help help = follow(main, Help.class);
        help.findViewById(R.id.homeLogo).performClick();
        follow(help, MainScreen.class);
    }
}
