package com.pelvaro.client.httputilities;

import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public class NullRequirementFullfiller implements AuthRequirementsFulfiller {

	@Override
	public void onlineAuthFailed(AuthManException theResultException) {
	}

	@Override
	public void onlineAuthSucceeded(String theSpUserName, String theSessionId) {
		
	}

	@Override
	public void erasePassword() {
	}

	@Override
	public void onlineAuthStarting() {
	}

	@Override
	public CredentialMap fulfillAuthRequirements(
			GenericFormsRequirement[] theAuthRequirements,
			String theAuthFormsData) throws AuthManException {
		throw new RuntimeException("Authman-fulfillAuthRequirements: Authman is only used as a pass through");
	}

	@Override
	public void onlineAuthFinished() {
	}

}
