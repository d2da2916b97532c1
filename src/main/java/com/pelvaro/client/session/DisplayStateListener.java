/*
 * Callbacks for display state events: one per each of four states, plus preDisplayChange returning
 * a boolean.
 */
package com.pelvaro.client.session;

public interface DisplayStateListener
{
	void displayOff( DisplayStateEvent evt);
	void displayWindowed( DisplayStateEvent evt);
	void displaySeamless( DisplayStateEvent evt);
	void displayFullScreen( DisplayStateEvent evt);
	boolean preDisplayChange( DisplayStateEvent evt );
}
