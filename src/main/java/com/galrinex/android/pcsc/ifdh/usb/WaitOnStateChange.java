/*
 * Common start and cancel pair used by the card-state and reader-state watchers.
 */
package com.galrinex.android.pcsc.ifdh.usb;

public interface WaitOnStateChange
{
	void start();
	void cancel();
}
