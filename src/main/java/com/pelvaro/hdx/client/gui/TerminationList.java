package com.pelvaro.hdx.client.gui;

import app.receiver.IntSource;

import com.pelvaro.hdx.sdk.api.TerminationConstants;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of classes that help us decide why the session is terminating.
 */
public class TerminationList implements TerminationConstants {
	private static TerminationList instance;
	private int terminationCode = -1;
	private final List handlers = new ArrayList();
	/**
	 * Singleton initialization
	 */
	private TerminationList(){
	}
	public static synchronized TerminationList getInstance(){
		if( instance == null )
			instance = new TerminationList();
		return instance;
	}
	public static int getHandlerCount(){
		return getInstance().handlers.size();
	}
	/**
	 * Each handler is asked in registration order. Codes 0, 5 and 6 are ignored, and the first
	 * other code becomes the result. If every handler gives an ignored code, or there are none,
	 * the result is 0.
	 */
	private void computeCode(){
		int ret=0;
		for( Iterator i = handlers.iterator(); i.hasNext(); ){
			IntSource is = (IntSource)i.next();
			int val = is.get();
			// codes 0, 5 and 6 are skipped; the first other code is kept
			if( val != 0 && val != 5 && val != 6 ) {
				if (ret == -1) {
					if (val==20) {
						ret=val;
					}
				} else {
					if (ret == 0 || ret == 5 | ret == 6) {
						ret=val;
					}
				}
			}
		}
		terminationCode = ret;
	}
	/**
	 * Registers a source of a termination reason code.
	 * @param t the source to add
	 */
	public void addHandler( IntSource t ){
		handlers.add( t );
	}
	/**
	 * Computes the code on a separate thread and waits for it.
	 * @return the numeric code of the reason for the session terminating, or 20 if interrupted.
	 */
	public int awaitCode(){
		final TerminationList self = this;
		Runnable r = new Runnable(){
			public void run(){ self.computeCode(); }
		};
		// join makes the value written by the worker thread visible to this thread before
		// terminationCode is read.
		Thread construct = new Thread( r );
		construct.start();
		try{
			construct.join();
			return terminationCode;
		} catch( InterruptedException ie ){
			LogFacade.logError( "TerminationList", LogFacade.describeThrowable( ie ) );
		}
		return 20;
	}
	/**
	 * Removes a previously added source.
	 * @param is the IntSource to remove
	 */
	void removeHandler( IntSource is ){
		handlers.remove( is );
	}
}
