/*
 * Escapes only ampersands, as the numeric reference &#38;, and leaves every other character
 * unchanged.
 */
package com.alderix.otg.utils.ext.utils;

public class HtmlUtil {
	public static String toHtml(String txt) {
		return txt.replaceAll("&", "&#38;");
	}
}
