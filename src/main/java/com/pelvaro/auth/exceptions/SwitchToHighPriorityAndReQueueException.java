/*
 * An AuthManException subtype carrying only a message; every construction, including by a
 * subclass, writes a debug log line.
 */
package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.AuthUtils;

public class SwitchToHighPriorityAndReQueueException  extends AuthManException
{
	private static final long serialVersionUID = 5991820800893272410L;

	// Constructors
	public SwitchToHighPriorityAndReQueueException(String message) 
	{
		super(message);
		AuthUtils.logDebugFormatted("SwitchToHighPriorityAndReQueueException or subclass created");
	}
}
