/*
 * Unit tests for configuration-profile payloads. They cover EAP settings on Wi-Fi payloads,
 * switching Wi-Fi security types, and turning payloads into XML and back. They also check how a
 * compound payload finds the children that refer to a certificate UUID.
 */
package com.fentelor.mobile.mobileconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;

import org.junit.Test;

public class PayloadTest {

    /**
     * Writes the payload out with toString and parses it back through Payload.fromXML. The cast is
     * unchecked, so the real type check only happens where the caller uses the result as T.
     */
    static <T extends Payload> T reparse(T payload) {
        @SuppressWarnings("unchecked")
        T copy = (T) Payload.fromXML(payload.toString());
        return copy;
    }

    @Test
    public void eapSettingsAreRemovedAndKeptApart() {
        WifiPayload.EAPConfig eap = new WifiPayload.EAPConfig();
        eap.setPassword("secret");
        // Setting a value to null must remove it, not store a null.
        eap.setPassword(null);
        assertNull(eap.getPassword());
        // A null list must drop the AcceptEAPTypes key from the dictionary and from the XML
        // written out.
        eap.setAcceptedTypes(null);
        assertFalse(eap.containsKey("AcceptEAPTypes"));
        assertFalse(eap.toString().contains("AcceptEAPTypes"));

        eap = new WifiPayload.EAPConfig();
        // The three PAC flags are set to mixed values so that any two of them sharing one key
        // would show up.
        eap.setUsePAC(true);
        eap.setProvisionPAC(false);
        eap.setProvisionPACAnonymous(true);
        assertTrue(eap.usePAC());
        assertFalse(eap.provisionPAC());
        assertTrue(eap.provisionPACAnonymous());
    }

    @Test
    public void securityTypeSwitchesToAndFromEnterprise() {
        WifiPayload wifi = new WifiPayload(WifiPayload.SecurityType.WPA, "Home");
        // Switching to the enterprise type must also create the EAP configuration dictionary.
        wifi.setSecurityType(WifiPayload.SecurityType.WPA_ENTERPRISE);
        assertEquals(WifiPayload.SecurityType.WPA_ENTERPRISE, wifi.getSecurityType());
        assertTrue(wifi.hasEAPConfig());
        wifi.setSecurityType(WifiPayload.SecurityType.WPA);
        assertEquals(WifiPayload.SecurityType.WPA, wifi.getSecurityType());
    }

    @Test
    public void newPkcs12PayloadReparsesAsPkcs12() {
        assertTrue(reparse(new PKCS12Payload()) instanceof PKCS12Payload);
    }

    @Test
    public void pluginVpnGivesItsServerAddress() {
        VPNPayload juniper = new VPNPayload();
        juniper.init(Payload.TYPE_VPN, "com.example.juniper", "Juniper", null);
        juniper.put(VPNPayload.Keys.VPNType, "VPN");
        juniper.put(VPNPayload.Keys.VPNSubType, VPNPayload.Type.Juniper.getSubType());
        // The VPN sub-dictionary wraps a fresh DictObject and is stored under Keys.VPN. For a
        // plugin subtype such as Juniper, the server address is read from that sub-dictionary
        // after the round trip.
        VPNPayload.VPNConfig config = new VPNPayload.VPNConfig(new DictObject());
        config.setRemoteAddress("sslvpn.example.com");
        juniper.put(VPNPayload.Keys.VPN, config);
        assertEquals("sslvpn.example.com", reparse(juniper).getServerAddress());
    }

    @Test
    public void certificateSearchSkipsPayloadsWithoutCertificate() {
        WifiPayload withPassword = new WifiPayload(WifiPayload.SecurityType.WPA, "Guest");
        withPassword.setPassword("guest");
        WifiPayload withCertificate = new WifiPayload(WifiPayload.SecurityType.WPA_ENTERPRISE, "Corp");
        // The UUID is stored in upper case and looked up in lower case below, so the match must
        // ignore case.
        withCertificate.setCertUUID("ABC");
        VPNPayload l2tp = new VPNPayload();
        l2tp.init(Payload.TYPE_VPN, "com.example.l2tp", "L2TP", null);
        l2tp.put(VPNPayload.Keys.VPNType, "L2TP");
        // This L2TP payload has no VPN sub-dictionary, so the certificate search must skip it
        // rather than fail on the null.
        assertNull(l2tp.getVPNConfig());

        CompoundPayload profile = new CompoundPayload("Mixed", "com.example.mixed", withPassword, withCertificate, l2tp);
        // Of the three children, only the enterprise Wi-Fi payload refers to a certificate; the
        // password Wi-Fi and the L2TP payload must not count.
        assertEquals(1, profile.findChildrenForCertificate("abc").size());
    }
}
