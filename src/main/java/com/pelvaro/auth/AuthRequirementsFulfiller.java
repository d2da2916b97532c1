/*
 * Host-supplied callback that answers form requirements with a CredentialMap or a web view flow
 * with a string. It also receives online authentication progress notifications and a request to
 * erase the password.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

public abstract interface AuthRequirementsFulfiller
{
  public abstract CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements)
    throws AuthManException;

  public abstract String fulfillWebViewRequirement(String startUrl, String endUrl, String title)
    throws AuthManException;

  public abstract void erasePassword();

  public abstract void onlineAuthStarting();

  public abstract void onlineAuthFailed(AuthManException exception);

  public abstract void onlineAuthSucceeded(String userName, String domain);

  public abstract void onlineAuthFinished();
}
