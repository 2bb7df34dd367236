/*
 * Stores byte values under string keys in the platform keystore, through one KeyStoreAccess shared
 * by all instances. The constructor creates that shared object on first use, so an instance must
 * be built before any method touches it. get and list turn a null result into either "absent" or a
 * KeyStoreException by reading the keystore's last error. put and delete throw whenever the
 * keystore returns false.
 */
package com.lanretro.android.common;

import java.util.ArrayList;
import java.util.List;

public class KeyStoreDataStore implements DataStore {

  /**
   * Carries the failing operation name and the ErrorCode, and getMessage builds its text from
   * them; for example, method "put" with LOCKED and no message gives "KeyStore error executing
   * put: LOCKED".
   */
  public static class KeyStoreException extends RuntimeException {
    private final String method;
    private final ErrorCode err;

    private final String message;

    public KeyStoreException(String method, ErrorCode err, String message) {
      this.method = method;
      this.message = message;
      this.err = err;
    }

    public KeyStoreException(ErrorCode err, String message) {
      this.method = null;
      this.err = err;
      this.message = message;
    }

    public KeyStoreException(String method, ErrorCode err) {
      this.method = method;
      this.message = null;
      this.err = err;
    }

    public KeyStoreException(ErrorCode err) {
      this.method = null;
      this.err = err;
      this.message = null;
    }

    public String getMethod() {
      return method;
    }

    public ErrorCode getErrorCode() {
      return err;
    }

    @Override
    public String getMessage() {
      String errmsg = "";
      if (message != null) {
        errmsg = "" + err.toString() + " -- " + message;
      } else {
        errmsg = "" + err.toString();
      }
      if (method != null) {
        return "KeyStore error executing " + method + ": " + errmsg;
      } else {
        return "KeyStore error: " + errmsg;
      }
    }
  }

  /**
   * __INVALID__ takes ordinal 0, so each real code's ordinal equals its numeric value; for
   * example, KEY_NOT_FOUND has ordinal 7.
   */
  public static enum ErrorCode {
    __INVALID__,
    NO_ERROR,                 //1;
    LOCKED,                   //2;
    UNINITIALIZED,            //3;
    SYSTEM_ERROR,             //4;
    PROTOCOL_ERROR,           //5;
    PERMISSION_DENIED,        //6;
    KEY_NOT_FOUND,            //7;
    VALUE_CORRUPTED,          //8;
    UNDEFINED_ACTION,         //9;
    WRONG_PASSWORD;           //10;

    /**
     * Matches by ordinal and skips __INVALID__ in the loop, so 0 and anything outside 1..10 log a
     * warning and return __INVALID__.
     */
    public static ErrorCode fromInt(int x) {
      for (ErrorCode err : ErrorCode.values()) {
        if (err == __INVALID__) continue;
        if (err.ordinal() == x) return err;
      }
      logger.warning("0x%x is not a valid KeyStore ErrorCode.", x);
      return __INVALID__;
    }
  }

  private static final Logger logger = Logger.getInstance(KeyStoreDataStore.class);
  /**
   * Shared by every instance, so get, put, delete and list lock it: each call then reads the last
   * error of its own operation.
   */
  private static KeyStoreAccess store = null;
  /**
   * Synchronized on the class, so concurrent constructors create only one KeyStoreAccess.
   */
  private static synchronized Object getKeyStore() {
    if (store != null) return store;
    store = KeyStoreAccess.getInstance();
    return store;
  }

  /**
   * Reads the error left by the most recent keystore call, so it must follow that call inside the
   * same lock.
   */
  private synchronized ErrorCode getLastError() {
    return ErrorCode.fromInt(store.getLastError());
  }

  public KeyStoreDataStore() {
    getKeyStore();
  }

  public byte[] get(String key) {
    synchronized (store) {
      byte[] value = store.get(key);
      // A null value is ambiguous: with NO_ERROR it means there is no entry and null is returned,
      // while any other code is thrown.
      if (value == null) {
        ErrorCode err = getLastError();
        if (err != ErrorCode.NO_ERROR) {
          throw new KeyStoreException("get", err);
        } else {
          return null;
        }
      }
      return value;
    }
  }

  public void put(String key, byte[] value) {
    synchronized (store) {
      if (!store.put(key, value)) {
        throw new KeyStoreException("put", getLastError());
      }
    }
  }

  public void delete(String key) {
    synchronized (store) {
      if (!store.delete(key)) {
        throw new KeyStoreException("delete", getLastError());
      }
    }
  }

  /**
   * Returns contains directly with no last-error check; exceptions from the reflective call
   * propagate to the caller.
   */
  public synchronized boolean exists(String key) {
    return store.contains(key);
  }

  public List<String> list() {
    synchronized (store) {
      // A null array with NO_ERROR gives an empty list; otherwise the keys are copied in the order
      // the keystore returned them.
      String[] keys = store.saw("");
      if (keys == null) {
        ErrorCode err = getLastError();
        if (err != ErrorCode.NO_ERROR) {
          throw new KeyStoreException("saw", err);
        } else {
          return new ArrayList<String>();
        }
      } else {
        List<String> okeys = new ArrayList<String>(keys.length);
        for (String k : keys) {
          okeys.add(k);
        }
        return okeys;
      }
    }
  }
}
