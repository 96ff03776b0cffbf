package com.alderix.otg.utils.ext.cache;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;
import com.alderix.otg.utils.ext.task.ADATATaskPool;
import com.alderix.otg.utils.ext.utils.DeviceUtil;
import com.alderix.otg.utils.ext.utils.LogUtil;

public class ADATAImageCache extends ADATACache<String, Drawable>{
	
	/**
	 * Side length of the cost budget: the highest cost is 1000 * 1000 = 1,000,000 pixels, and the
	 * low mark is half that, 500,000.
	 */
	private static final int PREDEFINED_MAX_IMAGE_SIZE = 1000;
	private ADATAExternalCache mExternalCache;
	private ADATATaskPool<ImageDecodeTask> mDecodeTaskPool;
	
	/**
	 * Holds the most recently constructed instance; getInstance returns null until one has been
	 * built.
	 */
	private static ADATAImageCache mInstance;
	/**
	 * Bound to the constructing thread's Looper, so callbacks run on that thread, which must have
	 * a Looper (the main thread does).
	 */
	private Handler mHandler = new Handler();
	/**
	 * Running sum of width * height over the cached drawables, raised by _onAdd and lowered by
	 * _onRemove.
	 */
	private long mImageQuantity;
	
	public ADATAImageCache(ADATAExternalCache externalCache){
		mInstance = this;
		this.mExternalCache = externalCache;
		mDecodeTaskPool = new ADATATaskPool<ImageDecodeTask>();
	}
	
	public static ADATAImageCache getInstance(){
		return mInstance;
	}
	
	@Override
	protected ADATATask _fetch(String key, Object subKey,
			boolean urgent, ADATATaskListener listener) {
		return null;
	}

	@Override
	protected void _fetch(String key, ADATACacheCallback<String, Drawable> callback, boolean urgent) {
		if(key.startsWith("http://") || key.startsWith("https://")){
			mExternalCache.fetch(key, new ExternalCacheCallback(callback, urgent), urgent);
		}
		else {
			if(key.startsWith("file://")){
				String localUrl = key.substring(7);
				decodeImage(key, localUrl, getMaxImageSize(), getMaxImageSize(), callback, urgent);
			}
			else {
				decodeImage(key, key, getMaxImageSize(), getMaxImageSize(), callback, urgent);
			}
		}
	}
	
	protected int getMaxImageSize() {
		// Decode bound for both width and height: 1024 when DeviceUtil.getRam() exceeds 512 * 1024
		// * 1024 = 536870912, else 512.
		return DeviceUtil.getRam() > 512 * 1024 * 1024 ? 1024 : 512; 
	}
	


	@Override
	protected long _cacheCost() {
		LogUtil.e("Cache Cost " + mImageQuantity);
		return mImageQuantity;
	}

	@Override
	protected long _highestCacheCost() {
		return PREDEFINED_MAX_IMAGE_SIZE * PREDEFINED_MAX_IMAGE_SIZE;
	}

	@Override
	protected long _lowCacheCost() {
		return _highestCacheCost() / 2;
	}

	@Override
	protected boolean _onAdd(Drawable item, boolean commit) {
		// Drawables without an intrinsic size report -1 here; they are rejected and add no cost. A
		// 1024 by 768 image adds 786,432.
		int width = item.getIntrinsicWidth();
		int height = item.getIntrinsicHeight();
		if(width > 0 && height > 0){
			mImageQuantity += width * height;
			return true;
		}
		return false;
	}

	@Override
	protected boolean _onRemove(Drawable item) {
		int width = item.getIntrinsicWidth();
		int height = item.getIntrinsicHeight();
		
		if(width > 0 && height > 0){
			// Subtracts the same product that _onAdd added, so the sum stays balanced only while a
			// cached drawable's intrinsic size is unchanged.
			mImageQuantity -= width * height;
			return true;
		}
		return false;
	}

	private void decodeImage(final String key, final String path, int width,
			int height, final ADATACacheCallback<String, Drawable> callback, boolean urgent) {
		ImageDecodeTask imageLoadTask = new ImageDecodeTask(path, width, height, true);
		imageLoadTask.addListener(new ADATATaskListener() {
			
			@Override
			public void onStart(ADATATask task) {
			}
			
			@Override
			public void onProgress(ADATATask task, long progress, long total) {
			}
			
			@Override
			public void onInterrupted(ADATATask task) {
				// Drops the external entry, keyed by the remote address, so a bad download can be
				// fetched again.
				mExternalCache.remove(key);
				notifyFail(callback, key, "Decode Interrupted");
			}
			
			@Override
			public void onComplete(ADATATask task) {
				Drawable drawable = (Drawable)task.item;
				notifyImage(callback, key, drawable);
			}
		});
		// Urgent requests go ahead of decodes already queued.
		if(urgent){
			mDecodeTaskPool.enqueueFrontTask(imageLoadTask);
		}
		else {
			mDecodeTaskPool.enqueueTask(imageLoadTask);
		}
	}


	
	public ADATATask getTask(String key) {
		return mDecodeTaskPool.getTask(key);
	}

	@Override
	protected Drawable _getCacheData(String key, ADATATask task) {
		return null;
	}
	
	//使handler能够延迟缓存图片
	private void notifyImage(
			final ADATACacheCallback<String, Drawable> callback,
			final String key, final Drawable item) {
		// Caching and the callback both happen on the Handler's thread. With a null callback the
		// image is neither cached nor reported.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					ADATAImageCache.this.add(key, item);
					callback.onCache(key, item);
				}
			}
		});
	}
	
	private void notifyFail(final ADATACacheCallback<String, Drawable> callback,
			final String key, final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					callback.onFail(key, error);
				}
			}
		});
	}
	
	private void notifyProgress(final ADATACacheCallback<String, Drawable> callback,
			final String key, final long progress, final long total) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					callback.onProgress(key, progress, total);
				}
			}
		});
	}
	
	private class ExternalCacheCallback implements ADATACacheCallback<String, String>{

		ADATACacheCallback<String, Drawable> callback;
		boolean urgent;
		public ExternalCacheCallback(
				ADATACacheCallback<String, Drawable> callback, boolean urgent) {
			this.callback = callback;
			this.urgent = urgent;
		}

		@Override
		public void onProgress(String key, long progress, long total) {
		}

		@Override
		public void onFail(String key, String error) {
			notifyFail(callback, key, error);
		}

		@Override
		public void onCache(String key, String item) {
			// Decodes the local file path the external cache produced, and reports the result
			// under the key this callback receives.
			decodeImage(key, item, getMaxImageSize(), getMaxImageSize(), callback, urgent);
		}
	}
	
}
