/*
 * Exposes a version string resolved once when the class loads, plus the project URL, and asString
 * joins the two with " - ".
 */
package com.alderix.otg.mp3Engine;

public class Version {

	private final static String VERSION;

	private final static String URL = "http://github.com/mpatric/mp3agic";

	static {
		Package pack = Version.class.getPackage();
		String version = pack.getImplementationVersion();
		// The Implementation-Version comes from the package's manifest and is null when the
		// manifest lacks that attribute, so a snapshot placeholder is used.
		if (version == null) {
			version = "UNKNOWN-SNAPSHOT";
		}
		VERSION = version;
	}

	public static String asString() {
		return getVersion() + " - " + getUrl();
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getUrl() {
		return URL;
	}
}
