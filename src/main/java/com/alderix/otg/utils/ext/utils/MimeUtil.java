package com.alderix.otg.utils.ext.utils;

import android.annotation.SuppressLint;
import android.webkit.MimeTypeMap;

/**
 * Mime Type Function Class
 */
public class MimeUtil {

	/**
	 * 依副檔名取得 MIME 類型
	 * @param filename filename
	 * @return String
	 */
	@SuppressLint("DefaultLocale")
	public static String getMimeTypeFromFilename(String filename) {
		int last = filename.lastIndexOf(".");
		// With no '.', last is -1 and the whole name is taken as the extension.
		String ext = filename.substring(last + 1);
		
		MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Lower-cased because the platform map holds lower-case extensions.
        String mimeType = mime.getMimeTypeFromExtension(ext.toLowerCase());
        if (mimeType == null)
        	mimeType = "Unknown";
        
		return mimeType;
	}
	
	/**
	 * 檢查是否為圖片檔
	 * @param mimeType mimeType
	 * @return boolean
	 */
	public static boolean isImage(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		return getType(mimeType).equalsIgnoreCase("image");
	}
	
	/**
	 * 檢查是否為音訊檔
	 * @param mimeType mimeType
	 * @return boolean
	 */
	public static boolean isAudio(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		return getType(mimeType).equalsIgnoreCase("audio");
	}
	
	/**
	 * 檢查是否為視訊檔
	 * @param mimeType mimeType
	 * @return boolean
	 */
	public static boolean isVideo(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		return getType(mimeType).equalsIgnoreCase("video");
	}
	
	/**
	 * 檢查是否為android mp4視訊檔
	 * @param mimeType mimeType
	 * @return boolean
	 */
	public static boolean isAndroidVideo(String mimeType) {
		boolean isAndroidVideo = false;
		
		if (mimeType != null) {
			// Only video/mp4 counts; every other video type is logged at debug level and rejected.
			if (mimeType.equalsIgnoreCase("video/mp4")) {
				isAndroidVideo = true;
			} else {
				LogUtil.d("Non-Android " + mimeType);
			}
		}
		
		return isAndroidVideo;
	}
	
	private static String getType(String mimeType) {
		String type = "";
		int index = mimeType.indexOf("/");
		// A type with no '/' is compared as a whole.
		if (index >= 0)
			type = mimeType.substring(0, index);
		else
			type = mimeType;
		return type;
	}
}
