/*
 * Builds pages whose count is known only after a background step. execute() runs
 * onLoadInBackground() and getPageCount() off the main thread. init() then sizes the scheduler and
 * the per-page data and error arrays on the main thread. Page ids start at 1 and are stored at
 * index id - 1. Preparing a page queues its id with the scheduler, and the scheduler's background
 * work fills that page's data slot through getDataInBackground(). A later loadContent() call for
 * the page then passes that data to the subclass.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.os.AsyncTask;

import com.alderix.otg.utils.ext.utils.reader.util.TaskScheduler;

public abstract class AsyncAdapter<T, K> extends PageAdapter {
    private AsyncLoadingTask mAsyncTask;
    private Scheduler mScheduler;
    private Object[] mDatas;
    private int[] mErrorCodes;
    private boolean mIsEmpty = true;

    protected abstract K getDataInBackground(int id);

    protected abstract boolean loadContent(PageContent pageContent, int id, K data);


    public void execute(T param) {
        // Marks the adapter empty until init() runs, so page calls made during the reload do
        // nothing instead of reading the previous arrays.
        mIsEmpty = true;
        mAsyncTask = new AsyncLoadingTask();
        mAsyncTask.execute(param);
    }

    public void onLoadInBackground(T param) {

    }

    protected void onLoad() {

    }

    private void init(int pageCount) {
        // A count of zero or less leaves the adapter empty and does not replace the existing
        // scheduler or arrays.
        mIsEmpty = pageCount <= 0;

        if (!mIsEmpty) {
            mScheduler = new Scheduler(pageCount);
            mDatas = new Object[pageCount];
            mErrorCodes = new int[pageCount];

            if (mPageReader != null)
                mPageReader.setAdapter(this);
        }
    }

    @Override
    public final boolean loadContent(PageContent pageContent, int id) {
        boolean ret = false;

        if (!mIsEmpty) {
            preparePage(id);
            // Stays null until the scheduler has stored this page's data, and then the method
            // returns false. For example, page 1 reads slot 0.
            K data = (K) mDatas[id - 1];

            if (data != null) {
                ret = loadContent(pageContent, id, data);
            }
        }

        return ret;
    }

    @Override
    public void preparePage(int id) {
        if (!mIsEmpty) {
            mScheduler.addTask(id);
            mScheduler.start();
        }
    }

    protected void postError(int id, int errorCode) {
        if (!mIsEmpty) {
            // onTaskFailed() reads the code stored here when this page's background load returns
            // null.
            mErrorCodes[id - 1] = errorCode;
        }
    }

    private class Scheduler extends TaskScheduler {
        public Scheduler(int n) {
            super(n);
        }

        @Override
        protected boolean doInBackground(int taskId) {
            K data = getDataInBackground(taskId);
            // Runs on the scheduler's background side. A null result counts as a failed task.
            mDatas[taskId - 1] = data;

            return data != null;
        }

        @Override
        protected void onTaskComplete(int taskId) {
            int page = mPageReader.getCurrentPage();

            // Only the page currently shown is refreshed. Other pages pick up their data the next
            // time they are loaded.
            if (page == taskId) {
                mPageReader.refresh();
            }
        }

        @Override
        protected void onTaskFailed(int taskId) {
            // Zero unless postError() stored a code for this page.
            int errorCode = mErrorCodes[taskId - 1];
            notifyError(taskId, errorCode);
        }
    }

    private class AsyncLoadingTask extends AsyncTask<T, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(T... params) {
            // Only the first parameter passed to execute() is used.
            onLoadInBackground(params[0]);
            return getPageCount();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            init(result);
            onLoad();
        }
    }
}
