package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.Marker;

/**
 	Thrown when the Module has encountered an
 	unrecoverable error.
 */
public class FatalModuleException extends ModuleException implements Marker
{
	/**
	 * Keeps the cause and the module that failed; Marker tags it for handling elsewhere.
	 */
	public FatalModuleException(java.lang.Throwable s, ICAModule src)
	{
		super(s, src);
	}
}
