package com.pelvaro.client.httputilities;

import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;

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
	public CredentialMap fulfillAuthRequirements(AuthRequirements theAuthRequirements) throws AuthManException {
		throw new RuntimeException("Authman-fulfillAuthRequirements: Authman is only used as a pass through");
	}

	@Override
	public String fulfillWebViewRequirement(String startUrl, String endUrl, String title) throws AuthManException {
		throw new RuntimeException("Authman-fulfillWebViewRequirement: Authman is only used as a pass through");
	}

	@Override
	public void onlineAuthFinished() {
	}

}
