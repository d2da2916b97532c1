package com.pelvaro.client.validator;

/**
 * Callback interface for a ValidateAsyncTask to report the result to its owner.
 */
public interface ValidateAsyncTaskCallback {
	/**
	 * Called once the address validates, with the result describing the server.
	 */
	public void onServerValidationSucceeded(ValidationResult validationResult);
	public void onServerValidationFailed(ValidationResult expectedResult);
	public void onServerSSLHandshakeFailed(ValidationResult expectedResult);
	public void onServerValidationCancelled();
}
