/*
 * Network helpers: getFile streams a URL into a file, getString returns a response body as text,
 * getBitmap decodes an image from a URL, and encodeURL percent-encodes a URL's path. getFile
 * passes its URL through encodeURL, while the other fetchers use the URL as given. Most failures
 * are caught and reported through the return value (false, empty string or null) rather than
 * thrown.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    private static final String TAG                     = "HttpUtils";

    /**
     * Read timeout in milliseconds for the HttpURLConnection fetches.
     */
    private static final int    CONNECTION_TIMED_OUT    = 30000;

    /**
     * 
     * @param strURL
     * @param dstFile
     * @param overWrite
     *            over write if file exists.
     * @return <code>false</code> if any error.<br/>If the file already exists and is not overwritten,
     *         <code>true</code> will be returned.
     * @throws SocketTimeoutException
     * @throws MalformedURLException
     */
    public static boolean getFile(String strURL, File dstFile, boolean overWrite) throws MalformedURLException,
            SocketTimeoutException {

        boolean isSuccess = false;
        // Encoding happens before the existing-file check, so a malformed URL throws even when the
        // destination is already present.
        URL imageURL = HttpUtils.encodeURL(strURL);

        // download into a temp file, renamed to the destination once complete
        if (dstFile.exists() && !overWrite) {
            return true;
        }
        // Picks an unused temp name beside the target: "x.jpg.tmp", then "x.jpg2.tmp",
        // "x.jpg3.tmp" and so on, so concurrent downloads to one target write to different temp
        // files.
        File tmpFile = new File(dstFile.toString() + ".tmp");
        int i = 1;
        while (tmpFile.exists()) {
            i++;
            tmpFile = new File(dstFile.toString() + i + ".tmp");
        }

        InputStream input = null;
        FileOutputStream fileOut = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(true);
            conn.setReadTimeout(CONNECTION_TIMED_OUT);
            conn.connect();
            input = conn.getInputStream();

            // Create if file doesn't exist
            tmpFile.createNewFile();
            fileOut = new FileOutputStream(tmpFile);
            int bufferReadSize = 1024 * 16;
            byte[] buffer = new byte[bufferReadSize];
            int nReadSize = 0;
            // read returns -1 only at end of stream, so every chunk of up to 16 KB is copied until
            // the body is exhausted.
            while ((nReadSize = input.read(buffer, 0, bufferReadSize)) >= 0) {
                fileOut.write(buffer, 0, nReadSize);
            }
            tmpFile.renameTo(dstFile);
            isSuccess = true;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            isSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // A partial temp file is removed on failure, so a failed download leaves the
            // destination as it was.
            if (!isSuccess) {
                tmpFile.delete();
            }
            try {
                if (input != null) {
                    input.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {

            }
        }
        return isSuccess;
    }

    /**
     * @param url
     * @return return an empty string if any error.
     * 
     */
    public static String getString(String url) {
        return getString(url, "UTF8");
    }

    public static String getString(String url, Header... headers) {
        return getString(url, "UTF8", headers);
    }

    /**
     * Sends a GET with the given headers and reads the body only for status 200; defaultCharset
     * applies only when the response declares no charset of its own. Any other status or an I/O
     * error leaves the result as the empty string.
     */
    public static String getString(String url, String defaultCharset, Header... headers) {
        String strResult = "";
        HttpGet httpRequest = new HttpGet(url);
        for (Header header : headers) {
            httpRequest.addHeader(header);
        }
        try {
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                strResult = EntityUtils.toString(httpResponse.getEntity(), defaultCharset);
            } else {
                Log.e(TAG, "Internet Error: " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "getString: " + strResult);
        return strResult;
    }

    /**
     * Returns null when the URL cannot be parsed, the connection fails, or BitmapFactory cannot
     * decode the stream.
     */
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        URL imageURL;
        try {
            imageURL = new URL(url);
        } catch (MalformedURLException e) {
            return bitmap;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(CONNECTION_TIMED_OUT);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static URL encodeURL(String strURL) throws MalformedURLException {
        URL tmpURL = new URL(strURL);
        URL tmpURL2 = new URL(tmpURL, "/index.htm");
        URL hostURL = new URL(tmpURL2.toString());
        String file = "";
        try {
            // Only the path is encoded; the query is added back as given, and escapes already in
            // the path ("%20") are kept rather than encoded again.
            file = URLEncoder.encode(tmpURL.getPath(), "UTF-8");
            file = file.replaceAll("%2F", "/");
            file = file.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
            file = file.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new URL(hostURL, tmpURL.getQuery() == null ? file : file + "?" + tmpURL.getQuery());
    }

}
