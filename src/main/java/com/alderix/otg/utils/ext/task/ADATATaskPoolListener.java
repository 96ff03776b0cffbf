/*
 * Pool-wide events: any queue change, and each task whose start() returned true.
 */
package com.alderix.otg.utils.ext.task;

public interface ADATATaskPoolListener<T>
{
	public void onTaskPoolChanged();

	public void onTaskCompleted(T task);
}
