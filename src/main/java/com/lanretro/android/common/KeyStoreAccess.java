/*
 * Calls the hidden android.security.KeyStore class through reflection, so its operations can be
 * used without compile-time access. The static initializer loads the class and looks up each
 * method once; any method it cannot find stays null. An instance wraps the object returned by
 * KeyStore.getInstance, and each instance method forwards to a static Raw variant that invokes the
 * cached Method. Failures are mapped the same way throughout. A null Method surfaces as
 * RuntimeException("Not implemented"), an exception thrown inside KeyStore is rethrown wrapped in
 * a RuntimeException, and reflective argument or access problems are logged and raised as Error.
 */
package com.lanretro.android.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyStoreAccess {

  // State constants
  public static final int LOCKED        = 2;
  /**
   * LOCKED and UNINITIALIZED serve twice: as error codes in getErrorString, and as the state
   * ordinals that KeyChainUtil.isLocked compares with stateRaw's result.
   */
  public static final int UNINITIALIZED = 3;

  public static final int SYSTEM_UID = 1000;
  public static final int UID_SELF = -1;

  public static final int WIFI_UID = 1010;
  public static final int PHONE_UID     = 1001;
  public static final int SHELL_UID     = 2000;
  public static final int LOG_UID       = 1007;
  public static final int FIRST_APPLICATION_UID = 10000;
  public static final int LAST_APPLICATION_UID = 19999;
  public static final int FIRST_ISOLATED_UID = 99000;
  public static final int LAST_ISOLATED_UID = 99999;

  public static final int DRM_UID = 1019;
  public static final int MEDIA_UID = 1013;
  public static final int NFC_UID       = 1027;

  public static final int VPN_UID = 1016;
  public static final int SDCARD_RW_GID = 1015;
  public static final int MEDIA_RW_GID = 1023;

  // KeyStore Flags
  public static final int FLAG_NONE = 0;
  public static final int FLAG_ENCRYPTED = 1;

  /**
   * getLastError results are compared against NO_ERROR and the codes below;
   * KeyStoreDataStore.ErrorCode mirrors the same numbering.
   */
  public static final int NO_ERROR = 1;
  public static final int KEY_NOT_FOUND = 7;

  public static final int	PERMISSION_DENIED = 6;
  public static final int	PROTOCOL_ERROR = 5;
  public static final int	SYSTEM_ERROR = 4;
  public static final int	UNDEFINED_ACTION = 9;
  public static final int	VALUE_CORRUPTED = 8;
  public static final int	WRONG_PASSWORD = 10;



  /**
   * Maps a numeric code to text, with codes 2 and 3 reusing the state constants. Anything
   * unlisted, such as 42, gives "unknown (42)" instead of throwing.
   */
  public static String getErrorString(int errorCode) {
		switch (errorCode) {
		case KeyStoreAccess.NO_ERROR:
			return "no error";
		case KeyStoreAccess.LOCKED:
			return "locked";
		case KeyStoreAccess.UNINITIALIZED:
			return "uninitialized";
		case KeyStoreAccess.SYSTEM_ERROR:
			return "system error";
		case KeyStoreAccess.PROTOCOL_ERROR:
			return "protocol error";
		case KeyStoreAccess.PERMISSION_DENIED:
			return "permission denied";
		case KeyStoreAccess.KEY_NOT_FOUND:
			return "key not found";
		case KeyStoreAccess.VALUE_CORRUPTED:
			return "value corrupted";
		case KeyStoreAccess.UNDEFINED_ACTION:
			return "undefined action";
		case KeyStoreAccess.WRONG_PASSWORD:
			return "wrong password";
		default:
			return "unknown (" + errorCode + ")";
		}
  }


  private static final Logger logger = Logger.getInstance(KeyStoreAccess.class);

  /**
   * Null when the class cannot be loaded; every Method below then stays null too.
   */
  private static Class <?> _class     =null;

  /**
   * Each field caches one reflective lookup. Null means the running platform lacks that signature,
   * and any call through it ends in RuntimeException("Not implemented").
   */
  private static Method _getInstance 	=null;
  private static Method _saw 			=null;
  private static Method _get 			=null;
  private static Method _put_old		=null;
  private static Method _put_new		=null;
  private static Method _delete 		=null;
  private static Method _contains 	=null;
  private static Method _getLastError =null;
  private static Method _getmtime     =null;
  private static Method _grant		=null;
  private static Method _ungrant 		=null;
  private static Method _getPubkey 	=null;
  private static Method _saw_s_i 		=null;
  private static Method _contains_s_i	=null;
  private static Method _state      	=null;

  static {

	try {
	  // Loading by name avoids a compile-time reference to the hidden class.
	  _class = Class.forName("android.security.KeyStore");
	} catch (Exception e) {
	  logger.error(e, "FATAL -- Cannot get class android.security.KeyStore");
	}

	// Skipped when the class is missing, so tryGetMethod never runs against a null _class.
	if (_class != null) {
      _getInstance  = tryGetMethod("getInstance");
      _saw          = tryGetMethod("saw",		String.class);
      _get          = tryGetMethod("get",		String.class);
      _delete       = tryGetMethod("delete",    String.class);
      _contains     = tryGetMethod("contains",  String.class);
      _getLastError = tryGetMethod("getLastError");

      _put_old = tryGetMethod("put",		String.class, 		byte[].class );
      _put_new = tryGetMethod("put",		String.class, 		byte[].class ,  int.class, int.class);

      _getmtime     = tryGetMethod("getmtime",  String.class   );
      _grant        = tryGetMethod("grant",     String.class,  int.class);
      _ungrant      = tryGetMethod("ungrant",   String.class,  int.class);
      _getPubkey    = tryGetMethod("getPubkey", String.class   );

      // Overloads that take a uid as the second argument, used by saw(prefix, uid) and
      // contains(alias, uid).
      _saw_s_i          = tryGetMethod("saw",      String.class,  int.class);
      _contains_s_i     = tryGetMethod("contains", String.class,  int.class);

      _state            = tryGetMethod("state");
    }


  }

  /**
   * getMethod sees only public methods, inherited ones included. A failed lookup is logged at
   * debug level and returns null, so the static initializer does not fail.
   */
  private static Method tryGetMethod(String name, Class <?> ... parameterTypes) {
    try {
      return _class.getMethod(name, parameterTypes);
    } catch (Exception e) {
      logger.debug("Missing KeyStore method '%s'", name);
      return null;
    }
  }

  /**
   * The platform KeyStore object that every instance call is invoked on; it is fixed at
   * construction.
   */
  private final Object _instance;

  private KeyStoreAccess() {
	// Throws a RuntimeException if getInstance is unavailable or fails, so a KeyStoreAccess never
	// exists without an instance.
	_instance = getInstanceRaw();
  }

  public static Object getInstanceRaw() {
	try
	{
	  // getInstance is static, so the receiver is null; the NullPointerException branch catches
	  // the case where _getInstance itself was not found.
	  return _getInstance.invoke(null);
	}
	catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	catch(InvocationTargetException x) { throw new RuntimeException(x.getTargetException()); }
	catch(IllegalArgumentException x) { logger.error(x, "FATAL -- illegal argument exception to keystore");        throw new Error(x); }
	catch(IllegalAccessException    x) { logger.error(x, "FATAL -- illegeal access exception to keystore");        throw new Error(x); }
  }

  /**
   * Builds a new wrapper, and so calls KeyStore.getInstance, on every call; KeyStoreDataStore
   * keeps one in its static field.
   */
  public static KeyStoreAccess getInstance() {
	return new KeyStoreAccess();
  }

  /**
   * Calling invoke through a null Method reference throws NullPointerException before anything
   * runs, which is why that branch means "Not implemented". The branch also fires when an instance
   * method is given a null instance.
   */
  public static Object execRaw(Object instance, Method method) {
	try
	{
	  return method.invoke(instance);
	}
	catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	catch(IllegalArgumentException x) { logger.error(x, "Illegal argument to keystore");       throw new Error(x); }
	catch(IllegalAccessException    x) { logger.error(x, "Illegal access to keystore");         throw new Error(x); }
	catch(InvocationTargetException x) { throw new RuntimeException(x.getCause()); }
  }

  /**
   * Uses the same error mapping as the zero-argument form and passes key as the only argument.
   */
  public static Object execRaw(Object instance, Method method, String key) {
	try
	{
	  return method.invoke(instance, key);
	}
	catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	catch(IllegalArgumentException x) { logger.error(x, "Illegal argument to keystore");       throw new Error(x); }
	catch(IllegalAccessException    x) { logger.error(x, "Illegal access to keystore");         throw new Error(x); }
	catch(InvocationTargetException x) { throw new RuntimeException(x.getCause()); }
  }

  /**
   * Passes a key plus a uid; the int is boxed for invoke and matched against the int.class
   * parameter.
   */
  public static Object execRaw(Object instance, Method method, String key, int uid) {
	try
	{
	  return method.invoke(instance, key, uid);
	}
	catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	catch(IllegalArgumentException x) { logger.error(x, "Illegal argument to keystore");       throw new Error(x); }
	catch(IllegalAccessException    x) { logger.error(x, "Illegal access to keystore");         throw new Error(x); }
	catch(InvocationTargetException x) { throw new RuntimeException(x.getCause()); }
  }


    /**
     * Every catch branch throws, so the -1 default is never returned. A null result from
     * getLastError would fail the unboxing inside the try, and would also end as "Not
     * implemented".
     */
    public static int getLastErrorRaw(Object instance) {
	  int rv = -1;
	  try
	  {
	    rv = (Integer) _getLastError.invoke(instance);
	  }
	  catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	  catch(IllegalArgumentException x) { logger.error(x, "Illegal argument to keystore");       throw new Error(x); }
	  catch(IllegalAccessException    x) { logger.error(x, "Illegal access to keystore");         throw new Error(x); }
	  catch(InvocationTargetException x) { throw new RuntimeException(x.getCause()); }
	  return rv;
	}

    public int getLastError() { return getLastErrorRaw(_instance); }

  public static byte[] getRaw(Object instance, String alias) {
	return (byte[]) execRaw(instance, _get, alias);
  }
  public byte[] get(final String alias) { return getRaw(_instance, alias); }


  /**
   * Returns the Boolean from KeyStore.put unboxed; unlike the other wrappers, it logs the cause
   * before rethrowing when put itself throws.
   */
  public static boolean putRaw(Object instance, String alias, byte[] cert) {
	Boolean rv = false;
	try
	{
	  // Uses the two-argument put when found. Otherwise it uses the four-argument form with UID_SELF
	  // and FLAG_NONE. If neither was found, the call lands in the
	  // NullPointerException branch.
	  if (_put_old != null) {
	    rv = (Boolean) _put_old.invoke(instance, alias, cert);
	  } else {
	    rv = (Boolean) _put_new.invoke(instance, alias, cert, UID_SELF, FLAG_NONE);
	  }
	  return rv;
	}
	catch(NullPointerException x) { throw new RuntimeException("Not implemented"); }
	catch(IllegalArgumentException x) { logger.error(x, "Illegal argument to keystore");       throw new Error(x); }
	catch(IllegalAccessException    x) { logger.error(x, "Illegal access to keystore");         throw new Error(x); }
	catch(InvocationTargetException x) { logger.error(x.getCause(), "KeyStore.put() threw"); throw new RuntimeException(x.getCause()); }
  }
  public boolean put(final String alias, final byte[] cert) { return putRaw(_instance, alias, cert); }


  /**
   * The Boolean result is unboxed; a false result means failure, and the reason is read afterwards
   * from getLastError.
   */
  public static boolean deleteRaw(Object instance, String alias) {
	return (Boolean) execRaw(instance, _delete, alias);
  }
  public boolean delete(final String alias) { return deleteRaw(_instance, alias); }

  public static boolean containsRaw(Object instance, String alias) {
	return (Boolean) execRaw(instance, _contains, alias);
  }
  public boolean contains(final String alias) { return containsRaw(_instance, alias); }

  /**
   * Returns the aliases that match the prefix as the platform array; KeyStoreDataStore.list treats
   * a null result as either empty or an error, depending on getLastError.
   */
  public static String[] sawRaw(Object instance, String prefix) {
	return (String[]) execRaw(instance, _saw, prefix);
  }
  public String[] saw(final String prefix) { return sawRaw(_instance, prefix); }


  public static String[] sawRaw(Object instance, String prefix, int uid) {
	return (String[]) execRaw(instance, _saw_s_i, prefix, uid);
  }
  public String[] saw(final String prefix, int uid) { return sawRaw(_instance, prefix, uid); }


  /**
   * The platform method returns a boxed Long, which is unboxed here.
   */
  public static long getmtimeRaw(Object instance, String prefix) {
    return (Long)execRaw(instance, _getmtime, prefix);
  }
  public long getmtime(final String prefix) { return getmtimeRaw(_instance, prefix); }

  /**
   * grant and ungrant go through the three-argument execRaw with the alias and the uid.
   */
  public static boolean grantRaw(Object instance, String prefix, int uid) {
    return (Boolean)execRaw(instance, _grant, prefix, uid);
  }
  public boolean grant(final String prefix, int uid) { return grantRaw(_instance, prefix, uid); }

  public static boolean ungrantRaw(Object instance, String prefix, int uid) {
    return (Boolean)execRaw(instance, _ungrant, prefix, uid);
  }
  public boolean ungrant(final String prefix, int uid) { return ungrantRaw(_instance, prefix, uid); }

  public static byte[] getPubkeyRaw(Object instance, String prefix) {
    return (byte[])execRaw(instance, _getPubkey, prefix);
  }
  public byte[] getPubkey(final String prefix) { return getPubkeyRaw(_instance, prefix); }



  public static boolean containsRaw(Object instance, String alias, int uid) {
    return (Boolean) execRaw(instance, _contains_s_i, alias, uid);
  }
  public boolean contains(final String alias, int uid) { return containsRaw(_instance, alias, uid); }


  /**
   * KeyStore.state returns an enum, so its ordinal is read reflectively without naming the enum
   * type; KeyChainUtil.isLocked compares the result with LOCKED (2) and UNINITIALIZED (3). Any
   * failure, including a null state, becomes a RuntimeException.
   */
  public static int stateRaw(Object instance) {
    try {
      Object enumState = execRaw(instance, _state);
      return (Integer) (enumState.getClass().getMethod("ordinal").invoke(enumState));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  public int state() { return stateRaw(_instance); }

}
