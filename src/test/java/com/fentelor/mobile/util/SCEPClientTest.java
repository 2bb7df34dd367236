/*
 * Runs a local enrollment service loaded from a properties file and enrolls against it over SCEP.
 * It checks that an issued certificate carries the requested key, subject and DNS name and is
 * signed by the service's root. It also checks that a wrong challenge password ends in a specific
 * error.
 */
package com.fentelor.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.EnrollmentService;

public class SCEPClientTest {

    static EnrollmentService service;
    static String url;

    @BeforeClass
    public static void startService() throws Exception {
        service = new EnrollmentService(EnrollmentService.load("stubs/server/enrollment.properties"));
        // start(0) lets the service pick a free port and returns it, from which the /scep URL is
        // built.
        url = "http://localhost:" + service.start(0) + "/scep";
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * An issued certificate must match the key pair's public key and the requested subject, and
     * must name the service root as its issuer. Its signature must also verify against that root.
     */
    static void assertIssued(KeyPair keyPair, String subject) {
        X509Certificate cert = keyPair.getCertificate();
        assertArrayEquals(keyPair.getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
        assertEquals(subject, ASN1.getSubject(cert).toString());
        assertEquals(service.getRootCertificate().getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertTrue(Crypto.isSignedBy(cert, service.getRootCertificate()));
    }

    @Test
    public void enrollReturnsACertificateForTheKeyWithSubjectAndDnsName() throws Exception {
        KeyPair keyPair = SCEPClient.enroll(url, "stand-in", "CN=Device One,O=Example Organization", "device1.example.com", "scep-secret");
        assertIssued(keyPair, "CN=Device One,O=Example Organization");
        // The key is generated by enroll itself, so this pins its RSA modulus at 2048 bits.
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) keyPair.getPublicKey()).getModulus().bitLength());
        List<?> dnsName = keyPair.getCertificate().getSubjectAlternativeNames().iterator().next();
        // Each subject alternative name is a list of its GeneralName type and value; type 2 is
        // dNSName.
        assertEquals(2, dnsName.get(0));
        assertEquals("device1.example.com", dnsName.get(1));
    }

    @Test
    public void pendingRequestIsIssuedOnPoll() {
        // No DNS name is passed here, so only the subject and issuer are checked.
        assertIssued(SCEPClient.enroll(url, "stand-in", "CN=Pending Device", null, "scep-secret"), "CN=Pending Device");
    }

    @Test
    public void wrongChallengeFailsTheEnrollment() {
        // fail() throws an AssertionError, which is not a RuntimeException, so it is not caught by
        // the handler below.
        try {
            SCEPClient.enroll(url, "stand-in", "CN=Device Two", "device2.example.com", "wrong");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Enroll failed (CERT_NON_EXISTANT)", e.getMessage());
        }
    }
}
