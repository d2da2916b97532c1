package com.pelvaro.client.authmanager.storefront;

/** @brief Interface definition of the callback interface used to communicate results of a
 * token-from-token authentication task */
public interface TokenFromTokenCallback 
{

	/**
	 * Called with a result whose status says why the request failed.
	 */
	public void onTokenFromTokenAuthFailed(final StorefrontAuthResult result);

	public void onTokenFromTokenAuthSucceeded(final StorefrontAuthResult result);

	/**
	 * Called after the task has been asked to cancel.
	 */
	public void onTokenFromTokenAuthCancelled();

}
