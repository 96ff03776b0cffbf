/*
 * Wraps one download as a task. start blocks while an ADATADownloaderInterface copies src to a
 * local file, forwarding progress to listeners and signalling the end through complete. Mime and
 * thumbnail fields come from the JSON passed to the first constructor.
 */
package com.alderix.otg.utils.ext.client.downloader;

import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;

import org.json.JSONObject;

public class ADATADownloadTask extends ADATATask {
	protected ADATADownloaderInterface mDownloader;
	protected String mSrc;
	protected String mDst;
	protected long mLength;
	protected long mProgress;
	
	JSONObject mJson;
	
	public ADATADownloadTask(ADATADownloaderInterface downloader,String src, JSONObject json) {
		super(src);
		mDownloader = downloader;
		mSrc = src;
		mJson = json;		
		// Destination comes from the JSON "des" field and the task name from "name". The
		// two-string constructor leaves mJson null, so getMime and getThumbPath need this
		// constructor.
		mDst = mJson.optString("des");
		super.setName(json.optString("name"));
	}
	
	public ADATADownloadTask(ADATADownloaderInterface downloader, String src,
			String des) {
		super(src);
		mDownloader = downloader;
		mSrc = src;
		mDst = des;
	}

	public long getLength() {
		return mLength;
	}
	
	public long getProgress() {
		return mProgress;
	}
	
	@Override
	public boolean start() {
		super.start();
		// Clears a cancel left over from an earlier stop, so the same downloader can be reused.
		mDownloader.reset();
		boolean result = mDownloader.download(mSrc, mDst, new ADATADownloaderProgress() {
			
			@Override
			public void onProgress(long progress, long total) {
				mLength = total;
				mProgress = progress;
				// Locks the listener list, which complete clears under the same lock.
				synchronized (mListener) {
					for(ADATATaskListener l : mListener){
						l.onProgress(ADATADownloadTask.this, progress, total);
					}
				}
			}

			@Override
			public void onComplete() {
				complete();
			}
		});
		
		if(!result){
			// A download that reports failure but left the state at COMPLETED is marked ERROR
			// instead.
			if(state == ADATATaskState.COMPLETED){
				state = ADATATaskState.ERROR;
			}
		}
		return result;
	}

	@Override
	public boolean complete() {
		super.complete();
		synchronized (mListener) {
			for(ADATATaskListener l : mListener){
				l.onComplete(ADATADownloadTask.this);
			}
			// Clearing the list means each listener is told of completion at most once.
			mListener.clear();
		}
		return true;
	}

	@Override
	public boolean stop() {
		super.stop();
		// Sets the downloader's cancel flag. ADATAHttpDownloader checks it between reads, then
		// deletes the part file.
		mDownloader.cancel();
		return true;
	}

	@Override
	public Object getData() {
		return mJson;
	}

	public String getMime() {
		return mJson.optString("mime");
	}
	
	public String getThumbPath() {
		return mJson.optString("thumb");
	}

}
