/*
 * Runs integer-numbered jobs on a small pool of worker threads and reports each outcome through a
 * Handler. Subclasses supply doInBackground for the work and onTaskComplete, optionally
 * onTaskFailed, for the result; callers queue ids with addTask and then call start. An id moves
 * from the ready list to the working list and ends in the complete or failed list. Workers exit
 * once the ready list is empty, so start must be called again after queuing more ids.
 */
package com.alderix.otg.utils.ext.utils.reader.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class TaskScheduler {

    private final Vector<Integer> mWorkingTasks     = new Vector<Integer>();
    private final Vector<Integer> mReadyTasks       = new Vector<Integer>();
    private final Vector<Integer> mCompleteTasks    = new Vector<Integer>();
    private final Vector<Integer> mFailTasks        = new Vector<Integer>();

    private final Vector<WorkerThread> mThreads     = new Vector<WorkerThread>();

    private final int           mWorkerCount;
    private final Handler       mHandler;

    private static final int    MSG_TASK_COMPLETE   = 1;
    private static final int    MSG_TASK_FAIL       = -1;

    public TaskScheduler(int taskCount) {
        this(taskCount, 3);
    }

    public TaskScheduler(int taskCount, int workerCount) {
        this.mWorkerCount = workerCount;
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // callbacks run on that thread and construction needs a thread with a Looper.
        this.mHandler = new ScheduleHandler();
    }

    /**
     * Ids already queued, running or completed are ignored; failed ids are not checked, so a
     * failed id can be queued again.
     */
    public void addTask(int id) {
        if (!this.mReadyTasks.contains(id)
            && !this.mCompleteTasks.contains(id)
            && !this.mWorkingTasks.contains(id)) {

            this.mReadyTasks.addElement(id);
        }
    }

    /**
     * Starts no more threads than there are ready ids, capped by free worker slots: with 3
     * workers, 1 running and 5 ready, two start. If nothing is ready, one thread still starts and
     * exits at once.
     */
    public void start() {
        int readyCount = this.mReadyTasks.size();
        int newThreadCount = 0;
        while (this.mThreads.size() < this.mWorkerCount) {
            WorkerThread thread = new WorkerThread();
            this.mThreads.add(thread);
            thread.start();
            newThreadCount++;
            if (newThreadCount >= readyCount) {
                break;
            }
        }
    }

    private class WorkerThread extends Thread {
        @Override
        public void run() {
            while (true) {
                Integer taskId;
                // The check, the removal and a leaving worker's deregistration are one step, so two
                // workers never race for the last task, and a task added meanwhile is either taken
                // here or finds the worker gone when start() counts the threads.
                synchronized (TaskScheduler.this.mReadyTasks) {
                    if (TaskScheduler.this.mReadyTasks.isEmpty()) {
                        TaskScheduler.this.mThreads.removeElement(this);
                        return;
                    }
                    taskId = TaskScheduler.this.mReadyTasks.remove(0);
                }
                TaskScheduler.this.mWorkingTasks.add(taskId);

                // Runs on this worker outside any lock, so several ids are processed in parallel.
                boolean success = doInBackground(taskId);

                TaskScheduler.this.mWorkingTasks.removeElement(taskId);
                if (success) {
                    TaskScheduler.this.mCompleteTasks.addElement(taskId);
                    // The id travels in arg1 and the outcome in what, to be dispatched by
                    // ScheduleHandler on the Handler's thread.
                    TaskScheduler.this.mHandler.obtainMessage(MSG_TASK_COMPLETE, taskId.intValue(), 0).sendToTarget();
                } else {
                    TaskScheduler.this.mFailTasks.addElement(taskId);
                    TaskScheduler.this.mHandler.obtainMessage(MSG_TASK_FAIL, taskId.intValue(), 0).sendToTarget();
                }
            }
        }
    }

    protected abstract boolean doInBackground(int id);
    protected abstract void onTaskComplete(int id);
    protected void onTaskFailed(int id){}

    private class ScheduleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes other than the two result codes are ignored.
            switch (msg.what) {
                case MSG_TASK_COMPLETE:
                    TaskScheduler.this.onTaskComplete(msg.arg1);
                    break;
                case MSG_TASK_FAIL:
                    TaskScheduler.this.onTaskFailed(msg.arg1);
                    break;
            }
        }
    }

}
