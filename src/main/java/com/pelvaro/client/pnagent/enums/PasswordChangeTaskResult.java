/*
 * Outcomes a password change task can report: success or one failure kind.
 */
package com.pelvaro.client.pnagent.enums;

public enum PasswordChangeTaskResult
{
    StatusSuccess, StatusOldPasswordInvalid, StatusNewPasswordInvalid, StatusOperationFailed, StatusFailedConsistencyCheck,
    StatusSSLCertCancelled;
}
