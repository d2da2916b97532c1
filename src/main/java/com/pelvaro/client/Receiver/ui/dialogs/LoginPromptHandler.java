/*
 * Turns an asynchronous login prompt into a blocking call. promptLogin builds a LoginHandler
 * around a UiContext whose listener stores the result and releases a one-count latch, then waits
 * up to 300 seconds for that release. The method is synchronized, so only one prompt at a time
 * uses the shared response field, which is cleared before and after each prompt.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import app.params2.ElementCollector;
import app.params2.MapPromptResponse;
import app.params2.UiContext;

import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoginPromptHandler {

	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * Written by the listener; the latch countDown happens before await returns, so this write is
	 * visible to the waiting thread.
	 */
	private MapPromptResponse response;
	
	public LoginPromptHandler(Context context, LayoutInflater inflater) {

		this.context = context;
		this.inflater = inflater;
	}
	
	private void clearResponse(){
		this.response = null;
	}
	
	private void storeResponse(CountDownLatch latch, MapPromptResponse result){
		this.response = result;
		latch.countDown();
	}

	public synchronized MapPromptResponse promptLogin(RequestType request, ElementCollector collector) {

		// Only LOGIN requests are served; any other request gets INVALID_REQUEST with a null
		// exception, and no prompt is built.
		if (request != RequestType.LOGIN) {
			return new MapPromptResponse(PromptResponseType.INVALID_REQUEST, null);
		}

		clearResponse();		
		
		//Creation of latch instance to wait for user response
		final CountDownLatch latch = new CountDownLatch(1);
		// Runs on whichever thread delivers the result; it stores the result and counts down so
		// the wait below returns.
		final RepositoryListener listener = result -> storeResponse(latch, (MapPromptResponse) result);
		UiContext ui = new UiContext(context, inflater, collector, listener);
		LoginHandler handler = new LoginHandler(ui);
		
		//this section will block until user response is received
		PromptResponseType errorResponseType = null;
		InterruptedException exception = null;
		try {
			//waiting for user response
			if (!latch.await(300, TimeUnit.SECONDS)) {
				AppLogger.warn("LoginPrompt", "Timeout Occurred while getting User response");
				errorResponseType = PromptResponseType.TIMEOUT_OCCURRED;
			}
		} catch (InterruptedException e) {
			exception = e;
			AppLogger.info("LoginPrompt", AppLogger.stackTraceOf(e));
			errorResponseType = PromptResponseType.EXCEPTION_THROWN;
		} finally {
			// The handler is released on every path: result, timeout or interruption.
			handler.release();
		}

		MapPromptResponse returnedResponse = null;
		// if some error has occurred then set error response type
		if (errorResponseType != null) {
			// Error responses carry an empty map, so callers can read the map in every case; only
			// the interrupted case carries an exception.
			returnedResponse = new MapPromptResponse(errorResponseType, exception);
			returnedResponse.setMap(new HashMap<String, String>());
		} else {
			//user has responded without errors
			returnedResponse = new MapPromptResponse(response.getPromptResponseType(), response.getException());
			// Copies the stored response's type, exception and map into a new object, so clearing
			// the field below leaves the returned value intact.
			returnedResponse.setMap(new HashMap<String, String>(response.getMap()));
		}
		
		AppLogger.warn("LoginPrompt", "Setting Response for Login Prompt:" + returnedResponse.getPromptResponseType());
				
		//Clear the old response
		clearResponse();
		return returnedResponse;
	}

}
