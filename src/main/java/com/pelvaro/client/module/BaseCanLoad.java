package com.pelvaro.client.module;

import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionSettings;

/** 
 	Base Class that implements a mechanism to provide parameters to the 
 	ICAModule instances or to loaded modules.
  		- Can make sure the module is loadable.
  		- Can add the ability to set parameters.
 */
public abstract class BaseCanLoad
{
	/**
	 * Stays null until setCtxSessionInfo is called.
	 */
	private SessionSettings ctxSessionInfo;
	
	/**	
		Makes sure this module is loadable.
		
		return <code>true</code> if this module is loadable (ready to used).
	*/
	public boolean isLoadable()
	{
		// Always true here; subclasses override this to refuse loading.
		return true;
	}

	/**	
		Returns the session info provided to this object if any. 
	*/
	public SessionSettings getCtxSessionInfo()
	{
		return ctxSessionInfo;
	}

	/** 
		Sets the session info provided to this object if any. 
	*/
	public void setCtxSessionInfo(SessionSettings ctxSessionInfo)
	{
		this.ctxSessionInfo = ctxSessionInfo;
	}
	
	/**		
		Checks if this module should be loaded given the current icaFile. 
		
		@param icaFile The parameters to check against to make loading decision.
	*/
	public boolean shouldLoad(Profile icaFile)
	{
		// Always true here, whatever profile is passed, null included.
		return true;
	}
}
