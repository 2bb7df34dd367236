/*
 * send() and poll() both go through exchange(), which signs a fresh random nonce under the
 * transaction ID that is fixed by the CSR key, posts the message, and turns the CertRep status
 * into a State, filling certStore only when the certificate was issued.
 */
package org.jscep.transaction;

import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.HTTP;
import com.fentelor.mobile.util.Util;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.CertificationRequest;

/**
 * Part of the stand-in for the jscep SCEP client (stubs/org/jscep): enrolls a CSR. send() posts a
 * PKCSReq (the DER CSR enveloped to the CA certificate, signed with the client's key) as
 * operation=PKIOperation; poll() posts a GetCertInitial for the same transaction. The CertRep
 * answer is checked (signed by the CA, our nonce and transaction ID) and, when the certificate
 * was issued, its enveloped certs-only PKCS#7 is decrypted into the CertStore.
 */
public class EnrolmentTransaction extends Transaction {

    private final URL url;
    private final X509Certificate identity;
    private final PrivateKey key;
    private final X509Certificate ca;
    private final CertificationRequest csr;
    private final String transactionId;

    public EnrolmentTransaction(URL url, X509Certificate identity, PrivateKey key, X509Certificate ca, CertificationRequest csr) {
        this.url = url;
        this.identity = identity;
        this.key = key;
        this.ca = ca;
        this.csr = csr;
        this.transactionId = Util.toHex(Crypto.getSHA1Digest(
                csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getDEREncoded()));
    }

    public State send() throws IOException {
        return exchange(PkiMessage.PKCS_REQ, csr.getDEREncoded());
    }

    public State poll() throws IOException {
        byte[] issuerAndSubject = ASN1.getSequence(ASN1.getSubject(ca), csr.getCertificationRequestInfo().getSubject()).getDEREncoded();
        return exchange(PkiMessage.GET_CERT_INITIAL, issuerAndSubject);
    }

    private State exchange(String messageType, byte[] request) throws IOException {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put(PkiMessage.MESSAGE_TYPE, messageType);
        fields.put(PkiMessage.TRANSACTION_ID, transactionId);
        fields.put(PkiMessage.SENDER_NONCE, nonce);
        byte[] message = PkiMessage.sign(ASN1.toEnvelopedPKCS7(ca, request), identity, key, fields);

        byte[] answer;
        try {
            answer = new HTTP().postBytes(url + "?operation=PKIOperation", "application/x-pki-message", message);
        } catch (Exception e) {
            throw new IOException("PKIOperation failed: " + e, e);
        }
        PkiMessage reply = PkiMessage.read(answer);
        if (!Arrays.equals(ca.getPublicKey().getEncoded(), reply.signer.getPublicKey().getEncoded())) {
            throw new IOException("CertRep not signed by the CA");
        }
        if (!PkiMessage.CERT_REP.equals(reply.getString(PkiMessage.MESSAGE_TYPE))
                || !transactionId.equals(reply.getString(PkiMessage.TRANSACTION_ID))
                || !Arrays.equals(nonce, reply.getBytes(PkiMessage.RECIPIENT_NONCE))) {
            throw new IOException("CertRep does not answer this request");
        }
        String status = reply.getString(PkiMessage.PKI_STATUS);
        if (PkiMessage.PENDING.equals(status)) {
            return State.CERT_REQ_PENDING;
        } else if (!PkiMessage.SUCCESS.equals(status)) {
            return State.CERT_NON_EXISTANT;
        }
        try {
            byte[] certsOnly = (byte[]) ASN1.decryptPKCS7(reply.content, key).get("content");
            // A Collection CertStore keeps no order: it holds the certificate issued for our key.
            byte[] ourKey = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getDEREncoded();
            List<X509Certificate> issued = new ArrayList<X509Certificate>();
            for (X509Certificate cert : ASN1.getCerts(certsOnly)) {
                if (Arrays.equals(ourKey, cert.getPublicKey().getEncoded())) {
                    issued.add(cert);
                }
            }
            // Unlike jscep, whose CertStore holds every certificate of the reply, this stub keeps
            // only the ones whose key matches the CSR, so a CA chain sent along is dropped.
            certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(issued));
        } catch (Exception e) {
            throw new IOException("Unreadable issued certificates: " + e, e);
        }
        return State.CERT_ISSUED;
    }
}
