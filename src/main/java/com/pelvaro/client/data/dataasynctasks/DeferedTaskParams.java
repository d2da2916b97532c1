/*
 * Keeps a last-in, first-out stack of deferred tasks paired with their parameters. Callers push an
 * entry, read the top task and its parameters, then pop it once handled.
 */
package com.pelvaro.client.data.dataasynctasks;

import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.util.Stack;

public class DeferedTaskParams {

	private class DeferedItem {
		public DataAsyncTasks task;
		public TaskParamsBuilder params;
		public DeferedItem(DataAsyncTasks task, TaskParamsBuilder params) {
			this.task = task;
			this.params = params;
		}
	}
	private Stack<DeferedItem> m_deferredTaskStack;
	
	public DeferedTaskParams() {
		m_deferredTaskStack = new Stack<DeferedItem>();
	}
	
	public void setTaskParamsForDeferredTask(TaskParamsBuilder params, DataAsyncTasks task) {
		// Null parameters or the None task are dropped; the same task pushed twice yields two
		// entries.
		if(params != null && task != DataAsyncTasks.None) {
			DeferedItem deferred = new DeferedItem(task, params);
			m_deferredTaskStack.push(deferred);
		}
	}
	
	public TaskParamsBuilder getTaskParamsForDeferredTask(DataAsyncTasks task) {	
		// Returns the top entry's parameters whatever task is passed, or null when the stack is
		// empty.
		if(!m_deferredTaskStack.isEmpty()) {
			return m_deferredTaskStack.lastElement().params;
		}		
		return null;		
	}
	
	public DataAsyncTasks getLastDeferredTask() {
		DataAsyncTasks task = DataAsyncTasks.None;
		if(!m_deferredTaskStack.isEmpty()) {
			task = m_deferredTaskStack.lastElement().task;
		}
		return task; 
	}
	
	public void clearLastDeferredTask() {
		if(!m_deferredTaskStack.isEmpty()) {
			m_deferredTaskStack.pop();
		}
	}
	
	public void clear() {
		m_deferredTaskStack.clear();
	}
}
