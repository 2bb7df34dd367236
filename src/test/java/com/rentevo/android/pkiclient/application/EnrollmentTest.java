/*
 * Drives the enrollment screens through inherited helpers that open activities on enrollment links
 * against a test service. The flows covered are a passcode enrollment reaching the password
 * screen, a wrong passcode, client-side key generation, and a configuration link or file leading
 * to the enrollment screen. Each link is checked for a seat_id and a passcode, and the link's path
 * must be the Android one. Device.nextStarted returns the next intent an activity started, or
 * null, and Device.start launches it.
 */
package com.rentevo.android.pkiclient.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentelor.mobile.util.KeyPair;

import host.Device;

import org.junit.Test;

public class EnrollmentTest extends ServiceTest {

    @Test
    public void enrollmentWithPasscodeShowsProfileNameAndPassword() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE + "&pc=1234");
        Activity show = Device.start(Device.nextStarted(details));
        assertTrue(show instanceof ShowPasswordAndCertName);
        assertEquals("Example User Certificate", ((TextView) show.findViewById(R.id.textView4)).getText().toString());
        // The password shown to the user must be exactly four digits.
        assertTrue(((TextView) show.findViewById(R.id.randomPassword)).getText().toString().matches("[0-9]{4}"));
    }

    @Test
    public void wrongPasscodeShowsErrorAndAdminContact() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE + "&pc=999");
        // A failed enrollment must start no further activity; the error code 48006 is shown in a
        // dialog instead.
        assertEquals(null, Device.nextStarted(details));
        assertTrue(dialogMessage().contains("48006"));
        TextView contact = details.findViewById(R.id.textAdminContact);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("PKI administrator, pki-admin@example.com", contact.getText().toString());
    }

    @Test
    public void clientKeyGenerationEnrollsTheReturnedCertificate() throws Exception {
        // kg=BOUNCY_CASTLE makes the client generate the key and send a PKCS#10 request, recorded
        // in the session as the pkcs10 input.
        enroll("seat_id=bob&pf=" + USER_PROFILE + "&pc=5678&kg=BOUNCY_CASTLE");
        CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
        assertTrue(session.getInput("pkcs10") != null);
        KeyPair user = session.getUserCertificate(session.getAliases().iterator().next());
        // The certificate from the first alias must carry the public key of the key pair the
        // session generated, and must name the requested profile as its policy.
        assertEquals(session.getPrivateKey().getPublicKey(), user.getCertificate().getPublicKey());
        assertEquals(USER_PROFILE, Util.getMagnumPolicyFromCert(user.getCertificate()));
    }

    @Test
    public void configurationLinkOpensEnrollmentWithItsUrl() throws Exception {
        Activity config = open(SymcConfigActivity.class, base + "config.symc?seat_id=alice&pf=" + USER_PROFILE);
        Intent next = Device.nextStarted(config);
        assertEquals(GetUserDetails.class.getName(), next.getComponent().getClassName());
        // The configuration link's config.symc path becomes android/enroll in the enrollment link,
        // and the query is carried over unchanged.
        assertEquals(base + "android/enroll?seat_id=alice&pf=" + USER_PROFILE, next.getDataString());
    }

    @Test
    public void unreadableConfigurationClosesWithoutEnrolling() throws Exception {
        java.io.File file = java.io.File.createTempFile("config", ".symc");
        // A configuration file holding only "{}" can't be used, so the activity must finish
        // without starting enrollment.
        java.nio.file.Files.write(file.toPath(), "{}".getBytes());
        Activity config = open(SymcConfigActivity.class, file.toURI().toString());
        assertTrue(config.isFinishing());
        assertEquals(null, Device.nextStarted(config));
    }

    @Test
    public void passcodeEntryAndLinkValuesAreChecked() throws Exception {
        Activity details = enroll("seat_id=alice&pf=" + USER_PROFILE);
        // Pressing start with no passcode on a link without pc must ask for one.
        details.findViewById(R.id.start).performClick();
        assertEquals(details.getString(R.string.enrollCodeRequired), dialogMessage());
        ((EditText) details.findViewById(R.id.enrollCode)).setText("123456789012345678901234567890123");
        details.findViewById(R.id.start).performClick();
        assertEquals(details.getString(R.string.badEnrollCode), dialogMessage());

        // A link without seat_id is invalid whether or not it has a passcode.
        enroll("pf=" + USER_PROFILE);
        assertEquals(details.getString(R.string.invalidURL), dialogMessage());
        enroll("pf=" + USER_PROFILE + "&pc=1234");
        assertEquals(details.getString(R.string.invalidURL), dialogMessage());
        // A link on the ios path gets its own error, telling it apart from a malformed Android
        // link.
        open(GetUserDetails.class, base + "ios/enroll?seat_id=alice&pf=" + USER_PROFILE);
        assertEquals(details.getString(R.string.invalidAndroidURL), dialogMessage());
    }
}
