package com.alderix.otg.utils.ext.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UidUtil {

	private final static String PREFS_NAME = "device_uuid";
	private final static String PREFS_KEY = "uuid";

	private static UUID mDeviceUuid;

	/*
	 * id of this install, null until setup
	 */
	public static UUID getDeviceUuid() {
		return mDeviceUuid;
	}

	/*
	 * Made once at random and kept in the app's preferences, so it stays the same for this
	 * install.
	 */
	public static void setup(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(PREFS_KEY, null);

		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes at once, so the new id is stored before it is used.
			prefs.edit().putString(PREFS_KEY, uuid).commit();
		}

		// A stored value that is not a UUID makes fromString throw IllegalArgumentException.
		mDeviceUuid = UUID.fromString(uuid);
	}
}
