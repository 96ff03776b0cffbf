/*
 * Filters log messages by a configurable level and sends each one that passes both to LogRemote
 * and to Android's Log under one shared tag. setup sets the threshold and the tag; until it runs,
 * the defaults enable every level except verbose.
 */
package com.alderix.otg.utils.ext.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * Constant order is not the verbosity order; setup's cascade ranks them verbose, debug, info,
	 * warning, error.
	 */
	public static enum DebugLevel {
		VERBOSE, INFO, DEBUG, WARNING, ERROR
	}

	private static DebugLevel DEBUG_LEVEL = DebugLevel.DEBUG;
	private static String DEBUG_TAG = "Example Application";

	private static boolean VERBOSE = false;
	private static boolean INFO = true;
	private static boolean DEBUG = true;
	private static boolean WARNING = true;
	private static boolean ERROR = true;

	public static void setup(DebugLevel debugLevel, String tag) {
		DEBUG_LEVEL = debugLevel;
		DEBUG_TAG = tag;

		// each level also enables all less verbose levels
		VERBOSE = (DEBUG_LEVEL == DebugLevel.VERBOSE);
		// Example: setup(INFO) leaves VERBOSE and DEBUG false and INFO, WARNING and ERROR true;
		// setup(WARNING) leaves only WARNING and ERROR true.
		DEBUG = (DEBUG_LEVEL == DebugLevel.DEBUG) | VERBOSE;
		INFO = (DEBUG_LEVEL == DebugLevel.INFO) | DEBUG;
		WARNING = (DEBUG_LEVEL == DebugLevel.WARNING) | INFO;
		ERROR = WARNING | (DEBUG_LEVEL == DebugLevel.ERROR);
	}

	public static void v(String msg) {
		if (VERBOSE) {
			// LogRemote drops the message unless TestFlight is active or a log file is open.
			LogRemote.log(DebugLevel.VERBOSE, msg);
			Log.v(DEBUG_TAG, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (VERBOSE) {
			LogRemote.log(DebugLevel.VERBOSE, tag, msg);
			Log.v(DEBUG_TAG, tag + ": " + msg);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			LogRemote.log(DebugLevel.DEBUG, msg);
			Log.d(DEBUG_TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			LogRemote.log(DebugLevel.DEBUG, tag, msg);
			Log.d(DEBUG_TAG, tag + ": " + msg);
		}
	}

	public static void w(String msg) {
		if (WARNING) {
			LogRemote.log(DebugLevel.WARNING, msg);
			Log.w(DEBUG_TAG, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (WARNING) {
			LogRemote.log(DebugLevel.WARNING, tag, msg);
			Log.w(DEBUG_TAG, tag + ": " + msg);
		}
	}

	public static void e(String msg) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, msg);
			Log.e(DEBUG_TAG, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, tag, msg);
			Log.e(DEBUG_TAG, tag + ": " + msg);
		}
	}

	public static void e(String tag, String msg, Exception e) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, tag, msg + " " + e.toString());
			// Passing the exception lets Android's Log print its stack trace.
			Log.e(DEBUG_TAG, tag + " :" + msg, e);
		}
	}

	public static void e(String tag, Exception e) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, tag, e.toString());
			Log.e(DEBUG_TAG, tag, e);
		}
	}

	/**
	 * Writes only to LogRemote, not to Android's Log: the localized message first, then one entry
	 * per stack frame.
	 */
	public static void e(Throwable t) {
		if (ERROR) {
			StackTraceElement[] stackTrace = t.getStackTrace();
			LogRemote.log(DebugLevel.ERROR, t.getLocalizedMessage());
			for (StackTraceElement element : stackTrace)
				LogRemote.log(DebugLevel.ERROR, element.toString());
		}
	}

	public static void i(String tag, String msg) {
		if (INFO) {
			// Unlike i2, the remote entry gets only the message, without the tag.
			LogRemote.log(DebugLevel.INFO, msg);
			Log.i(DEBUG_TAG, tag + " :" + msg);
		}
	}

	public static void i2(String tag, String msg) {
		if (INFO) {
			LogRemote.log(DebugLevel.INFO, tag, msg);
			Log.i(DEBUG_TAG, tag + " " + msg);
		}
	}
}
