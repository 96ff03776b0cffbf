package com.alderix.otg.utils.ext.task;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base unit of work run by ADATATaskPool. The pool identifies tasks by name, so two tasks with
 * equal names count as the same task.
 */
public class ADATATask
{
	public Object item;
	/**
	 * The pool overwrites this in getList() to match the queue the task sits in.
	 */
	public ADATATaskState state = ADATATaskState.WAITING;
	/**
	 * Concurrent queue so listeners can be added while a worker thread iterates them.
	 */
	protected Queue<ADATATaskListener> mListener = new ConcurrentLinkedQueue<ADATATaskListener>();
	protected ADATATaskCallback callback = null;
	
	/**
	 * Start the task, you can call it before real works, or it will call by Pool to start the task
	 */
	public boolean start()
	{
		// Base version returns true at once, so the pool marks the task completed. Returning false
		// sends it to the stopped or error list, chosen by state.
		state = ADATATaskState.EXECUTING;
		return true;
	}

	/**
	 * Pause the task,  real works 
	 * 
	 * @return
	 */
	public boolean pause()
	{
		state = ADATATaskState.PAUSED;
		return true;
	}

	/**
	 * Resume the task
	 * 
	 * @return
	 */
	public boolean resume()
	{
		state = ADATATaskState.EXECUTING;
		return true;
	}

	/**
	 * Stop the task,  real works 
	 * 
	 * @return
	 */
	public boolean stop()// Interruptted
	{
		// The pool keeps a task in the stopped list only if start() returns false while state is
		// STOPPED.
		state = ADATATaskState.STOPPED;
		return true;
	}

	/**
	 * When the task is finished with complete or canceled, you should call this function
	 * 
	 * @return 
	 */
	public boolean complete() // Complete
	{
		state = ADATATaskState.COMPLETED;
		return true;
	}

	/**
	 * when your work finished, you can transfer result back by this
	 * 
	 * @return
	 */
	public Object getData()
	{
		// Returns null until something assigns mData.
		return mData;
	}

	/**
	 * @uml.property  name="mName"
	 */
	protected String mName;
	/**
	 * @uml.property  name="mData"
	 */
	public Object mData;
	
	public ADATATask(String name)
	{
		mName = name;
	}

	public ADATATask(String name, ADATATaskListener listener)
	{
		this.mName = name;
		// A null listener makes ConcurrentLinkedQueue throw NullPointerException.
		this.mListener.add(listener);
	}

	/**
	 * Get the task name
	 * 
	 * @return task name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Set the task name
	 */
	public void setName(String name)
	{
		mName = name;
	}

	public void setCallback(ADATATaskCallback cb)
	{
		callback = cb;
	}

	/**
	 * register your listener, they will be called when update the interface
	 * 
	 * @param listener
	 *            listener
	 */
	public void addListener(ADATATaskListener listener)
	{
		mListener.add(listener);
	}

	/**
	 * add more listeners
	 * 
	 * @param listener
	 *            list of listeners
	 */
	public void addListener(Queue<ADATATaskListener> listener)
	{
		try
		{
			// Null elements make ConcurrentLinkedQueue throw NullPointerException, which is not
			// caught here.
			mListener.addAll(listener);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * to remove a listener from the listener list
	 * 
	 * @param listener
	 */
	public void removeListener(ADATATaskListener listener)
	{
		mListener.remove(listener);
	}

	/**
	 * get the listener list
	 * 
	 * @return listener list
	 */
	public Queue<ADATATaskListener> getListener()
	{
		return mListener;
	}

	/**
	 * when you want to keep the task and reuse it, you should reset it.
	 */
	public void reset()
	{
		// Only the state is reset; listeners, data and name are kept.
		state = ADATATaskState.WAITING;
	}

	/**
	 * Task States is used to represent the task state
	 */
	public static enum ADATATaskState
	{
		WAITING, EXECUTING, PAUSED, COMPLETED, STOPPED, ERROR
	}
}
