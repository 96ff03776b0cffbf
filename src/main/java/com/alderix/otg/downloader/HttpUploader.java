/*
 * Uploads a local file to a WebDAV URL using the Sardine client, reporting progress through a
 * `ProgressFileInputStream` that wraps the file. `download` removes the credential prefix from the
 * destination URL, passes the credentials to `SardineFactory` instead, sends the file with a Range
 * header, and disconnects in all cases. It returns false on any exception and otherwise calls
 * `onComplete` and returns true; `cancel` and `reset` do nothing.
 */
package com.alderix.otg.downloader;

import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderInterface;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloaderProgress;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class HttpUploader implements ADATADownloaderInterface {
    Sardine sardine;
    ProgressFileInputStreamListener plistener = null;
    ProgressFileInputStream progressFileInputStream;


    @Override
    public boolean download(String src, String dst, final ADATADownloaderProgress listener) {
        long remoteFileSize = 0;
        final File localFile = new File(src);
        // Credentials are removed from the URL and passed to Sardine instead
        String modifyDST=dst.replace("admin:admin@","");


        // The listener is created once per uploader; the file stream is made anew for each call.
        if (plistener == null) {
            // Because this listener is kept for later calls, it keeps reporting to the first
            // call's listener and reports the first call's file length as the total.
            plistener = new ProgressFileInputStreamListener() {
                @Override
                public void onProgress(int progress) {
                    if (listener != null) {
                        listener.onProgress(progress, localFile.length());
                    }
                }
            };
        }
        try {
            if (progressFileInputStream == null) {
                progressFileInputStream = new ProgressFileInputStream(localFile, plistener);

            }
            // `remoteFileSize` is always 0 here, so progress starts at 0% and the header sent is
            // "bytes=0-".
            progressFileInputStream.setTotalBytesRead(remoteFileSize);
            final Map<String, String> header = Collections.singletonMap("Range", "bytes=" + remoteFileSize + "-");

            sardine= SardineFactory.begin("admin","admin");
            sardine.put(modifyDST,progressFileInputStream,header,localFile.length());

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }finally {
            // Clearing the stream makes the next call open the file again from the start.
            progressFileInputStream = null;
            try{
                // If `begin` failed, `sardine` is null here; the resulting exception is printed
                // and swallowed like any error from `disconnect`.
                sardine.disconnect();
                sardine=null;

            }catch (Exception exception){
                exception.printStackTrace();
            }

        }
        if (listener != null) {
            listener.onComplete();
        }



        return true;

    }


    @Override
    public void cancel() {

    }

    @Override
    public void reset() {

    }
}
