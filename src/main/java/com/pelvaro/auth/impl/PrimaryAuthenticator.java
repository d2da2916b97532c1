/*
 * Declares names for primary authentication methods and one call that turns a token request, given
 * a gateway URL and an Access Gateway session, into a token response, throwing AuthManException on
 * failure.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

public interface PrimaryAuthenticator
{
	public static final String CERTIFICATE = "Certificate";
	public static final String EXPLICIT_FORMS = "ExplicitForms";
	public static final String CUSTOM_FORMS = "CustomForms";
	public static final String CITRIX_AG_BASIC = "CitrixAGBasic";
	public static final String CITRIX_AG_BASIC_NO_PASSWORD = "CitrixAGBasicNoPassword";
	
	public TokenResponse authenticate(AMUrl gatewayUrl, TokenRequest tokenRequest,
			AgSession session) throws AuthManException; 
}
