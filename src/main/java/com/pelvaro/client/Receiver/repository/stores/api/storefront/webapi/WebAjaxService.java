/*
 * Runs an AJAX-style request for a web page against a StoreFront store and returns a
 * DetailedResponse. It gets its data either by reading a local file or by sending a GET, HEAD or
 * POST through the data store client. executeRequest validates the request, resolves the store,
 * and chooses the file or HTTP path from the tenant string. For session calls it then saves the
 * response stream to a file and builds a success or error response. The HTTP method name comes
 * from getServiceUrl and the target from getTenant. Errors are recorded in the inherited result
 * state, which errorResponse and successResponse read through buildAjaxResult.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import http.client.CustomHttpGet;
import http.client.CustomHttpHead;
import http.client.CustomHttpPost;
import http.client.CustomStringEntity;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

import app.auth2.AjaxResponse;
import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import app.params2.DetailedResponse;
import app.params2.SessionRequest;

public class WebAjaxService extends ApiService implements IApiService.AjaxApi{

	/**
	 * The names are compared case-insensitively with the request's getServiceUrl value to choose
	 * the HTTP verb.
	 */
	private enum methodType {
		GET,
		POST,
		HEAD
	}

	/*
	 * Performing HTTP request in order to get the auth token
	 */
	private AjaxResponse performHttpRequest(StoreFrontStore store, SessionRequest request)
	{
		// The tenant string is resolved as a URI relative to the store's home URL.
		URI uri = UrlUtil.resolveRelativeUri(store.getHomeUrl(), request.getTenant());

		if ( uri == null ){
			setResult(false, ErrorType.ERROR_SF_WEB_AJAX_MALFORMED_URL);
		}

		AuthServiceClient dataStore = ServiceLocator.getDataStore();

		//prepare request parameters
		AMParams.AMAuthFlags params;
		try{
			params = createAmParams(store.getNickname());
		}
		catch(AMException e){
			handleException(e, e.getType(), null);
			return null;
		}

		if (params == null){
			setResult(false, ErrorType.ERROR_SF_WEB_AJAX_PARAMS_NULL);
			return null;
		}

		AjaxResponse response = null;

		// "GET", "HEAD" and "POST" each call a different fetch method. Any other value leaves
		// response null, and executeRequest reports that as an error.
		if ( request.getServiceUrl().equalsIgnoreCase(methodType.GET.name()) ){

			CustomHttpGet httpget = new CustomHttpGet(uri);
			HttpUtil.applyGetHeaders(httpget, request.getHeaders());

			try{
				response = dataStore.fetchAuthToken(params, httpget);
			}
			catch(AMException e){
				handleException(e, e.getType(), null);
				return null;
			}

		}else if ( request.getServiceUrl().equalsIgnoreCase(methodType.HEAD.name()) ){

			CustomHttpHead head = new CustomHttpHead(uri);
			HttpUtil.applyHeadHeaders(head, request.getHeaders());

			try{
				response = dataStore.fetchTokenByCode(params, head);
			}
			catch(AMException e){
				handleException(e, e.getType(), null);
				return null;
			}

		}else if ( request.getServiceUrl().equalsIgnoreCase(methodType.POST.name()) ){

			CustomHttpPost post = new CustomHttpPost(uri);
			HttpUtil.applyPostHeaders(post, request.getHeaders());

			// A body is attached only when the auth code is non-empty. It is sent as UTF-8
			// text/xml.
			if (request.getAuthCode() != null && !request.getAuthCode().isEmpty()) {

				StringEntity body = null;

				try {
					body = new CustomStringEntity(request.getAuthCode(), "UTF-8");
					body.setContentType("text/xml");
					post.setEntity(body);
				} catch (UnsupportedEncodingException e) {
					handleException(e, ErrorType.ERROR_SF_WEB_AJAX_CREATE_BODY_AS_ENTITY, null);
					return null;
				}

			}

			// On an AMException the error is recorded and response stays null, which the method
			// then returns.
			try{
				response = dataStore.fetchTokenForStore(params, post);
			}
			catch(AMException e){
				handleException(e, e.getType(), null);
			}
		}

		return response;
	}

	/**
	 * A missing file yields a 404 response with no stream rather than null, so executeRequest
	 * handles it as a response. On success, the opened stream is handed to the AjaxResponse.
	 */
	private AjaxResponse loadFileResponse(String filePath){
		AjaxResponse networkResponse = null;
		try {

			FileInputStream fileInputStream = new FileInputStream(filePath);
			networkResponse = new AjaxResponse(HttpStatus.SC_OK, fileInputStream, null);
		} catch (FileNotFoundException e) {
			AppLogger.info("AjaxService", AppLogger.stackTraceOf(e));
			networkResponse = new AjaxResponse(HttpStatus.SC_NOT_FOUND, null, null);
		}

		return networkResponse;
	}

	/**
	 * Writes the response stream through the repository, keyed by store and session id. On success
	 * it replaces the token with the saved file path, which successResponse then sends as the
	 * message. A null path records an error and returns -1.
	 */
	private int saveResponseToFile(StoreFrontStore store, String sessionId, AjaxResponse response){
		String savedFilePath = ServiceLocator.getRepository().writeFileStream(store, sessionId, response.getStream());

		if ( savedFilePath == null){
			setResult(false, ErrorType.ERROR_SF_WEB_AJAX_SAVING_FILE_PATH_NULL);
			return -1;
		}

		response.setToken(savedFilePath);

		return 0;
	}

	/**
	 * Sets result of unsuccessful execution with cause
	 *  specified as ErrorType instance
	 *  and returns DetailedResponse
	 */
	private DetailedResponse errorResponse(SessionRequest req, ErrorType errorType)
	{
		// When errorType is null, the result recorded earlier is kept. The message becomes the
		// error type's name and the retry count is set to 404.
		if (errorType != null)
			setResult(false, errorType);
		DetailedResponse result = buildAjaxResult(req);
		if (result != null){
			result.setMessage(result.getErrorType().name());
			result.setRetryCount(HttpStatus.SC_NOT_FOUND);
		}
		return result;
	}

	/**
	 * The retry count carries the HTTP status code. The message carries the token, which is the
	 * saved file path for session calls.
	 */
	private DetailedResponse successResponse(SessionRequest req, AjaxResponse response)
	{
		setResult(true, null);
		DetailedResponse result = buildAjaxResult(req);
		result.setRetryCount(response.getStatusCode());
		result.setMessage(response.getToken());
		result.setHeaders(response.getHeaderMap());
		return result;
	}

	@Override
	public DetailedResponse executeRequest(SessionRequest request) {
		// Sets the request first, so that every later result and response build applies to it.
		setRequest(request);

		ErrorType error = super.validateRequest(request);
		if (error != null)
			return errorResponse(request, error);

		StoreFrontStore store = null;
		if (request.getStore() instanceof StoreFrontStore)
			store = (StoreFrontStore) request.getStore();

		if (store == null)
			return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_INVALID_STORE);

		String tenant = request.getTenant();
		if (tenant == null || tenant.isEmpty())
			return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_INVALID_URL);

		AjaxResponse response = null;

		// A file URL is read from local storage, and any other tenant goes through
		// performHttpRequest.
		if(UrlUtil.isFileUrl(tenant)){//file://...
			response = loadFileResponse(tenant);
		}else{
			response = performHttpRequest (store, request);
		}

		if (response == null){
			// If the recorded errorType is user cancellation it is passed on unchanged. Any other
			// cause, including an unsupported method name, is reported as the generic
			// execute-request error.
			ErrorType type = errorType != ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER ? ErrorType.ERROR_SF_WEB_AJAX_EXECUTE_REQUEST_AUTHMAN_EXCEPTION : ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER;
			return errorResponse(request,type);
		}

		if(request.getSessionId() != null && !request.getSessionId().isEmpty()){//do not store in case of non-session calls
			// On success the response token now holds the saved file path.
			int resultCode = saveResponseToFile(store, request.getSessionId(), response);
			if (resultCode != 0)
				return errorResponse(request, ErrorType.ERROR_SF_WEB_AJAX_FILE_RESPONSE_COPY_EXCEPTION);
		}

		return successResponse(request, response);
	}


	/**
	 * Maps the base class's generic validation failures to web AJAX error types. Every case other
	 * than the two store cases becomes the invalid-request type.
	 */
	@Override
	protected ErrorType mapServiceError(ServiceErrorType errorType) {
		switch (errorType)
		{
			case STORE_NULL:
				return ErrorType.ERROR_SF_WEB_AJAX_STORE_NULL;
			case STORE_URL_NULL:
				return ErrorType.ERROR_SF_WEB_AJAX_NO_STORE_URL_NO_GATEWAY_URL;
			default:
				return ErrorType.ERROR_SF_WEB_AJAX_INVALID_REQUEST;

		}
	}


	/**
	 * The success flag chooses which AJAX response type the result carries.
	 */
	@Override
	protected ResponseType responseTypeFor(boolean success) {
		return success ? ResponseType.WEB_AJAX_SUCCESS : ResponseType.WEB_AJAX_FAILED;
	}

}
