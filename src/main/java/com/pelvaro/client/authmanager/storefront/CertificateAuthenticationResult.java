/*
 * Holds the state and primary token returned by a certificate authentication attempt.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;

class CertificateAuthenticationResult
{
	public CertificateAuthState ProtocolState;
	public RequestTokenResponse PrimaryToken;
}
