package org.jscep.client;

import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.HTTP;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.jscep.CertificateVerificationCallback;
import org.jscep.transaction.EnrolmentTransaction;

/**
 * Stand-in for the jscep SCEP client (stubs/org/jscep), with the members SCEPClient calls. It
 * speaks SCEP over HTTP to the server at the URL: GetCACert, then PKIOperation messages that
 * EnrolmentTransaction builds.
 */
public class Client {

    private final URL url;
    private final X509Certificate identity;
    private final PrivateKey key;
    private final CallbackHandler handler;
    private final String caIdentifier;
    private X509Certificate ca;

    public Client(URL url, X509Certificate identity, PrivateKey key, CallbackHandler handler, String caIdentifier) {
        this.url = url;
        this.identity = identity;
        this.key = key;
        this.handler = handler;
        this.caIdentifier = caIdentifier;
        // The SCEP messages are built and read with BouncyCastle.
        Crypto.registerBouncyCastle();
    }

    /**
     * GetCACert: the server answers one DER certificate or a certs-only PKCS#7. The CA certificate
     * (the first) is offered to the CallbackHandler, and is used only once it is verified.
     */
    public List<X509Certificate> getCaCertificate() throws IOException {
        List<X509Certificate> certs;
        try {
            String query = "?operation=GetCACert" + (caIdentifier == null ? "" : "&message=" + URLEncoder.encode(caIdentifier, "UTF-8"));
            certs = ASN1.getCerts(new HTTP().getBytes(url + query));
        } catch (Exception e) {
            throw new IOException("GetCACert failed: " + e, e);
        }
        if (certs.isEmpty()) {
            throw new IOException("GetCACert answered no certificate");
        }
        CertificateVerificationCallback verification = new CertificateVerificationCallback(certs.get(0));
        try {
            handler.handle(new Callback[] { verification });
        } catch (UnsupportedCallbackException e) {
            throw new IOException(e);
        }
        if (!verification.isVerified()) {
            throw new IOException("CA certificate was not verified");
        }
        ca = certs.get(0);
        return certs;
    }

    public EnrolmentTransaction enrol(CertificationRequest csr) throws IOException {
        if (ca == null) {
            getCaCertificate();
        }
        return new EnrolmentTransaction(url, identity, key, ca, csr);
    }
}
