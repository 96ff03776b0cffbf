/*
 * A unit of work run by TaskLoader. execute() runs the subclass's onExecute(), stores whether it
 * succeeded and counts each failure. reset() clears both before calling onReset(). The error code
 * is not cleared by reset(), so it keeps its last value until it is set again.
 */
package com.alderix.otg.utils.ext.utils.loader;

/**
 * 异步加载的Task
 * @see TaskLoader
 */
public abstract class Task {
	public final int id;
	private boolean mComplete = false;
	private int mFailedCount = 0;
	private int mErrorCode = 0;
	
	public Task(int taskId) {
		id = taskId;
	}

	/**
	 * 执行任务(结果将交由不同的Callback方法处理)<br>
	 * 如果返回true，TaskLoader将调用onTaskComplete回调,否则调用onTaskFailed回调
	 * @return 任务是否被成功执行
	 * @see TaskLoader#onTaskComplete
	 * @see TaskLoader#onTaskFailed
	 */
	public final boolean execute() {
		// Overwrites the earlier result, so a completed task that runs again and fails stops
		// counting as complete.
		mComplete = onExecute();
		
		if (!mComplete)
			++mFailedCount;
		return mComplete;
	}
	
	protected abstract boolean onExecute();
	
	/**
	 * 取消任务
	 */
	public final void cancel() {
		onCancel();
	}

	protected abstract void onCancel();
	
	/**
	 * 重置Task
	 */
	public final void reset() {
		mComplete = false;
		mFailedCount = 0;
		onReset();
	}
	
	/**
	 * 子类实现用于重置Task的私有变量<br>
	 * 注意这与<code>onCancel()</code>回调方法不同，onReset在<code>reset()</code>时被调用
	 * @see #reset
	 */
	protected abstract void onReset();
	
	/**
	 * 当前Task是否已经成功完成
	 */
	public final boolean isComplete() {
		return mComplete;
	}
	
	/**
	 * TaskLoader将根据Task执行结果调用不同的Callback回调方法<br>
	 * 如果Task执行失败，可以在onTaskFailed回调方法中获取该值来决定如何处理error
	 */
	public void setErrorCode(int errorcode) {
		mErrorCode = errorcode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Task执行失败的次数<br>
	 * 如果执行失败的次数达到了TaskLoader的限制，该Task将被视为失败
	 */
	int getFailedCount() {
		// The count keeps growing across runs until reset(). TaskLoader's worker stops retrying
		// once it reaches 5.
		return mFailedCount;
	}
}
