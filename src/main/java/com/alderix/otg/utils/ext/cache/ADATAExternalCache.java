/*
 * Specializes the LRU cache to files on disk: keys are ids, items are local paths from getPath,
 * and cost is the summed byte size of cached files. A miss wraps the subclass's downloader for the
 * id in a download task targeting that path. The task is queued at the front or back of the
 * subclass's task pool. The id-to-path map lives in private SharedPreferences, loaded when
 * constructed and rewritten whole after committed adds and successful deletes.
 */
package com.alderix.otg.utils.ext.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alderix.otg.utils.ext.client.downloader.ADATADownloadTask;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderInterface;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;
import com.alderix.otg.utils.ext.task.ADATATaskPool;

import java.io.File;
import java.util.Map;

public abstract class ADATAExternalCache extends ADATACache<String, String> {
    private static final String TAG = "ADATAExternalCache";
    private static final String SHARED_PREFERENCE_KEY = "ADATAExternalCache";

    private SharedPreferences mSharedPreferences;

    /* Current cost of cache memory */
    private long cost;

    public ADATAExternalCache(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
        checkout();
    }

    protected abstract ADATADownloaderInterface _getDownloader(String id);

    protected abstract ADATATaskPool<ADATATask> _getTaskPool();

    public abstract String getPath(String id);

    @Override
    protected ADATATask _fetch(String id, Object target, boolean urgent, ADATATaskListener taskListener) {
        ADATATask result = null;

        String cachePath = getPath(id);
        ADATADownloaderInterface downloader = _getDownloader(id);

        if (downloader != null) {
            result = new ADATADownloadTask(downloader, id, cachePath);

            result.addListener(taskListener);

            if (urgent) {
                _getTaskPool().enqueueFrontTask(result);
            } else {
                _getTaskPool().enqueueTask(result);
            }
        }
        return result;
    }

    @Override
    protected void _fetch(final String id, final ADATACacheCallback<String, String> callback, boolean urgent) {
        final String cachePath = getPath(id);

        ADATADownloaderInterface downloader = _getDownloader(id);

        if (downloader == null) {
            callback.onFail(id, "Unable to create downloader");
        } else {

            ADATADownloadTask downloadTask = new ADATADownloadTask(downloader, id, cachePath);
            downloadTask.addListener(new ADATATaskListener() {

                @Override
                public void onStart(ADATATask task) {

                }

                @Override
                public void onComplete(ADATATask task) {
                    if (callback != null) {
                        callback.onCache(id, cachePath);
                    }
                }

                @Override
                public void onInterrupted(ADATATask task) {
                    if (callback != null) {
                        callback.onFail(id, "Download Interrupted");
                    }
                }

                @Override
                public void onProgress(ADATATask task, long totalProgress, long newProgress) {
                    if (callback != null) {
                        callback.onProgress(id, totalProgress, newProgress);
                    }
                }
            });

            if (urgent) {
                _getTaskPool().enqueueFrontTask(downloadTask);
            } else {
                _getTaskPool().enqueueTask(downloadTask);
            }
        }
    }

    @Override
    protected long _cacheCost() {
        return cost;
    }

    @Override
    protected boolean _onAdd(String path, boolean commit) {
        boolean result = false;
        File file = new File(path);

        if (file.exists()) {
            cost += file.length();

            if (commit) {
                commit();
            }

            Log.d(TAG, "Cache File " + file.getName() + " Added");
            result = true;
        }
        return result;
    }

    @Override
    protected boolean _onRemove(String path) {
        boolean result = false;
        File file = new File(path);
        String fileName = file.getName();
        // Size is read before deleting, since File.length gives 0 once the file is gone; cost and
        // the stored map change only if the delete succeeds.
        long fileSize = file.length();

        if (file.delete()) {
            cost = cost - fileSize;
            commit();
            Log.d(TAG, "Cache File " + fileName + " Removed");
            result = true;
        }

        return result;
    }

    @Override
    public void cancel(String id) {
        // Stops the base cache's last task, then passes id to the task pool's stop.
        super.cancel(id);
        _getTaskPool().stop(id);
    }

    /**
     * Rebuilds the pool from every stored preference entry; restored recency follows the
     * preference map's iteration order, not the order of earlier use.
     */
    private void checkout() {
        if (mSharedPreferences != null) {
            Log.d(TAG, "Checkout Shared Preference");
            mPool.clear();
            ageList.clear();

            Map<String, ?> prefsMap = mSharedPreferences.getAll();

            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                add(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    private void commit() {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            Log.d(TAG, "Commit Shared Preference");

            // Clearing before rewriting makes the stored map mirror mPool exactly, dropping
            // evicted ids; commit writes synchronously.
            editor.clear();

            for (Map.Entry<String, String> entry : mPool.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.commit();
        }
    }

}
