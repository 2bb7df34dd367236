/*
 * Builds and parses SCEP pkiMessages as CMS SignedData: sign puts each map entry into a signed
 * attribute under its OID key and embeds the signer certificate, while read verifies the first
 * signer against the certificate matching its identifier and then exposes the signed attributes to
 * getString and getBytes by OID.
 */
package org.jscep.transaction;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;

/**
 * Part of the stand-in for the jscep SCEP client (stubs/org/jscep): a SCEP pkiMessage, a CMS
 * SignedData whose signed attributes carry the SCEP fields. Used by EnrolmentTransaction and by
 * the stand-in SCEP service.
 */
public final class PkiMessage {

    public static final String MESSAGE_TYPE = "2.16.840.1.113733.1.9.2";
    public static final String PKI_STATUS = "2.16.840.1.113733.1.9.3";
    public static final String FAIL_INFO = "2.16.840.1.113733.1.9.4";
    public static final String SENDER_NONCE = "2.16.840.1.113733.1.9.5";
    public static final String RECIPIENT_NONCE = "2.16.840.1.113733.1.9.6";
    public static final String TRANSACTION_ID = "2.16.840.1.113733.1.9.7";

    public static final String CERT_REP = "3";
    public static final String PKCS_REQ = "19";
    public static final String GET_CERT_INITIAL = "20";
    public static final String SUCCESS = "0";
    public static final String FAILURE = "2";
    public static final String PENDING = "3";

    public final byte[] content;
    public final X509Certificate signer;
    private final AttributeTable attributes;

    private PkiMessage(byte[] content, X509Certificate signer, AttributeTable attributes) {
        this.content = content;
        this.signer = signer;
        this.attributes = attributes;
    }

    /** Signs content with the key; text values go in as PrintableString, bytes as OCTET STRING. */
    public static byte[] sign(byte[] content, X509Certificate cert, PrivateKey key, Map<String, Object> fields) {
        Hashtable<DERObjectIdentifier, Attribute> table = new Hashtable<DERObjectIdentifier, Attribute>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            DERObjectIdentifier oid = new DERObjectIdentifier(field.getKey());
            DEREncodable value = field.getValue() instanceof byte[] ? new DEROctetString((byte[]) field.getValue())
                    : new DERPrintableString(field.getValue().toString());
            table.put(oid, new Attribute(oid, new DERSet(value)));
        }
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1, new AttributeTable(table), null);
            generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singleton(cert)), "BC"));
            return generator.generate(new CMSProcessableByteArray(content), true, "BC").getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a pkiMessage and checks its signature against the signer's certificate. */
    public static PkiMessage read(byte[] der) throws IOException {
        try {
            CMSSignedData signed = new CMSSignedData(der);
            SignerInformation signerInfo = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
            Collection<?> certs = signed.getCertificatesAndCRLs("Collection", "BC").getCertificates(signerInfo.getSID());
            X509Certificate signer = (X509Certificate) certs.iterator().next();
            if (!signerInfo.verify(signer.getPublicKey(), "BC")) {
                throw new IOException("Bad pkiMessage signature");
            }
            byte[] content = (byte[]) signed.getSignedContent().getContent();
            return new PkiMessage(content, signer, signerInfo.getSignedAttributes());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable pkiMessage: " + e, e);
        }
    }

    /** A text field (PrintableString), or null when absent. */
    public String getString(String oid) {
        Attribute attribute = attributes.get(new DERObjectIdentifier(oid));
        return attribute == null ? null : ((DERPrintableString) attribute.getAttrValues().getObjectAt(0)).getString();
    }

    /** A byte field (OCTET STRING), or null when absent. */
    public byte[] getBytes(String oid) {
        Attribute attribute = attributes.get(new DERObjectIdentifier(oid));
        return attribute == null ? null : ((DEROctetString) attribute.getAttrValues().getObjectAt(0)).getOctets();
    }
}
