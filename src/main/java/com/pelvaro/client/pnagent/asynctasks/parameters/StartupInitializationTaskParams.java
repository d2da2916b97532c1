/*
 * Pairs a context and a handler so both reach a task as one object; the fields stay public and
 * mutable.
 */
package com.pelvaro.client.pnagent.asynctasks.parameters;

import android.content.Context;
import android.os.Handler;

/**
 * Describes required parameters for the StartupInitializationTask class.
 */
public class StartupInitializationTaskParams {
	
	public Context context;
	public Handler handler;
	
	public StartupInitializationTaskParams(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

}
