package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

public class DisplayStateForwarder implements DisplayStateListener
{
	Vector listeners = new Vector();

	public void displayOff(DisplayStateEvent evt)
	{
		dispatchEvent( evt );
	}

	public void displayWindowed(DisplayStateEvent evt)
	{
		dispatchEvent( evt );
	}

	public void displaySeamless(DisplayStateEvent evt)
	{
		dispatchEvent( evt );
	}

	public void displayFullScreen(DisplayStateEvent evt)
	{
		dispatchEvent( evt );
	}

	public boolean preDisplayChange(DisplayStateEvent evt)
	{
		boolean veto = false;
		for( Enumeration en = listeners.elements() ; en.hasMoreElements() ; )
		{
			DisplayStateListener l = (DisplayStateListener) en.nextElement();
			if( l.preDisplayChange( evt ) )
			{
				veto = true;
				break;
			}			
		}
		return veto;
	}

	/**
	 * Add a listener for <code>DisplayStateEvent</code> related events.
   *
   * @param l		the <code>DisplayStateListener</code> to be added.
   *
   * @see 			removeDisplayStateListener
   */
	public synchronized void addDisplayStateListener(DisplayStateListener l)
	{
	  if( l == null )
	    throw new NullPointerException( "DisplayStateListener" );
		if( !listeners.contains( l ) ) // Make sure we do not already contain this DisplayStateListener.
		{
			listeners.addElement(l);
		}
	}

	/**
   * Remove a <code>DisplayStateListener</code> from this forwarder.
   *
   * @param l		the <code>DisplayStateListener</code> to be removed.
   *
   * @see 			addDisplayStateListener
   */
	public synchronized void removeDisplayStateListener(DisplayStateListener l)
	{
		listeners.removeElement(l);
	}

	void dispatchEvent(DisplayStateEvent evt)
	{
		for( Enumeration en = listeners.elements() ; en.hasMoreElements() ; )
		{
			DisplayStateListener l = (DisplayStateListener) en.nextElement();
			// Event IDs: 0 off, 1 windowed, 2 seamless, 3 full screen
			switch( evt.getID() )
			{
				case 0:
					l.displayOff( evt );
					break;
				case 1:
					l.displayWindowed( evt );
					break;
				case 2:
					l.displaySeamless( evt );
					break;
				case 3:
					l.displayFullScreen( evt );
					break;
			}
		}
	}
}
