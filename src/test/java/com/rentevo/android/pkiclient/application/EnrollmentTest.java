package com.rentevo.android.pkiclient.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentelor.mobile.util.KeyPair;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.EnrollmentService;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    static final String USER_PROFILE = "2.16.840.1.113733.1.16.3.1";

    EnrollmentService service;
    String base;

    @Before
    public void startService() throws Exception {
        java.lang.reflect.Field store = AppDataManager.class.getDeclaredField("_store");
        store.setAccessible(true);
        store.set(null, null);
        service = new EnrollmentService(EnrollmentService.load("stubs/server/enrollment.properties"));
        base = "http://localhost:" + service.start(0) + "/certificate-service/";
    }

    @After
    public void stopService() {
        service.stop();
    }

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

    @Test
    public void enrollmentWithPasscodeShowsProfileNameAndPassword() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE + "&pc=1234");
        Activity show = Device.start(Device.nextStarted(details));
        assertTrue(show instanceof ShowPasswordAndCertName);
        assertEquals("Example User Certificate", ((TextView) show.findViewById(R.id.textView4)).getText().toString());
        assertTrue(((TextView) show.findViewById(R.id.randomPassword)).getText().toString().matches("[0-9]{4}"));
    }

    @Test
    public void wrongPasscodeShowsErrorAndAdminContact() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE + "&pc=999");
        assertEquals(null, Device.nextStarted(details));
        assertTrue(dialogMessage().contains("48006"));
        TextView contact = details.findViewById(R.id.textAdminContact);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("PKI administrator, pki-admin@example.com", contact.getText().toString());
    }

    @Test
    public void clientKeyGenerationEnrollsTheReturnedCertificate() throws Exception {
        enroll("seat_id=bob&pf=" + USER_PROFILE + "&pc=5678&kg=BOUNCY_CASTLE");
        CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
        assertTrue(session.getInput("pkcs10") != null);
        KeyPair user = session.getUserCertificate(session.getAliases().iterator().next());
        assertEquals(session.getPrivateKey().getPublicKey(), user.getCertificate().getPublicKey());
        assertEquals(USER_PROFILE, Util.getMagnumPolicyFromCert(user.getCertificate()));
    }

    @Test
    public void configurationLinkOpensEnrollmentWithItsUrl() throws Exception {
        Activity config = open(SymcConfigActivity.class, base + "config.symc?seat_id=alice&pf=" + USER_PROFILE);
        Intent next = Device.nextStarted(config);
        assertEquals(GetUserDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "android/enroll?seat_id=alice&pf=" + USER_PROFILE, next.getDataString());
    }

    @Test
    public void passcodeEntryAndLinkValuesAreChecked() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE);
        details.findViewById(R.id.start).performClick();
        assertEquals(details.getString(R.string.enrollCodeRequired), dialogMessage());
        ((EditText) details.findViewById(R.id.enrollCode)).setText("123456789012345678901234567890123");
        details.findViewById(R.id.start).performClick();
        assertEquals(details.getString(R.string.badEnrollCode), dialogMessage());

        enroll("pf=" + USER_PROFILE);
        assertEquals(details.getString(R.string.invalidURL), dialogMessage());
        open(GetUserDetails.class, base + "ios/enroll?seat_id=alice&pf=" + USER_PROFILE);
        assertEquals(details.getString(R.string.invalidAndroidURL), dialogMessage());
    }
}
