/*
 * Checked exception for driver failures that writes an error log entry when it is constructed.
 * With only a message it logs the message; when a cause is given it logs the cause's toString
 * instead of the message.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.util.LogFacade;

/** Represents an error during driver operation */
public class DriverException extends Exception
{
	private static final long serialVersionUID = -6114365304431362659L;
	private static final String LOG_CAT = "MMA: DriverException";
	
	
	@SuppressWarnings("unused")
	private DriverException()
	{
	}
	
	public DriverException(final String msg)
	{
		super(msg);
		LogFacade.logError(LOG_CAT, msg);
	}
	
	public DriverException(final String msg, final Throwable cause)
	{
		super(msg, cause);
		LogFacade.logError(LOG_CAT, cause.toString());
	}
}
