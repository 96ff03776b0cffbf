/*
 * Generic least-recently-used cache whose subclasses decide how items are fetched, costed and
 * released. mPool maps keys to items, and ageList orders keys from oldest to youngest; a hit in
 * query moves its key to the young end. A miss goes to the subclass's _fetch, and on completion
 * the item is added and checked by _onAdd. If cost then passes the high mark, the oldest entries
 * are released down to the low mark.
 */
package com.alderix.otg.utils.ext.cache;

import android.util.Log;

import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class ADATACache<K, T> {
    private static final String TAG = "ADATACache";
    /**
     * mPool is also the lock object for itself and ageList in contains, setYoungest, add, remove
     * and flush.
     */
    protected volatile HashMap<K, T> mPool = new HashMap<K, T>();
    /**
     * Index 0 holds the least recently used key, the next eviction candidate; the end holds the
     * newest.
     */
    volatile protected ArrayList<K> ageList = new ArrayList<K>();
    protected long highWaterMark; /* memory used when big garbage collect comes in */
    protected long lowWaterMark; /* memory used after garbage has been collected */

    /**
     * Holds only the task from the latest cache miss in fetch(key, target, async); getTask and
     * cancel use it.
     */
    private ADATATask cacheTask;

    /**
     * Abstract function that will be implemented by child class
     */

    /* Fetch Data From Source and Write in to Cache */
    protected abstract ADATATask _fetch(K key, Object target, boolean asyncTask, ADATATaskListener taskListener);

    protected abstract void _fetch(K key, ADATACacheCallback<K, T> cacheCallback, boolean asyncTask);

    /* Get Cost of Cache Entirety, maybe # Of Item or Used Memory */
    protected abstract long _cacheCost();

    /* Get Used Memory when big garbage collection comes into  play */
    protected abstract long _highestCacheCost();

    /* Get Used Memory when after Garbage Collection */
    protected abstract long _lowCacheCost();

    /* Callback when Item is Added, return whether the add is successful */
    protected abstract boolean _onAdd(T item, boolean cached);

    /* Callback when Item is Remove, return whether the remove is successful */
    protected abstract boolean _onRemove(T data);

    protected abstract T _getCacheData(K key, ADATATask task);

    public abstract ADATATask getTask(K key);


    /**
     * @param key key to look up
     * @return return whether key is in Cache
     **/
    public boolean contains(K key) {
        boolean result = false;

        synchronized (mPool) {
            Set<K> keys = mPool.keySet();
            for (K k : keys) {
                if (k.equals(key)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only a hit refreshes recency; a miss leaves ageList as it is.
     */
    public T query(K key) {
        T item = null;
        if (contains(key)) {
            setYoungest(key);
            item = mPool.get(key);
        }
        return item;
    }

    public T fetch(K key) {
        return this.fetch(key, null);
    }


    /**
     * Blocking form: a hit returns at once, while a miss starts a task and sleeps in 100 ms steps
     * until it ends. The result is null if no task was made or the task was interrupted.
     */
    public T fetch(K key, Object target) {
        T result = query(key);
        if (result == null) {

            SyncFetchListener syncFetchListener = new SyncFetchListener(key);
            ADATATask task = fetch(key, target, true);
            if (task != null) {
                task.addListener(syncFetchListener);
                result = syncFetchListener.pend();
            }
        }
        return result;
    }

    public ADATATask fetch(K key, boolean async) {
        return fetch(key, (Object) null, async);
    }

    /**
     * Returns null on a hit as well as when _fetch makes no task, so null alone does not signal
     * failure.
     */
    public ADATATask fetch(K key, Object target, boolean async) {

        ADATATask result = null;

        T item = query(key);
        if (item != null) {
            Log.d(TAG, "Item to fetch " + key.toString() + " is already in cache");
        } else {
            Log.d(TAG, "Item to fetch " + key.toString() + " is not in cache, try to cache");
            cacheTask = fetchAndCache(key, target, async);
            result = cacheTask;

        }
        return result;
    }

    public void fetch(final K key, final ADATACacheCallback<K, T> callback, boolean async) {
        T item = query(key);
        if (item != null) {
            if (callback != null) {
                callback.onCache(key, item);
            }
        } else {
            fetchAndCache(key, callback, async);
        }
    }

    private ADATATask fetchAndCache(final K key, Object target, boolean async) {
        ADATATask task = _fetch(key, target, async, new ADATATaskListener() {
            @Override
            public void onStart(ADATATask task) {

            }

            @Override
            public void onComplete(ADATATask task) {
                // The item is stored before _onAdd checks it; a rejected item is removed again,
                // which also runs _onRemove.
                T item = _getCacheData(key, task);
                add(key, item);
                if (!_onAdd(item, true)) {
                    remove(key);
                } else {
                    // Eviction works between two marks: with a high mark of 100 and a low mark of
                    // 60, a cost of 110 releases the oldest entries until cost is 60 or less, not
                    // just 100.
                    if (_cacheCost() > _highestCacheCost()) {
                        while (_cacheCost() > _lowCacheCost()) {
                            T killee = null;
                            // Keys whose item is already gone return null and are skipped; the
                            // loop also stops once ageList is empty.
                            while (killee == null && ageList.size() > 0) {
                                synchronized (mPool) {
                                    killee = mPool.remove(ageList.remove(0));
                                }
                            }
                            // A failed release ends eviction early and leaves cost above the low
                            // mark; the entry is already out of mPool.
                            if (!_onRemove(killee)) {
                                return;
                            }
                        }
                    }
                    System.gc();
                }
            }

            @Override
            public void onInterrupted(ADATATask task) {

            }

            @Override
            public void onProgress(ADATATask task, long totalProgress, long newProgress) {

            }
        });
        return task;
    }

    /**
     * Same store, check and evict steps as the task form, but each outcome is reported. A key
     * cached meanwhile is passed on without re-adding, a rejected add or failed release becomes
     * onFail, and success becomes onCache.
     */
    private void fetchAndCache(final K key, final ADATACacheCallback<K, T> callback, boolean asyncTask) {

        _fetch(key, new ADATACacheCallback<K, T>() {

            @Override
            public void onCache(K key, T item) {
                if (contains(key)) {
                    if (callback != null) {
                        callback.onCache(key, item);
                    }
                } else {

                    add(key, item);

                    if (!_onAdd(item, true)) {
                        remove(key);

                        if (callback != null) {
                            callback.onFail(key, "Unable to Add Item");
                        }

                    } else {

                        if (_cacheCost() > _highestCacheCost()) {
                            while (_cacheCost() > _lowCacheCost()) {
                                T killee = null;
                                while (killee == null) {
                                    synchronized (mPool) {
                                        killee = mPool.remove(ageList.remove(0));
                                    }
                                }
                                if (!_onRemove(killee)) {
                                    if (callback != null) {
                                        callback.onFail(key, "Unable to Remove Item");
                                    }
                                    return;
                                }
                            }
                        }
                        System.gc();

                        if (callback != null) {
                            callback.onCache(key, item);
                        }
                    }
                }
            }

            @Override
            public void onFail(K key, String message) {
                if (callback != null) {
                    callback.onFail(key, message);
                }
            }

            @Override
            public void onProgress(K key, long totalProgress, long newProgress) {
                if (callback != null) {
                    callback.onProgress(key, totalProgress, newProgress);
                }
            }
        }, asyncTask);
    }

    /**
     * remove drops the first match and add appends, and nothing else adds to ageList, so each key
     * appears at most once.
     */
    protected void setYoungest(K key) {
        synchronized (mPool) {
            ageList.remove(key);
            ageList.add(key);
        }
    }

    /**
     * Replaces any item stored under the key; cost accounting is left to the caller's _onAdd call.
     */
    public void add(K key, T item) {
        synchronized (mPool) {
            mPool.put(key, item);
            setYoungest(key);
        }
    }

    public void remove(K key) {
        synchronized (mPool) {
            ageList.remove(key);
            T killee = mPool.remove(key);
            if (killee != null) {
                _onRemove(killee);
            }
        }
    }

    /**
     * Every item goes through _onRemove under the lock, then both collections are emptied whatever
     * those calls returned.
     */
    public void flush() {
        synchronized (mPool) {
            Collection<T> removeSet = mPool.values();
            Iterator<T> iterator = removeSet.iterator();

            while (iterator.hasNext()) {
                T killee = iterator.next();
                if (killee != null) {
                    _onRemove(killee);
                }
            }

            mPool.clear();
            ageList.clear();
        }
    }

    public ADATATask getTask() {
        return cacheTask;
    }

    /**
     * Stops the task kept in cacheTask, if any; the file-backed subclass also passes id to its
     * task pool's stop.
     */
    public void cancel(String id) {
        if (cacheTask != null) {
            cacheTask.stop();
        }
    }

    /**
     * Makes a task blocking: pend polls the waiting flag every 100 ms until onComplete or
     * onInterrupted clears it.
     */
    private class SyncFetchListener implements ADATATaskListener {
        private boolean waiting;
        private T result = null;
        private K key;

        public SyncFetchListener(K key) {
            this.key = key;
            this.waiting = true;
        }

        public T pend() {
            while (waiting) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        public void onStart(ADATATask task) {

        }

        @Override
        public void onComplete(ADATATask task) {
            result = _getCacheData(key, task);
            waiting = false;
        }

        @Override
        public void onInterrupted(ADATATask task) {
            // Interruption leaves result null, so the blocking fetch returns null.
            waiting = false;
        }

        @Override
        public void onProgress(ADATATask task, long totalProgress, long newProgress) {

        }
    }
}
