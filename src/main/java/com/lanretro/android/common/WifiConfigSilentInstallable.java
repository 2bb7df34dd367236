package com.lanretro.android.common;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Interface for setting a client key entry directly on a WifiConfig object
 */
interface WifiConfigSilentInstallable {
  /**
   * Installs the key and certificate directly, with no KeyChain alias lookup.
   */
  void setPrivateKey(X509Certificate certificate, PrivateKey privateKey);
}
