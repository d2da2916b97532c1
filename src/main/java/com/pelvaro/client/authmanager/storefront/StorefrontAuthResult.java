/*
 * Plain holder for one login outcome: store information, task status, primary and secondary token
 * responses and any credential change.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

public class StorefrontAuthResult {
	public StorefrontInformation sfInfo;
	public AsyncTaskStatus status;
	public RequestTokenResponse primaryToken;
	public RequestTokenResponse secondaryToken;
	public SfCredentialChangeInfo credentialChangeInfo;
}
