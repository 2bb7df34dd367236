/*
 * Describes the operations WifiConfig forwards to the platform-specific implementation that builds
 * and returns a WifiConfiguration.
 */
package com.lanretro.android.common;

import android.net.wifi.WifiConfiguration;

interface WifiConfigImpl {
	public WifiConfiguration getWifiConfiguration();

	public void setSSID(String ssid);
	public void setStatus(int status);

	public void setPrivateKeyAlias(String alias);

	public void setEAPType(WifiConfig.EAPType eapType);
	public void setIdentity(String identity);
	public void setPassword(String password);
}
