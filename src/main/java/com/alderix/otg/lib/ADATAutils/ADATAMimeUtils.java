/*
 * Classifies MIME strings by their top-level type, the part before the first slash, compared
 * without regard to case.
 */
package com.alderix.otg.lib.ADATAutils;

import com.alderix.otg.utils.ext.utils.MimeUtil;

public class ADATAMimeUtils extends MimeUtil {
    public static final String MIMETYPE_TEXT = "text";
    public static final String MIMETYPE_IMAGE = "image";
    public static final String MIMETYPE_VIDEO = "video";
    public static final String MIMETYPE_AUDIO = "audio";

    /**
     * Returns the text before the first slash, or the whole string when there is none. For
     * example, "text/plain" gives "text" and "TEXT" stays "TEXT".
     */
    private static String getType(String mime) {
        int index = mime.indexOf("/");
        if (index >= 0) {
            return mime.substring(0,index);
        }else {
            return mime;
        }
    }

    public static boolean isText(String mime) {
        // A null MIME string counts as not text instead of throwing. Otherwise "Text/html" passes
        // because the comparison ignores case.
        return (mime == null ? false : getType(mime).equalsIgnoreCase(MIMETYPE_TEXT));
    }
}
