/*
 * Wraps one configuration-profile payload, held as a DictObject of Payload* keys plus
 * type-specific entries. The constructors that take a type call init, which fills the standard
 * keys with defaults and a fresh random UUID. fromDictObject instead looks up the PayloadType in
 * types, creates the matching class reflectively, adopts the given dict as its contents and then
 * calls the init(DictObject) hook. The accessors turn PayloadKey constants into map keys, so every
 * read and write goes through contents.
 */
package com.fentelor.mobile.mobileconfig;

import com.fentelor.mobile.mobileconfig.payloads.ActiveSyncPayload;
import com.fentelor.mobile.mobileconfig.payloads.CertPayload;
import com.fentelor.mobile.mobileconfig.payloads.ChallengePayload;
import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.EmailPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.mobileconfig.payloads.PasscodePayload;
import com.fentelor.mobile.mobileconfig.payloads.RootPayload;
import com.fentelor.mobile.mobileconfig.payloads.SCEPPayload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WebClipPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.util.FlexiMap;
import com.fentelor.mobile.util.Logger;

import java.util.UUID;

public class Payload {
    private static final Logger logger = Logger.getInstance(Payload.class);
    /**
     * Used by init whenever no display name is passed.
     */
    private static final String defaultDisplayName = "Payload";
    private static final String defaultDescription = "";

    /**
     * Each constant's name() is used verbatim as the dictionary key, so renaming a constant
     * changes the key that is read and written.
     */
    public enum PayloadKey {
        EncryptedPayloadContent,
        PayloadContent,
        PayloadType,
        PayloadIdentifier,
        PayloadDisplayName,
        PayloadDescription,
        PayloadOrganization,
        PayloadVersion,
        PayloadUUID,
        PayloadRemovalDisallowed,
    }

    // PayloadType constants
    public static final String TYPE_WEBCLIP = "com.apple.webClip.managed";
    public static final String TYPE_PASSCODE = "com.apple.mobiledevice.passwordpolicy";
    public static final String TYPE_ACTIVESYNC = "com.apple.eas.account";
    public static final String TYPE_VPN = "com.apple.vpn.managed";
    public static final String TYPE_WIFI = "com.apple.wifi.managed";
    public static final String TYPE_SCEP = "com.apple.security.scep";
    public static final String TYPE_CHALLENGE = "Profile Service";
    public static final String TYPE_PKCS12 = "com.apple.security.pkcs12";
    public static final String TYPE_CERT = "com.apple.security.pkcs1";
    public static final String TYPE_COMPOUND = "Configuration";
    public static final String TYPE_ROOT = "com.apple.security.root";
    public static final String TYPE_EMAIL = "com.apple.mail.managed";

    /**
     * Maps PayloadType strings to the class that fromDictObject instantiates. Types absent here
     * load as a plain Payload.
     */
    public static FlexiMap types = FlexiMap.create(
            TYPE_WEBCLIP, WebClipPayload.class,
            TYPE_SCEP, SCEPPayload.class,
            TYPE_CHALLENGE, ChallengePayload.class,
            TYPE_PKCS12, PKCS12Payload.class,
            TYPE_CERT, CertPayload.class,
            TYPE_ROOT, RootPayload.class,
            TYPE_COMPOUND, CompoundPayload.class,
            TYPE_WIFI, WifiPayload.class,
            TYPE_VPN, VPNPayload.class,
            TYPE_ACTIVESYNC, ActiveSyncPayload.class,
            TYPE_EMAIL, EmailPayload.class,
            TYPE_PASSCODE, PasscodePayload.class
    );

    /**
     * init copies this and organization into contents. Changing either field after init has run
     * does not update the map.
     */
    protected int version = 1;
    protected String organization = "Example Organization";
    /**
     * Backing store for every getter and setter. setContents replaces it wholesale.
     */
    protected DictObject contents = new DictObject();

    /**
     * Leaves contents empty and adds no standard keys. fromDictObject uses it for unregistered
     * types and fills contents right afterwards.
     */
    protected Payload() {
    }

    /**
     * Copies the entries one level deep into this payload's own map, so adding or removing keys
     * later does not touch the caller's dict, while nested dicts and arrays stay shared. No
     * defaults or UUID are added.
     */
    public Payload(DictObject contents) {
        for (String k : contents.keySet()) {
            this.contents.put(k, contents.get(k));
        }
    }

    /**
     * Constructs a Payload. Same as Payload(type, identifier, null, null).
     *
     * @param payloadType       The PayloadType of this Payload. Use one of the TYPE_* constants.
     * @param payloadIdentifier The PayloadIdentifier of this Payload.
     */
    public Payload(String payloadType, String payloadIdentifier) {
        init(payloadType, payloadIdentifier, null, null);
    }

    /**
     * Constructs a Payload.
     *
     * @param payloadType        The PayloadType of this Payload. Use one of the TYPE_* constants.
     * @param payloadIdentifier  The PayloadIdentifier of this Payload.
     * @param payloadDisplayName The PayloadDisplayName of this Payload.
     */
    public Payload(String payloadType, String payloadIdentifier, String payloadDisplayName) {
        init(payloadType, payloadIdentifier, payloadDisplayName, null);
    }

    /**
     * Constructs a Payload.
     *
     * @param payloadType        The PayloadType of this Payload. Use one of the TYPE_* constants.
     * @param payloadIdentifier   The PayloadIdentifier of this Payload.
     * @param payloadDisplayName The PayloadDisplayName of this Payload.
     * @param payloadDescription The PayloadDescription string.
     */
    public Payload(String payloadType, String payloadIdentifier, String payloadDisplayName, String payloadDescription) {
        init(payloadType, payloadIdentifier, payloadDisplayName, payloadDescription);
    }

    @Override
    public String toString() {
        // Serialises as the dict XML of contents, so the output lists the keys in map order.
        return contents.toString();
    }

    public Object get(PayloadKey key) {
        // Looks up by the enum constant's name; an absent key gives null.
        return contents.get(key.name());
    }

    public void put(PayloadKey key, Object value) {
        // A null value is stored rather than removed, so containsKey still reports true for that
        // key.
        contents.put(key.name(), value);
    }

    public boolean containsKey(PayloadKey key) {
        return contents.containsKey(key.name());
    }

    public Object remove(PayloadKey key) {
        return contents.remove(key.name());
    }

    public String getString(PayloadKey key) {
        // Returns null when the key is absent, and the string form of any non-String value.
        return contents.getString(key.name());
    }

    public int getInt(PayloadKey key) {
        // Throws a RuntimeException if the key is absent or its value does not parse as an int.
        return contents.getInt(key.name());
    }

    public boolean getBoolean(PayloadKey key) {
        // An absent key gives false.
        return contents.getBoolean(key.name());
    }

    public void init(String payloadType, String payloadIdentifier, String payloadDisplayName, String payloadDescription) {
        // Null arguments fall back to the class defaults, so Payload(type, id) gets the display
        // name "Payload" and an empty description.
        String description = (payloadDescription != null) ? payloadDescription : defaultDescription;
        String displayName = (payloadDisplayName != null) ? payloadDisplayName : defaultDisplayName;

        put(PayloadKey.PayloadType, payloadType);
        put(PayloadKey.PayloadIdentifier, payloadIdentifier);
        put(PayloadKey.PayloadDisplayName, displayName);
        put(PayloadKey.PayloadDescription, description);
        // Organization and version come from the instance fields, "Example Organization" and 1
        // unless they were changed before this call.
        put(PayloadKey.PayloadOrganization, organization);
        put(PayloadKey.PayloadVersion, version);
        // Every call generates a new random UUID, so calling init again on an existing payload
        // replaces its PayloadUUID.
        put(PayloadKey.PayloadUUID, UUID.randomUUID().toString());
    }

    /**
     * Explicitly sets the PayloadUUID for this Payload. You shouldn't normally need to call this.
     *
     * @param uuid The new PayloadUUID
     */
    public void setUUID(String uuid) {
        put(PayloadKey.PayloadUUID, uuid);
    }

    public String getUUID() {
        return getString(PayloadKey.PayloadUUID);
    }

    public String getID() {
        return getString(PayloadKey.PayloadIdentifier);
    }

    public void setID(String id) {
        put(PayloadKey.PayloadIdentifier, id);
    }

    public String getDisplayName() {
        return getString(PayloadKey.PayloadDisplayName);
    }

    public void setDisplayName(String newDisplayName) {
        put(PayloadKey.PayloadDisplayName, newDisplayName);
    }

    public String getOrganization() {
        return getString(PayloadKey.PayloadOrganization);
    }

    public void setOrganization(String org) {
        put(PayloadKey.PayloadOrganization, org);
    }

    public String getDescription() {
        return getString(PayloadKey.PayloadDescription);
    }

    public void setDescription(String desc) {
        put(PayloadKey.PayloadDescription, desc);
    }

    public int getVersion() {
        // Throws if PayloadVersion is absent, for example on a payload built with the protected
        // no-argument constructor and never given a version.
        return getInt(PayloadKey.PayloadVersion);
    }

    public void setVersion(int version) {
        put(PayloadKey.PayloadVersion, version);
    }

    public boolean getRemovalDisallowed() {
        // Reads false when the key was never set.
        return getBoolean(PayloadKey.PayloadRemovalDisallowed);
    }

    /**
     * Sets whether or not this payload can be removed once the profile is installed.
     *
     * @param disallowed True to make the payload unremovable, and False to make it removable.
     */
    public void setRemovalDisallowed(boolean disallowed) {
        put(PayloadKey.PayloadRemovalDisallowed, disallowed);
    }

    protected void setPayloadType(String type) {
        put(PayloadKey.PayloadType, type);
    }

    public String getPayloadType() {
        return getString(PayloadKey.PayloadType);
    }

    public void setContents(DictObject contents) {
        // Stores the reference as given, so later writes through this payload show up in the
        // caller's dict, and the reverse.
        this.contents = contents;
    }

    public DictObject getContents() {
        return contents;
    }


    public static Payload fromDictObject(DictObject dict) {
        // The PayloadType string alone chooses the class; a type with no entry in types yields a
        // plain Payload.
        String type = dict.getString(PayloadKey.PayloadType.name());

        Payload p;
        if (types.containsKey(type)) {
            Class c = (Class) types.get(type);

            try {
                // newInstance needs an accessible no-argument constructor. Any reflective failure
                // is logged and rethrown as an Error rather than falling back to a plain Payload.
                p = (Payload) c.newInstance();
            } catch (Exception e) {
                logger.error(e, "FATAL -- no constructor for Payload type " + type);
                throw new Error(e);
            }
        } else {
            p = new Payload();
        }

        // The dict is adopted, not copied, and init(DictObject) runs only after it is in place, so
        // a subclass hook can read its fields from contents. This path adds no defaults and no
        // UUID.
        p.setContents(dict);
        p.init(dict);

        return p;
    }

    public static Payload fromXML(String xml) {
        // Parses the first dict in the XML and dispatches on its PayloadType, so any parse failure
        // surfaces as a RuntimeException from DictObject.fromXML.
        return fromDictObject(DictObject.fromXML(xml));
    }

    /**
     * Hook for subclasses to read type-specific values from a loaded dict; for a plain Payload it
     * does nothing.
     */
    public void init(DictObject dict) {
    }


}
