package com.pelvaro.auth;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

/** Passive wrapper around an AuthMan listener holding it only weakly, allowing the "outer" class holding a
 * reference to the listener to be released. Once the wrapped listener is gone, this wrapper stops listening.
 */
public class WeakAuthManListener implements AuthMan.Listener
{
	public WeakAuthManListener(AuthMan authMan, AuthMan.Listener listener)
	{
		m_authMan = authMan;
		// Only a weak reference is held, so this wrapper does not keep the listener or its owner
		// alive.
		m_weakWrappedListener = new WeakReference<AuthMan.Listener>( listener );
	}

	public void listen(boolean callbackOnUiThread)
	{
		m_authMan.addListener(this, callbackOnUiThread );
	}

	public void unlisten()
	{
		m_authMan.removeListener(this);
	}

	public void onAuthStateChange( final AuthMan manager, EnumSet<AuthMan.StateChangeFlags> stateBits )
	{
		// The reference is read once into a local so it cannot be cleared between the null check
		// and the call.
		final AuthMan.Listener delegate = m_weakWrappedListener.get();
		if ( delegate == null )
		{
			// The wrapped listener was collected, so the wrapper removes itself from the AuthMan
			// on the first event after that.
			unlisten();
			return;
		}
		delegate.onAuthStateChange(manager, stateBits);
	}

	private AuthMan m_authMan;
	private WeakReference<AuthMan.Listener> m_weakWrappedListener;
}
