/*
 * Builds a wireless-network payload as a keyed dictionary, writing each setting into the inherited
 * contents map under the name of a WifiKey constant. The chosen security is stored as two things:
 * an encryption-type string and whether an EAPClientConfiguration entry is present. SecurityType
 * converts between that pair and a single constant. EAPConfig is the nested dictionary for
 * enterprise (EAP) settings, and it keeps accepted EAP methods as integer tags in an EAPTypesList.
 * When a payload is loaded through init(DictObject), the nested EAP dictionary is wrapped again as
 * an EAPConfig, so later typed getters receive the expected classes.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictArray;
import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The WiFi payload for installing a wireless profile
 */
public class WifiPayload extends Payload {
	/**
	 * Passed together with id and displayName to the Payload constructor by the two-argument
	 * WifiPayload constructor.
	 */
	public static final String type = "com.apple.wifi.managed";
	public static final String id = "test.symantec.wifi";
	public static final String displayName = "WiFi Setup";

    /**
     * Each constant's name() is the literal dictionary key used by the put, get and remove helpers
     * below, so renaming a constant changes the key that is stored.
     */
    private enum WifiKey {
        // The EAP client configuration
        EAPClientConfiguration,
        PayloadCertificateUUID,
        EncryptionType,
        SSID_STR,
        HIDDEN_NETWORK,
        Password,
        AutoJoin,
        // Not used
        ProxyPACURL;
    }

    /**
     * The number given to each constant is the integer written into an accepted-types list; for
     * example, adding PEAP stores 25.
     */
    public enum EAPType {
		TLS (13),
		TTLS (21),
		LEAP (17),
		PEAP (25),
		FAST (43),
		SIM (18);

        private final int tag;
		/**
		 * Left null until the first fromTag call, which fills it with one entry per constant.
		 */
		private static Map<Integer, EAPType> tagMap = null;

		/**
		 * Looks the tag up in tagMap and returns null for an unknown tag, since HashMap.get does;
		 * fromTag(99) therefore gives null.
		 */
		public static EAPType fromTag (int tag) {
			if (tagMap == null) {
				tagMap = new HashMap<Integer, EAPType>();
				for (EAPType eapType : EAPType.values()) {
					tagMap.put(eapType.getTag(), eapType);
				}
			}
			return tagMap.get(tag);
		}

        EAPType(int tag) {
            this.tag = tag;
        }

        public int getTag() {
            return tag;
        }
    }

    /**
     * Stored as the constant's name string, and getEncryptionType parses it back with valueOf, so
     * the stored text must match a constant name exactly.
     */
    public enum EncryptionType {
        None, WEP, Any, WPA
    }


	/**
	 * Every combination of encryption type and EAP flag in the seven constants is distinct, so get
	 * finds at most one match. None is never paired with EAP.
	 */
	public enum SecurityType {
		NONE (EncryptionType.None, false),
		WEP (EncryptionType.WEP, false),
		WPA (EncryptionType.WPA, false),
		ANY_PERSONAL (EncryptionType.Any, false),
		WEP_ENTERPRISE (EncryptionType.WEP, true),
		WPA_ENTERPRISE (EncryptionType.WPA, true),
		ANY_ENTERPRISE (EncryptionType.Any, true);

        private final EncryptionType encryptionType;
		private final boolean useEAP;

        SecurityType(EncryptionType encryptionType, boolean useEAP) {
            this.encryptionType = encryptionType;
			this.useEAP = useEAP;
        }

		@Override
		public String toString() {
			return name();
		}

		public boolean useEAP() { return useEAP; }

		public EncryptionType getEncryptionType() { return encryptionType; }

		/**
		 * Scans the constants in order for an exact match on both fields. get(EncryptionType.None,
		 * true) matches nothing and throws.
		 */
		public static SecurityType get(EncryptionType encryptionType, boolean useEAP) {
			for (SecurityType pt : SecurityType.values()) {
				if (pt.encryptionType.equals(encryptionType) && pt.useEAP == useEAP) {
					return pt;
				}
			}
			throw new RuntimeException("Invalid encryption type / EAP combination");
		}
	}


    public static class EAPConfig extends DictObject {

        private enum Key {
            // Array of Integers (Use the the integer value of an EAPType
            AcceptEAPTypes,

            // Boolean
            EAPFASTUsePAC,
            // Boolean
            EAPFASTProvisionPAC,
            // Boolean
            EAPFASTProvisionPACAnonymously,
            // Boolean
            OneTimeUserPassword,
            // Boolean
            TLSAllowTrustExceptions,
            // String
            TTLSInnerAuthentication,
            // String
            UserName,
            // String
            UserPassword,
            // Array of Strings
            PayloadCertificateAnchorUUID
        }

        // Helper method for type saftey
        public Object get (Key key) {
            // Each typed wrapper turns the Key into its name and calls the inherited String-keyed
            // overload, so only Key names reach the dictionary through these methods.
            return get(key.name());
        }
        // Helper method for type saftey
        public DictArray getArray(Key key) {
            return getArray(key.name());
        }
        // Helper method for type saftey
        public boolean getBoolean(Key key) {
            return getBoolean(key.name());
        }
        // Helper method for type saftey
        public String getString(Key key) {
            return getString(key.name());
        }
        // Helper method for type saftey
        public Object put (Key key, Object value) {
            return put(key.name(), value);
        }
        // Helper method for type saftey
        public boolean containsKey(Key key) {
            return containsKey(key.name());
        }

        /**
         * Writes false to four of the boolean keys and stores an empty accepted-types list.
         * OneTimeUserPassword, the string keys and the anchor UUIDs stay absent.
         */
        public void setDefaults() {
            setUsePAC (false);
            setProvisionPAC (false);
            setProvisionPACAnonymous (false);
            setAllowTrustExceptions (false);
            // Default to no accepted types
            setAcceptedTypes(new EAPTypesList());
        }

		public EAPConfig() {
			super();
            setDefaults();
		}

        /**
         * Defaults are written first, and then every key of obj overwrites them, so a default
         * survives only where obj lacks that key. The accepted-types array copied from obj is then
         * replaced by an EAPTypesList built from it, which is what getAcceptedTypes casts to.
         */
        public EAPConfig (DictObject obj) {
            super();
            setDefaults();

            for (String key : obj.keySet()) {
                put (key, obj.get(key));
            }
            if (obj.containsKey(Key.AcceptEAPTypes.name())) {
                setAcceptedTypes(new EAPTypesList(obj.getArray(Key.AcceptEAPTypes.name())));
            }
        }


        /* AcceptEAPTypes */
        public EAPTypesList getAcceptedTypes() {
            // Casts whatever is stored under AcceptEAPTypes. The constructors and setAcceptedTypes
            // store an EAPTypesList there.
            return (EAPTypesList)getArray(Key.AcceptEAPTypes);
        }

        public void setAcceptedTypes(EAPTypesList list) {
            if (list == null) {
                remove (Key.AcceptEAPTypes.name());
            } else {
                put(Key.AcceptEAPTypes, list);
            }
        }

        public void removeAcceptedTypes() {
            remove(Key.AcceptEAPTypes.name());
        }

        /**
         * These three methods work on the stored list in place, so their changes show up in the
         * dictionary without another put.
         */
        public boolean isTypeAccepted (EAPType type) {
           return getAcceptedTypes().contains(type);
        }

        public void addAcceptedType (EAPType type) {
            getAcceptedTypes().add(type);
        }

        public void removeAcceptedType (EAPType type) {
            getAcceptedTypes().remove(type);
        }


        /* EAPFASTUsePAC */
        public boolean usePAC() {
            return getBoolean(Key.EAPFASTUsePAC);
        }

        public void setUsePAC(boolean val) {
            put(Key.EAPFASTUsePAC, val);
        }

        /* EAPFASTProvisionPAC Anonymously */
        public boolean provisionPACAnonymous() {
            return getBoolean(Key.EAPFASTProvisionPACAnonymously);
        }

        public void setProvisionPACAnonymous(boolean val) {
            put(Key.EAPFASTProvisionPACAnonymously, val);
        }
        
        /* EAPFASTProvisionPAC Authenticated */
        public boolean provisionPAC() {
            return getBoolean(Key.EAPFASTProvisionPAC);
        }

        public void setProvisionPAC(boolean val) {
            put(Key.EAPFASTProvisionPAC, val);
        }


        /* OneTimeUserPassword */
        public boolean useOTP() {
            return getBoolean(Key.OneTimeUserPassword);
        }

        public void setUseOTP(boolean val) {
            put(Key.OneTimeUserPassword, val);
        }


        /* TLSAllowTrustExceptions */
        public boolean allowTrustExceptions() {
            return getBoolean(Key.TLSAllowTrustExceptions);
        }

        public void setAllowTrustExceptions(boolean val) {
            put(Key.TLSAllowTrustExceptions, val);
        }

        /* TTLSInnerAuthentication */
        public String getInnerAuth() {
            return getString(Key.TTLSInnerAuthentication);
        }

        public void setInnerAuth(String val) {
            put(Key.TTLSInnerAuthentication, val);
        }

        /* UserName */
        public String getUserName() {
            return getString(Key.UserName);
        }

        public void setUserName(String val) {
            put(Key.UserName, val);
        }

        /* UserPassword */
        public String getPassword () {
            return getString(Key.UserPassword);
        }

        public void setPassword (String password) {
            if (password == null) {
                remove(Key.UserPassword.name());
            } else {
                put (Key.UserPassword, password);
            }
        }

        /* PayloadCertificateAnchorUUID */
        public Collection<String> getCertAnchorUUIDs() {
            // A missing key returns null, while a key whose array is empty returns an empty
            // collection, so callers can tell "never set" from "set to nothing".
            Collection<String> list = new ArrayList<String>();

            if (!containsKey(Key.PayloadCertificateAnchorUUID)) {
                return null;
            }

            DictArray certArray = getArray(Key.PayloadCertificateAnchorUUID);
            for (int i=0; i<certArray.size(); i++) {
                list.add(certArray.getString(i));
            }
            return list;
        }

        /**
         * Replaces the whole anchor array, keeping the collection's iteration order.
         */
        public void setCertAnchorUUIDs(Collection<String> uuids) {
            DictArray array = new DictArray();
            for (String uuid : uuids) {
                array.add(uuid);
            }
            put(Key.PayloadCertificateAnchorUUID, array);
        }

        /**
         * Creates the array the first time an anchor is added, then appends to it; duplicates are
         * not checked.
         */
        public void addCertAnchorUUID(String uuid) {
            if (!containsKey(Key.PayloadCertificateAnchorUUID)) {
                put (Key.PayloadCertificateAnchorUUID, new DictArray());
            }

            getArray(Key.PayloadCertificateAnchorUUID).add(uuid);
        }

        @Override
        public String toString() {
            // If the EAPTypesList is empty, remove it before printing and re-add it
            EAPTypesList list = getAcceptedTypes();
            // An empty accepted-types array is left out of the output. It is removed only for the
            // super.toString call and put back afterwards, so the object is unchanged once this
            // returns. A removed list is simply absent.
            if (list != null && list.isEmpty()) {
                removeAcceptedTypes();
                String str = super.toString();
                setAcceptedTypes(list);
                return str;
            }

            return super.toString();
        }


        /**
         * A non-static inner class, so each instance is created through an enclosing EAPConfig. It
         * holds plain integer tags rather than enum values.
         */
        public class EAPTypesList  extends DictArray {
            public EAPTypesList() {
                super();
            }

            public EAPTypesList(EAPType... types) {
                super();
                for (EAPType type : types) {
                    add(type);
                }
            }

            /**
             * Compares the tag with every element through getInt; for TLS it looks for 13.
             */
            public boolean contains (EAPType type) {
                int numTag = type.getTag();
                for (int i=0; i<size(); i++) {
                    if (numTag == getInt(i)) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Skips a type that is already present, so adding TLS twice leaves a single 13.
             */
            public void add(EAPType type) {
                if (contains(type)) {
                    return;
                }
                // Boxing to Integer selects the inherited add for objects rather than this
                // add(EAPType) overload, so the call does not recurse.
                add(Integer.valueOf(type.getTag()));
            }

            /**
             * Removes only the first element equal to the tag and then stops.
             */
            public void remove (EAPType type) {
                int numTag = type.getTag();
                for (int i=0; i<size(); i++) {
                    if (numTag == getInt(i)) {
                        remove(i);
                        return;
                    }
                }
            }

            /**
             * Reads the integer at index and maps it back through fromTag, giving null for a tag
             * with no EAPType constant.
             */
            public EAPType getEAPType (int index) {
                return EAPType.fromTag(getInt(index));
            }

            /**
             * Copies each integer as it stands, without the duplicate check that add(EAPType)
             * applies.
             */
            public EAPTypesList (DictArray array) {
                super();
                for (int i=0; i<array.size(); i++) {
                    add(Integer.valueOf(array.getInt(i)));
                }
            }

            @Override
            public boolean isEmpty() {
                return size() == 0;
            }
        }
    }

    // Helper method for type safety
    public void put (WifiKey key, Object value) {
        // These helpers apply the WifiKey-name rule to the inherited contents dictionary.
        contents.put(key.name(), value);
    }
    // Helper method for type safety
    public Object get(WifiKey key) {
        return contents.get(key.name());
    }
    // Helper method for type safety
    public boolean getBoolean(WifiKey key) {
        return contents.getBoolean(key.name());
    }
    // Helper method for type safety
    public String getString(WifiKey key) {
        return contents.getString(key.name());
    }
    // Helper method for type safety
    public DictObject getDict(WifiKey key) {
        return contents.getDict(key.name());
    }
	// Helper method for type safety
	public Object remove(WifiKey key) { return contents.remove(key.name()); }
	// Helper method for type safety
	public boolean containsKey (WifiKey key) { return contents.containsKey(key.name());}

    public WifiPayload() {
    }

	/**
	 * Sets the payload's fixed type, id and display name through the superclass, then fills the
	 * Wi-Fi fields through init.
	 */
	public WifiPayload(SecurityType securityType, String ssid) {
        super(type, id, displayName);
		init(securityType, ssid);
	}

    /* HIDDEN_NETWORK */
    public void setHidden (boolean val) {
        put(WifiKey.HIDDEN_NETWORK, val);
    }

    public boolean isHidden() {
        return getBoolean(WifiKey.HIDDEN_NETWORK);
    }

    /* AutoJoin */
    public void setAutoJoin (boolean val) {
        put(WifiKey.AutoJoin, val);
    }

    public boolean getAutoJoin() {
        return getBoolean(WifiKey.AutoJoin);
    }

    /* SSID_STR */
    public void setSSID (String ssid) {
        put(WifiKey.SSID_STR, ssid);
    }

    public String getSSID() {
        return getString(WifiKey.SSID_STR);
    }

    /* EncryptionType */
    public EncryptionType getEncryptionType() {
        // Parses the stored string back into an EncryptionType; "WPA" gives EncryptionType.WPA.
        return EncryptionType.valueOf(getString(WifiKey.EncryptionType));
    }

    public void setEncryptionType(EncryptionType type) {
        put(WifiKey.EncryptionType, type.name());
    }

    /* EAPClientConfiguration */
    public EAPConfig getEAPConfig() {
        return (EAPConfig)getDict(WifiKey.EAPClientConfiguration);
    }

    /**
     * Passing null removes the entry, which makes getSecurityType report a non-enterprise type
     * from then on.
     */
    public void setEAPConfig(EAPConfig config) {
        if (config == null) {
            remove (WifiKey.EAPClientConfiguration);
        } else {
            put(WifiKey.EAPClientConfiguration, config);
        }
    }

    public boolean hasEAPConfig() {
        return containsKey(WifiKey.EAPClientConfiguration);
    }

	public String getCertUUID() {
		return getString(WifiKey.PayloadCertificateUUID);
	}

	public void setCertUUID (String uuid) {
		if (uuid == null) {
			remove(WifiKey.PayloadCertificateUUID);
		} else {
			put(WifiKey.PayloadCertificateUUID, uuid);
		}
	}

	public boolean hasCertUUID() {
		return containsKey(WifiKey.PayloadCertificateUUID);
	}

	public void removeCertUUID() { setCertUUID(null); }

    /**
     * A null password removes the key instead of storing null.
     */
    public void setPassword (String password) {
        if (password == null) {
            remove(WifiKey.Password);
        } else {
            put(WifiKey.Password, password);
        }
    }

    public String getPassword() {
        return getString(WifiKey.Password);
    }

	public void removePassword() { setPassword(null); }

	/* Security Type */ // return the appropriate SecurityType
	public SecurityType getSecurityType() {
		EncryptionType encryptionType = getEncryptionType();
		boolean hasEAPConfig = containsKey(WifiKey.EAPClientConfiguration);
		return SecurityType.get(encryptionType, hasEAPConfig);
	}

	/**
	 * Moving to a non-EAP type discards any existing EAP settings. Moving to an EAP type keeps an
	 * existing EAPConfig and adds a default one only when none is present.
	 */
	public void setSecurityType(SecurityType securityType) {
		setEncryptionType(securityType.getEncryptionType());
		if (!securityType.useEAP()) {
			remove (WifiKey.EAPClientConfiguration);
		} else if (!containsKey(WifiKey.EAPClientConfiguration)) {
			put(WifiKey.EAPClientConfiguration, new EAPConfig());
		}
	}

    @Override
    public void init(DictObject obj) {
        for (String key : obj.keySet()) {
            contents.put(key, obj.get(key));
        }

        // Make sure any nested dictionaries are also using the EAPConfig class
        if (obj.containsKey(WifiKey.EAPClientConfiguration.name())) {
            put (WifiKey.EAPClientConfiguration, new EAPConfig(obj.getDict(WifiKey.EAPClientConfiguration.name())));
        }
    }

	/**
	 * Adds a fresh default EAPConfig only for types whose useEAP is true. It then sets the SSID
	 * and encryption type and marks the network as not hidden; AutoJoin and passwords are left
	 * unset.
	 */
	public void init(SecurityType securityType, String ssid) {
		if (securityType.useEAP()) {
			put (WifiKey.EAPClientConfiguration, new EAPConfig());
		}
		setSSID(ssid);
		setEncryptionType(securityType.getEncryptionType());
        setHidden(false);
	}
}
