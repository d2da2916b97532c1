/*
 * Carries an AGAuthenticator outcome: the parsed primary token, the protocol state and a status
 * code.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

class AGAuthenticationResult
{
	public RequestTokenResponse PrimaryToken;
	public AGAuthState ProtocolState;
	public AsyncTaskStatus result;
}
