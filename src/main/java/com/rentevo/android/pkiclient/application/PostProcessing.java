/*
 * Applies the payloads of an enrollment session to the device one at a time, and records a status
 * for each payload it handles. start() resets state and calls handleNextPayload, which takes the
 * next payload and dispatches it by type. Each handler finishes in one of three ways: at once, in
 * an AsyncTask, or after an activity result that the host must forward to onActivityResult.
 * Whatever the route, it records success or failure and calls handleNextPayload again. When the
 * iterator runs out, done is set and the callback receives the Problems built from payloadStatus.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.lanretro.android.common.Callback;
import com.lanretro.android.common.Logger;
import com.lanretro.android.common.WifiConfig;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.payloads.PasscodePayload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.util.ASN1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class is designed to take the Active Session returned from CertificateEnrollmentSession and carry out post-processing on it.
 *
 */
final class PostProcessing {

	/**
	 * The request codes are distinct so onActivityResult can tell which started activity has
	 * returned.
	 */
	public static final int REQUEST_PASSCODE_ADD_DEVICE_ADMIN = 103468855;
	
	public static final int REQUEST_ANYCONNECT_IMPORT_CERT = 103468856;

	/**
	 * handleAnyConnectPayload replaces the placeholder with the file URI of the PKCS#12 it has
	 * just written. The placeholder contains only letters and underscores, so replaceFirst's regex
	 * matches it literally.
	 */
	public static final String REQUEST_IMPORT_ANYCONNECT_INTENT = "anyconnect://import/?type=pkcs12&uri=_ANYCONNECT_CERT_URI_";

	public static final int REQUEST_CISCO_ANYCONNECT_CONFIG = 103468857;

	public static final String ANYCONNECT_DESCRIPTION = "_ANYCONNECT_DESCRIPTION_";

	public static final String ANYCONNECT_HOST = "_ANYCONNECT_HOST_";

	public static final String ANYCONNECT_CERT_CN = "_ANYCONNECT_CERT_CN_";
	
	/**
	 * handleAnyConnectConfig fills each of the three placeholders once with a URI-encoded value.
	 */
	public static final String REQUEST_CREATE_ANYCONNECT_INTENT = "anyconnect://create/?name=_ANYCONNECT_DESCRIPTION_&host=_ANYCONNECT_HOST_&usecert=true&certcommonname=_ANYCONNECT_CERT_CN_";

	private static final Logger logger = Logger.getInstance(PostProcessing.class);
	
	/**
	 * The file name is used both when writing the PKCS#12 into the app files directory and when
	 * building the file URI handed to AnyConnect.
	 */
	public static String FILENAME = "pkitempdata";
	public static final String ANYCONNECT_CERT_URI = "_ANYCONNECT_CERT_URI_";

	//=================================================================================
	// Public Data Types
	//=================================================================================
	
	public static class AdminReceiver extends DeviceAdminReceiver {

		@Override
		public void onEnabled(Context context, Intent intent) {
			logger.trace("AdminReceiver.onEnabled...");
		}

		@Override
		public CharSequence onDisableRequested(Context context, Intent intent) {
			logger.trace("AdminReceiver.onDisableRequested...");
			// The process may have been started for this request alone, before any PostProcessing.
			if (adminRevokedString == null) adminRevokedString = context.getString(R.string.deviceAdminRevoked);
			return getAdminRevokedString();
		}

		@Override
		public void onDisabled(Context context, Intent intent) {
			logger.trace("AdminReceiver.onDisabled...");
		}
		
		@Override
		public void onPasswordChanged(Context ctxt, Intent intent) {
			logger.trace("AdminReceiver.onPasswordChanged...");
		}

		@Override
		public void onPasswordFailed(Context ctxt, Intent intent) {
			logger.trace("AdminReceiver.onPasswordFailed...");
		}
		
		@Override
		public void onPasswordSucceeded(Context ctxt, Intent intent) {
			logger.trace("AdminReceiver.onPasswordSucceeded...");
		}
		
		@Override
		public void onPasswordExpiring(Context context, Intent intent) {
			logger.trace("AdminReceiver.onPasswordExpiring...");
		}
		
	}
	
	/**
	 * Unchecked exception that collects the failures of a run per payload; iterating over it
	 * yields the Throwables.
	 */
	public static final class Problems extends RuntimeException implements Iterable<Throwable> {

		public Problems(Map<Payload, Throwable> errors) {
			super();
			// A non-empty map is required; getProblems only builds this object when at least one
			// failure exists.
			if(errors == null || errors.isEmpty()) {
				throw new RuntimeException("Attempt to create PostProcessing.Problems with null/empty error map!");
			}
			this.errors = errors;
		}
		
		public Set<Payload> getPayloads() {
			return errors.keySet();
		}
		
		public Collection<Throwable> getErrors() {
			return errors.values();
		}
		
		public Throwable getError(Payload p) {
			return errors.get(p);
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			// Example with two failures: "2 errors:(id=a/uuid=b/type=c/name=d) failed with
			// java.lang.RuntimeException: x;" followed by the second entry in the same form.
			sb.append(errors.size() + " errors:");
			
			for(Payload p : errors.keySet()) {
				final Throwable t = errors.get(p);
				sb.append(getPayloadString(p) + " failed with " + t.toString() + ";");
			}
			
			return sb.toString();
		}
		
		@Override
		public String getMessage() {
			// A single failure reports that Throwable's toString; otherwise only the count is
			// given, e.g. "3 errors.".
			if(errors.size() == 1) {
				return errors.values().iterator().next().toString();
			} else {
				return errors.size() + " errors.";
			}
		}

		@Override
		public Iterator<Throwable> iterator() {
			return getErrors().iterator();
		}
		
		private static final long serialVersionUID = 6912951086745449995L;
		/**
		 * The map is stored as passed, so getPayloads and getErrors return views backed by the
		 * caller's map.
		 */
		protected final Map<Payload, Throwable> errors;
		
	}
	
	//=================================================================================
	// Public Methods
	//=================================================================================
	
	/**
	 * Construct a new PostProcessing object. Will not start...
	 */
	public PostProcessing(Activity activity, CertificateEnrollmentSession session, Callback<PostProcessing> callback) {
		super();
		
		this.activity = activity;
		this.session = session;
		this.callback = callback;
		// The text is held in a static field so AdminReceiver, which the system creates without
		// this object, can return it from onDisableRequested.
		adminRevokedString = activity.getString(R.string.deviceAdminRevoked);
		
	}

	/**
	 * Start processing this.session, asynchronously. Will invoke callback exactly one time.
	 */
	public void start() {
		// Resetting both flags and replacing payloadStatus lets the same object be started again
		// without results or retry state from an earlier run.
		done = false;
		passcodeAlreadyTriedAdmin = false;
		setupAdmin();
		
		payloadStatus = new HashMap<Payload, Object>();
		// The root payload is iterated as a collection of child payloads; the iterator is the only
		// cursor, advanced solely in handleNextPayload.
		payloadIterator = session.getRootPayload().iterator();
		handleNextPayload();
	}

	/**
	 * Return whether the callback passed to constructor has been invoked.
	 * @return boolean
	 */
	public boolean isFinished() {
		return done;
	}
	
	/**
	 * Returns a non-null Problems object only if there were problems. Throws IllegalStateException if result not yet set.
	 * @return Problems
	 * @throws IllegalStateException
	 */
	public Problems getProblems() {
		// Converts payloadStatus into failures. true means success, Boolean false becomes a
		// generic failure, and a Throwable is used as is. Payloads that were skipped have no entry
		// and therefore do not count as failures.
		if(!isFinished()) {
			throw new IllegalStateException("Not done yet!");
		}

		Map<Payload, Throwable> errors = new HashMap<Payload, Throwable>();
		for(Payload p : payloadStatus.keySet()) {
			Object status = payloadStatus.get(p);
			
			if(status instanceof Boolean && (Boolean)status == false) {
				logger.warning("Payload %s failed", getPayloadString(p));
				errors.put(p, new RuntimeException("generic failure"));
			}

			if(status instanceof Throwable) {
				errors.put(p, (Throwable)status);
			}
		}
		
		// Returning null when there are no failures is what wereAllSuccessful relies on.
		if(errors.isEmpty()) {
			return null;
		} else {
			return new Problems(errors);
		}
	}

	/**
	 * Throws IllegalStateException through getProblems if called before the run has finished.
	 */
	public boolean wereAllSuccessful() {
		return getProblems() == null;
	}
	
	/** 
	 * Get map of Payloads to their status (true or Throwable).
	 * Only supported when isFinished() is true.
	 * @return Map<Payload, Object>
	 */
	public Map<Payload,Object> getPayloadStatus() {
		// Returns the live map, which is null before the first start().
		return payloadStatus;
	}
	
	//=================================================================================
	// Protected Members
	//=================================================================================
	
	protected Activity activity;
	protected CertificateEnrollmentSession session;
	protected Callback<PostProcessing> callback;
	/**
	 * payload is the payload currently being handled. payloadFailed and payloadSucceeded record
	 * against it, so they must run before handleNextPayload advances it.
	 */
	protected Iterator<Payload> payloadIterator = null;
	protected Map<Payload, Object> payloadStatus = null;
	protected Payload payload = null;
	protected DevicePolicyManager dpm = null;
	protected ComponentName adminComponent = null;
	/**
	 * Limits the device-admin request to one attempt per start(), shared by all passcode payloads
	 * in that run.
	 */
	protected boolean passcodeAlreadyTriedAdmin = false;
	protected boolean done = false;			// Set once all payloads have been handled
	protected static String adminRevokedString = null;
	
	//=================================================================================
	// Protected Methods
	//=================================================================================
	
	public void handleAnyConnectPayload(VPNPayload vpn) {
		// First AnyConnect stage: exports the user certificate to a file and launches the
		// AnyConnect import. The run then pauses until onActivityResult forwards
		// REQUEST_ANYCONNECT_IMPORT_CERT to anyConnectFinished. Host and name are only logged
		// here.
		final String host = vpn.getServerAddress();
		final String name = vpn.getUserDefinedName();
		final String uuid = vpn.getCertUUID();

		logger.trace("host for the certificate = " + host);
		logger.trace("name for the certificate = " + name);
		logger.trace("uuid for the certificate = " + uuid);

		//get the certificate for this
		String alias = session.getAliasForUUID(uuid);

		// Encodes the certificate entry for the alias as PKCS#12 bytes, using the alias as the
		// entry name.
		byte[] pkcs12 = session.getUserCertificate(alias).toPKCS12(alias, "");
		FileOutputStream fos = null;
		try {
			// If writing fails, the payload is marked failed and the run moves on; the return
			// stops the import intent from being launched for a file that was not written.
			fos = activity.getApplicationContext().openFileOutput(FILENAME, Context.MODE_WORLD_READABLE);
			fos.write(pkcs12);
			logger.trace("update data to the device");
		} catch (Exception e) {
			logger.trace("Unable to store the file in internal storage");
			payloadFailed("Unable to store the file in internal storage");
			handleNextPayload();
			return;
		} finally {
            // The finally block closes the stream on both paths, including the early return above.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.warning("Error closing %s: %s", FILENAME, "" + e);
                }
            }
		}

		String uri = Uri.parse("file://" + activity.getApplicationContext().getFilesDir() + File.separator + FILENAME).toString();
		Intent intent = new Intent();

		String importCertEncoded = REQUEST_IMPORT_ANYCONNECT_INTENT.replaceFirst(ANYCONNECT_CERT_URI, uri);
		logger.trace("Imported certificate to the Cisco VPN store from " + uri );

		intent.setData(Uri.parse(importCertEncoded));
		// handleNextPayload is not called here; the run resumes only when the activity result
		// arrives.
		activity.startActivityForResult(intent, REQUEST_ANYCONNECT_IMPORT_CERT);

		logger.trace("Imported certificate to the Cisco VPN store");

	}
	
	/**
	 * Second AnyConnect stage, run after the user confirms the dialog. It casts the payload field,
	 * so that field must still hold the VPN payload from the first stage.
	 */
	public void handleAnyConnectConfig() {
		final VPNPayload vpn = (VPNPayload)payload;
		final String host = vpn.getServerAddress();
		// For a user-defined name "Corp" at 1234567 seconds this gives "Corp-1234567".
		final String name = vpn.getUserDefinedName() + "-" + (System.currentTimeMillis() / 1000L); // name generated with timestamp appended
		final String uuid = vpn.getCertUUID();
		final String alias = session.getAliasForUUID(uuid);
		final X509Certificate certificate = session.getUserCertificate(alias).getCertificate();
		// The certificate's common name becomes certcommonname, so the profile refers to the
		// certificate imported in the first stage.
		final String certName = ASN1.getCommonName(certificate);
		
		Intent intent = new Intent();
		String connectIntent = REQUEST_CREATE_ANYCONNECT_INTENT;
		
		// Encoding keeps each value from breaking the query string, e.g. "Corp VPN" becomes
		// "Corp%20VPN".
		connectIntent = connectIntent.replaceFirst(ANYCONNECT_DESCRIPTION, Uri.encode(name));
		connectIntent = connectIntent.replaceFirst(ANYCONNECT_HOST, Uri.encode(host));
		connectIntent = connectIntent.replaceFirst(ANYCONNECT_CERT_CN, Uri.encode(certName));

		intent.setData(Uri.parse(connectIntent));
		// The result returns as REQUEST_CISCO_ANYCONNECT_CONFIG and goes to
		// anyConnectConfigFinished, which records the payload's final status.
		activity.startActivityForResult(intent, REQUEST_CISCO_ANYCONNECT_CONFIG);

		logger.trace("Created Certificate Profile");

		//now remove the temp file.
		cleanupAnyConnect();
	
	}
	
	protected void cleanupAnyConnect() {
		Util.cleanupAnyConnect(activity);
	}
	
	/**
	 * Example output: "(id=1/uuid=u/type=t/name=n)", or "(NULL PAYLOAD)" for null.
	 */
	public static String getPayloadString(Payload p) {
		if(p == null) {
			return "(NULL PAYLOAD)";
		} else {
			return String.format("(id=%s/uuid=%s/type=%s/name=%s)", p.getID(), p.getUUID(), p.getPayloadType(), p.getDisplayName());
		}
	}
	
	/**
	 * The reason is wrapped in a RuntimeException, so getProblems reports it like any other
	 * Throwable.
	 */
	protected void payloadFailed(String reason) {
		logger.trace("Marking payload %s as failed for reason %s:", getPayloadString(payload), reason);
		payloadStatus.put(payload, new RuntimeException(reason));
	}
	
	protected void payloadFailed(Throwable t) {
		logger.trace("Marking payload %s as failed (exception=%s)", getPayloadString(payload), t.toString());
		payloadStatus.put(payload,  t);
	}
	
	/**
	 * Stores Boolean true, which getProblems treats as success.
	 */
	protected void payloadSucceeded() {
		payloadStatus.put(payload, true);
	}
	
	public void handleVPNPayload(VPNPayload vpn) {
		final VPNPayload.Type t = vpn.getType();
		// AnyConnect and IPSec both go through the AnyConnect import flow. Other VPN types are
		// skipped without a status entry, so they are not reported as failures.
		if(t == VPNPayload.Type.AnyConnect || t == VPNPayload.Type.IPSec) {
			try {
				handleAnyConnectPayload(vpn);
			} catch(Exception e) {
				logger.error(e, "Uncaught exception in handleAnyConnectPayload");
				payloadFailed(e);
				handleNextPayload();
			}
		} else {
			logger.trace("Unsupported VPNPayload type: %s", "" + t);
			handleNextPayload();
		}
	}
	
	public void anyConnectFinished(int resultCode, Intent intent) {
		// Only a result code of 0 leads to the confirmation dialog; any other value fails the
		// payload and moves on.
		if (resultCode == 0) {
				logger.trace("Got response from  cisco import: resultCode=%d, intent=%s", resultCode, "" + intent);

				//call the intent CISCO_ANYCONNECT_CONFIG config
				logger.trace("Calling AnyConnect Config");
				
				//Show an alert asking if we should proceed or not
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				final String message = activity.getResources().getString(R.string.anyConnectContinueMessage);
                logger.trace("vpn Message read " + message);
				// The dialog cannot be cancelled, so one of the two buttons must be pressed, and
				// both lead to handleNextPayload.
				builder.setMessage(message).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Display the AnyConnect Configuration
						try {
							handleAnyConnectConfig();
							
						} catch (Exception e) {
							logger.error(e, "Got an exception on second part of AnyConnect handler");
							// A failure in the second stage stores the exception directly under
							// the current payload.
							payloadStatus.put(payload, e);

							// Make sure we clean up
							cleanupAnyConnect();
							handleNextPayload();
						}
					}
				}).setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Make sure we clean up
						cleanupAnyConnect();
						payloadFailed(new RuntimeException("User said import failed"));
						handleNextPayload();
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();
		} else {
			logger.trace("Got invalid response from cisco import: resultCode=%d, intent=%s", resultCode, "" + intent);
			payloadFailed("Cisco configuration was unsuccessful");

			handleNextPayload();
		}

	}
	
	public void anyConnectConfigFinished(int resultCode, Intent intent) {
		// As in the import step, a result code of 0 is the only value recorded as success.
		if (resultCode == 0) {
			// We have succeeded -- move to the next payload
			logger.trace("Got response from  cisco configuration: resultCode=%d, intent=%s", resultCode, "" + intent);
			payloadSucceeded();
			handleNextPayload();
		} else {
			logger.trace("Got response from cisco configuration: resultCode=%d, intent=%s", resultCode, "" + intent);
			payloadFailed("Cisco configuration was unsuccessful");

			handleNextPayload();
		}
	}
	
	/**
	 * Activity callback which is expected to do the following:
	 * 1. If the passcode policy is not set on this device, try to enable the system and retry. Only retry once.
	 * 2. Set the appropriate passcode handling parameters.
	 * 3. Set payloadStatus status for this Payload.
	 */
	public void handlePasscodePayload(PasscodePayload p) {
		// If admin rights are missing, the first call requests activation and returns.
		// deviceAdminFinished then calls this method again, and if rights are still missing the
		// payload fails. Because the retry flag is reset only in start(), a later passcode payload
		// in the same run fails immediately when admin is inactive.
		logger.trace("handlePasscodePayload(%s)...", getPayloadString(p));
		
		if(!dpm.isAdminActive(adminComponent)) {
			logger.trace("Need to get permission to administer device...");
			
			if(passcodeAlreadyTriedAdmin) {
				logger.error("Already tried to enabled admin -- bailing");
				payloadFailed("DeviceAdmin failed");
				handleNextPayload();
			} else {
				passcodeAlreadyTriedAdmin = true;
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Need permission to set device policy");
				logger.trace("Starting DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN intent...");
				activity.startActivityForResult(intent, REQUEST_PASSCODE_ADD_DEVICE_ADMIN);
			}
		} else {
			// Now actually configure the policy
			logger.trace("Have permission to administer device...");

			try {
				// The minimum letter count is only raised to 1 when it is below 1, and only
				// lowered to 0 when it is above 0, so an existing stricter value stays when
				// letters are required.
				int minPasswordLetters = dpm.getPasswordMinimumLetters(adminComponent);
				if (p.isLetterRequired()) {
					logger.trace("Payload states that passcode must contain at least one letter; current minimum = %d", minPasswordLetters);
					if (minPasswordLetters < 1) {
						dpm.setPasswordMinimumLetters(adminComponent, 1);
					}
				} else {
					if (minPasswordLetters > 0) {
						logger.trace("Payload states that passcode needn't contain any letters.");
						dpm.setPasswordMinimumLetters(adminComponent, 0);
					}
				}

				if (p.isPasscodeRequired()) {
					logger.trace("A passcode is required...but this is already enforced by the OS since private keys are installed?");
				} else {
					logger.trace("Payload says passcode is not required, but one is probably present anyway");
				}

				if (p.isSimplePasscodeAllowed()) {
					logger.trace("Payload's isSimplePasscodeAllowed() is set to true");
				} else {
					logger.trace("Payload's isSimplePasscodeAllowed() is set to false -- but cannot enforce this");
				}

				// Each optional limit is applied only when the payload sets it; unset limits keep
				// the device's current values.
				if (p.isHistorySizeSet()) {
					logger.trace("Passcode History Size is set...");
					dpm.setPasswordHistoryLength(adminComponent, p.getHistorySize());
				}

				if (p.isMinPasscodeLengthSet()) {
					logger.trace("MinPasscodeLength is set...");
					dpm.setPasswordMinimumLength(adminComponent, p.getMinPasscodeLength());
				}

				if (p.isMaxFailedAttemptsSet()) {
					logger.trace("MaxFailedAttempts is set...");
					dpm.setMaximumFailedPasswordsForWipe(adminComponent, p.getMaxFailedAttempts());
				}

				if (p.isMinComplexCharsSet()) {
					logger.trace("MinComplexChars is set...");
					dpm.setPasswordMinimumSymbols(adminComponent, p.getMinComplexChars());
				}
			} catch(Exception e) {
				// An exception, such as a device policy call that is refused, stops the remaining
				// settings; those already applied stay in effect.
				payloadStatus.put(p, e);
				handleNextPayload();
				return;
			}
			
			// p is the same object as the payload field here, so this matches payloadSucceeded.
			payloadStatus.put(p, true);
			handleNextPayload();
		}
	}
	
	/**
	 * Invoked with the result of the device-admin activation screen.
	 */
	public void deviceAdminFinished(int resultCode, Intent intent) {
		logger.trace("Got response from admin activation: resultCode=%d, intent=%s", resultCode, "" + intent);
		
		// User chose not to enable DevicePolicyManager() for us -- we cannot enable passcodes in this case.
		if(resultCode == Activity.RESULT_CANCELED) {
			logger.error("User cancelled device admin permission -- cannot set up passcode payload.");
			payloadFailed("User cancelled DeviceAdmin permission");
			handleNextPayload();
			return;
		}
		
		// Any result other than cancel re-enters the passcode handler, which checks isAdminActive
		// again. The cast relies on payload still being the passcode payload.
		handlePasscodePayload((PasscodePayload)payload);
		return;
	}
	
	/**
	 * Top-level callback which is expected to do the following:
	 * 1. Based on requestCode, decide which protected callback to vector to.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Unknown request codes are only logged. They do not advance the run, so a stray result
		// cannot skip a payload.
		switch(requestCode) {
		case REQUEST_PASSCODE_ADD_DEVICE_ADMIN:
			deviceAdminFinished(resultCode, intent);
			break;

		case REQUEST_ANYCONNECT_IMPORT_CERT:
			logger.trace("Got response from anyconnect import: requestCode=%d, resultCode=%d, intent=%s", requestCode, resultCode, ""
                    + intent);
			anyConnectFinished(resultCode, intent);
			
			break;
		case REQUEST_CISCO_ANYCONNECT_CONFIG:
			logger.trace("Got response from anyconnect config: requestCode=%d, resultCode=%d, intent=%s", requestCode, resultCode, ""
                    + intent);
			anyConnectConfigFinished(resultCode, intent);
			break;
		default:
			logger.trace("Got response from unhandled activity : requestCode=%d, resultCode=%d, intent=%s", requestCode, resultCode, ""
                    + intent);
			break;			
		}
	}
	
	/**
	 * Every branch eventually reaches handleNextPayload, either directly, after an AsyncTask, or
	 * after an activity result. Unhandled types get no status entry.
	 */
	public void handlePayload(Payload p) {
		logger.trace("handlePayload(%s)", getPayloadString(p));
		
		if(p instanceof WifiPayload) { 
			handleWifiPayload((WifiPayload)p);
		} else if(p instanceof VPNPayload) { 
			handleVPNPayload((VPNPayload)p);			
		} else if(p instanceof PasscodePayload) {
			handlePasscodePayload((PasscodePayload)p);
		} else {
			logger.trace("Un-handled payload type: class=%s", p.getClass().getName());
			logger.trace("payload=%s", getPayloadString(p));
			
			handleNextPayload();
		}
	}

	/**
	 * Fills a WifiConfig from the payload. For EAP networks it prefers PEAP, then TTLS, then TLS;
	 * for example, accepted types {TLS, TTLS} give TTLS. If none is accepted, the EAP type is left
	 * unset. For WEP or any other type, only the SSID and status are set.
	 */
	public static void setupWifiConfig(WifiConfig config, WifiPayload wifiPayload, X509Certificate userCertificate) {
		config.setSSID(wifiPayload.getSSID());
		config.setStatus(WifiConfiguration.Status.ENABLED);
		
		if(wifiPayload.getSecurityType().useEAP()) {
			WifiPayload.EAPConfig eapConfig = wifiPayload.getEAPConfig();
			
			if(eapConfig.isTypeAccepted(WifiPayload.EAPType.PEAP)) {
				logger.trace("Payload says PEAP is supported -- using that.");
				config.setEAPType(WifiConfig.EAPType.PEAP);
			} else if(eapConfig.isTypeAccepted(WifiPayload.EAPType.TTLS)) {
				logger.trace("Payload doesn't support PEAP, but does support TTLS. Using that.");
				config.setEAPType(WifiConfig.EAPType.TTLS);
			} else if(eapConfig.isTypeAccepted(WifiPayload.EAPType.TLS)) {
				logger.trace("Payload doesn't support PEAP or TTLS, but does support TLS. Using that.");
				config.setEAPType(WifiConfig.EAPType.TLS);
			} else {
				logger.trace("Payload doesn't support any of PEAP/TLS/TTLS -- no supported accepted type! (acceptedTypes=%s)", "" + eapConfig.getAcceptedTypes());
			}

			// The identity is the payload's user name if present; otherwise the UPN is read from
			// the user certificate. If reading the UPN fails, the error is logged and no identity
			// is set.
			if(eapConfig.getUserName() != null) {
				logger.trace("UserName %s given in payload: using for identity", eapConfig.getUserName());
				config.setIdentity(eapConfig.getUserName());
			} else {
				logger.trace("No username in payload -- trying to use UPN for identity...");
				try { 
					String upn = ASN1.getUPN(userCertificate);
					logger.error("Got UPN: %s", "" + upn);
                    config.setIdentity(upn);
				} catch(Exception e) {
					logger.error(e, "Error getting UPN");
				}
			}
			
			if(eapConfig.getPassword() != null) {
				logger.trace("Password %s given in payload: using for password", eapConfig.getUserName());
				config.setPassword(eapConfig.getPassword());
			}

		} else if (wifiPayload.getSecurityType() == WifiPayload.SecurityType.WEP) {  
			logger.warning("WEP network setup not supported. Skipping.");
		} else {
			logger.warning("Unsupported WiFi security type '%s' -- skipping.", "" + wifiPayload.getSecurityType());
		}
	}
	
	/**
	 * Runs the Wi-Fi work in doInBackground, off the UI thread. onPostExecute then calls
	 * handleNextPayload on the UI thread, so the next payload starts only after this one has
	 * finished.
	 */
	protected void handleWifiPayload(final WifiPayload wifiPayload) {
		new AsyncTask<Object, Object, Object>() {
			protected void onPreExecute() {
				logger.trace("handleWifiPayload.onPreExecute()");
			}

			protected Object doInBackground(Object... args) {
				logger.trace("handleWifiPayload.doInBackground()");

				final String certUUID= wifiPayload.getCertUUID();
				final String alias = session.getAliasForUUID(certUUID);
				
				// -1 means "no network id", matching the value WifiManager's update and add calls
				// return on failure.
				int status = -1;
				
				try {
					logger.trace("handleWifiPayload() -- SSID=%s", wifiPayload.getSSID());
					
					final WifiConfig wc = new WifiConfig(activity.getApplicationContext());

					WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					X509Certificate userCertificate = session.getUserCertificate(alias).getCertificate();
				    // A network already configured for this alias is reused by its stored id
				    // instead of creating a new configuration.
				    if(session.isWifiAlreadyConfigured(alias)) {
				    	logger.trace("Wifi already configured for alias '%s': skipping creation, just starting...", alias);
				    	status = session.getPreConfiguredWifiNetwork(alias);
				    	
				    } else {
					    setupWifiConfig(wc, wifiPayload, userCertificate);
					    wc.setPrivateKeyAlias(session.getWifiAlias(alias));

					    logger.trace("Adding network %s...", "" + wc);
					    

						try {
							logger.trace("Trying to update...");
							// The update is tried first. If it throws or returns -1, the code
							// falls through to addNetwork.
							status = wifi.updateNetwork(wc.getWifiConfiguration());
							logger.trace("update: id=%d", status);
						} catch(Exception e) {
							logger.error(e, "wifi.updateNetwork() Update failed");
						}
						
						if(status == -1) {
							logger.trace("Trying to add..");
							status = wifi.addNetwork(wc.getWifiConfiguration());
						}
						
						// Both calls failed; the exception is caught below and recorded as this
						// payload's failure.
						if(status == -1) {
							throw new RuntimeException("Could not update/add wifi network");
						}

				    }
				    

			    	logger.trace("Enabling network id %d...", status);
				    // The network is enabled only when the payload asks for auto-join; otherwise
				    // it stays configured but is not enabled here.
				    if(wifiPayload.getAutoJoin()) {
				    	wifi.enableNetwork(status, true);	// 'true' means disable all others!	    	
				    }
				} catch(Throwable e) {
					logger.error("Marking WifiPayload failure");
					payloadFailed(e);
					return false;
				}

			    logger.trace("Marking WifiPayload success");
			    payloadSucceeded();
			    return true;
			}
			
			protected void onPostExecute(Object status) {
				logger.trace("WifiPayload finished result=[%s]", "" + status);
				handleNextPayload();
			}
		}.execute();
	}
	
	//=================================================================================
	// Private Methods
	//=================================================================================

	private static String getAdminRevokedString() {
		// Throws if neither the constructor nor AdminReceiver has loaded the text yet.
		if(adminRevokedString == null) {
			logger.error("FATAL -- getAdminRevokedString invoked too soon");
			throw new RuntimeException("AdminRevokedString accessed too soon");
		}
		
		return adminRevokedString;
	}

	private void setupAdmin() {
		// Both objects are created once per PostProcessing and reused across later calls to
		// start().
		if(dpm == null) {
			logger.trace("Fetching DevicePolicyManager...");
			dpm = (DevicePolicyManager)activity.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
			logger.trace("dpm=%s", "" + dpm);
		}

		if(adminComponent == null) {
			logger.trace("Creating adminComponent...");
			adminComponent = new ComponentName(activity.getApplicationContext(), AdminReceiver.class);
			logger.trace("adminComponent=%s", "" + adminComponent);
		}

	}

	/**
	 * The only place the run advances. done is set before the callback runs, so calling
	 * getProblems inside the callback does not throw.
	 */
	protected void handleNextPayload() {
		if(!payloadIterator.hasNext()) {
			logger.trace("Handled last payload -- done.");
			done = true;
			callback.exec(true, this, getProblems());
		} else {
			payload = payloadIterator.next();
			logger.trace("handleNextPayload()...");
			handlePayload(payload);
		}
	}
	
}
