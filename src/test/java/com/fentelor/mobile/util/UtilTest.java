package com.fentelor.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.Test;

public class UtilTest {

    @Test
    public void setAddAnswersWhetherTheElementWasNew() {
        SetWithHasher<String> set = new SetWithHasher<String>();
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        assertEquals(1, set.size());
    }

    @Test
    public void hexKeepsLeadingZeroBytes() {
        assertArrayEquals(new byte[] { 0, 1, 2 }, Util.fromHex("000102"));
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x10 }, Util.fromHex(Util.toHex(new byte[] { (byte) 0xFF, 0x10 })));
    }

    @Test
    public void tagWrapWritesLongLengths() throws Exception {
        for (int length : new int[] { 127, 128, 300 }) {
            byte[] data = new byte[length];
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
        byte[] policy = extensions.getExtension(new ASN1ObjectIdentifier("2.16.840.1.113733.1.16.3")).getValue().getOctets();
        assertEquals("1.2.3", ((ASN1Sequence) ASN1Object.fromByteArray(policy)).getObjectAt(0).toString());
    }
}
