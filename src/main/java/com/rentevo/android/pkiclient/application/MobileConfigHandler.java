package com.rentevo.android.pkiclient.application;

import android.os.AsyncTask;

import com.lanretro.android.common.Callback;
import com.lanretro.android.common.Logger;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.Profile;
import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.CredentialPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.HTTP;

import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The MobileConfigHandler class performs the work of actually enrolling for certificates.
 */
final class MobileConfigHandler extends AsyncTask<Callback<MobileConfigHandler>, Object, Exception> {

    private final static Logger logger = Logger.getInstance(MobileConfigHandler.class);

    protected final HTTP http = new HTTP();
    protected Callback<MobileConfigHandler> callback;
    protected Collection<Payload> postProcessingPayloads;
    protected CertificateEnrollmentSession session;

    public MobileConfigHandler() {
        this.http.setFollowRedirects(false);
        this.postProcessingPayloads = null;
        this.session = CertificateEnrollmentSession.getActiveSession();
    }

    /**
     * Creates a new MobileConfigHandler instance with the supplied session.  Use
     * of this constructor is recommended over the other one, as it allows you to
     * construct a session and optionally mess with it or pass more parameters into
     * the session before enrolling.
     *
     * @param session the session to use for this handler.
     */
    public MobileConfigHandler(final CertificateEnrollmentSession session) {
        this.http.setFollowRedirects(false);
        this.postProcessingPayloads = null;
        this.session = session;
    }

    /**
     * Accessor for the payloads kept for post processing.
     *
     * @return the (optional) post processing payloads, or null if there are none.
     */
    public Collection<Payload> getPostProcessingPayloads() {
        return this.postProcessingPayloads;
    }

    /**
     * Posts the current request data back to the server.  The POST URL is provided by
     * the {@link CertificateEnrollmentSession}.
     *
     * @return bytes containing the response
     * @throws WebServiceException if the web service fails.  The exception holds extra information.
     */
    protected byte[] postDataToServer() throws WebServiceException {
        final String url = session.getURL();
        final String postData = session.getPostData();

        final byte[] bytes;
        try {
            logger.trace("MobileConfigHandler.postDataToServer: POSTing %s to %s", postData, url);
            bytes = http.postBytes(url, "application/x-www-form-urlencoded", postData.getBytes());
        } catch (Exception e) {
            logger.error(e, "Error getting payload");
            throw new RuntimeException(e);
        }

        final String contentType = http.getResponseHeader("Content-Type");
        logger.trace("MobileConfigHandler.postDataToServer: contentType=%s; got %d bytes back", contentType, bytes.length);

        String mimeType = contentType;
        if (mimeType == null) {
            logger.error("Content type was null!");
            mimeType = "";
        }
        // Parameters such as "; charset=UTF-8" don't change the type.
        mimeType = mimeType.split(";")[0].trim();

        if (mimeType.equals("application/pkcs7-signature") || mimeType.equals("application/apple-aspen-config")) {
            return bytes;
        } else if (mimeType.equals("text/plain") || mimeType.equals("text/json")) {
            final String str = new String(bytes).trim();
            if (str.startsWith("{") && str.endsWith("}")) {
                throw new WebServiceException(str);
            }
            logger.error("Error text in unrecognized format: text='%s'", str);
            throw new RuntimeException("Unexpected error");
        } else {
            logger.trace("Got unexpected content type. Failing.");
            throw new RuntimeException("Unexpected content type");
        }
    }

    /**
     * Checks a given payload to see if it is signed, as is most often the case.  If the
     * payload is signed, we verify the signature and extract the {@link CompoundPayload}
     * from within.  If that fails and signed profiles are required, an exception is
     * thrown; otherwise we log an error and parse the data as an unsigned profile.
     *
     * @param data the data presumably holding signed or unsigned PKCS7 or plist data.
     * @return the payload.
     */
    protected CompoundPayload checkFinalProfile(final byte[] data) {

        final Config config = this.session.getConfig();

        try {

            // Make sure the Bouncy Castle provider is registered before parsing the PKCS7 data
            Security.addProvider(new BouncyCastleProvider());

            try {
                Crypto.parsePKCS7(data);
            } catch (Exception e) {
                logger.error(e, "Error parsing PKCS7 payload -- was it signed?");
                throw new RuntimeException(e);
            }

            for (X509Certificate rootChain : this.session.getTrustedProfileRoots()) {
                logger.info(rootChain.getSubjectDN().toString());
            }
            return Profile.getVerifiedPayload(data, session.getTrustedProfileRoots());
        } catch (Exception e) {
            if (config.isSignedProfileRequired()) {
                throw new RuntimeException(e);
            } else {
                logger.error(e, "Error getting verified payload, but signed profiles are not required; trying unsigned profile...");
                return (CompoundPayload) Payload.fromXML(new String(data));
            }
        }
    }



    /**
     * Once we have a payload, this method does a few things with it.
     * <p/>
     * <ul>
     * <li>Informs the session of the complete set of payloads</li>
     *
     * <li>For payloads that are of type {@link CredentialPayload CredentialPayload},
     * uses a {@link PayloadMetaData PayloadMetaData} object to tell whether it is a
     * user certificate payload; if so, and the private key was generated on the client,
     * informs the session of the enrolled certificate.  For all other
     * {@link CredentialPayload CredentialPayload}s -- i.e., ones that are not user
     * payloads, it simply informs the session of the issuer of the
     * {@link CredentialPayload CredentialPayload}.</li>
     *
     * <li>For payloads that are of type {@link PKCS12Payload PKCS12Payload}, it
     * informs the session of the enrolled certificate and of any other issuer or root
     * certificates bundled within the .p12 file.</li>
     * </ul>
     *
     * @param payload the payload to handle
     */
    protected void handleFinalPayload(final CompoundPayload payload) {
        this.session.setRootPayload(payload);
        for (Payload p : payload) {

            if (p instanceof PKCS12Payload) {
                logger.trace("Found PKCS12 payload (id=%s/uuid=%s/displayName=%s/description=%s)...",
                             p.getID(), p.getUUID(), p.getDisplayName(), p.getDescription());

                final PKCS12Payload pkcs12Payload = (PKCS12Payload) p;
                session.addEnrolledCert(pkcs12Payload);
                final Collection<X509Certificate> certs = pkcs12Payload.getOtherCertificates();
                logger.trace("PKCS12 payload had %d non-user certificates", certs.size());
                for (X509Certificate cert : certs) {
                    this.session.addIssuer(cert);
                }

            } else if (p instanceof CredentialPayload) {

                final CredentialPayload cp = (CredentialPayload) p;

                boolean isUserCertPayload = false;
                // This try / catch block is a kind of instance-of check, as
                // PayloadMetaData will raise an exception if the payload
                // is not a user EE certificate payload.
                try {
                    new PayloadMetaData(cp);
                    isUserCertPayload = true;
                } catch (Exception e) {
                    // do nothing
                }

                if (isUserCertPayload) {
                    if (!session.isClientKeyGen()) {
                        logger.warning("Got non-PKCS12 user certificate, but did not generate private key!");
                    } else {
                        logger.trace("Found user certificate CredentialPayload (fileName=%s/id=%s/uuid=%s/displayName=%s/description=%s)",
                                     cp.getFileName(), p.getID(), p.getUUID(), p.getDisplayName(), p.getDescription());

                        session.addEnrolledCert(cp);
                    }
                } else {
                    logger.trace("Found CredentialPayload (id=%s/uuid=%s/displayName=%s/description=%s)...",
                                 p.getID(), p.getUUID(), p.getDisplayName(), p.getDescription());
                    this.session.addIssuer(cp.getCertificate());
                }
            }
        }
    }

    /**
     * This method runs the code and should only be called
     * if you choose to not use the AsyncTask functionality
     * via an explicit call to execute().  You shouldn't do
     * this -- it is essential that you use AsyncTask, so you
     * should not call this method except from doInBackground().
     */
    public void run() throws WebServiceException {
        logger.trace("MobileConfigHandler -- running...");

        final byte[] bytes;
        if (session.hasStaticPayload()) {
            logger.warning("*** DEBUG CODE *** Using static payload...");
            bytes = session.getStaticPayload();
        } else {
            bytes = postDataToServer();
        }

        logger.trace("Got %d bytes back", bytes.length);
        final CompoundPayload payload = checkFinalProfile(bytes);
        logger.trace("Profile checked out, handling payload...");
        handleFinalPayload(payload);

        logger.trace("payload handled -- done.");
    }


    @Override
    protected void onPostExecute(final Exception exception) {
        final Callback<MobileConfigHandler> callback = this.callback;
        if (callback != null) {
            if (exception != null) {
                callback.exec(false, this, exception);
            } else {
                callback.exec(true, this, null);
            }
        } else {
            logger.warning("MobileConfigHandler is done, but has no callback!");
        }
    }

    @Override
    protected Exception doInBackground(final Callback<MobileConfigHandler>... callback) {
        if (callback.length > 0) {
            this.callback = callback[0];
        } else {
            logger.warning("MobileConfigHandler: no callback!");
        }
        try {
            this.run();
            return null;
        } catch (WebServiceException e) {
            logger.error(e, "WebServiceException running client");
            return e;
        } catch (Exception e) {
            logger.error(e, "Unexpected error running client");
            return e;
        }
    }
}
