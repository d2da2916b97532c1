package com.pelvaro.hdx.client.session;

/**
 * Process-wide holder for one current session; the value is static and has no synchronization.
 */
public final class CurrentSession {
	
	///////////////////////////////////
	//  Fields
	///////////////////////////////////
	private static SessionMetadata current;
	public static final CurrentSession INSTANCE = new CurrentSession();

	///////////////////////////////////
	//  Constructor
	///////////////////////////////////
	private CurrentSession() { }
	
	///////////////////////////////////
	//  Public Properties
	///////////////////////////////////

	/**
	 * 
	 * @return current - the current session
	 */
	public final SessionMetadata getCurrent() {
		return CurrentSession.current;
	}

	/**
	 * 
	 * @param current - Sets the current session
	 */
	public final void setCurrent(SessionMetadata current) {
		// Replaces the value for every caller; null clears it.
		CurrentSession.current = current;
	}
	
	
}
