/*
 * Represents a VPN payload by copying an incoming dictionary into contents and wrapping its VPN
 * and IPSec sub-dictionaries in VPNConfig objects with typed accessors. The connection kind is
 * derived on each call from the VPNType and VPNSubType strings through Type.fromTypeAndSubType,
 * and getVPNConfig uses it to pick which wrapped section holds the connection settings.
 * Certificate UUID and server address lookups go through that section, while setOnDemand and
 * getConnectionField scan every dictionary-valued entry instead. init(DictObject) must run before
 * getVPNConfig, because only init replaces the raw sections with the VPNConfig instances its casts
 * need.
 */
package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.util.Logger;

import java.util.HashSet;

public class VPNPayload extends Payload
{
    private static final Logger logger = Logger.getInstance(VPNPayload.class);

    public enum Keys
    {
        /**
         * Constant names are the top-level keys, used via name(); IPSec is both a key here and a
         * Type constant.
         */
        IPv4, Proxies, UserDefinedName, IPSec, VPN, VPNSubType, VPNType, VendorConfig, OverridePrimary;
    }

    public enum AuthenticationMethod
    {
        password,
        certificate;
    }

    /**
     * Each constant pairs a VPNType string with a VPNSubType string: the plain types have a null
     * subtype, and the plugin types all share VPN and differ only by subtype.
     */
    public enum Type
    {
        L2TP("L2TP", null), PPTP("PPTP", null), IPSec("IPSec", null),
        AnyConnect("VPN", "com.cisco.anyconnect.applevpn.plugin"),
        Juniper("VPN", "net.juniper.sslvpn"),
        F5("VPN", "com.f5.F5-EDGE-Client.vpnplugin"),
        Custom("VPN", "custom");

        private final String type;
        private final String subType;

        public String getType()
        {
            return type;
        }

        public String getSubType()
        {
            return subType;
        }

        Type(String type, String subType)
        {
            this.type = type;
            this.subType = subType;
        }

        /**
         * Returns the first constant whose type equals the argument and whose subtype matches,
         * with null matching only null. For example, ("VPN", "net.juniper.sslvpn") gives Juniper
         * and ("IPSec", null) gives IPSec, while ("VPN", null) or a null type match nothing and
         * throw a RuntimeException.
         */
        public static Type fromTypeAndSubType(final String type, final String subType)
        {
            for (Type t: Type.values())
            {
                if (t.getType().equals(type))
                {
                    String tSubType = t.getSubType();
                    if (subType == null && tSubType == null)
                    {
                        return t;
                    }
                    else if (subType != null && tSubType != null && subType.equals(tSubType))
                    {
                        return t;
                    }
                }
            }
            throw new RuntimeException("Invalid type/subType combination " + type + "/" + subType);
        }
    }

    @Override
    public void init(DictObject inObj)
    {
        // Every entry is copied first, so keys without a typed accessor still reach contents; the
        // two checks below then overwrite the VPN and IPSec entries with wrappers.
        for (String s : inObj.keySet())
        {
            contents.put(s, inObj.get(s));
        }

        if (inObj.containsKey(Keys.VPN.name()))
        {
            put(Keys.VPN, new VPNConfig(inObj.getDict(Keys.VPN.name())));
        }
        if (inObj.containsKey(Keys.IPSec.name()))
        {
            put(Keys.IPSec, new VPNConfig(inObj.getDict(Keys.IPSec.name())));
        }
    }

    /**
     * A DictObject holding one connection section; the Keys overloads store under the constant
     * name, and the constructor copies every entry of the given dictionary.
     */
    public static class VPNConfig extends DictObject
    {
        public enum Keys
        {
            AuthName,
            AuthenticationMethod,
            PayloadCertificateUUID,
            RemoteAddress,
            OnDemandEnabled,
            XAuthEnabled,
            XAuthName,
            PromptForVPNPIN
        }

        public void put(Keys key, Object value)
        {
            super.put(key.name(), value);
        }

        public Object get(Keys key)
        {
            return super.get(key.name());
        }

        public String getString(Keys key)
        {
            return super.getString(key.name());
        }

        public int getInt(Keys key)
        {
            return super.getInt(key.name());
        }

        public boolean getBoolean(Keys key)
        {
            return super.getBoolean(key.name());
        }

        public VPNConfig(DictObject config)
        {
            for (String s : config.keySet())
            {
                // Uses the inherited String-keyed put, since s is not a Keys constant.
                put(s, config.get(s));
            }
        }

        public String getAuthName()
        {
            return getString(Keys.AuthName);
        }

        public void setAuthName(String authName)
        {
            put(Keys.AuthName, authName);
        }

        /**
         * Parses the stored string with valueOf, so it must be exactly password or certificate, as
         * written by setAuthenticationMethod; any other string throws IllegalArgumentException.
         */
        public AuthenticationMethod getAuthenticationMethod()
        {
            return AuthenticationMethod.valueOf(getString(Keys.AuthenticationMethod));
        }

        public void setAuthenticationMethod(AuthenticationMethod method)
        {
            put(Keys.AuthenticationMethod, method.name());
        }

        public String getPayloadCertificateUUID()
        {
            return getString(Keys.PayloadCertificateUUID);
        }

        public void setPayloadCertificateUUID(String certificateUUID)
        {
            put(Keys.PayloadCertificateUUID, certificateUUID);
        }

        public String getRemoteAddress()
        {
            return getString(Keys.RemoteAddress);
        }

        public void setRemoteAddress(String remoteAddress)
        {
            put(Keys.RemoteAddress, remoteAddress);
        }

        /**
         * Stored as an int; setOnDemand writes 1 for on and 0 for off.
         */
        public int getOnDemandEnabled()
        {
            return getInt(Keys.OnDemandEnabled);
        }

        public void setOnDemandEnabled(int value)
        {
            put(Keys.OnDemandEnabled, value);
        }

        public boolean getPromptForVPNPin()
        {
            return getBoolean(Keys.PromptForVPNPIN);
        }
        public void setPromptForVPNPin(boolean value)
        {
            put(Keys.PromptForVPNPIN, value);
        }

        public int getXAuthEnabled()
        {
            return getInt(Keys.XAuthEnabled);
        }
        public void setXAuthEnabled(int value)
        {
            put(Keys.XAuthEnabled, value);
        }

        public String getXAuthName()
        {
            return getString(Keys.XAuthName);
        }
        public void setXAuthName(String value)
        {
            put(Keys.XAuthName, value);
        }
    }

    public void put(Keys key, Object value)
    {
        contents.put(key.name(), value);
   }

    /**
     * Returns null with a warning when the type has no VPNConfig; getType can still throw for an
     * unknown type/subtype pair.
     */
    public String getCertUUID()
    {
        VPNConfig config = getVPNConfig();
        if (config == null)
        {
            logger.warning("getCertUUID: no VPNConfig!");
            return null;
        }
        return config.getPayloadCertificateUUID();
    }

    /**
     * Unlike getCertUUID, a missing VPNConfig is an error here, since there is no section to write
     * into.
     */
    public void setCertUUID(String certUUID)
    {
        VPNConfig config = getVPNConfig();
        if (config == null)
        {
            throw new RuntimeException("No VPNConfig in which to set certificate UUID");
        }
        config.setPayloadCertificateUUID(certUUID);
    }

    /**
     * Walks every dictionary-valued top-level entry and skips the others. OnDemandEnabled becomes
     * 1 or 0 only where that key already exists, and turning it off also deletes every key whose
     * name contains OnDemandMatchDomains.
     */
    public void setOnDemand(boolean onoff)
    {
        for (String key : contents.keySet())
        {
            Object value = contents.get(key);
            if (!(value instanceof DictObject)) continue;
            DictObject dict = (DictObject)value;
            if (dict.containsKey("OnDemandEnabled"))
            {
                dict.put("OnDemandEnabled", (onoff ? 1 : 0));
            }
            if (!onoff)
            {
                // drop the match domains
                HashSet<String> doomed = new HashSet<String>();
                // Matching keys are gathered first and removed in a second loop, so dict is not
                // changed while its keySet is being iterated.
                for (String k : dict.keySet())
                {
                    if (k.contains("OnDemandMatchDomains"))
                    {
                        doomed.add(k);
                    }
                }
                for (String k : doomed)
                {
                    dict.remove(k);
                }
            }
        }
    }

    /**
     * Returns the string under name from the first dictionary-valued entry that has it, in
     * contents' key iteration order, skipping values that are not dictionaries; returns null when
     * no entry has it.
     */
    public String getConnectionField(final String name)
    {
        for (String key : contents.keySet())
        {
            Object value = contents.get(key);
            if (!(value instanceof DictObject)) continue;
            DictObject dict = (DictObject)value;
            if (dict.containsKey(name))
            {
                return dict.getString(name);
            }
        }
        return null;
    }

    public String getString(Keys key)
    {
        return contents.getString(key.name());
    }

    public DictObject getDict(Keys key)
    {
        return contents.getDict(key.name());
    }

    public String getVPNType()
    {
        return getString(Keys.VPNType);
    }
    
    public String getSubType()
    {
        return getString(Keys.VPNSubType);
    }
    
    public String getUserDefinedName()
    {
        return getString(Keys.UserDefinedName);
    }

    public Object get(Keys key)
    {
        return contents.get(key.name());
    }

    public boolean containsKey(Keys key)
    {
        return contents.containsKey(key.name());
    }

    /**
     * Only AnyConnect and IPSec have a section, read from the VPN and IPSec keys respectively;
     * other types log an error and return null. The casts assume init has already wrapped those
     * entries.
     */
    public VPNConfig getVPNConfig()
    {
        switch(getType())
        {
            case AnyConnect:
                return (VPNConfig)get(Keys.VPN);
            case IPSec:
                return (VPNConfig)get(Keys.IPSec);
            default:
                logger.error("Type %s doesn't support VPNConfig (yet?)", getType());
                return null;
        }
    }

    /**
     * Types without a VPNConfig give the RemoteAddress of whichever section holds one, or null.
     */
    public String getServerAddress()
    {
        VPNConfig config = getVPNConfig();
        return config != null ? config.getRemoteAddress() : getConnectionField(VPNConfig.Keys.RemoteAddress.name());
    }

    /**
     * Computed on every call from the stored strings, so changing VPNType or VPNSubType changes
     * the result; an unmatched pair throws.
     */
    public Type getType()
    {
        return Type.fromTypeAndSubType(getVPNType(), getSubType());
    }
}
