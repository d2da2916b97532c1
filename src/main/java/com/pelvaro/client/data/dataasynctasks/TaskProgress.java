/*
 * Lets a running task check for cancellation and report integer progress.
 */
package com.pelvaro.client.data.dataasynctasks;

public interface TaskProgress 
{
	boolean isTaskCancelled();
	void publishTaskProgress(int progressValue);
}
