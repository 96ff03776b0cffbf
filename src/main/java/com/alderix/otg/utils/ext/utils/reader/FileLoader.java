/*
 * A TaskLoader limited to two worker threads, with one FileTask per file whose array index is its
 * task id. Running a task calls getFileInBackground(), and the run succeeds only if the returned
 * file exists. getFile() returns the last file stored on the task.
 */
package com.alderix.otg.utils.ext.utils.reader;

import com.alderix.otg.utils.ext.utils.loader.Task;
import com.alderix.otg.utils.ext.utils.loader.TaskLoader;

import java.io.File;

public abstract class FileLoader extends TaskLoader {
    public FileLoader() {
        super(2);
    }

    @Override
    protected Task[] createTasksInBackground() {
        final int n = getFileCount();
        // A count of zero or less gives null, which makes the loader's initialization fail. The
        // loop below does not run in that case.
        FileTask[] tasks = n <= 0 ? null : new FileTask[n];

        for (int i = 0; i < n; ++i)
            tasks[i] = new FileTask(i);

        return tasks;
    }

    protected abstract int getFileCount();

    public abstract File getFileInBackground(int taskId);

    public File getFile(int taskId) {
        FileTask task = (FileTask) getTask(taskId);
        return task.getFile();
    }

    private class FileTask extends Task {
        File mFile;

        public FileTask(int taskId) {
            super(taskId);
        }

        public File getFile() {
            return mFile;
        }

        @Override
        protected boolean onExecute() {
            mFile = getFileInBackground(id);
            // A returned path that does not exist counts as a failure and is retried like one.
            return mFile != null && mFile.exists();
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected void onReset() {
            // Cleared so that a restarted task does not expose the previous file.
            mFile = null;
        }
    }
}
