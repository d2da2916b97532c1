/*
 * Callback types through which CredentialsGatherer returns dialog results. Each nested interface
 * pairs an onPositiveButton, which receives the entered values in parameter order, with an
 * onCancel. Masked values mostly arrive as char arrays, but CollectUsernamePasswordCallback and
 * CollectGenericSingleLineCallback deliver theirs as Strings.
 */
package com.pelvaro.client.gui.credentialsgatherer;

/**
 * Interface to define return types from CredentialGatherer functions back to caller
 */
public interface CredentialsGathererInterface 
{
	interface PasswordCallback
	{
		void onPositiveButton(char[] password);
		
		void onCancel();
	}
	
	interface UsernameCallback
	{
		void onPositiveButton(String username);
		
		void onCancel();
	}
	
	interface CollectUsernamePasswordCallback
	{
		void onPositiveButton(String username, String password);
		
		void onCancel();
	}
	
	interface UsernamePasswordDomainCallback
	{
		void onPositiveButton(String username, char[] password, String domain);
		
		void onCancel();
	}
	
	interface RsaPasswordPasscodeCallback
	{
		void onPositiveButton(char[] password, char[] passcode);
		
		void onCancel();
	}
	
	interface RsaPasscodeCallback
	{
		void onPositiveButton(char[] passcode);
		
		void onCancel();
	}
	
	/**
	 * CredentialsGatherer fills domain and securityToken from the third and fourth entered fields.
	 */
	interface UsernameDomainSecurityTokenCallback
	{
		void onPositiveButton(String username, String domain, char[] securityToken);
		
		void onCancel();
	}
	
	interface UsernamePasswordDomainSecurityTokenCallback
	{
		void onPositiveButton(String username, char[] password, String domain, char[] securityToken);
		
		void onCancel();
	}
	
	interface ChangePasswordInformationCallback
	{
		void onPositiveButton(char[] oldPassword, char[] newPassword, char[] confirmPassword);
		
		void onCancel();
	}
	
	interface CollectNewPinCallback
	{
		void onPositiveButton(char[] newPin, char[] confirmPin);
		
		void onCancel();
	}
	
	/**
	 * Shared by collectNextTokencode and collectSingleLineInput; text is a String even when the
	 * field was masked.
	 */
	interface CollectGenericSingleLineCallback
	{
	    void onPositiveButton(String text);
	    
	    void onCancel();
	}

}
