/*
 * Handles SCEP under /scep: a PKCSReq is decrypted with the root key and challenge-checked, then
 * issued or parked in the pending map by transaction ID until a later poll removes and issues it;
 * each PKIOperation answer is a root-signed CertRep.
 */
package server;

import com.fentelor.mobile.util.ASN1;
import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.jscep.transaction.PkiMessage;

/**
 * Stand-in for a SCEP service (part of the stand-in enrollment service, under /scep): GetCACert
 * answers the root certificate; PKIOperation takes PKCSReq and GetCertInitial messages, checks
 * the CSR's challenge password against the settings (scep.challenge) and issues from the root.
 * A CSR whose subject the settings mark as pending (scep.pending) answers PENDING first, and its
 * certificate on the next poll; a wrong challenge answers FAILURE (badRequest).
 */
public class ScepService {

    private static final String CHALLENGE_PASSWORD = "1.2.840.113549.1.9.7";
    private static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";

    private final EnrollmentService service;
    private final Map<String, CertificationRequest> pending = new ConcurrentHashMap<String, CertificationRequest>();

    public ScepService(EnrollmentService service) {
        this.service = service;
    }

    public void handle(HttpExchange exchange) throws Exception {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (query.contains("operation=GetCACert")) {
            EnrollmentService.send(exchange, 200, "application/x-x509-ca-cert", service.getRootCertificate().getEncoded());
        } else if (query.contains("operation=PKIOperation")) {
            byte[] reply = operation(PkiMessage.read(IOUtils.toByteArray(exchange.getRequestBody())));
            EnrollmentService.send(exchange, 200, "application/x-pki-message", reply);
        } else {
            // GetCACaps and every other operation get 400 here, whereas SCEP defines GetCACaps for
            // reading a server's capabilities.
            EnrollmentService.send(exchange, 400, "text/plain", "Unknown operation".getBytes("UTF-8"));
        }
    }

    private byte[] operation(PkiMessage request) throws Exception {
        String transactionId = request.getString(PkiMessage.TRANSACTION_ID);
        CertificationRequest csr;
        if (PkiMessage.PKCS_REQ.equals(request.getString(PkiMessage.MESSAGE_TYPE))) {
            csr = ASN1.getCSR((byte[]) ASN1.decryptPKCS7(request.content, service.root.getPrivateKey()).get("content"));
            CertificationRequestInfo info = csr.getCertificationRequestInfo();
            if (!service.settings.getProperty("scep.challenge").equals(attribute(info, CHALLENGE_PASSWORD))) {
                return reply(request, PkiMessage.FAILURE, null);
            }
            if (info.getSubject().toString().equals(service.settings.getProperty("scep.pending"))) {
                pending.put(transactionId, csr);
                return reply(request, PkiMessage.PENDING, null);
            }
        } else {
            // Any type but PKCSReq, GetCert and GetCRL included, is treated as a GetCertInitial
            // poll matched by transaction ID alone; its content goes unread.
            csr = pending.remove(transactionId);
            if (csr == null) {
                return reply(request, PkiMessage.FAILURE, null);
            }
        }
        CertificationRequestInfo info = csr.getCertificationRequestInfo();
        Object extensions = attribute(info, EXTENSION_REQUEST);
        X509Certificate issued = service.issue(info.getSubject(), info.getSubjectPublicKeyInfo(),
                extensions == null ? null : X509Extensions.getInstance(extensions));
        byte[] certsOnly = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(issued, service.getRootCertificate())).getEncoded("PKCS7");
        return reply(request, PkiMessage.SUCCESS, ASN1.toEnvelopedPKCS7(request.signer, certsOnly));
    }

    /** The first value of a CSR attribute: a string's text, else the ASN.1 object; null if absent. */
    private static Object attribute(CertificationRequestInfo info, String oid) {
        ASN1Set attributes = info.getAttributes();
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            ASN1Sequence attribute = (ASN1Sequence) attributes.getObjectAt(i);
            if (attribute.getObjectAt(0).toString().equals(oid)) {
                Object value = ((ASN1Set) attribute.getObjectAt(1)).getObjectAt(0);
                return value instanceof ASN1String ? ((ASN1String) value).getString() : value;
            }
        }
        return null;
    }

    private byte[] reply(PkiMessage request, String status, byte[] content) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put(PkiMessage.MESSAGE_TYPE, PkiMessage.CERT_REP);
        fields.put(PkiMessage.TRANSACTION_ID, request.getString(PkiMessage.TRANSACTION_ID));
        fields.put(PkiMessage.PKI_STATUS, status);
        fields.put(PkiMessage.RECIPIENT_NONCE, request.getBytes(PkiMessage.SENDER_NONCE));
        fields.put(PkiMessage.SENDER_NONCE, nonce);
        if (PkiMessage.FAILURE.equals(status)) {
            fields.put(PkiMessage.FAIL_INFO, "2");
        }
        return PkiMessage.sign(content == null ? new byte[0] : content, service.getRootCertificate(), service.root.getPrivateKey(), fields);
    }
}
