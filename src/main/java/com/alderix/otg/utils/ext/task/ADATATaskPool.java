package com.alderix.otg.utils.ext.task;

import com.alderix.otg.utils.ext.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ADATATaskPool<T extends ADATATask>
{
	private static final String TAG = "ADATATaskPool";

	/**
	 * All queues are guarded by locking the queue object itself. Some readers such as
	 * isExecuting() read without a lock.
	 */
	public LinkedList<T> waitQueue;
	public HashMap<T, TaskThread> execQueue;
	public LinkedList<T> cmpQueue;
	public LinkedList<T> stopQueue;
	public LinkedList<T> errorQueue;

	private boolean paused = false;
	private boolean keepCompleted = false;
	private boolean keepStopped = false;
	private boolean keepError = false;

	private int maxThreadNumber;
	private int maxWaitingQueueSize;

	private Queue<ADATATaskPoolListener<T>> mListeners = new ConcurrentLinkedQueue<ADATATaskPoolListener<T>>();

	public ADATATaskPool()
	{
		maxThreadNumber = 1;
		// Unbounded by default; with one worker, tasks run one at a time.
		maxWaitingQueueSize = Integer.MAX_VALUE;

		waitQueue = new LinkedList<T>();
		execQueue = new HashMap<T, TaskThread>();
		cmpQueue = new LinkedList<T>();
		stopQueue = new LinkedList<T>();
		errorQueue = new LinkedList<T>();
	}

	public ADATATaskPool(int concurrentSize)
	{
		maxThreadNumber = concurrentSize;
		maxWaitingQueueSize = Integer.MAX_VALUE;

		waitQueue = new LinkedList<T>();
		execQueue = new HashMap<T, TaskThread>();
		cmpQueue = new LinkedList<T>();
		stopQueue = new LinkedList<T>();
		errorQueue = new LinkedList<T>();
	}

	public ADATATaskPool(int concurrentSize, int waitingSize)
	{
		maxThreadNumber = concurrentSize;
		maxWaitingQueueSize = waitingSize;

		waitQueue = new LinkedList<T>();
		execQueue = new HashMap<T, TaskThread>();
		cmpQueue = new LinkedList<T>();
		stopQueue = new LinkedList<T>();
		errorQueue = new LinkedList<T>();
	}

	public void setPause(boolean pause)
	{
		this.paused = pause;

		// Unpausing starts waiting tasks at once, up to maxThreadNumber.
		if (!this.paused)
			emitNewTask();
	}

	public void setKeepResult(boolean keepResult)
	{
		this.keepCompleted = keepResult;
		this.keepError = keepResult;
		this.keepStopped = keepResult;
	}

	public void setKeepResult(boolean keepCompleted, boolean keepError,
							  boolean keepStopped)
	{
		this.keepCompleted = keepCompleted;
		this.keepError = keepError;
		this.keepStopped = keepStopped;
	}

	private void emitNewTask()
	{
		// While paused nothing starts, but listeners are still told the pool changed.
		if (paused)
		{
			notifyTaskPoolChanged();
			return;
		}

		synchronized (execQueue)
		{
			// Lock order is execQueue, then waitQueue. Other paths that take both must use the
			// same order. waitQueue is held from the size check to removeFirst.
			synchronized (waitQueue)
			{
				while (waitQueue.size() > 0 && execQueue.size() < maxThreadNumber)
				{
					T task = waitQueue.removeFirst();

					TaskThread newRunTask = new TaskThread(task);
					if (!newRunTask.isAlive())
					{

						try
						{
							newRunTask.start();
							// The task goes into execQueue after start(), but this thread still
							// holds the execQueue lock, so the worker's remove waits until the put
							// is done.
							execQueue.put(newRunTask.getTask(), newRunTask);

							LogUtil.v(TAG, "Starting " + task.getName());
						}
						catch (IllegalThreadStateException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		notifyTaskPoolChanged();
	}

	/**
	 * put the task to the end of the queue
	 * 
	 * @param task
	 *            task
	 * @return
	 */
	public boolean enqueueTask(T task)
	{
		// check whether it is being executed
		synchronized (execQueue)
		{
			// A task whose name matches a running task is not queued again; only its listeners are
			// merged in.
			T execTask = findItemInCollection(task, execQueue.keySet());
			// if the task is being executed, we merge the listeners
			if (execTask != null)
			{
				execTask.addListener(task.getListener());
				return true;
			}
		}

		// check whether it is in the waiting queue
		synchronized (waitQueue)
		{
			T waitTask = findItemInCollection(task, waitQueue);
			// if the task is in the waiting queue, we merge the listeners
			if (waitTask != null)
			{
				waitTask.addListener(task.getListener());
				return true;
			}
		}

		// add to waiting queue
		synchronized (waitQueue)
		{
			// check if the queue is full
			if (waitQueue.size() >= maxWaitingQueueSize)
				return false;
			// normal condition
			this.waitQueue.addLast(task);
		}

		// start executing
		emitNewTask();

		return true;
	}

	/**
	 * put the task to the front of the queue
	 * 
	 * @param task
	 *            task
	 * @return
	 */
	public boolean enqueueFrontTask(T task)
	{
		// if not in pause mode, check whether it is being executed
		if (!paused)
		{
			synchronized (execQueue)
			{
				T execTask = findItemInCollection(task, execQueue.keySet());
				// if the task is being executed, we merge the listeners
				if (execTask != null)
				{
					execTask.addListener(task.getListener());
					return true;
				}
			}
		}

		// add to waiting queue
		synchronized (waitQueue)
		{
			T waitTask = findItemInCollection(task, waitQueue);
			if (waitTask != null)
			{
				// if the task is in the waiting queue, we remove it first
				waitQueue.remove(waitTask);
				// and then merge it
				task.addListener(waitTask.getListener());
			}

			this.waitQueue.addFirst(task);

			// check if the queue is longer than the max size
			while (waitQueue.size() > maxWaitingQueueSize)
				waitQueue.removeLast();
		}

		// if not in pause mode, start execute the task
		emitNewTask();

		return true;
	}

	public void clear(boolean execing, boolean waiting, boolean comp,
					  boolean stop, boolean error)
	{
		if (execing)
		{
			synchronized (execQueue)
			{
				for (TaskThread thd : execQueue.values())
				{
					// Cancelled tasks never go to the stopped list, so resume() cannot retry them.
					thd.cancelTask();
				}
			}
		}

		if (waiting)
		{
			synchronized (waitQueue)
			{
				waitQueue.clear();
			}
		}

		if (comp)
		{
			synchronized (cmpQueue)
			{
				cmpQueue.clear();
			}
		}

		if (stop)
		{
			synchronized (stopQueue)
			{
				stopQueue.clear();
			}
		}

		if (error)
		{
			synchronized (errorQueue)
			{
				errorQueue.clear();
			}
		}

		notifyTaskPoolChanged();
	}

	public void clearCompleted()
	{
		clear(false, false, true, false, false);
	}

	public void clear()
	{
		clear(true, true, true, true, true);
	}

	private T findItemInCollection(T task, Collection<T> collection)
	{
		for (T t : collection)
		{
			// Names are compared with equals, so a null task name throws NullPointerException.
			if (task.getName().equals(t.getName()))
				return t;
		}

		return null;
	}

	private T findItemInCollection(String name, Collection<T> collection)
	{
		for (T t : collection)
		{
			if (name.equals(t.getName()))
				return t;
		}

		return null;
	}

	/**
	 * get the task
	 * 
	 * @param name
	 *            task name
	 * @return task if it is exist, else return null
	 */
	public T getTask(String name)
	{
		// find task in executing queue
		synchronized (execQueue)
		{
			T ret = findItemInCollection(name, execQueue.keySet());
			if (ret != null)
				return ret;
		}

		// find task in waiting queue
		synchronized (waitQueue)
		{
			T ret = findItemInCollection(name, waitQueue);
			if (ret != null)
				return ret;
		}

		// find in complete queue
		synchronized (cmpQueue)
		{
			T ret = findItemInCollection(name, cmpQueue);
			if (ret != null)
				return ret;
		}

		// find in stopped queue
		synchronized (stopQueue)
		{
			T ret = findItemInCollection(name, stopQueue);
			if (ret != null)
				return ret;
		}

		// find in error queue
		synchronized (errorQueue)
		{
			T ret = findItemInCollection(name, errorQueue);
			if (ret != null)
				return ret;
		}

		return null;
	}

	/**
	 * pause the task, you can resume it later
	 * 
	 * @param name
	 *            task name
	 */
	public void stop(String name)
	{
		synchronized (execQueue)
		{
			T task = findItemInCollection(name, execQueue.keySet());
			if (task != null)
			{
				TaskThread runTask = execQueue.get(task);

				LogUtil.d(name + " is in executing list");

				runTask.stopTask();

				notifyTaskPoolChanged();
			}
		}
	}

	/**
	 * 
	 * @param name
	 *            task name
	 */
	public void retry(String name, boolean urgent)
	{
		// The stopped list is searched first, so a name found in both lists is retried only from
		// there.
		T task = findItemInCollection(name, stopQueue);
		if (task != null)
		{
			LogUtil.d(name + " is in stop list");

			synchronized (stopQueue)
			{
				stopQueue.remove(task);
			}

			// Error tasks are re-queued without reset(); their state changes only when they are
			// started again or getList() runs.
			task.reset();

			if (urgent)
			{
				enqueueFrontTask(task);
			}
			else
			{
				enqueueTask(task);
			}

			notifyTaskPoolChanged();
		}
		else
		{
			task = findItemInCollection(name, errorQueue);

			if (task != null)
			{
				LogUtil.d(name + " is in error list");

				synchronized (errorQueue)
				{
					errorQueue.remove(task);
				}

				if (urgent)
				{
					enqueueFrontTask(task);
				}
				else
				{
					enqueueTask(task);
				}

				notifyTaskPoolChanged();
			}
		}

	}

	/**
	 * remove the task from pool, whatever the task is in executing, waiting,
	 * complete or stop list
	 * 
	 * @param name
	 */
	public void remove(String name)
	{
		LogUtil.d("remove " + name + " from pool");

		// find in executing queue
		synchronized (execQueue)
		{
			T task = findItemInCollection(name, execQueue.keySet());
			if (task != null)
			{
				TaskThread runTask = execQueue.get(task);

				LogUtil.d(name + " is in executing list");

				runTask.cancelTask();

				synchronized (stopQueue)
				{
					// A cancelled task is not added to stopQueue when its worker ends, so it
					// does not come back there after this remove.
					stopQueue.remove(task);
				}
				notifyTaskPoolChanged();

				return;
			}
		}

		// find in waiting queue
		T task = findItemInCollection(name, waitQueue);

		if (task != null)
		{
			LogUtil.d(name + " is in waiting list");

			synchronized (waitQueue)
			{
				waitQueue.remove(task);
			}

			notifyTaskPoolChanged();

			return;
		}

		// find in complete queue
		task = findItemInCollection(name, cmpQueue);
		if (task != null)
		{
			// This branch handles the completed list even though the log text says waiting.
			LogUtil.d(name + " is in waiting list");
			synchronized (cmpQueue)
			{
				cmpQueue.remove(task);
			}

			notifyTaskPoolChanged();

			return;
		}

		// find in stopped queue
		task = findItemInCollection(name, stopQueue);
		if (task != null)
		{
			LogUtil.d(name + " is in stop list");

			synchronized (stopQueue)
			{
				stopQueue.remove(task);
			}

			notifyTaskPoolChanged();

			return;
		}

		// find in error queue
		task = findItemInCollection(name, errorQueue);
		if (task != null)
		{
			LogUtil.d(name + " is in error list");

			synchronized (errorQueue)
			{
				errorQueue.remove(task);
			}

			notifyTaskPoolChanged();

			return;
		}
	}

	/**
	 * Order is executing, waiting, stopped, error, completed. Each task's state is rewritten to
	 * match its list as a side effect.
	 */
	public ArrayList<T> getList()
	{
		ArrayList<T> listTask = new ArrayList<T>();

		synchronized (execQueue)
		{
			for (T item : execQueue.keySet())
			{
				item.state = ADATATask.ADATATaskState.EXECUTING;
				listTask.add(item);
			}
		}
		synchronized (waitQueue)
		{
			for (T item : waitQueue)
			{
				item.state = ADATATask.ADATATaskState.WAITING;
				listTask.add(item);
			}
		}
		synchronized (stopQueue)
		{
			for (T item : stopQueue)
			{
				item.state = ADATATask.ADATATaskState.STOPPED;
				listTask.add(item);
			}
		}
		synchronized (errorQueue)
		{
			for (T item : errorQueue)
			{
				item.state = ADATATask.ADATATaskState.ERROR;
				listTask.add(item);
			}
		}
		synchronized (cmpQueue)
		{
			for (T item : cmpQueue)
			{
				item.state = ADATATask.ADATATaskState.COMPLETED;
				listTask.add(item);
			}
		}

		return listTask;
	}

	public boolean isExecuting()
	{
		return execQueue.size() > 0;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * stop and pause all tasks
	 */
	public void stop()
	{
		// Pausing first keeps emitNewTask from starting waiting tasks while running ones are
		// stopped.
		setPause(true);
		synchronized (execQueue)
		{
			for (T item : execQueue.keySet())
			{
				stop(item.getName());
			}
		}

		notifyTaskPoolChanged();
	}

	/**
	 * resume all task
	 */
	public void resume()
	{
		// resume all tasks; iterate a copy because retry removes from stopQueue
		for (T task : new ArrayList<T>(stopQueue))
		{
			retry(task.getName(), true);
		}

		// Waiting tasks start only here, after the stopped tasks are re-queued, because
		// emitNewTask does nothing while paused.
		setPause(false);

		notifyTaskPoolChanged();
	}

	public void addListener(ADATATaskPoolListener<T> listener)
	{
		mListeners.add(listener);
	}

	public void removeListener(ADATATaskPoolListener<T> listener)
	{
		mListeners.remove(listener);
	}

	private void notifyTaskPoolChanged()
	{
		for (ADATATaskPoolListener<T> item : mListeners)
		{
			item.onTaskPoolChanged();
		}
	}

	private void notifyTaskCompleted(T task)
	{
		for (ADATATaskPoolListener<T> item : mListeners)
		{
			item.onTaskCompleted(task);
		}
	}

	/**
	 * One thread per running task. It moves the task out of execQueue into the list matching the
	 * result, then starts the next waiting task.
	 */
	public class TaskThread extends Thread
	{

		private boolean mTaskCancelled;
		private T mTask;

		public TaskThread(T task)
		{
			mTask = task;
		}

		public T getTask()
		{
			return mTask;
		}

		@Override
		public void run()
		{
			mTaskCancelled = false;

			// notify event
			Queue<ADATATaskListener> listeners = mTask.getListener();
			for (ADATATaskListener item : listeners)
			{
				item.onStart(mTask);
			}

			// start task
			if (mTask.start())
			{
				// complete
				LogUtil.d(TAG, "Task Finished");
				// complete() runs after start() returns true, so state ends COMPLETED even if
				// stop() was called during the work.
				mTask.complete();

				synchronized (execQueue)
				{
					execQueue.remove(mTask);
				}

				// When keepCompleted is off, finished tasks are dropped and can only be seen
				// through onTaskCompleted.
				if (keepCompleted)
				{
					synchronized (cmpQueue)
					{
						cmpQueue.add(mTask);
					}
				}

				notifyTaskCompleted(mTask);

				synchronized (listeners)
				{
					for (ADATATaskListener item : listeners)
					{
						item.onComplete(mTask);
					}
				}
			}
			else
			{
				// deferred or error
				LogUtil.d(TAG, "Task Interrupted");

				synchronized (execQueue)
				{
					execQueue.remove(mTask);
				}

				// if it was stopped
				if (mTask.state.equals(ADATATask.ADATATaskState.STOPPED))
				{
					LogUtil.d(TAG, "Task Stopped");
					// keep it only if the task was not cancelled
					if (keepStopped && !mTaskCancelled)
					{
						synchronized (stopQueue)
						{
							stopQueue.add(mTask);
						}
					}
				}
				else
				{
					LogUtil.d(TAG, "Task Error");
					if (keepError)
					{
						synchronized (errorQueue)
						{
							errorQueue.add(mTask);
						}
					}
				}
			}

			// notify a task that did not complete
			LogUtil.d(TAG, "Inform Listener " + mTask.getName());

			if (!mTask.state.equals(ADATATask.ADATATaskState.COMPLETED))
			{
				synchronized (listeners)
				{
					for (ADATATaskListener item : listeners)
					{
						item.onInterrupted(mTask);
					}
				}
			}

			// Freeing this slot lets the next waiting task start.
			emitNewTask();
		}

		public void stopTask()
		{
			// run() executes on the calling thread, so stop() has finished before the pool is
			// notified.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					mTask.stop(); //	Interruptted
				}
			}).run();

			notifyTaskPoolChanged();
		}

		/**
		 * defer the task, you can resume it later
		 */
		public void deferTask()
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					mTask.stop(); //	Interruptted
				}
			}).run();

			notifyTaskPoolChanged();
		}

		/**
		 * cancel a task, you cannot recovery it
		 */
		public void cancelTask()
		{
			// Must be set before stopTask() so the worker sees the cancel when it files the task.
			mTaskCancelled = true;
			stopTask();
		}
	}
}
