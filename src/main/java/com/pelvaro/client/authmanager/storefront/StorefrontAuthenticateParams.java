/*
 * Read-only inputs for one StorefrontAuthenticateTask run. The task chooses its action from
 * previousLoginState and needs authChallenge only for a fresh login.
 */
package com.pelvaro.client.authmanager.storefront;

import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

class StorefrontAuthenticateParams {
	public StorefrontAuthenticateParams(HttpClientHelper.IExtendedHttpClient httpClient, StorefrontInformation sfInfo, 
			CitrixAuthChallenge authChallenge, ProfileData profileData, LoginRet previousResult, boolean bUseSmartCard) {
		this.httpClient = httpClient;
		this.authChallenge = authChallenge;
		this.sfInfo = sfInfo;
		this.previousLoginState = previousResult;
		this.profileData = profileData;
		// The field name's spelling is kept as declared; the task reads this flag only when the
		// profile has no proxy.
		this.bUseSamrtCard = bUseSmartCard;
	}
	
	public final HttpClientHelper.IExtendedHttpClient httpClient;
	public final StorefrontInformation sfInfo;
	public final CitrixAuthChallenge authChallenge;
	/**
	 * Null means no earlier step; the task then starts from a new LoginRet.
	 */
	public final LoginRet previousLoginState;
	public final ProfileData profileData;
	public final boolean bUseSamrtCard;
}
