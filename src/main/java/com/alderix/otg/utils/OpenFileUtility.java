/*
 * Opens files from a JSON directory listing in a fitting viewer. Image and audio openers keep the
 * non-directory entries of "list" whose MIME type matches, find the chosen name's position in that
 * filtered list, and pass list and position to the photo viewer or the player singleton. Single
 * files go to openFile, which asks any app handling ACTION_VIEW for that MIME type to show a local
 * path. ReadTempDocTask first downloads a remote entry into the external cache behind a progress
 * dialog, then opens that copy.
 */
package com.alderix.otg.utils;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.alderix.otg.R;
import com.alderix.otg.ui.filegrid.ImageSourceInstance;
import com.alderix.otg.ui.player.music.ADATAMediaMusicPlayer;
import com.alderix.otg.ui.player.music.ADATAMusicPlayerActivity;
import com.alderix.otg.ui.player.photo.ADATAPhotoViewerActivity;
import com.alderix.otg.utils.ext.client.downloader.ADATAHttpDownloader;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenFileUtility {
    public OpenFileUtility() {
    }

    /**
     * A missing "isDirectory" counts as a file, and a missing "mime" or "name" becomes an empty
     * string through the opt getters.
     */
    public static void openImage(Context context, JSONObject root, String curFileName, int providerType) {

        JSONArray list = root.optJSONArray("list");
        JSONObject obj = null;
        JSONObject mainObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int index = -1;

        // Cleared first and filled in step with jsonArray, so the singleton holds only this
        // listing, at the same positions.
        ImageSourceInstance.getInstance().clear();
        for (int i = 0; i < list.length(); i++) {
            obj = list.optJSONObject(i);
            boolean isDirectory = obj.optBoolean("isDirectory", false);
            if (!isDirectory) {
                String mime = obj.optString("mime");
                if (MimeUtil.isImage(mime)) {
                    jsonArray.put(obj);
                    ImageSourceInstance.getInstance().addImageToList(obj);

                    String name = obj.optString("name");
                    if (name.equals(curFileName)) {
                        // Counts image entries only: for a folder, a text file, b.jpg, c.png,
                        // choosing c.png gives 1. A repeated name keeps the later position, and no
                        // match leaves -1.
                        index = jsonArray.length() - 1;
                        ImageSourceInstance.getInstance().setIndex(index);
                    }
                }
            }
        }

        // mainObj goes to the viewer as its photo list, together with the provider type.
        try {
            mainObj.put("list", jsonArray);
            mainObj.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent gotoPhotoView = new Intent(context, ADATAPhotoViewerActivity.class);
        // The list travels as a JSON string because an intent extra cannot hold a JSONObject
        // directly.
        gotoPhotoView.putExtra(ADATAPhotoViewerActivity.KEY_PHOTO_LIST, mainObj.toString());
        gotoPhotoView.putExtra("ProviderType", providerType);
        context.startActivity(gotoPhotoView);
    }

    /**
     * Same filter with the audio check; the list goes to the player singleton, not into the
     * intent.
     */
    public static void openAudio(Context context, JSONObject root, String curFileName, int providerType) {

        JSONArray list = root.optJSONArray("list");
        JSONObject obj = null;
        JSONArray jsonArray = new JSONArray();
        int index = -1;

        for (int i = 0; i < list.length(); i++) {

            obj = list.optJSONObject(i);
            boolean isDirectory = obj.optBoolean("isDirectory", false);
            if (!isDirectory) {
                String mime = obj.optString("mime");
                if (MimeUtil.isAudio(mime)) {

                    jsonArray.put(obj);

                    String name = obj.optString("name");
                    if (name.equals(curFileName)) {
                        index = jsonArray.length() - 1;
                    }
                }
            }
        }
        // Only the provider type travels in the intent, wrapped in a Bundle under
        // "SongListBundle".
        ADATAMediaMusicPlayer.getInstance().setList(jsonArray, index, true);
        Intent gotoPlayerView = new Intent(context, ADATAMusicPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ProviderType", providerType);
        gotoPlayerView.putExtra("SongListBundle", bundle);
        context.startActivity(gotoPlayerView);
    }

    /**
     * getString throws when "uri" or "mime" is missing, and then nothing opens and only a stack
     * trace is printed.
     */
    public static void openVideo(Context context, JSONObject file) {
        try {
            String uri = file.getString("uri");
            String mime = file.getString("mime");
            OpenFileUtility.openFile(context, uri, mime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * uri is a filesystem path, wrapped in a File and passed on as a file scheme Uri.
     */
    public static void openFile(Context context, String uri, String mime) {
        Intent gotoMediaPlayer = null;

        try {

            File file = new File(uri);

            gotoMediaPlayer = new Intent(Intent.ACTION_VIEW);
            gotoMediaPlayer.setDataAndType(Uri.fromFile(file), mime);
            gotoMediaPlayer.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            context.startActivity(gotoMediaPlayer);
        } catch (ActivityNotFoundException ex1) {
            String text = context.getString(R.string.no_vaild_app_found);
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * Expects one entry with "name" and "uri"; an empty result object means nothing is opened.
     */
    public static class ReadTempDocTask extends AsyncTask<JSONObject, Void, JSONObject> {

        Context mContext;
        private ProgressDialog mProgressDialog;

        public ReadTempDocTask(Context context) {
            mContext = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                // The last two arguments make the dialog indeterminate and not cancelable, so it
                // stays until onPostExecute dismisses it.
                mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.open_file), mContext.getString(R.string.opening), true, false);
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {

            File cacheDir = mContext.getExternalCacheDir();
            String mCacheDir = cacheDir.getAbsolutePath();

            JSONObject src = params[0];

            String filename = src.optString("name");
            String srcUri = src.optString("uri");

            // The name comes from the entry unchanged, so a name such as "../x" would resolve
            // outside the cache directory; the next check catches that.
            String cacheUri = mCacheDir + "/" + filename;

            if (!isInsideDir(cacheDir, new File(cacheUri))) {
                return new JSONObject();
            }

            ADATAHttpDownloader adataDownloader = new ADATAHttpDownloader();

            adataDownloader.download(srcUri, cacheUri, null);

            JSONObject dst = new JSONObject();

            try {
                dst.put("name", filename);
                String mime = MimeUtil.getMimeTypeFromFilename(filename);
                dst.put("mime", mime);
                dst.put("uri", cacheUri);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return dst;
        }

        /**
         * Canonical paths resolve "..", "." and symlinks first, and the trailing separator stops a
         * sibling like cache2 from matching cache. Example: /a/c/../x becomes /a/x, which lacks
         * the prefix "/a/c/", so the result is false. An IOException also gives false.
         */
        private static boolean isInsideDir(File dir, File file) {
            try {
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                return filePath.startsWith(dirPath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }


        @Override
        protected void onPostExecute(JSONObject fileData) {
            super.onPostExecute(fileData);
            // Dismissed before the uri check so the dialog closes even when the path was rejected.
            mProgressDialog.dismiss();
            String uri = fileData.optString("uri");
            if (uri.length() == 0) {
                return;
            }
            OpenFileUtility.openFile(mContext, uri, fileData.optString("mime"));
        }
    }
}
