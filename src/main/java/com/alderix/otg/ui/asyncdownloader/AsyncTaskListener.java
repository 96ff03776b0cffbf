/*
 * Called on the main thread for each task whose bitmap decoded successfully.
 */
package com.alderix.otg.ui.asyncdownloader;

public interface AsyncTaskListener {

    void UpdateWorkerInfo(WorkerInfo workerInfo);
}
