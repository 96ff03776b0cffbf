/*
 * Listener for a TaskLoader's events: whether initialization worked, each task's success or
 * failure, and completion of every task.
 */
package com.alderix.otg.utils.ext.utils.loader;

public interface LoaderCallback {
	void onInitialized(TaskLoader loader);
	void onInitializationFailed(TaskLoader loader);
	void onTaskComplete(TaskLoader loader, int taskId, Task task);
	void onTaskFailed(TaskLoader loader, int taskId, Task task);
	void onComplete(TaskLoader loader);
}
