/*
 * Decodes small thumbnails off the main thread and keeps them in a shared in-memory cache. The
 * single instance from getInstance holds the cache, the list of running tasks and the listener;
 * setBaseView must run before any cache access, because it is what creates the cache. Each
 * BitmapWorkerTask takes a JSON request string, resolves it to a file path or http URL, decodes a
 * bitmap and caches it under that resolved string. Then, on the main thread, it hands non-null
 * results to the listener and removes itself from the task list.
 */
package com.alderix.otg.ui.asyncdownloader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.View;

import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

@SuppressWarnings("unused")
public class AsyncTaskArea {

    /**
     * Three shared pools built once at class load: one thread, a fixed seven threads, and a cached
     * pool that grows without limit.
     */
    public static ExecutorService SINGLE_TASK_EXECUTOR;
    public static ExecutorService LIMITED_TASK_EXECUTOR;
    public static ExecutorService FULL_TASK_EXECUTOR;

    static {
        SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
        LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(7);
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    private static final String TAG = AsyncTaskArea.class.getSimpleName();

    private static Object instanceLock = new Object();
    private LruCache<String, Bitmap> mMemoryCache;
    private List<BitmapWorkerTask> taskCollection;
    private AsyncTaskListener mListener;
    private View mView;

    private static final int RESIZE_BITMAP_WIDTH = 200;
    private static final int RESIZE_BITMAP_HEIGHT = 200;
    /**
     * Checked once per instance; the SAF path translation in doInBackground runs only on Lollipop
     * or later.
     */
    private final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static AsyncTaskArea instance = null;

    /**
     * The lock makes the lazy creation happen at most once, even when several threads call at the
     * same time.
     */
    public static AsyncTaskArea getInstance() {

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AsyncTaskArea();
            }
        }
        return instance;
    }

    /**
     * Each call replaces the view and listener and builds a new, empty cache, dropping every
     * bitmap cached before; an existing task list is kept.
     */
    public void setBaseView(View view, AsyncTaskListener listener) {
        mView = view;
        mListener = listener;

        if (taskCollection == null) {
            taskCollection = new ArrayList<BitmapWorkerTask>();
        }
        // Max available VM memory in bytes.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // The limit is in bytes: with a 256 MB heap, maxMemory is 268,435,456 and cacheSize
        // 33,554,432. About 32 MB of bitmaps are then held before least-recently-used entries are
        // evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.

                return bitmap.getByteCount();
            }
        };
    }

    public View getBaseView() {
        return mView;
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry wins: a second bitmap for the same key is dropped, and the lookup also
        // marks the existing entry as recently used.
        if (getBitmapFromMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * The new task is not put in taskCollection here; the list only gains entries through the list
     * returned by getAsyncWorkerTask.
     */
    public BitmapWorkerTask createNewWorkerTask() {
        return new BitmapWorkerTask();
    }

    public List<BitmapWorkerTask> getAsyncWorkerTask() {
        if (taskCollection == null) {
            taskCollection = new ArrayList<BitmapWorkerTask>();
        }
        return taskCollection;
    }

    /***
     * Computes the sample size so that each side is reduced to at most the
     * requested size or a third of its original size, whichever is smaller.
     *
     * @param options options holding the decoded bounds
     * @param reqWidth requested width
     * @param reqHeight requested height
     * @return the sample size to decode with
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            float ratio_req, ratio_width;

            if (((float) options.outHeight / 3) > reqHeight) {
                ratio_req = reqHeight;
            } else {
                ratio_req = (float) options.outHeight / 3;
            }

            if (((float) options.outWidth / 3) > reqWidth) {
                ratio_width = reqWidth;
            } else {
                ratio_width = (float) options.outWidth / 3;
            }

            // Example, 1200 high and 900 wide with a 200x200 request: the thirds 400 and 300 both
            // exceed 200, so both divisors are 200. height_ratio is round(6.0) = 6, width_ratio is
            // round(4.5) = 5, and the smaller, 5, is used. An image 450 high and 300 wide gives
            // divisors 150 and 100 and a sample size of 3.
            final int height_ratio = Math.round(height / ratio_req);
            final int width_ratio = Math.round(width / ratio_width);

            // Using the smaller ratio means neither side is reduced by more than its own ratio
            // asks for.
            if (height_ratio < width_ratio) {
                inSampleSize = height_ratio;
            } else {
                inSampleSize = width_ratio;
            }


        }
        return inSampleSize;
    }

    /**
     * cancel(false) lets a decode already running finish; a cancelled task gets onCancelled
     * instead of onPostExecute, so it does not notify the listener.
     */
    public void cancelAllTasks() {
        if (taskCollection != null) {
            for (BitmapWorkerTask task : taskCollection) {
                task.cancel(false);
            }
        }
    }

    public interface OnFileListListener {
        public void onRefreshViewer();
    }

    @SuppressLint("NewApi")
    public class BitmapWorkerTask extends AsyncTask<String, Void, WorkerInfo> {

        /**
         * Each AsyncTask instance runs only once, so imageUrl starts null for every request.
         */
        private String imageUrl, mime;

        @Override
        protected WorkerInfo doInBackground(String... params) {
            JSONObject obj = null;
            try {
                // The request is JSON with "uri", "mime" and, for SAF uris, "des_comm_path". If
                // parsing fails, imageUrl stays null, downloadBitmap's catch turns the resulting
                // exception into a null bitmap, and the result carries a null source.
                obj = new JSONObject(params[0]);
                SAFSDAbsoluteProvider instance = new SAFSDAbsoluteProvider();
                if (isLollipop && instance.getCommonSAF() != null) {
                    String targetUri = obj.optString("uri");
                    // A uri under the shared SAF tree root is converted back to a path the
                    // decoders can open; any other uri is used as is.
                    if (targetUri.contains(instance.getCommonSAF().toString())) {
                        String destination = obj.getString("des_comm_path");
                        imageUrl = instance.revertToNonSAFExtSD(targetUri, destination);
                    }
                }
                if (imageUrl == null) {
                    imageUrl = obj.optString("uri");
                }
                mime = obj.optString("mime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = downloadBitmap(imageUrl, mime);
            if (bitmap != null) {
                // Cached under the resolved path or URL, so lookups must use that string, not the
                // original SAF uri.
                addBitmapToMemoryCache(imageUrl, bitmap);
            }
            return new WorkerInfo(bitmap, obj);
        }

        @Override
        protected void onPostExecute(WorkerInfo workerInfo) {
            super.onPostExecute(workerInfo);
            // Runs on the main thread; failed decodes are not reported to the listener.
            if (workerInfo.getBitmap() != null) {
                mListener.UpdateWorkerInfo(workerInfo);
            }
            // Removal happens for failed decodes too, so the list holds only tasks that have not
            // finished.
            taskCollection.remove(this);
        }

        @SuppressLint("NewApi")
        private Bitmap downloadBitmap(String imageUrl, String mime) {
            Bitmap bitmap = null;
            HttpURLConnection con = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            try {
                // Only plain http is fetched over the network, with a 5 s connect and 10 s read
                // timeout and no downsampling. A file uri is decoded by its path, and any other
                // string is treated as a file path.
                if (imageUrl.startsWith("http://")) {
                    URL url = new URL(imageUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(10000);
                    bitmap = BitmapFactory.decodeStream(con.getInputStream());
                } else if (imageUrl.startsWith("file://")) {
                    bitmap = createThumbnailFromPath(imageUrl.substring(7), mime);
                } else {
                    bitmap = createThumbnailFromPath(imageUrl, mime);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection even when the decode throws.
                if (con != null) {
                    con.disconnect();
                }
            }

            return bitmap;
        }

        public Bitmap createThumbnailFromPath(String filePath, String mime) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Calculate inSampleSize
            options.inJustDecodeBounds = true;
            // This first pass decodes only the bounds into options, without allocating pixels, so
            // the sample size can be computed; that size is applied only by the image decode
            // below.
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSize(options, RESIZE_BITMAP_WIDTH, RESIZE_BITMAP_HEIGHT);
            options.inJustDecodeBounds = false;

            Bitmap bitmap;
            if (MimeUtil.isImage(mime)) {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } else {
                if (MimeUtil.isAudio(mime)) {
                    FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
                    bitmap = null;
                    try {
                        fmmr.setDataSource(filePath);
                        bitmap = fmmr.getFrameAtTime();
                        if (bitmap != null) {
                            // A first frame shows the file has one; then the sync frame nearest
                            // 4,000,000 microseconds (4 s) replaces it when one is returned.
                            Bitmap retrieved = fmmr.getFrameAtTime(4000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (retrieved != null) {
                                bitmap = retrieved;
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        // Corrupt or unsupported media file
                        ex.printStackTrace();
                    } finally {
                        // Released in every case, so the retriever's native resources are freed
                        // even after a decode error.
                        fmmr.release();
                    }

                    if (bitmap != null) {
                        return bitmap;
                    }
                }
                // Non-image types other than audio end here, as does audio with no frame
                // extracted; this gives null when no frame can be made.
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
            return bitmap;
        }
    }
}
