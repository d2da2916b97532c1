package com.galrinex.android.pcsc.ifdh.usb;

/**
 * Callback pair the native layer uses to learn about card presence; exactly one of them reports
 * each state query.
 */
public interface HandleInsertRemove {
	// ------ API presented to lower level wrapper for callbacks through JNI
	
	/**
	 * The base interface is unsynchronized; reentrancy/multithreading is left to
	 * "contractual semantics" rather than OS-specific locking.
	 * Implementation still may choose to be 'synchronized'. 
	 */
	public void notifyCardInserted(byte[] atr);	// card present 
	public void notifyCardRemoved();			// no card 

 }
