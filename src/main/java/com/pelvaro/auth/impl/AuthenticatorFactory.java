/*
 * Maps a token type name to the handler that obtains a token for the store: forms types go to
 * FormsAuthenticator, Certificate to ClientCertificateAuthenticator, and the two gateway basic
 * types to AGSSOAuthenticator with or without a password.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

public class AuthenticatorFactory {

	private final InternalRequestParams store;

	public AuthenticatorFactory(InternalRequestParams store)
	{
		this.store = store;
	}

	public TokenRequestHandler createAuthenticator(String tokenType)
			throws SystemException
	{
		if("ExplicitForms".equals(tokenType))
			return new FormsAuthenticator("ExplicitForms",store);

		if("CustomForms".equals(tokenType))
			return new FormsAuthenticator("CustomForms",store);

		// Other names that ProtocolSelector reports as forms protocols also get a
		// FormsAuthenticator, with the name passed through unchanged.
		if(ProtocolSelector.isFormsProtocol(tokenType))
			return new FormsAuthenticator(tokenType,store);

		if("Certificate".equals(tokenType))
			return new ClientCertificateAuthenticator(store);

		if("CitrixAGBasic".equals(tokenType))
			return new AGSSOAuthenticator(store,AGSSOAuthenticator.SsoMode.Password);

		if("CitrixAGBasicNoPassword".equals(tokenType))
			return new AGSSOAuthenticator(store,AGSSOAuthenticator.SsoMode.NoPassword);

		// Any name not matched above ends here as a system error that quotes it.
		throw AuthManException.systemError("createAuthenticator called for unknown protocol '%s'",tokenType);
	}
}
