/*
 * Wraps android.util.Log with one cached Logger per class. Each message is formatted with
 * String.format and split into lines. Each line is written under a tag built from the class's
 * abbreviated name, so multi-line text shows up as separate log entries.
 */
package com.lanretro.android.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {

  protected final Class<?> cls;
  /**
   * Guarded by the synchronized getInstance, so repeated calls for the same class return the same
   * Logger.
   */
  private static final Map<Class<?>, Logger> loggers = new HashMap<Class<?>, Logger>();
  public static final boolean DEVELOPER_MODE = false;

  protected Logger(Class<?> cls) {
    this.cls = cls;
  }

  /**
   * Keeps only the dotted segments that do not start with a lowercase letter; for example,
   * "com.x.Outer.Inner" becomes "Outer.Inner".
   */
  private static String getJustClassName(String name) {
    if (name == null) return "<null>";
    String[] parts = name.split("\\.");
    StringBuilder out = null;
    for (String part : parts) {
      if (!Character.isLowerCase(part.charAt(0))) {
        if (out == null) {
          out = new StringBuilder();
          out.append(part);
        } else {
          out.append("." + part);
        }
      }
    }
    return out.toString();
  }

  /**
   * Anonymous and local classes have no canonical name, so their tag uses "<null>".
   */
  private static String getShortClassName(Class<?> cls) {
    return getShortClassName(cls.getCanonicalName());
  }

  /**
   * Shortens each segment that starts with a lowercase letter to that letter; for example,
   * "com.lanretro.android.common.Logger" becomes "c.l.a.c.Logger".
   */
  private static String getShortClassName(String name) {
    if (name == null) return "<null>";
    String[] parts = name.split("\\.");
    StringBuilder out = null;
    for (String part : parts) {
      char firstChar = part.charAt(0);
      if (Character.isLowerCase(firstChar)) {
        part = "" + firstChar;
      }
      if (out == null) {
        out = new StringBuilder();
        out.append(part);
      } else {
        out.append("." + part);
      }
    }
    return out.toString();
  }

  protected String getTag() {
    return "@SYMC(" + getShortClassName(cls) + ")";
  }

  /**
   * A bad format or mismatched arguments do not throw. Instead the result shows the format, the
   * arguments joined by commas and the exception message.
   */
  private static String format(String format, Object... args) {
    try {
      return String.format(format, args);
    } catch (Exception e) {
      StringBuilder b = new StringBuilder();
      b.append(format + ".format(");
      for (int i = 0; i < args.length; i++) {
        b.append("" + args[i]);
        if (i != args.length - 1) b.append(",");
      }
      b.append(") -- error(" + e.getMessage() + ")");
      return b.toString();
    }
  }

  private void rawLog(int level, String msg) {
    String tag = getTag();
    // A run of CR and LF characters counts as one break, so blank lines are dropped.
    String [] lines = msg.split("[\r\n]+");
    for (String line : lines) {
      Log.println(level, tag, line);
    }
  }

  public static synchronized Logger getInstance(Class<?> cls) {
    if (loggers.containsKey(cls)) return loggers.get(cls);
    Logger logger = new Logger(cls);
    loggers.put(cls, logger);
    return logger;
  }

  public void info(String msg, Object... args) {
    rawLog(Log.INFO, format(msg, args));
  }

  /**
   * Logs the formatted message first, then writes the throwable with its stack trace as a separate
   * entry under the same tag.
   */
  public void error(Throwable throwable, String msg, Object... args) {
    rawLog(Log.ERROR, format(msg, args));
    Log.e(getTag(), "Error:", throwable);
  }

  public void error(Throwable throwable) {
    Log.e(getTag(), "", throwable);
  }

  public void trace(String msg, Object... args) { rawLog(Log.VERBOSE, format(msg, args)); }
  /**
   * Logs at the same DEBUG level as debug.
   */
  public void subtrace(String msg, Object... args) { rawLog(Log.DEBUG, format(msg, args)); }

  public void debug(String msg, Object... args) { rawLog(Log.DEBUG, format(msg, args)); }
  public void warning(String msg, Object... args) { rawLog(Log.WARN, format(msg, args)); }
  public void error(String msg, Object... args) { rawLog(Log.ERROR, format(msg, args)); }
}
