package com.pelvaro.client.logcollector;

/**
 * This interface is used to Receive Asynchronous task Callbacks back to UI
 */
public interface  LogCollectorTaskStateCallback
{
	/**
	 * Signals the UI that log collection has finished.
	 */
	void onLogCollectorTaskComplete();
}
