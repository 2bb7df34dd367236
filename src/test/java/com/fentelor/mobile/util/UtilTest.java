/*
 * Unit tests for the shared utilities: the hashing set and map, hex conversion, and DER length
 * encoding in tagWrap. They also cover extension building, certificate issuing by the CA helper,
 * and chain building toward a trusted anchor. The two issue helpers build test hierarchies by
 * having one key pair's certificate sign a CSR for another.
 */
package com.fentelor.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.Test;

public class UtilTest {

    @Test
    public void setAddAnswersWhetherTheElementWasNew() {
        // add must return true only when the element was not there yet, and the duplicate must not
        // change the size.
        SetWithHasher<String> set = new SetWithHasher<String>();
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        assertEquals(1, set.size());
    }

    @Test
    public void mapRemovalsThroughItsViewsReachTheMap() {
        MapWithHasher<String, Integer> map = new MapWithHasher<String, Integer>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // One removal through the key set and one through the entry iterator take the map from
        // three entries to one, so both views must write through to the map.
        map.keySet().remove("a");
        Iterator<Map.Entry<String, Integer>> entries = map.entrySet().iterator();
        entries.next();
        entries.remove();
        assertEquals(1, map.size());
        map.clear();
        assertTrue(map.isEmpty());
    }

    @Test
    public void hexKeepsLeadingZeroBytes() {
        // A leading 00 byte must be kept rather than dropped as it would be by a numeric
        // conversion.
        assertArrayEquals(new byte[] { 0, 1, 2 }, Util.fromHex("000102"));
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x10 }, Util.fromHex(Util.toHex(new byte[] { (byte) 0xFF, 0x10 })));
    }

    @Test
    public void tagWrapWritesLongLengths() throws Exception {
        // DER lengths up to 127 take one byte; 128 needs the long form 81 80, and 300 needs 82 01
        // 2C.
        for (int length : new int[] { 127, 128, 300 }) {
            byte[] data = new byte[length];
            // The last byte is non-zero so that a cut-short or zero-padded body would fail the
            // comparison.
            data[length - 1] = 7;
            ASN1Object wrapped = ASN1Object.fromByteArray(ASN1.tagWrap(0x04, data));
            assertArrayEquals(data, ((DEROctetString) wrapped).getOctets());
        }
    }

    @Test
    public void extensionsAreAcceptedByX509Extensions() throws Exception {
        X509Extensions extensions = X509Extensions.getInstance(ASN1.getSequence(
                ASN1.getKeyUsage(0x80),
                ASN1.getExtension("2.16.840.1.113733.1.16.3", ASN1.getSequence(new ASN1ObjectIdentifier("1.2.3")))));
        assertTrue(extensions.getExtension(new ASN1ObjectIdentifier("2.5.29.15")).isCritical());
        // The extension value is an octet string holding the DER of the inner sequence, so it is
        // parsed again to reach 1.2.3.
        byte[] policy = extensions.getExtension(new ASN1ObjectIdentifier("2.16.840.1.113733.1.16.3")).getValue().getOctets();
        assertEquals("1.2.3", ((ASN1Sequence) ASN1Object.fromByteArray(policy)).getObjectAt(0).toString());
    }

    /**
     * The issuer's CA signs a CSR built from the key and subject. The result pairs the new
     * certificate with the key's own private key.
     */
    static KeyPair issue(KeyPair issuer, KeyPair key, String subject) {
        return new KeyPair(new CA(issuer).getCertificate(CA.getCSR(key, subject)), key.getPrivateKey());
    }

    static KeyPair issue(KeyPair issuer, String subject) {
        return issue(issuer, KeyPair.generate(subject, 1024), subject);
    }

    @Test
    public void caIssuesCertificatesValidNowWithoutAltNames() throws Exception {
        KeyPair root = KeyPair.generate("CN=Root", 1024);
        X509Certificate user = issue(root, "CN=User").getCertificate();
        // checkValidity throws if the certificate is not valid at the current time.
        user.checkValidity();
        assertTrue(Crypto.isSignedBy(user, root.getCertificate()));
        assertNull(ASN1.getSubjectAltName(user).getEmail());
    }

    @Test
    public void pathToAnchorTakesOnlyChainsThatReachIt() {
        KeyPair anchor = KeyPair.generate("CN=Anchor", 1024);
        KeyPair e4 = issue(anchor, "CN=E4");
        KeyPair e3 = issue(e4, "CN=E3");
        KeyPair inter = issue(e3, "CN=Inter");
        KeyPair otherRoot = KeyPair.generate("CN=Other Root", 1024);
        // The same intermediate, also certified by an untrusted root: a shorter chain.
        KeyPair cross = issue(otherRoot, inter, "CN=Inter");
        KeyPair e1 = issue(inter, "CN=E1");
        X509Certificate signer = issue(e1, "CN=Signer").getCertificate();
        List<X509Certificate> extras = Arrays.asList(e1.getCertificate(), inter.getCertificate(), cross.getCertificate(),
                otherRoot.getCertificate(), e3.getCertificate(), e4.getCertificate());
        // The expected path runs signer's issuer e1, then inter, e3 and e4, ending at the anchor.
        // The branch through cross to otherRoot is left out even though cross comes earlier in
        // extras.
        assertEquals(Arrays.asList(e1.getCertificate(), inter.getCertificate(), e3.getCertificate(), e4.getCertificate(), anchor.getCertificate()),
                Crypto.findPathToTrustedCert(signer, extras, Arrays.asList(anchor.getCertificate())));
        // With only these extras and no anchor, the shortest complete chain is expected to be
        // null.
        assertNull(Crypto.getShortestCompleteChainFrom(signer, extras));
    }
}
