/*
 * Per-task events: the pool's worker calls onStart first, then onComplete or onInterrupted.
 */
package com.alderix.otg.utils.ext.task;

public interface ADATATaskListener
{
	public void onStart(ADATATask task);

	public void onProgress(ADATATask task, long current, long total);

	public void onInterrupted(ADATATask task);

	public void onComplete(ADATATask task);
}
