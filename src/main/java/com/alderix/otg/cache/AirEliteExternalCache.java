package com.alderix.otg.cache;

import android.content.Context;
import android.net.Uri;

import com.alderix.otg.utils.ext.cache.ADATAExternalCache;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderInterface;
import com.alderix.otg.utils.ext.client.downloader.ADATAHttpDownloader;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskPool;
import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;

/**
 * Disk cache under the app's external cache directory; the newest constructed instance is also
 * kept as a static for getInstance().
 */
public class AirEliteExternalCache extends ADATAExternalCache{

	private ADATATaskPool<ADATATask> mDownloadTaskPool;
	private String mCacheDir;
	
	private static AirEliteExternalCache mInstance;
	public static AirEliteExternalCache getInstance(){
		return mInstance;
	}
	
	public AirEliteExternalCache(Context context) {
		super(context);
		// Set before any later step, so getInstance() returns this object even if the constructor
		// then throws.
		mInstance = this;
		// getExternalCacheDir() can return null when external storage is unavailable, and the next
		// line would then throw.
		File cacheDir = context.getExternalCacheDir();
		mCacheDir = cacheDir.getAbsolutePath();
		File storageDir = new File(mCacheDir);
		storageDir.mkdirs();
		mDownloadTaskPool = new ADATATaskPool<ADATATask>();
	}

	@Override
	protected ADATADownloaderInterface _getDownloader(final String url) {
		ADATADownloaderInterface downloader = null;
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();

		// Only "http" and "https" get a downloader; any other scheme returns null. A URL with no
		// scheme makes scheme null and this line throws.
		if(scheme.equals("http") || scheme.equals("https")){
			downloader = new ADATAHttpDownloader();
		} else {
			LogUtil.e("No Downloader for Scheme "+scheme);
		}
		return downloader;
	}


	@Override
	protected String _getCacheData(String uri, ADATATask task) {
		return null;
	}

	@Override
	protected long _highestCacheCost() {
		// Upper cost bound, 50,000,000 (about 50 MB if cost is counted in bytes).
		return 50000000L;
	}

	@Override
	protected long _lowCacheCost() {
		// Lower cost bound, 30,000,000, kept below the upper bound.
		return 30000000L;
	}

	@Override
	protected ADATATaskPool<ADATATask> _getTaskPool() {
		return mDownloadTaskPool;
	}

	/**
	 * Files are keyed by the whole path of the URL, encoded into one file name, so two URLs
	 * ending in the same file name keep their own cache paths.
	 */
	@Override
	public String getPath(final String url) {
		final Uri uri = Uri.parse(url);
		final String filename = Uri.encode(uri.getPath());
		return mCacheDir+"/"+filename;
	}

	@Override
	public ADATATask getTask(String url) {
		return mDownloadTaskPool.getTask(url);
	}
	
}
