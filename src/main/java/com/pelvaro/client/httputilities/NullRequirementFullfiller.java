/*
 * Implements AuthManCallback so that lifecycle, status and error notifications are silently
 * ignored, while the two calls that would ask for credentials, form submission and web-view input,
 * throw instead of returning a value.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.auth.exceptions.AuthManException;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

public class NullRequirementFullfiller implements AuthManCallback {

	@Override
	public void onError(AuthManException theResultException) {
	}

	@Override
	public void onStatusUpdate(String theSpUserName, String theSessionId) {
		
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onStart() {
	}

	/**
	 * Throws an unchecked RuntimeException rather than the declared AuthManException, so a caller
	 * that catches only AuthManException will not catch it.
	 */
	@Override
	public CredentialMap submitForms(GenericFormsInfo theAuthRequirements) throws AuthManException {
		throw new RuntimeException("Authman-fulfillAuthRequirements: Authman is only used as a pass through");
	}

	@Override
	public String requestInput(String startUrl, String endUrl, String title) throws AuthManException {
		throw new RuntimeException("Authman-fulfillWebViewRequirement: Authman is only used as a pass through");
	}

	@Override
	public void onComplete() {
	}

}
