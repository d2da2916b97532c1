package com.pelvaro.client.module;

import com.pelvaro.hdx.client.icaprofile.Profile;

/**
 * Module that is loaded at runtime.
 */
public abstract class LoadableICAModule extends ICAModule
{
	/**
	   Initializes this module with the given profile. 
	   @param data The profile to initialize from
	   @exception ModuleException Thrown if the data is invalid.
	 */
	public abstract void initialize(Profile data) throws ModuleException;
	
	/**
	 * Protected, so only subclasses can build a module from parameters.
	 */
	protected LoadableICAModule(final ModuleParameters parameters)
	{
		super(parameters);
	}
}
