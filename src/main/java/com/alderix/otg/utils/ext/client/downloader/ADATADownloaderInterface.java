/*
 * Contract for a blocking file download that can be cancelled and reset.
 */
package com.alderix.otg.utils.ext.client.downloader;

public interface ADATADownloaderInterface {
	public boolean download(String url, String localFile, ADATADownloaderProgress progress); 
	public void cancel();
	public void reset();
}
