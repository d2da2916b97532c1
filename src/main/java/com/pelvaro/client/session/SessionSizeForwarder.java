/*
 * Fans each session size change out to every registered listener, passing the same width and
 * height to each in the order they were added; listeners join and leave through the synchronized
 * add and remove methods.
 */
package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

class SessionSizeForwarder implements SessionSizeListener 
{
	public SessionSizeForwarder() 
    {
		listeners = new java.util.Vector();
	}
	
	Vector	listeners;
	
	public void sessionSizeChanged(int screenWidthPx, int screenHeightPx)
	{
		Enumeration en = listeners.elements();
		while (en.hasMoreElements())
		{
			SessionSizeListener l = (SessionSizeListener)en.nextElement();
			l.sessionSizeChanged(screenWidthPx, screenHeightPx);
		}
	}
	
	synchronized void addSessionSizeListener(SessionSizeListener l) 
    {
		if(l == null) 
        {
			throw new NullPointerException("SessionSizeForwarder");
		}
		// contains compares with equals, so a listener already present is not added twice and is
		// notified once per change.
		if(!listeners.contains(l)) 
        {
			listeners.addElement(l);
		}
	}
	
	synchronized void removeSessionSizeListener(SessionSizeListener l) 
    {
		listeners.removeElement(l);
	}
}
