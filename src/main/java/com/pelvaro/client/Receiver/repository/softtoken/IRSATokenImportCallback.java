package com.pelvaro.client.Receiver.repository.softtoken;

/**
 * callback methods called with the result of an RSA token import
 */
public interface IRSATokenImportCallback
{
	/**
	 * callback invoked when token import is success
	 */
	public void onTokenImportSuccess();
	/**
	 * callback invoked when token import is failure
	 * @param errorCode one of the RSAErrorCode values
	 */
	public void onTokenImportFailure(Integer errorCode);
}
