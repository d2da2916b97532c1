/*
 * Reports how one authentication step ended: failed or succeeded with its LoginRet, or cancelled.
 */
package com.pelvaro.client.authmanager.storefront;

public interface StorefrontAuthenticateCallback {
    public void onAuthenticationStepFailed(LoginRet loginResult);
    public void onAuthenticationStepSucceeded(LoginRet loginResult);
    public void onAuthenticationStepCancelled();
}
