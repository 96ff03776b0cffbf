package com.alderix.otg.utils.ext.utils.reader.util;

import android.content.Context;
import android.content.res.Configuration;

public class UIUtils {

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; the size values rise from small to xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
