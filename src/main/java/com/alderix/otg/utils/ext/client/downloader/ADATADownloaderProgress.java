/*
 * Callback a downloader uses to report bytes transferred and completion.
 */
package com.alderix.otg.utils.ext.client.downloader;

public interface ADATADownloaderProgress {

	public abstract void onProgress(long progress, long length);

	public abstract void onComplete();

}
