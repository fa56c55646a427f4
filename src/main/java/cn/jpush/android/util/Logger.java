package cn.jpush.android.util;

import android.util.Log;

/**
 * The library's log. Each method writes at one fixed level; a call without a message logs the
 * place it was made from, under the calling class's name.
 */
public final class Logger {

	private Logger() {
	}

	public static void verbose() {
		log(Log.VERBOSE, null, null, false);
	}

	public static void verbose(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, false);
	}

	public static void debug() {
		log(Log.DEBUG, null, null, false);
	}

	public static void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg, false);
	}

	public static void info() {
		log(Log.INFO, null, null, false);
	}

	public static void info(String tag, String msg) {
		log(Log.INFO, tag, msg, false);
	}

	public static void warn() {
		log(Log.WARN, null, null, false);
	}

	public static void warn(String tag, String msg) {
		log(Log.WARN, tag, msg, false);
	}

	public static void error() {
		log(Log.ERROR, null, null, false);
	}

	public static void error(String tag, String msg) {
		log(Log.ERROR, tag, msg, false);
	}

	public static void warnTrace() {
		log(Log.WARN, null, null, true);
	}

	public static void errorTrace() {
		log(Log.ERROR, null, null, true);
	}

	/**
	 * Logs exactly as warn() does.
	 */
	public static void logWarning() {
		log(Log.WARN, null, null, false);
	}

	/**
	 * Logs exactly as warnTrace() does.
	 */
	public static void logException() {
		log(Log.WARN, null, null, true);
	}

	/**
	 * Logs exactly as warn() does.
	 */
	public static void logCloseError() {
		log(Log.WARN, null, null, false);
	}

	/**
	 * logError and logParseError log as error(); logFailure logs as errorTrace().
	 */
	public static void logError() {
		log(Log.ERROR, null, null, false);
	}

	public static void logFailure() {
		log(Log.ERROR, null, null, true);
	}

	public static void logParseError() {
		log(Log.ERROR, null, null, false);
	}

	private static void log(int priority, String tag, String msg, boolean trace) {
		// Index 2 skips log and the public method that called it, leaving the caller's frame;
		// calling log by any other route points at the wrong place.
		StackTraceElement site = new Throwable().getStackTrace()[2];
		if (StringUtil.isEmpty(tag)) {
			String className = site.getClassName();
			// Simple class name: "cn.jpush.android.util.FileVerifier" becomes "FileVerifier"; a
			// nested class keeps its "Outer$Inner" form.
			tag = className.substring(className.lastIndexOf('.') + 1);
		}
		if (msg == null) {
			// Default message is "methodName:lineNumber" of the calling site.
			msg = site.getMethodName() + ":" + site.getLineNumber();
		}
		if (trace) {
			// The trace is of this new Throwable, so it shows the logging call, not any caught
			// exception.
			msg = msg + '\n' + Log.getStackTraceString(new Throwable());
		}
		Log.println(priority, tag, msg);
	}
}
