package com.alderix.otg.utils.ext.utils.loader;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 异步加载器，支持多线程加载，通过LoaderCallback和Handler处理并派分消息
 * 
 * @see Task
 * @see LoaderCallback
 */
public abstract class TaskLoader {
	public static final int STAT_CANCELED = -2;
	public static final int STAT_INIT_ERROR = -3;

	public static final int STAT_IDLE = 0;
	public static final int STAT_INIT = 1;
	public static final int STAT_READY = 2;
	public static final int STAT_WORKING = 3;
	public static final int STAT_STOPPED = 4;
	public static final int STAT_COMPLETE = 5;

	private static final int MSG_TASK_FAIL = -1;

	private static final int MSG_TASK_COMPLETE = 1;

	private int mState = STAT_IDLE;
	private boolean mStartAfterInitialized = false;
	private boolean mExecuteAll = false;
	private Task[] mTaskArrays;
	private final Vector<Task> mWorkingTasks = new Vector<Task>();
	private final Vector<Task> mPendingTasks = new Vector<Task>();
	private final Vector<Task> mFailTasks = new Vector<Task>();
	private final Vector<WorkerThread> mThreads = new Vector<WorkerThread>();
	private final Handler mHandler;
	private InitTask mInitTask;
	private final List<LoaderCallback> mCallbacks = new ArrayList<LoaderCallback>();
	private final int mThreadLimit;

	/**
	 * 创建一个TaskLoader实例<br>
	 * 初始化阶段，Loader将通过抽象方法 <code>createTasksInBackground()</code>
	 * 获取对应的Task，该方法为异步方法，执行完成后自动回调<code>onInitialized()</code><br>
	 *
	 * @param threadLimit 最大可用的工作者线程数
	 * @see #createTasksInBackground()
	 */
	public TaskLoader(int threadLimit) {
		mThreadLimit = threadLimit;
		// Results are always delivered on the main looper, whatever thread created the loader.
		mHandler = new ScheduleHandler(this, Looper.getMainLooper());
	}

	/**
	 * Static with an explicit loader reference rather than an inner Handler class; messages carry
	 * the Task in obj.
	 */
	private static class ScheduleHandler extends Handler {
		private final TaskLoader loader;

		public ScheduleHandler(TaskLoader loader, Looper l) {
			super(l);
			this.loader = loader;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_COMPLETE: {
				Task task = (Task) msg.obj;
				loader.onTaskComplete(task.id, task);
				// Completion is judged by scanning every task, so a task reset by restartTask
				// makes the loader incomplete again.
				boolean isComplete = true;
				for (Task t : loader.mTaskArrays) {
					if (!t.isComplete()) {
						isComplete = false;
						break;
					}
				}

				// A loader cancelled meanwhile stays cancelled and does not report completion.
				if (isComplete && loader.isReady()) {
					// This is only reached from a task success; if any task ends failed,
					// onComplete never fires.
					loader.setState(STAT_COMPLETE);
					loader.onComplete();
				}
				break;
			}
			case MSG_TASK_FAIL: {
				Task task = (Task) msg.obj;
				loader.onTaskFailed(task.id, task);
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Loads tasks asynchronously, initializing the loader first if needed.
	 *
	 * @param all whether or not start all tasks.
	 */
	public final void execute(boolean all) {
		if (isReady())
			if (all)
				startAll();
			else
				start();
		else
			initializeAndStart(all);
	}

	/**
	 * Initialize the loader.
	 */
	public final void initialize() {
		if (isReady())
			throw new IllegalStateException();

		// A second call while initialization is already running does not start another InitTask.
		if (mInitTask == null) {
			setState(STAT_INIT);
			mInitTask = new InitTask();
			mInitTask.execute();
		}
	}

	/**
	 * Initialize the loader, and start it once initialized.
	 */
	public final void initializeAndStart() {
		initializeAndStart(false);
	}

	/**
	 * Initialize the loader, and start it once initialized; all tasks are started if startAll is true.
	 */
	public final void initializeAndStart(boolean startAll) {
		initialize();
		mStartAfterInitialized = true;

		// Passing false never clears an earlier true request to start all tasks.
		if (startAll)
			mExecuteAll = startAll;
	}

	/**
	 * Loads tasks in pending queue.
	 */
	public void start() {
		if (!isReady())
			throw new IllegalStateException();

		// Threads are spawned one per pending task, up to mThreadLimit; with an empty queue the
		// do-while still starts one thread, which exits at once.
		if (!isComplete()) {
			setState(STAT_WORKING);

			final int size = mPendingTasks.size();
			int count = 0;
			do {
				// Returns without reaching the limit check again; existing workers keep draining
				// the shared pending queue.
				if (mThreads.size() >= mThreadLimit)
					return;

				WorkerThread thread = new WorkerThread();
				mThreads.add(thread);
				thread.start();
			} while (++count < size);
		}
	}

	public void stop() {
		if (!isReady())
			throw new IllegalStateException();

		setState(STAT_STOPPED);
	}

	/**
	 * Loads all tasks.
	 */
	public final void startAll() {
		// Set before the readiness check so the flag persists even if an exception is thrown.
		mExecuteAll = true;

		if (!isReady())
			throw new IllegalStateException();

		for (int i = 0; i < getTaskCount(); ++i)
			startTask(i);
	}

	/**
	 * Cancels all pending tasks and tasks executing.
	 */
	public void cancel() {
		// Worker threads are not interrupted; a task already running finishes and its worker loop
		// then exits because the state is no longer STAT_WORKING.
		setState(STAT_CANCELED);
		mPendingTasks.clear();
		mWorkingTasks.clear();
		mInitTask = null;
	}

	/**
	 * Start a task indicated by taskId, and skip the task executing or completed.
	 * @see #restartTask(int)
	 */
	public void startTask(int taskId) {
		if (!isReady())
			throw new IllegalStateException();

		Task task = mTaskArrays[taskId];

		// Skips duplicates in either queue and tasks already done, so repeated calls are harmless.
		if (task != null && !mPendingTasks.contains(task) && !mWorkingTasks.contains(task) && !task.isComplete()) {
			mPendingTasks.add(task);
			start();
		}
	}

	/**
	 * Restarts the task indicated by given taskId, resetting it first if it is completed.
	 * @see #startTask(int)
	 */
	public void restartTask(int taskId) {
		if (!isReady()) {
			throw new IllegalStateException();
		}

		Task task = mTaskArrays[taskId];

		if (task != null) {
			if (task.isComplete()) {
				task.reset();
				setStateIf(STAT_COMPLETE, STAT_READY);
			}

			startTask(taskId);
		}
	}

	/**
	 * Returns the count of tasks.
	 */
	public final int getTaskCount() {
		// Returns -1 when not ready; callers looping on this count do nothing in that case.
		return isReady() && mTaskArrays != null ? mTaskArrays.length : -1;
	}

	public int getWorkingTaskCount() {
		return mWorkingTasks.size() + mPendingTasks.size();
	}

	/**
	 * Gets the Task indicated by given taskId.
	 *
	 * @return a Task or null
	 */
	public final Task getTask(int taskId) {
		if (!isReady())
			throw new IllegalStateException();

		return mTaskArrays[taskId];
	}

	/**
	 * Gets the state of TaskLoader.
	 */
	public final synchronized int getState() {
		return mState;
	}

	/**
	 * Returns the progress of this Loader.
	 */
	public int getProgress() {
		if (!isReady())
			throw new IllegalStateException();

		float complete = 0f;
		for (Task t : mTaskArrays)
			complete += t.isComplete() ? 1 : 0;

		// Example: 3 of 4 complete gives (int)(100 * 0.75) = 75; the cast truncates, so 99.9%
		// shows 99.
		final float total = getTaskCount();
		return (int) (100 * (complete / total));
	}

	/**
	 * Callback when Loader is initialized, NOTE: this method will be called
	 * before onComplete().
	 */
	protected void onInitialized() {
		for (int i = 0; i < mCallbacks.size(); i++) {
			LoaderCallback callback = mCallbacks.get(i);
			callback.onInitialized(this);
		}
	}

	/**
	 * Callback when Loader fails to initialize.
	 */
	protected void onInitializationFailed() {
		for (int i = 0; i < mCallbacks.size(); i++) {
			LoaderCallback callback = mCallbacks.get(i);
			callback.onInitializationFailed(this);
		}
	}

	protected void onTaskComplete(int taskId, Task task) {
		// Drops per-task results that arrive after cancel() or an init error.
		if (!isReady()) {
			return;
		}

		for (int i = 0; i < mCallbacks.size(); i++) {
			LoaderCallback callback = mCallbacks.get(i);
			callback.onTaskComplete(this, taskId, task);
		}
	}

	protected void onTaskFailed(int taskId, Task task) {
		for (int i = 0; i < mCallbacks.size(); i++) {
			LoaderCallback callback = mCallbacks.get(i);
			callback.onTaskFailed(this, taskId, task);
		}
	}

	protected void onComplete() {
		for (int i = 0; i < mCallbacks.size(); i++) {
			LoaderCallback callback = mCallbacks.get(i);
			callback.onComplete(this);
		}
	}

	public void addCallback(LoaderCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(LoaderCallback callback) {
		mCallbacks.remove(callback);
	}

	public void removeAllCallbacks() {
		mCallbacks.clear();
	}

	protected final synchronized void setState(int state) {
		mState = state;
	}

	protected final synchronized void setStateIf(int expect, int update) {
		if (mState == expect)
			mState = update;
	}

	public final boolean isReady() {
		return getState() >= STAT_READY;
	}

	/**
	 * 当前TaskLoader是否已经完成
	 */
	public final boolean isComplete() {
		return getState() == STAT_COMPLETE;
	}

	/**
	 * 抽象方法，用于在后台线程获取Task列表
	 */
	protected abstract Task[] createTasksInBackground();

	private class InitTask extends AsyncTask<Integer, Integer, Task[]> {
		@Override
		protected Task[] doInBackground(Integer... params) {
			return createTasksInBackground();
		}

		@Override
		protected void onPostExecute(Task[] result) {
			super.onPostExecute(result);

			// After cancel() the created tasks are discarded and no callback is sent.
			if (getState() != STAT_CANCELED) {
				// An empty array counts as an initialization failure just like null.
				if (result != null && result.length > 0) {
					mTaskArrays = result;
					setState(STAT_READY);
					onInitialized();

					if (mStartAfterInitialized) {
						if (mExecuteAll)
							startAll();
						else
							start();
					}
				} else {
					setState(STAT_INIT_ERROR);
					onInitializationFailed();
				}
			}

			mInitTask = null;
		}
	}

	private class WorkerThread extends Thread {
		@Override
		public void run() {
			while (mPendingTasks.size() > 0 && TaskLoader.this.getState() == STAT_WORKING) {
				boolean ret;

				Task task;
				// Another worker may have taken the last item since the size check, so the check
				// is made again together with the removal.
				synchronized (mPendingTasks) {
					if (mPendingTasks.isEmpty())
						break;
					task = mPendingTasks.remove(0);
				}
				mWorkingTasks.add(task);
				do {
					// Retries immediately with no delay, at most five attempts in total because
					// the failure count starts at zero.
					ret = task.execute();
				} while (!ret && task.getFailedCount() < 5);

				mWorkingTasks.removeElement(task);

				if (ret) {
					mHandler.obtainMessage(MSG_TASK_COMPLETE, 0, 0, task).sendToTarget();
				} else {
					mFailTasks.addElement(task);
					mHandler.obtainMessage(MSG_TASK_FAIL, 0, 0, task).sendToTarget();
				}
			}

			// The last worker to leave returns the loader to READY, but only from WORKING, so
			// STOPPED or CANCELED are kept.
			mThreads.removeElement(this);
			if (mThreads.isEmpty())
				setStateIf(STAT_WORKING, STAT_READY);
		}
	}
}
