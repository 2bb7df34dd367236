/*
 * Dispatches each request by path in handle, and any exception there becomes a 500 whose body is
 * the exception text. The enrollment path checks the form against the settings and answers errors
 * as JSON with status 200 (48003 for a missing field, 48006 for a wrong passcode or unknown seat,
 * 48004 for an unknown profile). Otherwise buildProfile issues a user certificate through the CA
 * built on the root key, carrying the profile policy extension and valid from a day back to a year
 * ahead. When pkcs10 is sent, that certificate is for the CSR's key. When it is not, the
 * certificate is for a new 2048-bit key, packed as PKCS#12 under a random password. That payload
 * also carries the metadata JSON with a fresh session PKCS#12. It is followed by the root
 * certificate and any Wi-Fi, VPN or passcode payloads the settings name, and the whole profile
 * goes through Profile.toSignedPKCS7 with the root key. ScepService shares the root, the settings
 * and the issue methods.
 */
package server;

import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.Profile;
import com.fentelor.mobile.mobileconfig.payloads.CertPayload;
import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.mobileconfig.payloads.PasscodePayload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.Base64;
import com.fentelor.mobile.util.CA;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.HTTP;
import com.fentelor.mobile.util.KeyPair;
import com.fentelor.mobile.util.OID;
import com.fentelor.mobile.util.Util;
import com.rentevo.android.pkiclient.application.PayloadMetaData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the certificate enrollment service, which can't be had here. It runs on this
 * machine's loopback address and answers what the app asks of the real one:
 * POST .../certificate-service/ProfileServlet with the enrollment form (seat, passcode, profile
 * OID, optional pkcs10) answers a profile signed by its root, or an error code as text/json;
 * GET ....symc answers the configuration JSON that points at its own enrollment link; /scep is
 * the stand-in SCEP service (ScepService). Seats, passcodes, what each profile carries and the
 * SCEP challenge come from a settings file (enrollment.properties).
 * Built on the project's own com.fentelor.mobile classes.
 */
public class EnrollmentService implements HttpHandler {

    /** The extension whose value starts with the profile OID; the app keys its rows by it. */
    public static final String OID_PROFILE_POLICY = "2.16.840.1.113733.1.16.3";

    protected final Properties settings;
    protected final KeyPair root;
    protected final CA ca;
    private final SecureRandom random = new SecureRandom();
    private final ScepService scep = new ScepService(this);
    private HttpServer http;

    public EnrollmentService(Properties settings) {
        Crypto.registerBouncyCastle();
        this.settings = settings;
        this.root = KeyPair.fromPKCS12(settings.getProperty("root.file"), settings.getProperty("root.password"));
        this.ca = new CA(root);
    }

    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    public X509Certificate getRootCertificate() {
        return root.getCertificate();
    }

    /** Starts on the loopback address; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        EnrollmentService service = new EnrollmentService(load(args.length > 1 ? args[1] : "stubs/server/enrollment.properties"));
        port = service.start(port);
        String base = "http://localhost:" + port + "/certificate-service/";
        System.out.println("Stand-in enrollment service on " + base);
        System.out.println("Enrollment link: " + base + "android/enroll?seat_id=alice&pf=2.16.840.1.113733.1.16.3.1&pc=1234");
        System.out.println("Configuration link: " + base + "config.symc?seat_id=alice&pf=2.16.840.1.113733.1.16.3.1");
        System.out.println("SCEP URL: http://localhost:" + port + "/scep");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/certificate-service/ProfileServlet") && "POST".equals(exchange.getRequestMethod())) {
                enroll(exchange, HTTP.parseQueryString(IOUtils.toString(exchange.getRequestBody(), "UTF-8")));
            } else if (path.startsWith("/scep")) {
                scep.handle(exchange);
            } else if (path.endsWith(".symc")) {
                String link = "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/certificate-service/android/enroll?" + exchange.getRequestURI().getRawQuery();
                send(exchange, 200, "application/json", new JSONObject().put("url", link).toString().getBytes("UTF-8"));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void error(HttpExchange exchange, int code) throws IOException, JSONException {
        JSONObject json = new JSONObject().put("errorCode", code).put("adminContact", settings.getProperty("admin.contact"));
        send(exchange, 200, "text/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
    }

    private void enroll(HttpExchange exchange, Map<String, Object> form) throws Exception {
        String seat = (String) form.get("seat_id");
        String passcode = (String) form.get("passcode");
        String profileOID = (String) form.get("profile_oid");
        if (seat == null || passcode == null || profileOID == null) {
            error(exchange, 48003);
        } else if (!passcode.equals(settings.getProperty("seat." + seat + ".passcode"))) {
            error(exchange, 48006);
        } else if (settings.getProperty("profile." + profileOID + ".name") == null) {
            error(exchange, 48004);
        } else {
            send(exchange, 200, "application/pkcs7-signature", buildProfile(seat, profileOID, (String) form.get("pkcs10")));
        }
    }

    /** Issues a certificate from the root for the key, valid from a day ago for a year. */
    public X509Certificate issue(X509Name subject, SubjectPublicKeyInfo key, X509Extensions extensions) {
        long now = System.currentTimeMillis();
        return issue(subject, key, extensions, new Date(now - 86400000L), new Date(now + 365L * 86400000L));
    }

    /** Issues a certificate from the root for the key, with the given extensions and validity. */
    public X509Certificate issue(X509Name subject, SubjectPublicKeyInfo key, X509Extensions extensions, Date notBefore, Date notAfter) {
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setIssuer(ASN1.getSubject(root.getCertificate()));
        gen.setSubject(subject);
        gen.setSerialNumber(new DERInteger(new BigInteger(64, random)));
        gen.setStartDate(new Time(notBefore));
        gen.setEndDate(new Time(notAfter));
        gen.setSubjectPublicKeyInfo(key);
        gen.setSignature(new AlgorithmIdentifier(new DERObjectIdentifier(OID.SHA1WithRSA)));
        if (extensions != null) {
            gen.setExtensions(extensions);
        }
        return ca.signTBSCertificate(gen.generateTBSCertificate());
    }

    /** The extension that names the profile, as the app reads it. */
    public static X509Extensions profilePolicy(String profileOID) {
        return X509Extensions.getInstance(ASN1.getSequence(
                ASN1.getExtension(OID_PROFILE_POLICY, ASN1.getSequence(new ASN1ObjectIdentifier(profileOID)))));
    }

    protected byte[] buildProfile(String seat, String profileOID, String pkcs10) throws Exception {
        String p = "profile." + profileOID + ".";
        String profileName = settings.getProperty(p + "name");
        X509Name subject = new X509Name(settings.getProperty("seat." + seat + ".subject", "CN=" + seat));
        X509Extensions policy = profilePolicy(profileOID);

        List<Payload> payloads = new ArrayList<Payload>();
        Payload user;
        if (pkcs10 != null) {
            CertificationRequest csr = ASN1.getCSR(Base64.decode(pkcs10));
            user = new CertPayload(issue(subject, csr.getCertificationRequestInfo().getSubjectPublicKeyInfo(), policy));
        } else {
            KeyPair key = KeyPair.generate(subject.toString(), 2048);
            key.setCertificate(issue(subject, ASN1.getSPKI(key.getPublicKey()), policy));
            String password = Util.toHex(random.generateSeed(8));
            List<X509Certificate> issuers = new ArrayList<X509Certificate>();
            issuers.add(root.getCertificate());
            user = new PKCS12Payload(profileName + ".p12", key.toPKCS12(profileName, password, issuers), password);
        }

        KeyPair session = KeyPair.generate("CN=Session " + seat, 1024);
        String sessionPassword = Util.toHex(random.generateSeed(8));
        JSONObject metaData = new JSONObject()
                .put("profileName", profileName)
                .put("renewalWindow", Integer.parseInt(settings.getProperty(p + "renewalWindow", "30")))
                .put("alias", profileName)
                .put("postProcessingConfiguration", settings.getProperty(p + "postProcessing", "false"))
                .put("postProcessingCode", Util.toHex(random.generateSeed(8)))
                .put("sessionCert", new JSONObject()
                        .put("data", Base64.encode(session.toPKCS12(sessionPassword)))
                        .put("password", sessionPassword));
        user.getContents().put(PayloadMetaData.PAYLOAD_METADATA_KEY, metaData.toString());
        payloads.add(user);
        payloads.add(new CertPayload(root.getCertificate()));

        String ssid = settings.getProperty(p + "wifi.ssid");
        if (ssid != null) {
            WifiPayload wifi = new WifiPayload(WifiPayload.SecurityType.WPA_ENTERPRISE, ssid);
            wifi.getEAPConfig().addAcceptedType(WifiPayload.EAPType.TLS);
            wifi.setCertUUID(user.getUUID());
            wifi.setAutoJoin(true);
            payloads.add(wifi);
        }
        String vpnHost = settings.getProperty(p + "vpn.host");
        if (vpnHost != null) {
            VPNPayload vpn = new VPNPayload();
            vpn.init(Payload.TYPE_VPN, "com.example.vpn", settings.getProperty(p + "vpn.name"), null);
            vpn.put(VPNPayload.Keys.VPNType, VPNPayload.Type.AnyConnect.getType());
            vpn.put(VPNPayload.Keys.VPNSubType, VPNPayload.Type.AnyConnect.getSubType());
            vpn.put(VPNPayload.Keys.UserDefinedName, settings.getProperty(p + "vpn.name"));
            VPNPayload.VPNConfig config = new VPNPayload.VPNConfig(new DictObject());
            config.setRemoteAddress(vpnHost);
            config.setAuthenticationMethod(VPNPayload.AuthenticationMethod.certificate);
            config.setPayloadCertificateUUID(user.getUUID());
            vpn.put(VPNPayload.Keys.VPN, config);
            payloads.add(vpn);
        }
        String minLength = settings.getProperty(p + "passcode.minLength");
        if (minLength != null) {
            PasscodePayload passcode = new PasscodePayload();
            passcode.setPasscodeRequired(true);
            passcode.setMinPasscodeLength(Integer.parseInt(minLength));
            payloads.add(passcode);
        }

        CompoundPayload profile = new CompoundPayload(profileName, "com.example.enrollment." + profileOID,
                payloads.toArray(new Payload[payloads.size()]));
        return new Profile(profile).toSignedPKCS7(root, root.getCertificate());
    }
}
