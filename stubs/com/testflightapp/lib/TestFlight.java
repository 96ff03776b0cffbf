/*
 * Replacement for com.testflightapp.lib.TestFlight (the TestFlight SDK, a remote sign-in and
 * analytics service). The service is gone and the app must not reach out to it, so this class
 * keeps only the members the app calls and does nothing remote: takeOff records that it was
 * started, isActive tells that, and log writes to android.util.Log.
 */
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight {

	private static final String TAG = "TestFlight";

	private static boolean mActive = false;

	public static void takeOff(Application application, String applicationToken) {
		mActive = true;
	}

	public static boolean isActive() {
		return mActive;
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
