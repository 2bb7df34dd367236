/*
 * Builds an Android WifiConfiguration for an EAP network by creating a WifiEnterpriseConfig
 * through reflection and storing it in the configuration's enterpriseConfig field. A one-time
 * static setup looks up that class, its setter methods and the Eap constants. The constructor runs
 * that setup first, so each later setter can invoke the cached Method objects on this instance's
 * enterprise object. Callers set SSID, status, EAP type, identity, password and the client key,
 * then read the result from getWifiConfiguration. Reflection failures are logged and rethrown as
 * RuntimeException; a failure on the certificate-alias path instead falls back to KeyChain
 * lookups.
 */
package com.lanretro.android.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.security.KeyChain;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link WifiConfigImpl} which uses the {@code WifiEnterpriseConfig} class through reflection
 */
class WifiConfigImpl_API18 implements WifiConfigImpl, WifiConfigSilentInstallable {
    private static final String wifiClassName = "android.net.wifi.WifiEnterpriseConfig";
    private static final Logger logger = Logger.getInstance(WifiConfigImpl_API18.class);
    /**
     * Static reflection handles shared by all instances; only _staticInit assigns them.
     */
    private static Class<?> wifiClass = null;
    private static Method setClientKeyEntry = null;
    private static Method setEapMethod = null;
    private static Method setIdentity = null;
    private static Method setPassword = null;
    private static Method setClientCertificateAlias = null;
    /**
     * Maps each EAPType to the int read from the matching static field of the nested Eap class,
     * for example EAPType.TLS to the value of Eap.TLS.
     */
    protected static final Map<WifiConfig.EAPType, Integer> eapTypes = new HashMap<WifiConfig.EAPType, Integer>();
    /**
     * Becomes true only when all four required setters were found, so a failed setup throws again
     * on the next construction instead of leaving instances half-usable.
     */
    private static boolean _staticInited = false;
    protected final WifiConfiguration config = new WifiConfiguration();
    protected final Context context;
    protected Object enterpriseConfig;

    private static void _staticInit() {
        if (!_staticInited) {
            try {
                wifiClass = Class.forName(wifiClassName);

                // Find the methods we need
                //
                for (final Method m : wifiClass.getDeclaredMethods()) {
                    final String name = m.getName();
                    if (name.equals("setClientKeyEntry")) {
                        setClientKeyEntry = m;
                    } else if (name.equals("setEapMethod")) {
                        setEapMethod = m;
                    } else if (name.equals("setIdentity")) {
                        setIdentity = m;
                    } else if (name.equals("setPassword")) {
                        setPassword = m;
                    } else if (name.equals("setClientCertificateAlias")) {
                        setClientCertificateAlias = m;
                    }
                }

                // Populate the eapTypes map
                //
                final Class<?>[] innerWifiClasses = wifiClass.getDeclaredClasses();
                Class<?> eapType = null;
                for (final Class<?> cls : innerWifiClasses) {
                    // The Eap constants are looked up by the nested class's simple name rather
                    // than a full binary name.
                    if (cls.getSimpleName().equals("Eap")) {
                        eapType = cls;
                        break;
                    }
                }
                if (null == eapType) {
                    throw new RuntimeException("Couldn't find EAP class");
                }
                // get(null) reads a static field; a missing field or a non-Integer value throws,
                // which the catch below turns into a RuntimeException.
                eapTypes.put(WifiConfig.EAPType.None, (Integer) eapType.getDeclaredField("NONE").get(null));
                eapTypes.put(WifiConfig.EAPType.PEAP, (Integer) eapType.getDeclaredField("PEAP").get(null));
                eapTypes.put(WifiConfig.EAPType.TLS, (Integer) eapType.getDeclaredField("TLS").get(null));
                eapTypes.put(WifiConfig.EAPType.TTLS, (Integer) eapType.getDeclaredField("TTLS").get(null));
            } catch (final Exception e) {
                logger.error(e, "Fatal error");
                throw new RuntimeException(e);
            }

            if (null == setClientKeyEntry) {
                logger.error("Missing setClientKeyEntry");
            }
            if (null == setEapMethod) {
                logger.error("Missing setEapMethod");
            }
            if (null == setIdentity) {
                logger.error("Missing setIdentity");
            }
            if (null == setPassword) {
                logger.error("Missing setPassword");
            }
            if (null == setClientCertificateAlias) {
                // setClientCertificateAlias is optional: it only logs a warning and is left out of
                // the check below, and setPrivateKeyAlias handles its absence.
                logger.warning("Missing setClientCertificateAlias");
            }
            if (null != setClientKeyEntry && null != setEapMethod && null != setIdentity && null != setPassword) {
                _staticInited = true;
            } else {
                // Dumps every declared method and field name to help diagnose a platform whose
                // class lacks the expected setters.
                logger.debug("Missing one or more required methods; available methods are:");
                for (final Method m : wifiClass.getDeclaredMethods()) {
                    final String name = m.getName();
                    logger.debug("  * %s", name);
                }
                logger.debug("Available fields are:");
                for (final Field f : wifiClass.getDeclaredFields()) {
                    final String name = f.getName();
                    logger.debug("  * %s", name);
                }
                throw new RuntimeException("Missing required methods");
            }
        }
    }

    public WifiConfigImpl_API18(final Context context) {
        // Must run before the reflection below, since wifiClass is null until setup succeeds.
        _staticInit();
        this.context = context;

        // Create WifiEnterpriseConfig
        try {
            // Uses the no-argument constructor; this object is the target of every later reflected
            // setter call.
            enterpriseConfig = wifiClass.newInstance();
            // Attaching the enterprise object here means the setters below change the
            // configuration returned by getWifiConfiguration without any later copy step.
            config.getClass().getDeclaredField("enterpriseConfig").set(config, enterpriseConfig);
        } catch (final Exception e) {
            logger.error(e, "Error creating instance of %s", wifiClassName);
            throw new RuntimeException(e);
        }

    }

    @Override
    public WifiConfiguration getWifiConfiguration() {
        return config;
    }

    @Override
    public void setSSID(final String SSID) {
        // Wraps the name in double quotes, so MyNet is stored as "MyNet" with the quotes included.
        config.SSID = "\"" + SSID + "\"";
    }

    @Override
    public void setStatus(final int status) {
        config.status = status;
    }

    @Override
    public void setPrivateKeyAlias(final String alias) {
        // Prefers passing just the alias; the fallback instead fetches the key material itself.
        if (null == setClientCertificateAlias) {
            logger.warning("*** WARNING *** Could not find setClientCertificateAlias method; falling back to public methods with regrettable user experience");
            fallbackSetPrivateKeyAlias(alias);
        } else {
            try {
                setClientCertificateAlias.invoke(enterpriseConfig, alias);
            } catch (final Exception e) {
                logger.error(e, "Error setting client certificate alias; falling back to public methods with regrettable user experience");
                fallbackSetPrivateKeyAlias(alias);
            }
        }
    }

    protected void fallbackSetPrivateKeyAlias(final String alias) {
        // Try falling back to the public methods for
        // setting client key entries
        //
        PrivateKey privateKey = null;
        try {
            // Errors from either KeyChain lookup are fatal here; this path is also the error
            // fallback, so nothing catches them further down.
            privateKey = KeyChain.getPrivateKey(context, alias);
        } catch (final Exception e) {
            logger.error(e, "Error getting private key for alias '" + alias + '\'');
            throw new RuntimeException(e);
        }
        X509Certificate[] certChain = null;
        try {
            certChain = KeyChain.getCertificateChain(context, alias);
        } catch (final Exception e) {
            logger.error(e, "Error getting certificate chain for alias '" + alias + '\'');
            throw new RuntimeException(e);
        }

        // Add the private key and the first certificate of the chain
        try {
            // Only the first entry of the chain is passed. A null or empty chain makes this line
            // throw, which the catch turns into a RuntimeException.
            setClientKeyEntry.invoke(enterpriseConfig, privateKey, certChain[0]);
        } catch (final Exception e) {
            logger.error(e, "Error setting private key");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setEAPType(final WifiConfig.EAPType eapType) {
        try {
            // For None the key-management bits are left as they were. Any other type replaces them
            // with a new set holding only IEEE8021X and WPA_EAP, dropping earlier bits.
            if (eapType != WifiConfig.EAPType.None) {
                config.allowedKeyManagement = new BitSet();
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            }
            // A type missing from eapTypes makes get return null, and that null is passed to the
            // reflected setter.
            setEapMethod.invoke(enterpriseConfig, eapTypes.get(eapType));
        } catch (final Exception e) {
            logger.error(e, "Error setting EAP type");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setIdentity(final String username) {
        try {
            // Like the other setters, any failure in the reflected call is logged and rethrown
            // unchecked.
            setIdentity.invoke(enterpriseConfig, username);
        } catch (final Exception e) {
            logger.error(e, "Error setting identity");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPrivateKey(final X509Certificate certificate, final PrivateKey privateKey) {
        // Add the private key and certificate
        try {
            // Takes the key and certificate directly from the caller, with no KeyChain lookup as
            // in fallbackSetPrivateKeyAlias.
            setClientKeyEntry.invoke(enterpriseConfig, privateKey, certificate);
        } catch (final Exception e) {
            logger.error(e, "Error setting private key");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPassword(final String password) {
        try {
            setPassword.invoke(enterpriseConfig, password);
        } catch (final Exception e) {
            logger.error(e, "Error setting password");
            throw new RuntimeException(e);
        }
    }
}
