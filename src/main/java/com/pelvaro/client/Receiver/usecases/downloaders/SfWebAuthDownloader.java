/*
 * Runs web authentication through the web store API. A WEB_AUTH_FAILED response, or any response
 * with an error type, is traced and forwarded as an error. Any other response goes to onSuccess
 * unchanged.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/**
 * This class is for downloading the web authentication document.
 */
public class SfWebAuthDownloader extends ApiDownloader {

	@Override
	protected void performRequest() {
		BaseResponse response = ServiceFactory2.createWebStoreApi().executeRequest((BaseRequest) getRequest());

		// Both failure branches log the same trace and forward the response's own error type.
		if (response.getResponseType() == ResponseType.WEB_AUTH_FAILED) {
			AppLogger.traceError2("SFWebAuthenticator", "AddAccount", "We got error in web authentication");
			notifyError(response.getErrorType());
		} else {
			if (response.getErrorType() != null) {
				AppLogger.traceError2("SFWebAuthenticator", "AddAccount", "We got error in web authentication");
				notifyError(response.getErrorType());
			} else {
				notifyStoreSuccess(response);
			}
		}
	}

}
