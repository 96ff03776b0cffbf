/*
 * Adds the same progress reporting as `ProgressFileInputStream` to any `InputStream`, counting
 * bytes as they pass through. `close` is inherited from `InputStream`, whose default does nothing,
 * so whoever opened the wrapped stream must close it.
 */
package com.alderix.otg.downloader;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Progress-reporting wrapper around another InputStream; the File constructor opens the file as
 * that stream.
 */
public class ProgressFileInputStreamSD extends InputStream {
    ProgressFileInputStreamListener mListener;
    File mFile;
    long mTotalBytesRead = 0;
    long fileLength;
    InputStream mIs;
    int pointer =0;
    public ProgressFileInputStreamSD(File file, ProgressFileInputStreamListener listener) throws FileNotFoundException {
        mListener = listener;
        mFile = file;
        fileLength = file.length();
        mIs = new FileInputStream(file);
    }

    /**
     * The length is taken from `available()`, which can be less than the full content; if that
     * call throws, the length stays 0 and `mFile` stays null.
     */
    public ProgressFileInputStreamSD(InputStream is, ProgressFileInputStreamListener listener) throws FileNotFoundException {


        mListener = listener;
        mIs=is;
        try {
            fileLength=is.available();
            pointer=0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read() throws IOException {
        LogUtil.d("read");
        int bytesReadThisTime = mIs.read();
        checkProgress(bytesReadThisTime);
        return bytesReadThisTime;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        LogUtil.d("read " + byteCount);
        int bytesReadThisTime = mIs.read(buffer, byteOffset, byteCount);
        checkProgress(bytesReadThisTime);
        return bytesReadThisTime;
    }

    public void setTotalBytesRead(long totalBytesRead) {
        if (mListener != null) {
            mTotalBytesRead = totalBytesRead;
            // The percentage is based on `fileLength`; for example, 30 of 120 bytes gives 25.
            int progress = (int) Math.round(((double) mTotalBytesRead / (double) fileLength) * 100);
            mListener.onProgress(progress);
        }
    }

    private void checkProgress(long bytesReadThisTime) {
        if (mListener != null) {
            // As in the file-based stream, a -1 returned at end of stream lowers the total by one,
            // and the raw byte count is reported instead of a percentage.
            mTotalBytesRead += bytesReadThisTime;
            int progress = (int) (mTotalBytesRead);
            mListener.onProgress(progress);
        }
    }
}
