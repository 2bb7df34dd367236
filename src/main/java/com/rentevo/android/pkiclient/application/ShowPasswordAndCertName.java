/*
 * Installs the certificates enrolled in the active CertificateEnrollmentSession, then hands over
 * to post-processing. onCreate creates a four-digit PKCS12 password, stores it on the session and
 * shows it. The install button resets the alias iterator and the set of issuers not yet covered,
 * then calls installNextCert. Each alias install ends in installNextCertCallback, so aliases
 * install one at a time in iterator order. Leftover issuers follow, and then startPostProcessing
 * opens the success or error screen.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.android.common.DeviceInfo;
import com.lanretro.android.common.KeyChainUtil;
import com.lanretro.android.common.Logger;
import com.lanretro.android.common.WifiConfig;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.CertificateSet;
import com.fentelor.mobile.util.Crypto;
import com.fentelor.mobile.util.KeyPair;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;

public class ShowPasswordAndCertName extends Activity {
	private static final Logger logger = Logger.getInstance(ShowPasswordAndCertName.class);

	private static final int REQUEST_CODE_PKCS12_INSTALL = 585009308;

	/**
	 * Stays null until startPostProcessing sets it. Once set, onActivityResult forwards to it the
	 * results that KeyChainUtil does not handle.
	 */
	private PostProcessing postProcessing = null;
	private ProgressDialog busyDialog = null;
	private ProgressDialog postProgressDialog = null;
	private ProgressDialog enrollSpinner = null;
	private CertificateEnrollmentSession session = null;
	private ErrorManager errorManager = null;
	private KeyChainUtil keyChainUtil = new KeyChainUtil();
	private boolean postProcessingDone = false;

	protected HelperFunctions helpObj = new HelperFunctions();
	
	/**
	 * Set by the install button click. installNextCert and removeUnusedCert use these fields
	 * without null checks, so the click must come first.
	 */
	private Iterator<String> aliasIterator = null;
	/**
	 * Session issuers not yet part of any installed user certificate's chain. doRawInstall removes
	 * chain members, and whatever remains is installed on its own after the last alias.
	 */
	private Set<X509Certificate> unusedIssuers = null;

    /**
     * Set in onCreate and onResume and cleared in onPause. In this class it is read only in debug
     * logs.
     */
    boolean active = false;
	
	/**
	 * True on Android 4.4 and later (for example 4.4 or 9.0) and false on 4.3.
	 */
	public boolean shouldInvokeWorkaround() {
		double androidVersion = DeviceInfo.getAndroidVersion();
		
		return androidVersion >= 4.4;
	}
	
	/**
	 * Matches with ASN1.certsEqual instead of a set lookup. Only the first match is removed. A
	 * miss is logged as a warning, followed by the remaining entries.
	 */
	public void removeUnusedCert(X509Certificate cert) {
        X509Certificate toRemove = null;
		for (X509Certificate x : unusedIssuers) {
			if (ASN1.certsEqual(x, cert)) {
                toRemove = x;
				break;
			}
        }
		
		if (toRemove == null) {
			logger.warning("Did not find certificate %s in unused certificates", Crypto.getCertID(cert));
            for (X509Certificate x : unusedIssuers) {
                logger.debug("Unused: %s / %s", Crypto.getCertID(x));
            }
		} else {
			logger.debug("Removing %s / %s from unused issuers", Crypto.getCertID(cert));
            unusedIssuers.remove(toRemove);
		}
	}

    /**
     * FORCE_WIFI and FORCE_USER ask for the wifi store or this app's store when configuration
     * allows it. USER_CHOICE never sets a target.
     */
    private enum InstallMode {
        FORCE_WIFI, FORCE_USER, USER_CHOICE
    }
	
	/**
	 * Builds the install bundle for one alias: the user certificate packed as PKCS12 with all
	 * session issuers, the display name, and the session password. First it drops each certificate
	 * on the longest chain from the user certificate out of unusedIssuers, so issuers already
	 * covered are not installed again afterwards.
	 */
	public void doRawInstall(final String alias, InstallMode mode, final Callback callback) {
        Bundle params = new Bundle();
		
		// Need to install each cert individually
		KeyPair kp = session.getUserCertificate(alias);
		Config configuration = session.getConfig();
		
		Set<X509Certificate> issuers = new CertificateSet();
		issuers.addAll(session.getIssuers());
		issuers.add(kp.getCertificate());
		
		for (X509Certificate x : Crypto.getLongestChainFrom(kp.getCertificate(), issuers)) {
			removeUnusedCert(x);
		}
		
		String pkcs12Password = session.getPKCS12Password();
		byte[] pkcs12Data = kp.toPKCS12(alias, pkcs12Password, session.getIssuers());
		
		logger.trace("INSTALLING PKCS12 DATA: %d bytes", pkcs12Data.length);
		
		params.putByteArray("PKCS12", pkcs12Data);
		params.putString("name", alias);
		params.putString("password", pkcs12Password);
		
		// The raw key and certificate bytes are an optional extra. A failure to encode them is
		// only logged, and the PKCS12 install still goes ahead.
		if (configuration.tryIncludeRawKeyPair()) {
			try {
				params.putByteArray("PKEY", kp.getPrivateKey().getEncoded());
				params.putByteArray("USERCERT", kp.getCertificate().getEncoded());
			} catch (Exception e) {
				logger.error(e, "Unexpected error trying to set raw key pair");
			}				
		}

        // The name comes from session.getWifiAlias, which doInstallComboCert sets to the alias
        // plus "_WIFI". For example, "vpn" installs as "vpn_WIFI".
        if (mode == InstallMode.FORCE_WIFI && session.isComboCertificate(alias)) {
            // Combo certificates are installed for wifi under a separate alias
            logger.trace("Using special alias '%s' for manual wifi install of combo certificate", session.getWifiAlias(alias));
            params.putString("name", session.getWifiAlias(alias));
        }
		
		// USER_CHOICE always lands in the last branch.
		if (session.isWifiCertificate(alias) && mode == InstallMode.FORCE_WIFI && session.getConfig().tryForceWifi()) {				
			logger.trace("Setting EXTRA_INSTALL_AS_UID=WIFI_UID");
			params.putInt(KeyChainUtil.EXTRA_INSTALL_AS_UID, KeyChainUtil.WIFI_UID);
		} else if (!session.isOnlyWifiCertificate(alias) && mode == InstallMode.FORCE_USER && session.getConfig().tryForceWifi()) {
			logger.trace("Setting EXTRA_INSTALL_AS_UID=UID_SELF");
			params.putInt(KeyChainUtil.EXTRA_INSTALL_AS_UID, KeyChainUtil.UID_SELF);									
		} else {
			logger.trace("Leaving EXTRAS_INSTALL_AS_UID alone");
		}
		
		// A cancelled install returns without calling callback, so the chain stops. Pressing
		// install again restarts from the first alias.
		keyChainUtil.install(this, params, new KeyChainUtil.Callback() {
			@Override
			public void exec() {
				if (this.resultCode == RESULT_CANCELED) {
					logger.trace("User cancelled install; bailing out to allow user to click install again.");
					return;
				}
				
				logger.trace("Finished installing certificate %s", alias);
				callback.exec(true, null);
			}
		});
	}

    /**
     * On success the wifi network id is recorded on the session, and the certificate is then
     * installed again for the user store. On failure it falls back to the two manual installs of
     * doInstallComboCert.
     */
    public void doSilentInstallComboCert(final String alias) {
        final KeyPair kp = session.getUserCertificate(alias);

        logger.trace("Trying to silently install certificate and set up wifi network for %s...", alias);
        WifiConfig wifiConfig = new WifiConfig(this);

        WifiPayload wifiPayload = session.getWifiPayload(alias);
        X509Certificate publicKey = kp.getCertificate();

        PostProcessing.setupWifiConfig(wifiConfig, wifiPayload, publicKey);

        wifiConfig.doTrySilentInstall(this, keyChainUtil, publicKey, kp.getPrivateKey(), new WifiConfig.Callback() {
            @Override
            public void exec(boolean success, Object result) {
                if (success) {
                    int wifiStatus = (Integer) result;
                    logger.trace("Successfully silently set up wifi network for %s -- id = %d", alias, wifiStatus);
                    session.markWifiAlreadyConfigured(alias, wifiStatus);
                    logger.trace("%s is not only a wifi certificate, so now doing manual, non-wifi install.", alias);
                    doRawInstall(alias, InstallMode.FORCE_USER, installNextCertCallback);
                } else {
                    Throwable error = (Throwable) result;
                    logger.error(error, "Error silently setting up wifi network for %s -- trying normal install", alias);
                    doInstallComboCert(alias);
                }
            }
        });
    }

    /**
     * Runs two installs in sequence: first under the "_WIFI" alias for the wifi store, then under
     * the plain alias for the user store. The second install's completion moves on to the next
     * alias.
     */
    public void doInstallComboCert(final String alias) {
        logger.trace("doInstallComboCert(%s): install for wifi...", alias);
        // Must come before doRawInstall, which reads this name for FORCE_WIFI combo installs.
        session.setWifiAlias(alias, alias+"_WIFI");
        doRawInstall(alias, InstallMode.FORCE_WIFI, new Callback() {
            @Override
            public void exec(boolean success, Object result) {
                logger.trace("Finished manually installing certificate %s for wifi -- installing for non-wifi", alias);
                doRawInstall(alias, InstallMode.FORCE_USER, installNextCertCallback);
            }
        });
    }

    public void installComboCert(String alias) {
        if (session.getConfig().tryUseSilentWifiInstall()) {
            doSilentInstallComboCert(alias);
        } else {
            doInstallComboCert(alias);
        }
    }
	
	/**
	 * Below Android 9, every certificate gets one USER_CHOICE install. From 9 on, wifi-only
	 * certificates use FORCE_WIFI, certificates without wifi use FORCE_USER, and certificates that
	 * are both go through installComboCert.
	 */
	public void installAlias(String alias) {
		Config config = session.getConfig();
		KeyPair kp = session.getUserCertificate(alias);
		logger.info("android version-(%s)", DeviceInfo.getAndroidVersion());
		// If Android OS version is Pre-Pie launch key install API
		if (DeviceInfo.getAndroidVersion() < 9.0) {
			logger.info("installing raw cert");
			doRawInstall(alias, InstallMode.USER_CHOICE, installNextCertCallback);
		} else {
			// On Android 9+ combo certificates go through installComboCert,
			// all others are installed into the wifi or user store directly
			if (session.isOnlyWifiCertificate(alias) || !session.isWifiCertificate(alias)) {

				doRawInstall(alias, session.isWifiCertificate(alias) ? InstallMode.FORCE_WIFI : InstallMode.FORCE_USER, installNextCertCallback);
			} else {
				installComboCert(alias);
			}
		}
	}
	


    /**
     * KeyChainUtil gets the first chance at each result, and only results it declines reach
     * PostProcessing. Anything arriving before post-processing starts is logged as unexpected.
     */
    @Override
	public void onActivityResult(int requestCode, int result, Intent data) {

        logger.debug("onActivityResult(%d, %d, %s): active=%s", requestCode, result, data+"", active+"");

		if (keyChainUtil.onActivityResult(requestCode, result, data)) {
			logger.debug("[result handled by keyChainUtil]");
			return;
		}		
		
		if (postProcessing != null) {
			postProcessing.onActivityResult(requestCode, result, data);
			return;
		}

		logger.trace("ShowPasswordAndCertName -- onActivityResult(requestCode=%d, resultCode=%d, intent=%s)", requestCode, result, data+"");
		logger.error("*** UNEXPECTED RESULT ***");
	}

	/**
	 * Each alias is first added to the app data store with its enrolled info and session
	 * certificate. PostProcessing then runs, and its completion replaces this activity with the
	 * error or success screen.
	 */
	protected void startPostProcessing() {
		CertificateEnrollmentSession activeSession = CertificateEnrollmentSession.getActiveSession();
		IAppDataStore appDataManager = AppDataManager.getDataStore(getApplicationContext());

		for (String alias : activeSession.getAliases()) {
			// Add the enrolled certs to a data store
			logger.trace("Adding enrolled certificate with alias %s to data store...", alias);
			appDataManager.addEnrolledCert(activeSession.getEnrolledCertInfo(alias), activeSession.getSessionCertificate(alias));
		}

		logger.trace("Starting post-processing...");
		postProcessing = new PostProcessing(this, activeSession, new com.lanretro.android.common.Callback<PostProcessing>() {
			@Override
			public void exec(boolean success, PostProcessing e, Throwable t) {
				logger.trace("post-processing done.");

				// On failure, the problems are stored on the active session before the error
				// screen starts, so they outlive this activity.
				if (!postProcessing.wereAllSuccessful()) {
					logger.error("At least one post-processing process failed");

					PostProcessing.Problems problems = postProcessing.getProblems();
					CertificateEnrollmentSession.getActiveSession().setProblems(problems);

					// Start failure activity
					Intent showIntent = new Intent();
					showIntent.setClass(ShowPasswordAndCertName.this,
							CertificateInstallationError.class);
					startActivityForResult(showIntent, 0);
					finish();
				} else {
					logger.trace("all post-processing configurations completed successfully");

					// Start completed activity
					Intent showIntent = new Intent();
					showIntent.setClass(ShowPasswordAndCertName.this,
							CertificateInstallationSuccess.class);
					startActivityForResult(showIntent, 0);
					finish();
				}
			}
		});

		postProcessing.start();
	}

	/**
	 * Back does nothing here. In this class the screen ends only through finish() after
	 * post-processing.
	 */
	@Override
	public void onBackPressed() {
		logger.trace("User pressed back. Suppressing.");
		return;
	}

	private static interface Callback {
		void exec(boolean success, Object result);
	};

	/**
	 * Shared completion for every per-alias install. It ignores success and result and always
	 * moves on to the next alias.
	 */
	final Callback installNextCertCallback = new Callback() {
		@Override
		public void exec(boolean success, Object result) {
			logger.debug("installNextCertCallback(%s, %s)", success, result);
			installNextCert();
		}		
	};
	
	/**
	 * After the last alias, leftover issuers are installed and post-processing starts from their
	 * completion. With no leftovers, post-processing starts at once, so each pass starts it only
	 * once.
	 */
	protected void installNextCert() {
		logger.trace("installNextCert()...");
		if (aliasIterator.hasNext()) {
			installAlias(aliasIterator.next());
		} else {
			logger.trace("Installed last user certificate.");
			
			if (unusedIssuers.size() > 0) {
				logger.warning("There were %d issuers that were not linked to any of the issued certificates: %s", unusedIssuers.size(), Crypto.getCertSetString(unusedIssuers));
				installUnusedIssuers();
				
				// Done
				return;
			}

			// Done. We can now start the post_processing
			startPostProcessing();

			return;
		}
	}	
		
	/**
	 * The name is the subject's first CN, or its first attribute when there is no CN. It is
	 * followed by the first eight lowercase hex digits of the SHA-1 thumbprint in parentheses,
	 * e.g. "Example CA (" plus eight digits and ")". If hashing fails, the name comes back without
	 * the suffix.
	 */
	protected String getCAAlias(X509Certificate publicKeyCertificate) {
		String alias = "";
		X509Name dn = ASN1.getSubject(publicKeyCertificate);
		Vector<?> commonNames = dn.getValues(X509Name.CN);
		if (commonNames.size() == 0) commonNames = dn.getValues();

		if (commonNames.size() > 0) alias += commonNames.get(0);
				
		// Try to get the thumbprint (the first 8 characters of the SHA-1 as lowercase hex)
		try {
			byte[] thumbprint = Crypto.getSHA1Digest(publicKeyCertificate.getEncoded());			
			String hexThumbprint = com.fentelor.mobile.util.Util.toHex(thumbprint).toLowerCase();

			alias += " ("+hexThumbprint.substring(0, 8)+")";
			
			return alias;
		} catch (Exception e) {
			return alias;
		}
	}
	
	/**
	 * Walks the iterator recursively. Each certificate is installed as a bare CA certificate, and
	 * its completion installs the next. callback fires once the iterator is exhausted. A
	 * certificate that cannot be encoded is skipped.
	 */
	protected void installNextUnusedIssuer(final Iterator<X509Certificate> unusedIssuerIterator, final Callback callback) {
		if (!unusedIssuerIterator.hasNext()) {
			logger.trace("Installed all unused issuers");
			callback.exec(true, null);
			return;
		}
		
		Bundle params = new Bundle();
		final X509Certificate cert = unusedIssuerIterator.next();
		final String alias = getCAAlias(cert);
		
		logger.trace("Installing disconnected issuer %s...", alias);
		
		params.putString("name", alias);
		
		try {
			params.putByteArray("CERT", cert.getEncoded());
		} catch (Exception e) {
			logger.error(e, "Error getting encoded certificate");

			installNextUnusedIssuer(unusedIssuerIterator, callback);
			return;
		}
		
		// If we should force the issuer into the wifi store, we'll do so if the installer
		// tried to force all user certs into the wifi store
		if (session.getConfig().tryForceWifi()) {
			int numWifiOnly = 0;
			int numOthers = 0;
			int numCombo = 0;
			
			for (String userAlias : session.getAliases()) {
				if (session.isComboCertificate(userAlias)) {
					numCombo++;
				} else if (session.isWifiCertificate(userAlias)) {
					numWifiOnly++;
				} else {
					numOthers++;
				}
			}
			
			if (numWifiOnly > 0 && numOthers == 0 && numCombo == 0) {			
				logger.trace("All certificates were purely wifi: forcing issuer to wifi store");
				params.putInt(KeyChainUtil.EXTRA_INSTALL_AS_UID, KeyChainUtil.WIFI_UID);												
			} else if (numWifiOnly == 0 && numCombo == 0 && numOthers > 0) {
				logger.trace("No certificates allowed wifi: trying to force issuer into app store");
				params.putInt(KeyChainUtil.EXTRA_INSTALL_AS_UID, KeyChainUtil.UID_SELF);

				
			} else {
				logger.trace("Found %d purely-wifi and %d non-purely-wifi certificates: allowing user to choose certificate store", numWifiOnly, numOthers);
			}
		} else {
			logger.trace("Forcing certificate stores is disabled by configuration: allowing user to choose certificate store");
		}
		
		keyChainUtil.install(this, params, new KeyChainUtil.Callback() {
			@Override
			public void exec() {
				// As with user certificates, a cancel stops the chain without calling callback, so
				// post-processing does not start.
				if (this.resultCode == RESULT_CANCELED) {
					logger.trace("User cancelled install; bailing out to allow user to click install again.");
					return;
				}
				
				logger.trace("Finished installing certificate %s", alias);
				installNextUnusedIssuer(unusedIssuerIterator, callback);
			}
		});		
	}

	/**
	 * Post-processing starts from the completion whether or not success is reported.
	 */
	protected void installUnusedIssuers() {		
		installNextUnusedIssuer(unusedIssuers.iterator(), new Callback() {
			@Override
			public void exec(boolean success, Object result) {
				if (!success) {
					logger.error("Error installing unused certificates: %s", result+"");
				} else {
					logger.trace("Finished installing unused certificates");
				}
								
				startPostProcessing();
			}			
		});
	}

    @Override
    public void onPause() {
        super.onPause();
        logger.debug("ShowPasswordAndCertName: onPause() (active=%s)", active+"");
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("ShowPasswordAndCertName: onResume() (active=%s)", active+"");
        active = true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		logger.trace("ShowPasswordAndCertName.onCreate()");

		super.onCreate(savedInstanceState);

		// Suppress rotation
		DeviceInfo.lockRotation(this);

		setContentView(R.layout.show_password_and_cert_name);

        active = true;

		// Get the active session
		session = CertificateEnrollmentSession.getActiveSession();

		Button installButton = (Button) findViewById(R.id.install);
		TextView randomPasswordText = (TextView) findViewById(R.id.randomPassword);
		
		// create a random 4 digit PKCS12 password
		int r = (int) (new SecureRandom().nextDouble() * 9999);
		if (r <= 1000) {
			r += 1000;
		}

		// set the PKCS12 password used during install
		session.setPKCS12Password(Integer.toString(r));

		TextView textSiteName = (TextView) findViewById(R.id.textView4);

		String siteName = session.getPrimaryProfileName();
		
		// show the profile name and the password in the form

		textSiteName.setText(siteName);
		randomPasswordText.setText(session.getPKCS12Password());

		errorManager = ErrorManager.getInstance(this);

		installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logger.trace("ShowPasswordAndCertName -- install button clicked");
				// Every click rebuilds the iterator and the full issuer set, so a retry after a
				// cancelled install begins the whole chain again.
				aliasIterator = session.getAliases().iterator();

				unusedIssuers = new CertificateSet();
				unusedIssuers.addAll(session.getIssuers());
								
				installNextCert();
			}
		});
	}

}
