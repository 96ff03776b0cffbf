/*
 * Pages backed by a FileLoader. The adapter registers itself as the loader's callback and reports
 * no pages until the loader is ready, then one page per task. Page ids start at 1 and task ids at
 * 0, so page n shows task n - 1. When initialization finishes, the adapter attaches itself to the
 * reader again. A finished task refreshes the reader if it is the current page, and a failed task
 * reports its error code for its page.
 */
package com.alderix.otg.utils.ext.utils.reader;

import com.alderix.otg.utils.ext.utils.loader.LoaderCallback;
import com.alderix.otg.utils.ext.utils.loader.Task;
import com.alderix.otg.utils.ext.utils.loader.TaskLoader;
import com.alderix.otg.utils.ext.utils.reader.util.BitmapManager;

import java.io.File;

public class ImageLoaderPageAdapter extends PageAdapter implements LoaderCallback {
    private static final String TAG = null;
    private static final boolean DEBUG = false;

    private final FileLoader mLoader;

    public ImageLoaderPageAdapter(FileLoader loader) {
        mLoader = loader;
        mLoader.addCallback(this);
    }

    @Override
    public int getPageCount() {
        // Zero while the loader is still initializing, which keeps getTaskCount() from returning
        // -1 here.
        return mLoader.isReady() ? mLoader.getTaskCount() : 0;
    }

    @Override
    public PageContent createContentView(PageReader reader) {
        return new ImagePageView(reader.getContext(), reader);
    }

    @Override
    public boolean loadContent(PageContent pageContent, int id) {
        boolean result = true;
        // Converts the 1-based page id to a 0-based task id. For example, page 3 reads task 2.
        int taskId = id - 1;

        // getFile() goes through getTask(), which throws IllegalStateException if the loader is
        // not ready.
        final File file = mLoader.getFile(taskId);
        BitmapManager mgr = BitmapManager.instance();

        ImagePageView view = (ImagePageView) pageContent;

        // The file is null until its task succeeds and again after a reset. In that case any
        // decoding for the view is cancelled and false is returned.
        if (file != null && file.exists()) {
            mgr.loadImageFile(view, file, new BitmapCallback(mPageReader, id));
        } else {
            result = false;
            mgr.cancelDecoding(view);
        }

        return result;
    }

    @Override
    public void onClearContent(PageContent pageContent) {
        super.onClearContent(pageContent);

        BitmapManager mgr = BitmapManager.instance();
        mgr.cancelDecoding((ImagePageView) pageContent);
    }

    @Override
    public void preparePage(int id) {
        super.preparePage(id);
    }

    @Override
    public void onInitialized(TaskLoader loader) {
        if (mPageReader != null)
            mPageReader.setAdapter(this);
    }

    @Override
    public void onInitializationFailed(TaskLoader loader) {

    }

    @Override
    public void onTaskComplete(TaskLoader loader, int taskId, Task task) {
        if (mPageReader != null) {
            int page = mPageReader.getCurrentPage();

            // taskId is 0-based and page is 1-based, so task 0 matches page 1.
            if (taskId + 1 == page) {
                mPageReader.refresh();
            }
        }
    }

    @Override
    public void onTaskFailed(TaskLoader loader, int taskId, Task task) {
        // Passes whatever code was set on the task, 0 if none was set; for example,
        // CachedFileDownloader sets -1.
        notifyError(taskId + 1, task.getErrorCode());
    }

    @Override
    public void onComplete(TaskLoader loader) {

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
            mPageReader.notifyContentLoaded(mPage);
        }
    }
}
