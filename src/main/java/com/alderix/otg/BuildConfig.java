package com.alderix.otg;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
