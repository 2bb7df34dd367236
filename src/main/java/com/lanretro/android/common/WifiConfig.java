/*
 * Builds a Wi-Fi network configuration through a platform-specific WifiConfigImpl and can register
 * it with the WifiManager. The constructor picks the implementation once, and every setter
 * forwards to it. Callers set fields such as SSID, EAP type, identity and password, then read the
 * result with getWifiConfiguration. Alternatively they call doTrySilentInstall, which adds the
 * network, sets the key and certificate, and adds it again. It reports the outcome through a
 * Callback, and it can unlock the KeyChain and retry once.
 */
package com.lanretro.android.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * WifiConfig.java
 *
 * Use this class to add Wifi networks.
 *
 *
 */
public class WifiConfig {

	private static final Logger _myLogger = Logger.getInstance(WifiConfig.class);

	public static enum EAPType { None,  PEAP, TTLS, TLS };

	/**
	 * The API18 implementation is tried first. If its constructor throws, the API17 fallback is
	 * used, and only a failure of both reaches the caller.
	 */
	protected static WifiConfigImpl getImpl(Context context) {
		try {
			return new WifiConfigImpl_API18(context);
		} catch (Exception e) {
			_myLogger.warning("Error creating WifiConfigImpl_API18: %s. Trying older implementation...");
			try {
				return new WifiConfigImpl_API17();
			} catch (Exception e2) {
				_myLogger.error(e2, "Error creating WifiConfigImpl_API17. Cannot continue.");
				throw new RuntimeException(e2);
			}
		}
	}

	/**
	 * Chosen once per instance, so every setter and getWifiConfiguration work on the same
	 * configuration object.
	 */
	protected final WifiConfigImpl impl;

	public WifiConfig(Context context) {
		impl = getImpl(context);
	}

	public WifiConfiguration getWifiConfiguration() {
		return impl.getWifiConfiguration();
	}

	public void setSSID(String ssid) {
		impl.setSSID(ssid);
	}

	public void setStatus(int status) { impl.setStatus(status); }

	public void setPrivateKeyAlias(String alias) {
		impl.setPrivateKeyAlias(alias);
	}

	public void setEAPType(EAPType eapType) {
		impl.setEAPType(eapType);
	}

	public void setIdentity(String identity) {
		impl.setIdentity(identity);
	}

	public void setPassword(String password) {
		impl.setPassword(password);
	}

	/**
	 * On success, message is the network id as an Integer. On failure, it is an Exception
	 * describing the step that failed.
	 */
	public static abstract class Callback {
		public abstract void exec(boolean success, Object message);
	}

	public void doTrySilentInstall(final Activity activity, KeyChainUtil kcu, X509Certificate cert, PrivateKey key, final Callback callback) {
		// Works around a NullPointerException on KitKat: the network is first added without keys, then added again once the key is set
		final WifiConfiguration cfg = getWifiConfiguration();

		// Key installation needs the WifiConfigSilentInstallable methods, so other implementations
		// report failure at once without touching the WifiManager.
		if (!(impl instanceof WifiConfigSilentInstallable)) {
			_myLogger.debug("WifiConfig implementation for this system does not support silent install");
			callback.exec(false, new Exception("Silent install not supported"));
			return;
		} else {
			final WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			_myLogger.trace("Trying to create base network without keys (to work around NullPointerException issue in KitKit)");
			// A -1 result here is only logged, and the method carries on to set the key
			// regardless.
			int netId = wifiManager.addNetwork(cfg);
			if (-1 == netId) {
				_myLogger.error("Failed to add network...will attempt anyway.");
			} else {
				_myLogger.trace("Added keyless network with ID=%d", netId);
			}


			_myLogger.trace("Setting key and certificate...");
			try {
				((WifiConfigSilentInstallable)impl).setPrivateKey(cert, key);
			} catch (Exception e) {
				_myLogger.error(e, "Access setting key");
				callback.exec(false, e);
				return;
			}

			_myLogger.trace("Successfully set key, trying to add network...");
			// The same cfg object obtained at the start is added again after the key and
			// certificate are set.
			int id = wifiManager.addNetwork(cfg);
			if (id != -1) {
				_myLogger.trace("Successfully added network: id=%d", id);
				callback.exec(true, id);
				return;
			} else {
				// A retry happens only when the KeyChain reports itself locked. In that case the
				// result reaches callback from inside the unlock callback.
				if (kcu.isLocked()) {

					_myLogger.trace("Error adding keyed network, but KeyChain was locked -- trying to unlock, then retrying.");

					kcu.unlock(activity, new KeyChainUtil.Callback() {

						@Override
						public void exec() {
							_myLogger.trace("Unlocked keychain. Trying to add network again...");
							int id = wifiManager.addNetwork(cfg);
							if (id == -1) {
								_myLogger.error("Still failed to add network.");
								callback.exec(false, new Exception("Error adding network after unlocking."));
								return;
							} else {
								_myLogger.trace("Successfully added network: id=%d", id);
								callback.exec(true, id);
								return;
							}
						}

					});

				} else {
					_myLogger.error("Failed to add keyed network.");
					callback.exec(false, new Exception("Error adding network."));
				}
			}
		}
	}

}
