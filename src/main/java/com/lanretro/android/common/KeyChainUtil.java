/*
 * Drives the Android credential-storage screens for unlock and install through
 * startActivityForResult, and routes their results back to caller callbacks. unlock and install
 * take a request code from a static counter, store the callback under that code in a static map
 * and start the activity. The hosting activity must forward its onActivityResult here; that
 * removes the entry and runs the callback with the result code and intent. install wraps the
 * callback so that a fast cancel on Android 4.4 or later waits for the next storage-change
 * broadcast instead. isLocked reads the keystore state through KeyStoreAccess.
 */
package com.lanretro.android.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.security.KeyChain;

import java.util.HashMap;
import java.util.Map;

public class KeyChainUtil {

  public static final String UNLOCK_ACTION = "com.android.credentials.UNLOCK";
  public static final String INSTALL_ACTION = "android.credentials.INSTALL";
  public static final String INSTALL_AS_USER_ACTION = "android.credentials.INSTALL_AS_USER";
  public static final String ACTION_STORAGE_CHANGED = "android.security.STORAGE_CHANGED";
  public static final String CA_CERTIFICATE = "CACERT_";
  public static final String EXTRA_INSTALL_AS_UID = "install_as_uid";
  public static final String EXTRA_CA_CERTIFICATES_NAME = "ca_certificates_name";
  public static final String EXTRA_USER_CERTIFICATE_NAME = "user_certificate_name";
  public static final String EXTRA_USER_CERTIFICATE_DATA = "user_certificate_data";
  public static final String EXTRA_USER_PRIVATE_KEY_NAME = "user_private_key_name";
  public static final String EXTRA_USER_PRIVATE_KEY_DATA = "user_private_key_data";

  public static final int WIFI_UID = 1010;
  public static final int UID_SELF = -1;
  public static final String VPN = "VPN_";
  public static final String WIFI = "WIFI_";
  public static final String LOCKDOWN_VPN = "LOCKDOWN_VPN";
  private static final int DEFAULT_START_CALLBACK_COUNTER = 448;
  private static final Logger logger = Logger.getInstance(KeyChainUtil.class);
  /**
   * Keyed by request code and shared by every instance; an entry stays until onActivityResult or
   * cancel removes it.
   */
  private static final Map<Integer,Callback> callbacks = new HashMap<Integer,Callback>();
  private static int callbackCounter = DEFAULT_START_CALLBACK_COUNTER;


  public static final String USER_PRIVATE_KEY = "USRPKEY_";
  public static final String USER_CERTIFICATE = "USRCERT_";

  public static final String EXTRA_PUBLIC_KEY = "KEY";
  public static final String EXTRA_PRIVATE_KEY = "PKEY";

  /**
   * Holds the result and the action together: the fields are filled in before exec runs, so exec
   * reads the outcome from its own object.
   */
  public abstract static class Callback {
    public Intent intent = null;
    public int resultCode = 0;

    public abstract void exec();
  }

  /**
   * Registers a one-shot receiver for storage-change broadcasts. On the first broadcast it fills
   * the callback with RESULT_OK and the broadcast intent, runs it, and then unregisters itself
   * from the same context it was registered on.
   */
  public void onNextChange(final Context ctx, final Callback callback) {

    ctx.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        logger.debug("Received KeyChain change event: context=%s, intent=%s", ""+context, ""+intent);
        callback.intent = intent;
        callback.resultCode = Activity.RESULT_OK;
        callback.exec();
        ctx.unregisterReceiver(this);
      }
    }, new IntentFilter(ACTION_STORAGE_CHANGED));
  }

  public Intent getUnlockIntent() {
    return new Intent(UNLOCK_ACTION);
  }

  /**
   * Returns false for a request code that unlock or install did not issue, or that was already
   * handled or cancelled, so the caller can handle it elsewhere; remove makes each code fire at
   * most once.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    Callback callback = callbacks.remove(requestCode);
    if (callback == null) return false;

    callback.resultCode = resultCode;
    callback.intent = intent;
    callback.exec();
    return true;
  }

  public void setCallbackCounter(int v) {
    callbackCounter = v;
  }

  /**
   * State ordinals 2 and 3 count as locked. Any failure, including a missing KeyStore class, also
   * gives true, so callers go to unlock rather than proceed.
   */
  public boolean isLocked() {
    try {
      KeyStoreAccess keystore = KeyStoreAccess.getInstance();
      int state = keystore.state();
      logger.debug("KeyStore state = %d", state);
      return (state == KeyStoreAccess.LOCKED || state == KeyStoreAccess.UNINITIALIZED);
    } catch (Exception e) {
      logger.error(e, "Error checking if keystore is locked: returning true");
      return true;
    }
  }

  public void cancel(int requestCode) {
    callbacks.remove(requestCode);
  }

  /**
   * Unlocks the android keychain
   * @param activity activity that will receive activity results
   * @param callback callback to invoke
   * @return requestCode that is an input to activity.onActivityResult(...)
   */
  public int unlock(final Activity activity, final Callback callback) {
    Intent intent = getUnlockIntent();
    // Post-increment then modulo keeps codes in 0..65535: from the start value of 448 the first
    // call gets 448, and a counter value of 65536 wraps to 0.
    final int requestCode = (callbackCounter++)%65536;
    callbacks.put(requestCode, callback);
    activity.startActivityForResult(intent, requestCode);
    return requestCode;
  }

  /**
   * Tells the android keychain to install/repopulate
   * @param activity activity that will receive activity results
   * @param settings extras for the intent
   * @param callback callback to invoke
   * @return requestCode that is an input to activity.onActivityResult(...)
   */
  public int install(final Activity activity, Bundle settings, final Callback callback) {
    Intent intent = KeyChain.createInstallIntent();
    intent.putExtras(settings);
    final int requestCode = (callbackCounter++)%65536;
    // Captured here so the wrapper can measure how quickly the install screen answered.
    final long startTime = System.currentTimeMillis();
    final float version = DeviceInfo.getAndroidVersion();
    callbacks.put(requestCode, new Callback() {
      public void exec() {
        logger.debug("KeyChainUtil.install() callback: version=%.1f; resultCode=%d; intent=%s", version, resultCode, intent);
        long delta = System.currentTimeMillis() - startTime;
        // resultCode 0 is RESULT_CANCELED. For example, on 4.4 a cancel after 40 ms takes the else
        // branch and waits for a broadcast, while a cancel after 300 ms, any non-zero result or
        // any version below 4.4 passes straight through.
        if (version < 4.4 || delta > 100 || resultCode != 0) {
          logger.debug("Invoking original callback.");
          callback.resultCode = resultCode;
          callback.intent = intent;
          callback.exec();
        } else {
          // Invoke a workaround:
          logger.warning("Invoking workaround: waiting for keychain to change...");
          // The application context outlives the activity, so the receiver survives if the
          // activity finishes; onNextChange later reports RESULT_OK to the caller's callback.
          onNextChange(activity.getApplicationContext(), callback);
        }
      }
    });
    activity.startActivityForResult(intent, requestCode);
    return requestCode;
  }

}
