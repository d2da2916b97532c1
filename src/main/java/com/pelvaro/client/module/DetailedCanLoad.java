package com.pelvaro.client.module;

/**
 * A CanLoad that can tell why its module is not loadable.
 */
public abstract class DetailedCanLoad extends BaseCanLoad
{
	/**
	 * @return why isLoadable() is false, or null when there is no specific reason.
	 */
	public abstract String getReasonForFailure();
}
