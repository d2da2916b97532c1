package com.pelvaro.client.pnagent.asynctasks.results;

/**
 * Possible results of the PasswordChangeTask task.
 */
public enum PasswordChangeTaskResult {

	/**
	 * Only StatusSuccess means the password was changed. Every other value is a separate failure
	 * cause.
	 */
	StatusSuccess, ///< Success
	StatusOldPasswordInvalid, ///< Old password is invalid
	StatusNewPasswordInvalid, ///< New password is invalid
	StatusOperationFailed, ///< Operation failed
	StatusFailedConsistencyCheck, ///< Failed consistency check of profile database
    StatusSSLCertCancelled, ///< User Cancelled or Rejected the SSL Error Prompt
}
