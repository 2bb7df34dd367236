/*
 * Runs the app's install flow end to end against the enrollment service that ServiceTest starts.
 * install() enrolls through a link, taps Install, then plays every other app the flow hands over
 * to, answering each request until the app starts one of its own screens. The fields
 * deviceAdminResult and continueAnyConnect set those answers and must be changed before install()
 * is called, while handedOver keeps the outgoing intents in the order they were sent. Each test
 * then checks one of these: the final screen, the saved certificates, Wi-Fi, VPN and passcode
 * results, the log, or the certificate list.
 */
package com.rentevo.android.pkiclient.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.util.KeyPair;

import host.Device;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class InstallTest extends ServiceTest {

    /**
     * Profile ID whose install, as the tests below expect, adds a Wi-Fi network with ExampleCorp
     * in its SSID, two AnyConnect links and a passcode policy; USER_PROFILE installs only a
     * certificate.
     */
    static final String NETWORK_PROFILE = "2.16.840.1.113733.1.16.3.2";

    /** What the other apps and the user answer, and the links the app handed to other apps. */
    int deviceAdminResult = Activity.RESULT_OK;
    /**
     * Picks the button install() presses on a dialog still showing after an answer: true presses
     * positive, false presses negative.
     */
    boolean continueAnyConnect = true;
    /**
     * JUnit builds a new instance for each test, so this list starts empty per test.
     */
    final List<Intent> handedOver = new ArrayList<Intent>();

    /** Enrolls, taps Install, answers the other apps as they do, and returns the last screen. */
    Activity install(String seat, String profile, String passcode) throws Exception {
        // Opens GetUserDetails from an enroll link whose query carries seat, profile and passcode,
        // for example seat_id=alice&pf=<profile>&pc=1234.
        Activity details = enroll("seat_id=" + seat + "&pf=" + profile + "&pc=" + passcode);
        // The details screen moves on by itself; the activity it started is the one with the
        // Install button.
        Activity show = Device.start(Device.nextStarted(details));
        show.findViewById(R.id.install).performClick();
        // Lets the background work started by the click finish, so its requests for results are
        // queued before the loop reads them.
        Device.settle();
        ShadowActivity.IntentForResult request;
        // Drains requests one at a time; answering one can make the app send the next, which the
        // following pass reads.
        while ((request = shadowOf(show).getNextStartedActivityForResult()) != null) {
            // A request for an activity of this app is the result screen, so it is started and
            // returned; a request with no component compares null here and counts as another app.
            if (show.getPackageName().equals(request.intent.getComponent() == null ? null : request.intent.getComponent().getPackageName())) {
                return Device.start(request.intent);
            }
            // Recorded before it is answered, so the list order is the order the app asked in.
            handedOver.add(request.intent);
            int result = Activity.RESULT_OK;
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.intent.getAction())) {
                result = deviceAdminResult;
                if (result == Activity.RESULT_OK) {
                    ComponentName admin = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                    // Only an accepted request activates the admin, so the app later finds its
                    // admin active, as it would after the user's consent.
                    shadowOf(policies()).setActiveAdmin(admin);
                }
            } else if (request.intent.getDataString() != null && request.intent.getDataString().startsWith("anyconnect:")) {
                // An anyconnect: link is answered with 0, which is RESULT_CANCELED; any dialog the
                // app shows next is answered through continueAnyConnect.
                result = 0;
            }
            shadowOf(show).receiveResult(request.intent, result, null);
            Device.settle();
            // The latest dialog may have been shown and dismissed earlier, hence the isShowing
            // check before pressing a button.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(continueAnyConnect ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                Device.settle();
            }
        }
        // No screen of the app was started; null makes the callers' instanceof checks fail.
        return null;
    }

    static DevicePolicyManager policies() {
        return (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static IAppDataStore store() {
        return AppDataManager.getDataStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void installOfOneCertificateSavesItAndReachesSuccess() throws Exception {
        Activity done = install("alice", USER_PROFILE, "1234");
        assertTrue(done instanceof CertificateInstallationSuccess);
        assertEquals(View.GONE, done.findViewById(R.id.downloadInstructions).getVisibility());
        ICertInfo[] saved = store().getEnrolledCerts();
        assertEquals(1, saved.length);
        assertEquals("Example User Certificate", saved[0].getProfileName());
        // Android 9 and later: a certificate for no Wi-Fi network goes to the user store.
        assertEquals(-1, handedOver.get(0).getIntExtra("install_as_uid", 0));

        // The store keeps the session certificate under the enrolled certificate, and its public
        // key must match the session's entry for the first alias.
        CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
        KeyPair sessionCert = session.getSessionCertificate(session.getAliases().iterator().next());
        assertEquals(sessionCert.getPublicKey(), store().getSessionCert(saved[0].getCertificate()).getPublicKey());

        done.findViewById(R.id.home).performClick();
        assertEquals(MainScreen.class.getName(), Device.nextStarted(done).getComponent().getClassName());
    }

    @Test
    public void networkProfileAppliesWifiVpnAndPasscodePolicy() throws Exception {
        Activity done = install("bob", NETWORK_PROFILE, "5678");
        assertTrue(done instanceof CertificateInstallationSuccess);
        assertTrue(((TextView) done.findViewById(R.id.downloadInstructions)).getText().toString().contains("Download"));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        boolean found = false;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // |= keeps found true once any configured network's SSID contains the name, however
            // the SSID is quoted.
            found |= network.SSID.contains("ExampleCorp");
        }
        assertTrue(found);
        // Index 0 is the certificate install, so the two VPN links must come second and third.
        assertEquals(4, handedOver.size());
        assertTrue(handedOver.get(1).getDataString().startsWith("anyconnect://import/?type=pkcs12"));
        assertTrue(handedOver.get(2).getDataString().startsWith("anyconnect://create/?name=Example%20VPN"));
        ComponentName admin = new ComponentName(done, PostProcessing.AdminReceiver.class);
        // The minimum length is read for the app's own admin component, which install() activated
        // when it accepted the device-admin request.
        assertEquals(6, policies().getPasswordMinimumLength(admin));
    }

    @Test
    public void refusedAdminAndDeclinedVpnReachTheErrorScreen() throws Exception {
        deviceAdminResult = Activity.RESULT_CANCELED;
        continueAnyConnect = false;
        Activity done = install("bob", NETWORK_PROFILE, "5678");
        assertTrue(done instanceof CertificateInstallationError);
        String failed = ((TextView) done.findViewById(R.id.config)).getText().toString();
        // The error text names each failed part: VPN and the other configuration must appear and
        // Wi-Fi must not; the text itself is the assertion message on failure.
        assertTrue(failed, failed.contains("VPN ") && failed.contains("Other configuration ") && !failed.contains("Wi-Fi"));
        done.findViewById(R.id.homeError).performClick();
        assertEquals(MainScreen.class.getName(), Device.nextStarted(done).getComponent().getClassName());
    }

    @Test
    public void vpnCertificateThatCannotBeStoredFailsOnlyTheVpn() throws Exception {
        // A folder, not empty, where the VPN's temporary certificate file goes.
        File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), PostProcessing.FILENAME);
        // A directory with a file in it can neither be written as a file nor removed by a plain
        // delete, so storing the VPN certificate there fails while every other app still answers
        // yes.
        blocked.mkdirs();
        new File(blocked, "in-use").createNewFile();
        Activity done = install("bob", NETWORK_PROFILE, "5678");
        assertTrue(done instanceof CertificateInstallationError);
        String failed = ((TextView) done.findViewById(R.id.config)).getText().toString();
        // Only the VPN is listed; the other configuration still succeeded because the admin
        // request was accepted.
        assertTrue(failed, failed.contains("VPN ") && !failed.contains("Other configuration"));
    }

    @Test
    public void adminReceiverAnswersInANewProcess() {
        // Clearing the cached string acts like a fresh process; onDisableRequested must then read
        // the message from the Context it is given.
        PostProcessing.adminRevokedString = null;
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.deviceAdminRevoked), new PostProcessing.AdminReceiver().onDisableRequested(app, new Intent()));
    }

    @Test
    public void secretsStayOutOfTheLog() throws Exception {
        install("alice", USER_PROFILE, "1234");
        // The first 40 Base64 characters of the PKCS#12 handed over first are enough to spot its
        // bytes in any log line.
        String installed = Base64.encode(handedOver.get(0).getByteArrayExtra("PKCS12")).substring(0, 40);
        PKCS12Payload served = CertificateEnrollmentSession.getActiveSession().getRootPayload().findChildrenByClass(PKCS12Payload.class).iterator().next();
        String servedData = Base64.encode(served.getData()).substring(0, 40);
        // A truncated JSON holding a password: the exception is expected, but nothing logged while
        // it fails may contain the password.
        try {
            new PayloadMetaData("{\"sessionCert\": {\"password\": \"s3cret\"");
        } catch (RuntimeException expected) {
        }
        // Every log line is checked, and the offending line becomes the assertion message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(installed) || item.msg.contains(servedData) || item.msg.contains("s3cret"));
        }
    }

    @Test
    public void reEnrollingTheSameProfileReplacesItsRow() throws Exception {
        install("alice", USER_PROFILE, "1234");
        // Same profile, another seat: the store must keep a single row, now holding Bob's
        // certificate.
        install("bob", USER_PROFILE, "5678");
        ICertInfo[] saved = store().getEnrolledCerts();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getCertificate().getSubjectDN().toString().contains("Bob"));
    }

    @Test
    public void certificateListShowsValidAndExpiredCertificates() throws Exception {
        install("alice", USER_PROFILE, "1234");
        KeyPair key = KeyPair.generate(512);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; as a long, 400 * day =
        // 34,560,000,000 does not overflow.
        long day = 86400000L;
        // Issued straight by the service, valid from 400 days ago until 30 days ago, so it is
        // already expired when the list is built.
        X509Certificate expired = service.issue(new X509Name("CN=Old"), com.fentelor.mobile.util.ASN1.getSPKI(key.getPublicKey()),
                server.EnrollmentService.profilePolicy(NETWORK_PROFILE), new Date(System.currentTimeMillis() - 400 * day), new Date(System.currentTimeMillis() - 30 * day));
        store().addEnrolledCert(new CertInfo(expired.getEncoded(), 30, "Old Profile"), key);

        Activity list = Device.start(new Intent(RuntimeEnvironment.getApplication(), ViewCertificates.class));
        ListView rows = list.findViewById(android.R.id.list);
        // Two rows: the certificate install() saved and the expired one added above.
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            View row = rows.getAdapter().getView(i, null, rows);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            String detail = ((TextView) row.findViewById(R.id.detail)).getText().toString();
            int icon = shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
            // Row order is not assumed; each row is checked by its title.
            if (title.equals("Old Profile")) {
                assertTrue(detail.startsWith("Expired on"));
                assertEquals(R.drawable.certexpired, icon);
            } else {
                assertEquals("Example User Certificate", title);
                assertTrue(detail.startsWith("Expires on"));
                assertEquals(R.drawable.certvalid, icon);
            }
        }
        assertEquals(View.GONE, list.findViewById(R.id.noCertificates).getVisibility());
    }
}
