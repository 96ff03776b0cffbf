package com.alderix.otg.cgi;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AirEliteCGI {

	public static final String SCHEMA				= "http://"		; 	/****   Cgiv2 Schema       ****/
	public static final String VERSION				= "/cgiv2/"		;	/****   Cgiv2 Version      ****/
	public static final String SYSTEM				= "system"		;	/****   System CGI     		****/
	public static final String WIFI					= "wifi"		;	/****   WIFI CGI      		****/
	public static final String GET_POSTFIX			= "?method="	;	/****   Method query prefix	******/
	public static final String GET_ADMINPWD			= "getAdminPwd"		;
	public static final String GET_DEVICEINFO		= "getDeviceInfo"		;
	public static final String GET_WIFIINFO			= "getWifiInfo"		;
	public static final String GET_APCLIENTNFO		= "getApClientInfo"		;
	public static final String GET_AP_LIST			= "getApList"			;

	public static final String SET_DEVICE_NAME		= "setDeviceName"		;
	public static final String SET_DATETIME			= "setDateTime"			;
	public static final String SET_WIFIPARAM		= "setWifiParam"		;
	public static final String SET_APCLIENT			= "setApClient"			;
	public static final String START_AP_SCAN		= "startApScan"			;
	public static final String STOP_AP_SCAN			= "stopApScan"			;

	public static final String STORAGE					= "storage";
	public static final String LIST						= "list";
	public static final String ALBUM					= "album";
	/**
	 * Starts at 1, so before initStoragePrefix runs, list_prefix asks for min=0&max=10 (10*1). A
	 * first increaseStorageIndexPrefix without a reset jumps to index 2 and min=20.
	 */
	private static int list_index = 1;
	private static final int list_interval = 10;
	public static String list_prefix="&by=Date&order=DESC&min=0&max="+list_interval*list_index;

	public static String getSystemPrefix(String ip){
		return SCHEMA + ip + VERSION + SYSTEM + GET_POSTFIX;
	}
	public static String getWifiPrefix(String ip){
		return SCHEMA + ip + VERSION + WIFI + GET_POSTFIX;
	}
	public static String getStoragePrefix(String ip){
		return SCHEMA + ip + VERSION + STORAGE + GET_POSTFIX;
	}

	public static void initStoragePrefix(){
		list_index = 0;
		list_prefix="&by=Date&order=DESC&min=0&max="+list_interval;
	}
	/**
	 * Only min moves; max stays at list_interval. After initStoragePrefix, one call gives index 1
	 * and "&by=Date&order=DESC&min=10&max=10", and a second call gives min=20&max=10.
	 */
	public static void increaseStorageIndexPrefix(){
		list_index++;
		list_prefix="&by=Date&order=DESC&min="+list_interval*list_index+"&max="+list_interval;
	}

	public static int getPageIndex(){
		return list_index;
	}
	public static String getListPrefix(String ip){
		return SCHEMA + ip + VERSION + LIST + GET_POSTFIX;
	}
	/**
	 * Unlike the other prefixes, this one has no "?method=" suffix.
	 */
	public static String getAlbum(String ip){
		return SCHEMA + ip + VERSION + ALBUM;
	}

	/**
	 * SimpleDateFormat uses the default time zone, not the GMT calendar's, so this yields the
	 * device's own offset. For example, "+0530" is split after the sign and hours into "+05:30".
	 */
	public static String timeZone(){
		Calendar fromC = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		SimpleDateFormat simplef = new SimpleDateFormat("Z");
		String timeZone = simplef.format(fromC.getTime());
		timeZone = timeZone.substring(0,3)+":"+timeZone.substring(3,5);
		return timeZone;
	}

	/**
	 * newTime is the current time in whole seconds, with milliseconds dropped by integer division
	 * (5999 ms gives 5). The offset comes from timeZone().
	 */
	public static String setDateTime(){
		String cgi = SET_DATETIME;
		String paramsPreFix= "&timeZone=";
		paramsPreFix+=timeZone();
		cgi += paramsPreFix;
		cgi += "&syncType=1";
		cgi += "&newTime=";
		long msalltime = new Date().getTime();
		msalltime = msalltime/1000;
		cgi += msalltime;
		return cgi;
	}

	/**
	 * The SSID and password are percent-encoded, so '&', '=' or spaces in them stay part of the
	 * value.
	 */
	public static String setApClient(String ssid,int channel,String security,String pwd,String extChnl){
		String cgi = SET_APCLIENT;
		String setWifi="&apcliEnable=1";
		setWifi +="&ssid=";
		setWifi +=Uri.encode(ssid);
		setWifi+="&channel=";
		setWifi+=channel;
		setWifi+="&security=";
		// security and extChnl are appended as given, without encoding.
		setWifi+=security;
		setWifi+="&pwd=";
		setWifi+=Uri.encode(pwd);
		setWifi+="&extCh=";
		setWifi+=extChnl;
		cgi += setWifi;
		return cgi;
	}
	/**
	 * Only pwd is percent-encoded; channel and authType are inserted as they are.
	 */
	public static String setWifiParam(int channel,String authType,String pwd){
		String cgi = SET_WIFIPARAM;
		String setWifi="&channel=";
		setWifi+=channel;
		setWifi+="&authType=";
		setWifi+=authType;
		setWifi+="&pwd=";
		setWifi+=Uri.encode(pwd);
		cgi += setWifi;
		return cgi;
	}
	/**
	 * deviceName is percent-encoded, so spaces or '&' in it stay part of the name.
	 */
	public static String setDeviceName(String deviceName){
		String cgi = SET_DEVICE_NAME;
		String setName = "&deviceName=";
		setName+=Uri.encode(deviceName);
		cgi +=setName;
		return cgi;
	}
}
