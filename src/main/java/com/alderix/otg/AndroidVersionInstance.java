/*
 * Lazily created singleton that maps the device's SDK_INT onto the SDKVersion enum for API levels
 * 13 through 22 and reports empty for any other level. It also carries a detection flag that
 * starts true and is read and written through the singleton.
 */
package com.alderix.otg;

import android.os.Build;

public class AndroidVersionInstance {

	private static Object instanceLock = new Object();
	private static AndroidVersionInstance instance = null;

	/**
	 * isNotDetected returns true until setVersionDetectState(false) is called.
	 */
	private boolean detectVersion = true;
	private SDKVersion mobileVersion = SDKVersion.none;

	public static final int ANDROID_SDK_HONEYCOMB_MR2 = 13;
	public static final int ANDROID_SDK_ICE_CREAM_SANDWICH = 14;
	public static final int ANDROID_SDK_ICE_CREAM_SANDWICH_MR1 = 15;
	public static final int ANDROID_SDK_JELLY_BEAN = 16;
	public static final int ANDROID_SDK_JELLY_BEAN_MR1 = 17;
	public static final int ANDROID_SDK_JELLY_BEAN_MR2 = 18;
	public static final int ANDROID_SDK_KITKAT = 19;
	public static final int ANDROID_SDK_KITKAT_WATCH = 20;
	public static final int ANDROID_SDK_LOLLIPOP = 21;
	public static final int ANDROID_SDK_LOLLIPOP_MR1 = 22;

	public static enum SDKVersion {
		/**
		 * Keys match the SDK_INT constants above. none (0) is only the initial field value, and
		 * empty (1) marks an unlisted level.
		 */
		none(0), empty(1), isHONEYCOMB_MR2(13), isICE_CREAM_SANDWICH(14), isICE_CREAM_SANDWICH_MR1(15), isJELLY_BEAN(16), isJELLY_BEAN_MR1(
				17), isJELLY_BEAN_MR2(18), isKITKAT(19), isKITKAT_WATCH(20), isLOLLIPOP(21), isLOLLIPOP_MR1(22);

		private final int key;

		private SDKVersion(int key) {
			this.key = key;
		}

		public int getKey() {
			return key;
		}

		public static SDKVersion fromKey(int key) {
			for (SDKVersion type : SDKVersion.values()) {
				if (type.getKey() == key) {
					return type;
				}
			}
			// Returns null for a key no constant carries, such as 23.
			return null;
		}
	}

	public static AndroidVersionInstance getInstance() {
		// The lock makes concurrent first calls create just one instance.
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new AndroidVersionInstance();
			}
		}
		return instance;
	}

	public void setVersionDetectState(boolean state) {
		// Writes through getInstance, so the flag lives on the singleton whichever object this is
		// called on.
		getInstance().detectVersion = state;
	}

	public boolean isNotDetected() {
		return getInstance().detectVersion;
	}

	@SuppressWarnings("deprecation")
	public SDKVersion getAndroidVersion() {
		String release = Build.VERSION.RELEASE; // The user-visible version
												// string.
		int sdk = Build.VERSION.SDK_INT; // The SDK version of the software
											// currently running on this
											// hardware device.

		switch (sdk) {
		case ANDROID_SDK_HONEYCOMB_MR2:
			mobileVersion = SDKVersion.isHONEYCOMB_MR2;
			break;
		case ANDROID_SDK_ICE_CREAM_SANDWICH:
			mobileVersion = SDKVersion.isICE_CREAM_SANDWICH;
			break;
		case ANDROID_SDK_ICE_CREAM_SANDWICH_MR1:
			mobileVersion = SDKVersion.isICE_CREAM_SANDWICH_MR1;
			break;
		case ANDROID_SDK_JELLY_BEAN:
			mobileVersion = SDKVersion.isJELLY_BEAN;
			break;
		case ANDROID_SDK_JELLY_BEAN_MR1:
			mobileVersion = SDKVersion.isJELLY_BEAN_MR1;
			break;
		case ANDROID_SDK_JELLY_BEAN_MR2:
			mobileVersion = SDKVersion.isJELLY_BEAN_MR2;
			break;
		case ANDROID_SDK_KITKAT:
			mobileVersion = SDKVersion.isKITKAT;
			break;
		case ANDROID_SDK_KITKAT_WATCH:
			mobileVersion = SDKVersion.isKITKAT_WATCH;
			break;
		case ANDROID_SDK_LOLLIPOP:
			mobileVersion = SDKVersion.isLOLLIPOP;
			break;
		case ANDROID_SDK_LOLLIPOP_MR1:
			mobileVersion = SDKVersion.isLOLLIPOP_MR1;
			break;
		// Example: SDK_INT 19 yields isKITKAT, while 10 or 23 falls here and yields empty. The
		// result is also kept in mobileVersion.
		default:
			mobileVersion = SDKVersion.empty;
			break;
		}

		return mobileVersion;
	}
}
