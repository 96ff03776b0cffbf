/*
 * Integer codes identifying provider backends, numbered consecutively from 0 to 6.
 */
package com.alderix.otg.utils.ext.client.provider;

public class ADATAProviderType{
	public static final int FTP = 0;
	public static final int DROPBOX = 1;
	public static final int UPNP = 2;
	public static final int SDCARD = 3;
	public static final int WEBDAV = 4;
	public static final int CGI = 5;
	public static final int CURSOR = 6;
}
