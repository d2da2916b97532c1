/*
 * Base for the network downloaders. executeUseCase checks connectivity and, only when connected,
 * hands off to the subclass's performRequest. The subclass reports its result through the notify
 * helpers, which wrap the use-case callback. An ErrorType is wrapped in a new BaseResponse
 * together with the request's user input. The other helpers pass their response object straight to
 * onSuccess or onError.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetailedResponse;
import app.params2.MessageResponse;

public abstract class ApiDownloader<Q extends UseCase.UseCaseRequest> extends UseCase<Q, UseCase.UseCaseResult> {

	protected void notifyError(ErrorType errorType) {

		// getRequest() is cast to BaseRequest, so notifyError works only while the current request
		// is of that type.
		BaseResponse errorResponse = new BaseResponse(errorType, ((BaseRequest) getRequest()).getUserInput());

		getUseCaseCallback().onError(errorResponse);
	}

	protected void notifyAjaxFailure(DetailedResponse ajaxResponse) {

		getUseCaseCallback().onError(ajaxResponse);

	}

	protected final void notifyAjaxSuccess(DetailedResponse ajaxResponse) {

		getUseCaseCallback().onSuccess(ajaxResponse);
	}

	protected final void notifyStoreSuccess(BaseResponse storeResponse) {

		getUseCaseCallback().onSuccess(storeResponse);
	}

	protected final void notifyResourceSuccess(MessageResponse resourceResponse) {

		getUseCaseCallback().onSuccess(resourceResponse);
	}

	@Override
	protected void executeUseCase() {

		// An offline device fails with ERROR_NO_NETWORK, and performRequest is never called.
		if (!AndroidUtil.isNetworkConnected()) {
			AppLogger.severe("ApiDownloader", "No Network !!! ");
			notifyError(ErrorType.ERROR_NO_NETWORK);
			return;
		}

		performRequest();

	}

	protected abstract void performRequest();

}
