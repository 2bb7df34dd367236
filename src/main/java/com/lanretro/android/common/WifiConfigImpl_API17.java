/*
 * Builds an enterprise Wi-Fi configuration for platforms before API level 18. On these platforms
 * the EAP settings are WifiConfiguration fields holding objects with setValue and value methods.
 * These fields are reached by name through reflection. _Config wraps that access and writes the
 * private key alias in one of two keystore formats, chosen once when the class loads. The outer
 * class maps each WifiConfigImpl setter onto a field of the configuration or onto an enterprise
 * field.
 */
package com.lanretro.android.common;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;

import com.lanretro.android.common.WifiConfig.EAPType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * WifiConfigImpl_API17.java
 *
 * Fallback implementation for systems before API level 18.
 *
 */
class WifiConfigImpl_API17 implements WifiConfigImpl {

	private static final Logger _myLogger = Logger.getInstance(WifiConfigImpl_API17.class);

	/**
	 * EAPType.None has no entry, so looking it up yields null.
	 */
	private static final Map<EAPType, String> _myEAPTypeStrings;

	static {
		_myEAPTypeStrings = new HashMap<WifiConfig.EAPType, String>();
		_myEAPTypeStrings.put(EAPType.PEAP, "PEAP");
		_myEAPTypeStrings.put(EAPType.TTLS, "TTLS");
		_myEAPTypeStrings.put(EAPType.TLS, "TLS");
	}

	/**
	 * This class simply extends the wifi configuration adding methods to set the
	 * private key aliases.
	 *
	 */
	protected static class _Config extends WifiConfiguration {

		private static final String KEYSTORE_SPACE = "keystore://";

		private static final String KEYSTORE_ENGINE_ID = "keystore";

		private static final String ENGINE_ENABLE = "1";

		private static final String USER_PRIVATE_KEY = "USRPKEY_";
		private static final String USER_CERTIFICATE = "USRCERT_";

		/**
		 * This is decided once, when the class is loaded, by checking whether WifiConfiguration
		 * declares a public field with that name.
		 */
		private static final boolean usesOldPrivateKey;
        static {
            // the old private key format is used when OLD_PRIVATE_KEY_NAME is absent
            boolean _usesOldPrivateKey = true;
            try {
                WifiConfiguration.class.getField("OLD_PRIVATE_KEY_NAME");
                _usesOldPrivateKey = false;
            } catch (NoSuchFieldException e) {
            }
            usesOldPrivateKey = _usesOldPrivateKey;
        }

		/**
		 * This is the whitelist checked by the instance accessors. The static accessors do not
		 * consult it.
		 */
		public static final HashSet<String> enterpriseFields = new HashSet<String>(Arrays.asList(
				"eap", "phase2", "identity", "anonymous_identity", "password",
				"client_cert", "private_key", "engine", "engine_id", "key_id", "ca_cert"));

		public static Object getEnterpriseFieldObject(WifiConfiguration o, String fieldName) throws NoSuchFieldException {
			Field f = WifiConfiguration.class.getField(fieldName);
			try {
				return f.get(o);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reflection finds the named public field, then calls setValue(String) on the object it
		 * holds. Any failure, such as a missing field or method, is rethrown as a
		 * RuntimeException.
		 */
		public static void setEnterpriseField(WifiConfiguration o, String name, String value) {

			try {
				Object enterpriseField = getEnterpriseFieldObject(o, name);
				Method m = enterpriseField.getClass().getMethod("setValue", String.class);
				m.invoke(enterpriseField, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public static String getEnterpriseField(WifiConfiguration o, String fieldName) {
			try {
				Object enterpriseField = getEnterpriseFieldObject(o, fieldName);
				Method m = enterpriseField.getClass().getMethod("value");
				return (String)m.invoke(enterpriseField);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * A name outside enterpriseFields is rejected before any reflection, with the
		 * NoSuchFieldException wrapped in a RuntimeException.
		 */
		private Object getEnterpriseFieldObject(String name) throws NoSuchFieldException {
			if (enterpriseFields.contains(name)) {
				Field f = WifiConfiguration.class.getField(name);
				try {
					return f.get(this);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			} else {
				throw new RuntimeException(new NoSuchFieldException(name));
			}
		}

		public void setEnterpriseField(String name, String value) {
			try {
				Object enterpriseField = getEnterpriseFieldObject(name);
				Method m = enterpriseField.getClass().getMethod("setValue", String.class);
				m.invoke(enterpriseField, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public String getEnterpriseField(String fieldName) {
			try {
				Object enterpriseField = getEnterpriseFieldObject(fieldName);
				Method m = enterpriseField.getClass().getMethod("value");
				return (String)m.invoke(enterpriseField);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public static void setPrivateKeyAlias(WifiConfiguration o, String alias) {
			setEnterpriseField(o, "client_cert", KEYSTORE_SPACE + USER_CERTIFICATE + alias);
			if (usesOldPrivateKey) { // pre-JellyBean private key format
				_myLogger.trace("Using pre-JellyBean private key format");
				setEnterpriseField(o, "private_key", KEYSTORE_SPACE + USER_PRIVATE_KEY + alias);
			} else { // post-JellyBean private key format
				setEnterpriseField(o, "key_id", USER_PRIVATE_KEY + alias);
				setEnterpriseField(o, "engine_id", KEYSTORE_ENGINE_ID);
				setEnterpriseField(o, "engine", ENGINE_ENABLE);
			}
		}

		public void setPrivateKeyAlias(String alias) {
			setPrivateKeyAlias(this, alias);
		}

	}

	protected final _Config config = new _Config();

	public WifiConfigImpl_API17() {}

	@Override
	public WifiConfiguration getWifiConfiguration() { return config; }

	@Override
	public void setSSID(String ssid) {
		// WifiConfiguration takes a plain SSID in double quotes, so "home" is stored as
		// "\"home\"".
		config.SSID = "\"" + ssid + "\"";
	}

	@Override
	public void setStatus(int status) {
		config.status = status;
	}

	@Override
	public void setPrivateKeyAlias(String alias) {
		config.setPrivateKeyAlias(alias);
	}

	@Override
	public void setEAPType(EAPType eapType)  {
        // For any type other than None, earlier key-management bits are replaced with IEEE8021X
        // plus WPA_EAP. For None, the key-management bits are left unchanged and eap is set to the
        // null that the map gives.
        if (eapType != EAPType.None) {
        	config.allowedKeyManagement = new BitSet();
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
		}
		config.setEnterpriseField("eap", _myEAPTypeStrings.get(eapType));
	}

	@Override
	public void setIdentity(String identity) {
		config.setEnterpriseField("identity", identity);
	}

	@Override
	public void setPassword(String password) {
		config.setEnterpriseField("password", password);
	}
}
