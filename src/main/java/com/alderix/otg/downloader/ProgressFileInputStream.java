/*
 * Reads a file while reporting to a listener after every read. The reads report the running byte
 * count, cast to int, whereas `setTotalBytesRead` reports a rounded percentage of the file length
 * recorded at construction.
 */
package com.alderix.otg.downloader;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressFileInputStream extends FileInputStream {
    ProgressFileInputStreamListener mListener;
    File mFile;
    long mTotalBytesRead = 0;
    long fileLength;

    public ProgressFileInputStream(File file, ProgressFileInputStreamListener listener) throws FileNotFoundException {
        super(file);
        mListener = listener;
        mFile = file;
        fileLength = file.length();
    }

    @Override
    public int read() throws IOException {
        LogUtil.d("read");
        // At end of stream `read` returns -1, and that -1 is added to the running total.
        int bytesReadThisTime = super.read();
        checkProgress(bytesReadThisTime);
        return bytesReadThisTime;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        LogUtil.d("read " + byteCount);
        int bytesReadThisTime = super.read(buffer, byteOffset, byteCount);
        checkProgress(bytesReadThisTime);
        return bytesReadThisTime;
    }

    public void setTotalBytesRead(long totalBytesRead) {
        if (mListener != null) {
            mTotalBytesRead = totalBytesRead;
            // For example, 250 bytes of a 1000-byte file gives 25; with length and total both 0,
            // the result is NaN, which rounds to 0.
            int progress = (int) Math.round((double) mTotalBytesRead / (double) fileLength * 100);
            mListener.onProgress(progress);
        }
    }

    private void checkProgress(long bytesReadThisTime) {
        if (mListener != null) {
            mTotalBytesRead += bytesReadThisTime;
            // The value sent is bytes read so far, not a percentage, and the cast truncates totals
            // beyond `Integer.MAX_VALUE`.
            int progress = (int) (mTotalBytesRead);
            mListener.onProgress(progress);
        }
    }
}
