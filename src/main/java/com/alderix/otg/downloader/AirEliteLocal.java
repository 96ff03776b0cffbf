/*
 * Keeps a cache of JSON records keyed by data ID and runs the transfer tasks that fill it, through
 * a shared task pool. `_fetch` builds one task per ID from the record's `uri`, `mode` and
 * `des_comm_path` fields and queues it, either at the front or at the back. When a task completes
 * and the main device is the external provider, its destination is registered with the media
 * store, or passed to a media scan, and the listing for its `mime` type is queried again. `query`
 * only returns entries whose referenced files still exist. The public constructor registers the
 * object as the shared instance, and `release` tears the pool and that registration down.
 */
package com.alderix.otg.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.storage.database.DataBasic;
import com.alderix.otg.utils.ext.cache.ADATACache;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloadTask;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderInterface;
import com.alderix.otg.utils.ext.client.downloader.ADATAHttpDownloader;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;
import com.alderix.otg.utils.ext.task.ADATATaskPool;
import com.alderix.otg.utils.ext.utils.DeviceUtil;
import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache cost is counted in entries, so the caps set below are entry counts.
 */
public class AirEliteLocal extends ADATACache<String, JSONObject> {
    private static final String TAG = "AirEliteLocal";
    /**
     * Set by the public constructor and read by `getInstance`, so the most recently constructed
     * object is the shared one.
     */
    private static AirEliteLocal mInstance = null;
    private static Object instanceLock = new Object();

    private Context mContext;
    private String mLocalDir;
    private static final String LOCAL_DIR = "local";
    private ADATATaskPool<ADATATask> mDownloadTaskPool;
    /**
     * Decides whether `onComplete` tries the SAF-to-plain-path conversion before the storage
     * lookup.
     */
    private final boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    /**
     * Upper and lower cost bounds reported to the cache; the defaults are 50 and 30 entries.
     */
    private long mHighestCacheCost = 50;
    private long mLowCacheCost = 30;

    /**
     * Creates the `local` folder under the app's external files directory; `getExternalFilesDir`
     * can return null when external storage is unavailable, and this code does not check for that.
     */
    public AirEliteLocal(Context context) {
        mInstance = this;

        mContext = context;
        File localDir = context.getExternalFilesDir(LOCAL_DIR);
        mLocalDir = localDir.getAbsolutePath();
        localDir.mkdirs();

        if (mDownloadTaskPool == null) {
            mDownloadTaskPool = new ADATATaskPool<ADATATask>();
            mDownloadTaskPool.setKeepResult(true, true, true);
        }

        // Smaller cache on low-memory devices
        if (DeviceUtil.getRam() <= (512 * 1024 * 1024)) {
            mHighestCacheCost = 30;
            mLowCacheCost = 20;
        }
    }


    /**
     * Used only by `getInstance`; it sets no context, directory or pool, so pool-backed methods
     * cannot run on an object made this way.
     */
    private AirEliteLocal() {

    }

    /**
     * Returns whatever object the public constructor last registered, creating a bare one only
     * when none exists.
     */
    public static AirEliteLocal getInstance() {
        synchronized (instanceLock) {
            if (mInstance == null) {
                mInstance = new AirEliteLocal();
            }


            return mInstance;
        }
    }

    public String getLocalDir() {
        return mLocalDir;
    }

    public ADATATaskPool<ADATATask> getTaskPool() {
        return mDownloadTaskPool;
    }


    protected ADATATaskPool<ADATATask> _getTaskPool() {
        return mDownloadTaskPool;
    }

    @Override
    protected void _fetch(String dataID, ADATACacheCallback<String, JSONObject> callback, boolean important) {


    }

    /**
     * Only the exact scheme "http" yields a downloader, so "https" is logged and null is returned;
     * a null or empty ID returns null without logging.
     */
    protected ADATADownloaderInterface _getDownloader(String dataID) {
        ADATAHttpDownloader downloader = null;
        if (dataID != null && !dataID.equals("")) {
            Uri uri = Uri.parse(dataID);
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("http")) {
                downloader = new ADATAHttpDownloader();
            } else {
                LogUtil.e("No Downloader for Scheme " + scheme + "(" + dataID + ")");
            }
        }
        return downloader;
    }

    @Override
    protected long _highestCacheCost() {
        return mHighestCacheCost;
    }

    @Override
    protected long _lowCacheCost() {
        return mLowCacheCost;
    }

    @Override
    protected long _cacheCost() {
        // Cost is the current number of cached entries in `mPool`.
        return mPool.size();
    }


    @Override
    public boolean contains(String dataID) {
        return super.contains(dataID);
    }

    @Override
    public JSONObject query(String dataID) {
        // A hit is kept only if `checkItem` confirms its files are still on disk; otherwise the
        // stale entry is evicted and the caller sees a miss.
        JSONObject item = super.query(dataID);
        if (item != null) {
            if (checkItem(item)) {
                return item;
            } else {
                remove(dataID);
            }
        }

        return null;
    }

    @Override
    public ADATATask getTask(String dataID) {
        return _getTaskPool().getTask(dataID);
    }

    @Override
    protected boolean _onAdd(JSONObject item, boolean important) {
        return true;
    }

    @Override
    protected JSONObject _getCacheData(String dataID, ADATATask task) {
        return (JSONObject) task.getData();
    }

    @Override
    protected ADATATask _fetch(final String dataID, Object data, boolean important, ADATATaskListener listener) {
        ADATATask task = mDownloadTaskPool.getTask(dataID);
        if (task != null) {
            if (task.state != ADATATask.ADATATaskState.WAITING && task.state != ADATATask.ADATATaskState.EXECUTING) {
                _getTaskPool().remove(dataID);
                task = null;
            }
        }


        if (task == null) {
            final JSONObject jData = (JSONObject) data;
            // `optString` and `optBoolean` return an empty string or false when a key is missing,
            // so a record without `mode` gets an `HttpUploader`.
            final String uri = jData.optString("uri");
            final boolean isUpload = jData.optBoolean("isUpload");
            final String mode = jData.optString("mode");
            Log.d(TAG, "isUploadIsUpload:" + isUpload + ",Mode:" + mode);
            // `isUpload` does not change the choice, because both branches build the same task;
            // only `mode` "IsExternalProvider" selects the OTG uploader with `des_comm_path`.
            if (isUpload) {
                if ("IsExternalProvider".equals(mode)) {
                    final String extTag = jData.optString("des_comm_path");
                    task = new ADATADownloadTask(new ADATAOTGUploader(extTag), uri, jData);

                } else
                    task = new ADATADownloadTask(new HttpUploader(), uri, jData);
            } else {
                if ("IsExternalProvider".equals(mode)) {
                    final String extTag = jData.optString("des_comm_path");
                    task = new ADATADownloadTask(new ADATAOTGUploader(extTag), uri, jData);

                } else
                    task = new ADATADownloadTask(new HttpUploader(), uri, jData);
            }


            // The original record is kept on the task because `onComplete` reads `des`,
            // `des_comm_path` and `mime` back from `getData()`.
            task.mData = data;

            task.addListener(listener);

            task.addListener(new ADATATaskListener() {
                @Override
                public void onStart(ADATATask task) {

                }

                @Override
                public void onComplete(ADATATask task) {
                    try {

                        // Post-processing runs only when the main device is the external provider;
                        // for any other device a finished task updates nothing.
                        if ("IsExternalProvider".equals(MainDevicePicker.getInstance().getMainDevice())) {


                            String des = ((JSONObject) task.getData()).getString("des");
                            SAFSDAbsoluteProvider extSD = new SAFSDAbsoluteProvider();
                            // On Lollipop and later, a destination inside the common SAF tree is
                            // converted back to a plain path before its media record is built; if
                            // no record results, control falls through to the storage lookup.
                            if (isLollipop) {
                                if (extSD.getCommonSAF() != null)
                                    if (des.contains(extSD.getCommonSAF().toString())) {
                                        String desComm = ((JSONObject) task.getData()).getString("des_comm_path");

                                        String revert = extSD.revertToNonSAFExtSD(des, desComm);
                                        DataBasic targer = StorageStore.getInstance().bulidBasicMediaData(revert);
                                        if (targer != null) {
                                            StorageStore.getInstance().getMediaDB().baseCreateMedia(targer);
                                            StorageStore.getInstance().restartQueryMime(((JSONObject) task.getData()).getString("mime"));
                                            return;
                                        }
                                    }

                            }

                            StorageState storage = StorageStore.getInstance().queryStorageViaPath(des);

                            if (storage != null) {

                                // Destinations on the SD root, or with no storage type, go through
                                // a media scan; other storage gets a record inserted directly, and
                                // nothing more happens if that record is null.
                                if (storage.getStorageType() == StorageType.isSDRoot || storage.getStorageType() == StorageType.none) {

                                    List<String> pList = new ArrayList<String>();
                                    pList.add(des);
                                    StorageStore.getInstance().scanFile(pList, mContext);
                                    StorageStore.getInstance().restartQueryMime(((JSONObject) task.getData()).getString("mime"));
                                    return;

                                } else {
                                    DataBasic targer = StorageStore.getInstance().bulidBasicMediaData(des);
                                    if (targer != null) {
                                        StorageStore.getInstance().getMediaDB().baseCreateMedia(targer);
                                        StorageStore.getInstance().restartQueryMime(((JSONObject) task.getData()).getString("mime"));
                                        return;
                                    }
                                }
                            } else {
                                // A path that matches no known storage is also handed to the media
                                // scan.
                                List<String> pList = new ArrayList<String>();
                                pList.add(des);
                                StorageStore.getInstance().scanFile(pList, mContext);
                                StorageStore.getInstance().restartQueryMime(((JSONObject) task.getData()).getString("mime"));
                            }


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onProgress(ADATATask task, long progress, long total) {


                }

                @Override
                public void onInterrupted(ADATATask task) {

                }
            });
        }

        // Important requests jump ahead of queued work; a reused active task is also passed to one
        // of these enqueue calls.
        if (important) {
            _getTaskPool().enqueueFrontTask(task);
        } else {
            _getTaskPool().enqueueTask(task);
        }

        return task;
    }

    @Override
    public void remove(String dataID) {
        super.remove(dataID);
    }

    @Override
    protected boolean _onRemove(JSONObject item) {
        return true;
    }

    @Override
    public void cancel(String dataID) {
        super.cancel(dataID);
        // Cancels the cache's own request first, then stops the pool's task for the same ID.
        _getTaskPool().stop(dataID);
    }

    /**
     * After this call the pool is null, so `getTask`, `_fetch`, `resume`, `stop` and `cancel` must
     * not be called on this object again.
     */
    public void release() {
        mDownloadTaskPool.clear();
        mDownloadTaskPool = null;

        mInstance = null;
    }


    /**
     * Each non-empty path among `url`, `lyrics` and `cover` must name an existing file, and a
     * record with all three empty passes; for example, an existing `url` with a missing `cover`
     * gives false.
     */
    private boolean checkItem(JSONObject item) {
        boolean ret = false;
        if (item != null) {
            String url = item.optString("url");
            String lyrics = item.optString("lyrics");
            String cover = item.optString("cover");
            ret = true;

            if (!"".equals(url)) {
                File f = new File(url);
                ret &= f.exists();
            }

            if (!"".equals(lyrics)) {
                File f = new File(lyrics);
                ret &= f.exists();
            }


            if (!"".equals(cover)) {
                File f = new File(cover);
                ret &= f.exists();
            }
        }
        return ret;
    }

    public void resume() {
        mDownloadTaskPool.resume();
    }


    public void stop() {
        mDownloadTaskPool.stop();
    }
}
