/*
 * Ends all sessions by resetting the authentication manager, clearing session cookies and clearing
 * the selected client certificate, in that order. It then reports LOGOFF_SUCCESS with no error; no
 * failure response is ever sent.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.util.ReceiverUtils;

import app.auth2.AuthManagerWrapper;
import http.client.HttpClientFactory;
import app.params2.ResponseWithError;

/**
 * Logs off all sessions.
 */
public class LogOffAllUseCase extends UseCase {
	private final String tag = "LogOffAll";

	public LogOffAllUseCase() {
	}

	@Override
	protected void executeUseCase() {
		AuthManagerWrapper.getInstance().reset();
		ReceiverUtils.PlatformHelper.clearSessionCookies();
		HttpClientFactory.clearCertificateSelection();
		ResponseWithError response = new ResponseWithError(ResponseType.LOGOFF_SUCCESS, null);
		getUseCaseCallback().onSuccess(response);


	}



	public String toString() {
		return this.getClass().getName();
	}
}
