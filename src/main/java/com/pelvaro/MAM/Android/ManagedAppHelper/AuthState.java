/*
 * Base for one step of the authentication thread: subclasses override execute, which is empty
 * here, and use waitHere to block until a callback or cancel opens the ConditionVariable. waitHere
 * closes it again after waking, so the next wait blocks anew; cancel and stopWaiting both just
 * open it.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.os.ConditionVariable;

public class AuthState {

	public Object mObject;

	private ConditionVariable mConditionVariable;

	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
	}

	public AuthState() {
		mObject = new Object();
		mConditionVariable = new ConditionVariable();
	}

	public void cancel() {
		mConditionVariable.open();
	}

	public void waitHere() {
		mConditionVariable.block();
		mConditionVariable.close();
	}

	public void waitHere(long msec) {
		mConditionVariable.block(msec);
		mConditionVariable.close();
	}

	public void stopWaiting() {
		mConditionVariable.open();
	}
}
