package com.pelvaro.hdx.client.io.net.ip;

import app.proxy.CgpProxy;

import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;

/**
 * Callbacks for reporting connection progress and session details while a connection is set up.
 */
public interface ConnectionListener {

	/**
	 * User notification that a tcp socket connection is being attempted.
	 */
	public void connectAttempt(String direction);

	/**
	 * User notification that the tcp socket connection succeeded.
	 */
	public void connectSuccess();
	 
	/**
	 * User notification that the tcp socket connection failed.
	 */
	public void connectFailed();
	
	/**
	 * Reports the CGP proxy that provides session reliability.
	 */
	public void reliabilitySet(CgpProxy cgpProxy);
	
	
	/**
	 * Reports the SSL overhead value.
	 */
	public void sslOverheadSet(int value);
	 
	/**
	 * Supplies the notifier used for CGP reconnect events.
	 */
	public CGPReconnectNotifier getCgpReconnectNotifier();
}
