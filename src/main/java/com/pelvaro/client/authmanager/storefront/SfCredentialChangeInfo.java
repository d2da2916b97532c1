/*
 * Carries whether the password changed, starting false, and the new password.
 */
package com.pelvaro.client.authmanager.storefront;

public class SfCredentialChangeInfo {
	public SfCredentialChangeInfo() {
	}
	public boolean bPasswordChanged = false;
	public String newPassword;
}
