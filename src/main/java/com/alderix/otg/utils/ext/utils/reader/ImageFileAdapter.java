/*
 * An AsyncAdapter whose per-page data is a File. Each page gets an ImagePageView, and loading a
 * page passes its file to the shared BitmapManager together with a callback that tells the reader
 * the page's content has loaded. Clearing a page cancels its decoding.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;

import com.alderix.otg.utils.ext.utils.reader.util.BitmapManager;

import java.io.File;

public abstract class ImageFileAdapter<T> extends AsyncAdapter<T, File> {
    protected Context mContext;

    public ImageFileAdapter(Context context) {
        // The application context is kept so the adapter does not hold on to the caller's context.
        mContext = context.getApplicationContext();
    }

    @Override
    public PageContent createContentView(PageReader reader) {
        return new ImagePageView(mContext, reader);
    }

    @Override
    protected boolean loadContent(PageContent pageContent, int id, File file) {
        ImagePageView view = (ImagePageView) pageContent;
        BitmapManager mgr = BitmapManager.instance();

        mgr.loadImageFile(view, file, new BitmapCallback(mPageReader, id));
        // Reports success as soon as the file has been passed on, without waiting for the bitmap.
        return true;
    }

    @Override
    public void onClearContent(PageContent pageContent) {
        BitmapManager mgr = BitmapManager.instance();
        mgr.cancelDecoding((ImagePageView) pageContent);
    }

    private static class BitmapCallback implements Runnable {
        private final PageReader mPageReader;
        private final int mPage;

        public BitmapCallback(PageReader pager, int page) {
            mPageReader = pager;
            mPage = page;
        }

        @Override
        public void run() {
            // Runs with the page id fixed when loading started, even if the reader has moved on to
            // another page.
            mPageReader.notifyContentLoaded(mPage);
        }
    }
}
