/*
 * Downloads each task's file into an app cache directory, which is on external storage when that
 * is writable and in the default cache directory otherwise. The file name is the SHA-1 hex of the
 * URI followed by the URI's extension, so the same URI always maps to the same file.
 * getFileInBackground() runs on a loader worker thread. When a download fails it records the error
 * code on the task and returns null, which FileLoader's task counts as a failed attempt.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;

import com.alderix.otg.utils.ext.utils.reader.util.EnvironmentUtils;
import com.alderix.otg.utils.ext.utils.reader.util.FileUtils;
import com.alderix.otg.utils.ext.utils.reader.util.HttpUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class CachedFileDownloader extends FileLoader {
    private final File mAppCacheDir;

    public CachedFileDownloader(Context context) {
        if (EnvironmentUtils.isExternalStorageWriteable()) {
            mAppCacheDir = EnvironmentUtils.getExtAppCacheDir(context.getPackageName());
        } else {
            mAppCacheDir = EnvironmentUtils.getDefaultAppCacheDir(context);
        }

        if (!mAppCacheDir.exists()) {
            mAppCacheDir.mkdirs();
        }
    }

    /**
     * Returns 0 on success and -1 for every failure, including the caught timeout and
     * malformed-URL exceptions.
     */
    protected int downloadFile(File dstFile, String uri) {
        try {
            if (HttpUtils.getFile(uri, dstFile, true)) {
                return 0;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // A failed download returns an error code, so a file left from an earlier download is not
        // taken for this one.
        return -1;
    }

    private static String getCacheKey(String uri) {
        // Fallback name used when SHA-1 is unavailable; every URI would then map to the same file.
        String cacheKey = "tmp";

        try {
            final MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset.
            mDigest.update(uri.getBytes());
            byte[] digest = mDigest.digest();
            cacheKey = bytesToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
        }

        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 gives "ff" instead
            // of "ffffffff". A single digit gets a leading zero, so each byte yields two
            // characters and a 20-byte SHA-1 yields 40.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public File getFileInBackground(int taskId) {
        String uri = getUri(taskId);
        String name = getCacheKey(uri);
        String ext = FileUtils.getExtensionName(uri);

        File dstFile = new File(mAppCacheDir, name + "." + ext);

        int ret = downloadFile(dstFile, uri);

        if (ret != 0) {
            // The code is stored on the task so that failure callbacks can read it through
            // getErrorCode().
            getTask(taskId).setErrorCode(ret);
            dstFile = null;
        }

        return dstFile;
    }

    public abstract String getUri(int taskId);

}
