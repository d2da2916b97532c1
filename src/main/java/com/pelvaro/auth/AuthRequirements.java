/*
 * Holder, with final fields, describing what a logon needs from the user: the generic form
 * requirements, the cancel button label and whether the challenge is a legacy gateway one.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public class AuthRequirements
{
  private final GenericFormsRequirement[] mRequirements;
  private final String mCancelButtonText;
  private final boolean mIsLegacyGatewayChallenge;

  public AuthRequirements(GenericFormsRequirement[] requirements, String cancelButtonText, boolean isLegacyGatewayChallenge)
  {
    this.mRequirements = requirements;
    this.mCancelButtonText = cancelButtonText;
    this.mIsLegacyGatewayChallenge = isLegacyGatewayChallenge;
  }

  public GenericFormsRequirement[] getRequirements() {
    return this.mRequirements;
  }

  public String getCancelButtonText() {
    return this.mCancelButtonText;
  }

  /**
   * Returns the legacy-gateway flag given to the constructor.
   */
  public boolean getIsGatewayChallenge() {
    return this.mIsLegacyGatewayChallenge;
  }
}
