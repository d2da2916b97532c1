/*
 * Declares the three outcomes reported after gateway authentication: success or failure, each with
 * result and profile, and cancellation, which carries only the profile.
 */
package com.pelvaro.client.authmanager.accessgateway.asynctasks;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

public interface AuthenticateAccessGatewayCallbacks
{
	void onAuthenticateAccessGatewayTaskSuccess(AgAuthResult agauthResult, ProfileData PDobj);
	void onAuthenticateAccessGatewayTaskFailure(AgAuthResult agauthResult, ProfileData PDobj);
	void onAuthenticateAccessGatewayTaskCancelled(ProfileData PDobj);
}
