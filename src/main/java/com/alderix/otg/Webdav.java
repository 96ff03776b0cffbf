/*
 * Builds WebDAV URLs for a host on port 8080 with the fixed credentials in the authority, plus a
 * thumbnail subfolder.
 */
package com.alderix.otg;

public class Webdav {

	public static final String USERNAME = "admin";
	public static final String PASSWORD = "admin";

	public static String getPrefix(String host) {
		
		return "http://" + USERNAME + ":" + PASSWORD + "@" + host +":8080/webdav/";
	}
	
	public static String getThumbnailPrefix(String host){
		return getPrefix(host) + ".thumbnail/";
	}

}
