/*
 * Callback that receives one int per progress report; its meaning depends on which stream method
 * sent it.
 */
package com.alderix.otg.downloader;

public interface ProgressFileInputStreamListener {
    public void onProgress(int progress);
}
