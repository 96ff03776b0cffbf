/*
 * Static helpers that tell whether external storage is mounted and give the app's cache folder,
 * either on external storage by package name or from the context.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EnvironmentUtils {

    public static boolean isExternalStorageWriteable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which does not match here, so it
        // yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's cache folder on external storage: <external>/Android/data/<packageName>/cache.
     */
    public static File getExtAppCacheDir(String packageName) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
    }

    public static File getDefaultAppCacheDir(Context context) {
        return context.getCacheDir();
    }
}
