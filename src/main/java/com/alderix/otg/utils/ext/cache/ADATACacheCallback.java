/*
 * Receives a cache fetch's result per key: the stored item, a failure message, or progress counts.
 */
package com.alderix.otg.utils.ext.cache;

public interface ADATACacheCallback<K,T> {
    public abstract void onCache(K key, T item);

    public abstract void onFail(K key, String message);

    public abstract void onProgress(K key, long totalProgress, long newProgress);
}
