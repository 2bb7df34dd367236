/*
 * Builds a profile holding one payload of each kind, then checks that every value survives three
 * paths. The paths are signing and verifying as PKCS#7, signing plus encrypting to a device
 * certificate and then decrypting, and the ProfileSigner command-line tool writing a signed file.
 * The two static key pairs are made once for the class and shared by all tests: signer signs
 * profiles and acts as the trusted root, and device is the encryption target and the signer that
 * must be refused.
 */
package com.fentelor.mobile.mobileconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentelor.mobile.mobileconfig.payloads.CertPayload;
import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.EmailPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.mobileconfig.payloads.PasscodePayload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileTest {

    static KeyPair signer;
    static KeyPair device;

    @BeforeClass
    public static void keys() {
        // Bouncy Castle has to be registered before any key pair is generated or any PKCS#7 is
        // built.
        Crypto.registerBouncyCastle();
        signer = KeyPair.generate("CN=Profile Signer", 1024);
        device = KeyPair.generate("CN=Device", 1024);
    }

    /**
     * Test implementation of the profile's crypto hooks. sign always uses the signer key pair and
     * passes the given certificates along into the PKCS#7. encrypt wraps the string bytes in an
     * enveloped PKCS#7 for the destination certificate.
     */
    static final Profile.Crypto CRYPTO = new Profile.Crypto() {
        public byte[] sign(String string, X509Certificate... signingCerts) {
            return Crypto.generatePKCS7(signer, string.getBytes(), signingCerts);
        }

        public byte[] encrypt(String string, X509Certificate destinationCert) {
            return ASN1.toEnvelopedPKCS7(destinationCert, string.getBytes());
        }
    };

    /**
     * A new user key pair is generated on every call. The Wi-Fi and VPN payloads both point at the
     * PKCS#12 payload's UUID, which is why assertEveryValue expects two children for that
     * certificate.
     */
    static CompoundPayload everyPayload() {
        KeyPair user = KeyPair.generate("CN=User", 1024);
        // The same password protects the PKCS#12 file and is stored in the payload so that it can
        // be opened when parsed back.
        PKCS12Payload pkcs12 = new PKCS12Payload("user.p12", user.toPKCS12("user", "secret"), "secret");
        WifiPayload wifi = new WifiPayload(WifiPayload.SecurityType.WPA_ENTERPRISE, "ExampleCorp");
        wifi.getEAPConfig().addAcceptedType(WifiPayload.EAPType.TLS);
        wifi.setCertUUID(pkcs12.getUUID());
        wifi.setAutoJoin(true);
        VPNPayload vpn = new VPNPayload();
        vpn.init(Payload.TYPE_VPN, "com.example.vpn", "VPN", null);
        vpn.put(VPNPayload.Keys.VPNType, "VPN");
        vpn.put(VPNPayload.Keys.VPNSubType, VPNPayload.Type.AnyConnect.getSubType());
        vpn.put(VPNPayload.Keys.UserDefinedName, "Example VPN");
        VPNPayload.VPNConfig config = new VPNPayload.VPNConfig(new DictObject());
        config.setRemoteAddress("vpn.example.com");
        vpn.put(VPNPayload.Keys.VPN, config);
        vpn.setCertUUID(pkcs12.getUUID());
        PasscodePayload passcode = new PasscodePayload();
        passcode.setMinPasscodeLength(6);
        passcode.setLetterRequired(true);
        EmailPayload email = new EmailPayload();
        email.setAccountType(EmailPayload.AccountType.POP);
        email.setIncomingMailServerHostName("mail.example.com");
        return new CompoundPayload("Everything", "com.example.everything",
                pkcs12, new CertPayload(signer.getCertificate()), wifi, vpn, passcode, email);
    }

    /**
     * Returns the first child of that class. The iterator's next call throws if there is none, so
     * a missing payload fails the test.
     */
    static <T extends Payload> T only(CompoundPayload profile, Class<T> type) {
        return profile.findChildrenByClass(type).iterator().next();
    }

    static void assertEveryValue(CompoundPayload profile) {
        assertEquals("Everything", profile.getDisplayName());
        assertEquals("com.example.everything", profile.getID());
        PKCS12Payload pkcs12 = only(profile, PKCS12Payload.class);
        assertEquals("CN=User", pkcs12.getCertificate().getSubjectDN().toString());
        // The certificate payload is found by its type string rather than by class, which tests
        // the other lookup path.
        assertEquals(signer.getCertificate(), ((CertPayload) profile.findChildrenByType(CertPayload.type).iterator().next()).getCertificate());
        WifiPayload wifi = only(profile, WifiPayload.class);
        assertEquals("ExampleCorp", wifi.getSSID());
        assertEquals(WifiPayload.SecurityType.WPA_ENTERPRISE, wifi.getSecurityType());
        assertTrue(wifi.getEAPConfig().isTypeAccepted(WifiPayload.EAPType.TLS));
        assertTrue(wifi.getAutoJoin());
        VPNPayload vpn = only(profile, VPNPayload.class);
        assertEquals(VPNPayload.Type.AnyConnect, vpn.getType());
        assertEquals("vpn.example.com", vpn.getServerAddress());
        assertEquals("Example VPN", vpn.getUserDefinedName());
        assertEquals(2, profile.findChildrenForCertificate(pkcs12.getUUID()).size());
        PasscodePayload passcode = only(profile, PasscodePayload.class);
        assertEquals(6, passcode.getMinPasscodeLength());
        assertTrue(passcode.isLetterRequired());
        assertTrue(profile.findChildByUUID(passcode.getUUID()) instanceof PasscodePayload);
        EmailPayload email = only(profile, EmailPayload.class);
        assertEquals(EmailPayload.AccountType.POP, email.getAccountType());
        // The authentication type was never set in everyPayload, so this checks the value that
        // comes back when none was given.
        assertEquals(EmailPayload.AuthType.Password, email.getIncomingMailServerAuthentication());
        assertEquals("mail.example.com", email.getIncomingMailServerHostName());
    }

    @Test
    public void profileSurvivesSignAndVerify() {
        // The signer's own certificate is the only trust anchor, so verification passes only if
        // the signature chains to it.
        byte[] signed = new Profile(everyPayload()).toSignedPKCS7(signer);
        assertEveryValue(Profile.getVerifiedPayload(signed, Collections.singleton(signer.getCertificate())));
    }

    @Test(expected = RuntimeException.class)
    public void profileFromAnotherSignerIsRefused() {
        // Signed with the device key but checked against the signer certificate alone, so
        // verification must throw.
        Profile.getVerifiedPayload(new Profile(everyPayload()).toSignedPKCS7(device), Collections.singleton(signer.getCertificate()));
    }

    @Test
    public void profileSurvivesEncryptAndDecrypt() {
        // The signed and encrypted output is parsed into a new Profile. The SSID must not appear
        // in its text until decrypt is called with the device key pair, whose certificate it was
        // encrypted to.
        Profile encrypted = new Profile(new Profile(everyPayload()).toSignedEncryptedPayload(device.getCertificate(), CRYPTO));
        assertTrue(encrypted.isEncrypted());
        assertFalse(encrypted.toString().contains("ExampleCorp"));
        encrypted.decrypt(device);
        assertEveryValue((CompoundPayload) Payload.fromXML(encrypted.toString()));
    }

    @Test
    public void markupInValuesSurvivesWritingAndEncrypting() {
        // The ampersand and angle brackets must be escaped when written and restored when parsed,
        // both in plain output and in oldEncrypt output.
        String name = "Tom & Jerry <Corp>";
        CompoundPayload profile = new CompoundPayload(name, "com.example.markup", new PasscodePayload());
        assertEquals(name, Payload.fromXML(new Profile(profile).toString()).getDisplayName());
        assertEquals(name, DictObject.fromXML(new Profile(profile).oldEncrypt(device.getCertificate())).getString("PayloadDisplayName"));
    }

    @Test
    public void profileSignerOutputVerifiesAgainstTheSignersRoot() throws Exception {
        // The signer tool takes three arguments: the plist path, the PKCS#12 path and its
        // password. It writes its result beside the input with a .signed suffix, which is read
        // back below.
        File plist = File.createTempFile("profile", ".plist");
        File p12 = File.createTempFile("signer", ".p12");
        Files.write(plist.toPath(), new Profile(everyPayload()).toString().getBytes());
        Files.write(p12.toPath(), signer.toPKCS12("signer", "pw"));
        ProfileSigner.main(new String[] { plist.getPath(), p12.getPath(), "pw" });
        byte[] signed = Files.readAllBytes(new File(plist.getPath() + ".signed").toPath());
        assertEveryValue(Profile.getVerifiedPayload(signed, Collections.singleton(signer.getCertificate())));
    }
}
