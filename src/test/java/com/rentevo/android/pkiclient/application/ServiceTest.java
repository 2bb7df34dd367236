/*
 * Base for tests that need the enrollment service: before each test it clears the app's cached
 * data store and starts the service from a properties file, and after each test it stops it.
 * Subclasses open the app's activities from links under base, which only startService sets.
 */
package com.rentevo.android.pkiclient.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.EnrollmentService;

/** Starts the stand-in enrollment service for each test, and opens the app from links. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {

    static final String USER_PROFILE = "2.16.840.1.113733.1.16.3.1";

    EnrollmentService service;
    String base;

    @Before
    public void startService() throws Exception {
        // Each test has a new application: drop the data store that the last one opened.
        java.lang.reflect.Field store = AppDataManager.class.getDeclaredField("_store");
        store.setAccessible(true);
        store.set(null, null);
        service = new EnrollmentService(EnrollmentService.load("stubs/server/enrollment.properties"));
        // The port that start returns goes into base, so every link points at this test's service.
        base = "http://localhost:" + service.start(0) + "/certificate-service/";
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Device.start reads the component's class name, so the intent names the activity outright
     * instead of leaving the manifest to resolve the link.
     */
    Activity open(Class<? extends Activity> type, String link) throws Exception {
        return Device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName("com.rentevo.android.pkiclient.application", type.getName()));
    }

    Activity enroll(String query) throws Exception {
        return open(GetUserDetails.class, base + "android/enroll?" + query);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
