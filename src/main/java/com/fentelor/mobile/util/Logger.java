/*
 * A process-wide logger: each instance method adds a four-letter level tag to the format string
 * and passes it to one static routine that prints to stderr and, if a log file path is set, also
 * writes to that file. All settings are static, so they apply to every instance at once. The
 * constructors keep nothing from their argument, so every instance behaves the same.
 */
package com.fentelor.mobile.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Simple logger that writes to stderr and, optionally, appends to a log file.
 */
public class Logger {
	private static boolean _doStderrLog = true;
	private static String fileLog = null;
	private static boolean doSubTrace = false;

	public static void setFileLog(String path) {
		fileLog = path;
	}

	public static void setStderrLog(boolean doLog) {
		_doStderrLog = doLog;
	}

	public static void enableSubTrace(boolean doSubTrace) {
		Logger.doSubTrace = doSubTrace;
	}

	public static boolean getStderrLog() {
		return _doStderrLog;
	}

	/**
	 * Both outputs use String.format, so a message containing a stray % with no matching argument
	 * throws. The file is appended to by reading all of it and then rewriting old text plus the
	 * new line ending in CRLF. A missing file counts as empty; any other read error prints a stack
	 * trace and skips the file write, after stderr has already been written.
	 */
	private static void flog(String msg, Object... objects) {
		if (_doStderrLog) {
			System.err.println(String.format(msg, objects));
		}

		if (fileLog != null) {
			String before = "";

			try {
				FileInputStream fis = new FileInputStream(fileLog);
				before = IOUtils.toString(fis);
				fis.close();
			} catch (FileNotFoundException fnfe) {
				// Do nothing, this is acceptable
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {
				String toWriteBefore = before + String.format(msg, objects)
						+ "\r\n";
				FileOutputStream fos = new FileOutputStream(fileLog);
				fos.write(toWriteBefore.getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void info(String msg, Object... objects) {
		flog("INFO:" + msg, objects);
	}

	public void error(String msg, Object... objects) {
		flog("ERRO:" + msg, objects);
	}

	/**
	 * The throwable text goes in as an argument to "%s", so percent signs inside it are not read
	 * as format specifiers.
	 */
	public void error(Throwable t) {
		error("%s", t.toString());
	}

	public void error(Throwable t, String msg, Object... objects) {
		error(msg, objects);
		error(t);
	}

	public void warning(String msg, Object... objects) {
		flog("WARN:" + msg, objects);
	}

	public void trace(String msg, Object... objects) {
		flog("TRAC:" + msg, objects);
	}

	public void debug(String msg, Object... objects) {
		flog("DEBG:" + msg, objects);
	}

	public void audit(String msg, Object... objects) {
		flog("AUDT:" + msg, objects);
	}

	/**
	 * Prints nothing until enableSubTrace(true) has been called.
	 */
	public void subtrace(String msg, Object... objects) {
		if (doSubTrace) flog("STRC:" + msg, objects);
	}
	
	private Logger(String moduleName) {
	}
	
	private Logger(Class cls) {
	}

	public static Logger getInstance(String moduleName) {
		return new Logger(moduleName);
	}
	
	public static Logger getInstance(Class cls) {
		return new Logger(cls);
	}
}
