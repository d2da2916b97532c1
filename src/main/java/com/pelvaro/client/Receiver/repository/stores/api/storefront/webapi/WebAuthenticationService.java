/*
 * Authenticates a StoreFront store by sending a POST to the store URI through the data store
 * client. It accepts only a web cache result of AUTH_SUCCESS. executeRequest checks the request,
 * checks that the store is a StoreFrontStore with a URI, and calls performAuthentication. Only on
 * success does it flag the store's resources as dirty and record success. Every path returns
 * buildStoreResult, which reflects the result state recorded along the way.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import http.client.CustomHttpPost;

import java.net.URI;

import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

public class WebAuthenticationService extends ApiService implements IApiService.StoreApi {

	/**
	 * Returns 0 on success and -1 after recording an error. The POST carries only the common
	 * headers and no body.
	 */
	private int performAuthentication(URI uri, String serviceConfig)
	{
		AuthServiceClient dataStore = ServiceLocator.getDataStore();

		//prepare request parameters
		AMParams.AMAuthFlags params = null;
		try{
			params = createAmParams(serviceConfig);
		}
		catch(AMException e){
			handleException(e, e.getType(), null);
			return -1;
		}

		if (params == null){
			setResult(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_PARAMS_NULL);
			return -1;
		}

		//create HttpPost request
		CustomHttpPost post = new CustomHttpPost(uri);

		//post authentication args to DataStore
		HttpUtil.addCommonPostHeaders(post);
		SFWebCacheResponse response;
		try {
			// An AMException counts as a failure here, and so does any result type other than
			// AUTH_SUCCESS, which is checked next.
			response = dataStore.fetchWebCacheForStore(params, post);
		} catch (AMException e) {
			handleException(e, e.getType(), null);
			return -1;
		}
		if (response.getResultType() != SFWebCacheResponse.ResultType.AUTH_SUCCESS)
		{
			setResult(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_RESPONSE_UNEXPECTED);
			return -1;
		}

		return 0;
	}

	@Override
	public BaseResponse executeRequest(BaseRequest request) {
		// Sets the request first, so that the result recorded below applies to it.
		setRequest(request);

		ErrorType error = super.validateRequest(request);
		if (error != null)
		{
			setResult(false, error);
			return(buildStoreResult(request));
		}

		StoreFrontStore store = null;
		// A store of any other type leaves store null and is rejected as an invalid store.
		if (request.getStore() instanceof StoreFrontStore) {
			store = (StoreFrontStore) request.getStore();
		}

		if (store == null){
			setResult(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_STORE);
			return buildStoreResult(request);
		}

		URI uri = store.getUri();
		if (uri == null)
		{
			setResult(false, ErrorType.ERROR_SF_WEB_AUTHENTICATION_URI_NULL);
			return buildStoreResult(request);
		}

		// The store nickname serves as the service config when building the auth parameters.
		int resultCode = performAuthentication(uri, request.getStore().getNickname());

		// No setResult is needed here, because performAuthentication has already recorded the
		// error.
		if ( resultCode != 0){//something gone wrong
			return buildStoreResult(request);
		}

		store.setResourcesDirty(true); //set dirty flag for store

		setResult(true, null);
		return buildStoreResult(request);
	}


	/**
	 * Maps the base class's generic validation failures to web authentication error types. Every
	 * case other than the two store cases becomes the invalid-request type.
	 */
	@Override
	protected ErrorType mapServiceError(ServiceErrorType errorType) {
		switch (errorType)
		{
			case STORE_NULL:
				return ErrorType.ERROR_SF_WEB_AUTHENTICATION_STORE_NULL;
			case STORE_URL_NULL:
				return ErrorType.ERROR_SF_WEB_AUTHENTICATION_NO_STORE_URL_NO_GATEWAY_URL;
			default:
				return ErrorType.ERROR_SF_WEB_AUTHENTICATION_INVALID_REQUEST;

		}
	}


	/**
	 * The success flag chooses which web authentication response type buildStoreResult reports.
	 */
	@Override
	protected ResponseType responseTypeFor(boolean success) {
		return success ? ResponseType.WEB_AUTH_SUCCESS : ResponseType.WEB_AUTH_FAILED;
	}

}
