/*
 * Requests a secondary token for one store and saves the refreshed store record. executeUseCase
 * first resolves the store id, falling back to the active store, and requires the record to be a
 * roaming StoreFrontStore; each failed check answers through sendFailure. It then refreshes the
 * store's client id and session ticket from authService. When the store has a resolved URL, it
 * posts to that URL and takes a token string from either authService.decryptValue or AuthSDK,
 * storing it as the client name. Finally the record is updated or added in the repository, and
 * after the checks pass any exception is only logged, so sendSuccess still follows.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.StoreIdentity;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.UserStoreInput;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;

import com.google.gson.Gson;

import http.client.CustomHttpPost;
import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.ErrorTypeResponse;
import app.params2.UserInputRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestSecondaryTokenUseCase extends UseCase{

	/**
	 * Serves both as the log tag and as the toString result.
	 */
	private final static String useCaseName = "RequestSecondaryToken";

	@Override
	protected void executeUseCase() {
		// The cast means a request that is not a UserInputRequest throws here, before either
		// callback is sent.
		String userInput = ((UserInputRequest) getRequest()).getUserInput();
		IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
		// Null, empty and "-1" (compared ignoring case) all mean the active store, so for example
		// an input of "" becomes getActiveStoreId().
		if(userInput == null || userInput.isEmpty() || userInput.equalsIgnoreCase("-1")){
			AppLogger.warn(useCaseName,"We treat storeid empty or null or -1 to mean ActiveStore.");
			userInput = storeRepository.getActiveStoreId();
			if(userInput == null){
				AppLogger.warn(useCaseName,"Request For Secondary Token can't work if storeid not found in repository.");
				sendFailure();
				return;
			}

		}

		// The id is looked up again even when it came from the active store, so an active id with
		// no record also fails.
		UserStoreInput userStoreInput = storeRepository.findStoreRecord(userInput);
		if(userStoreInput == null){
			AppLogger.warn(useCaseName,"Request For Secondary Token can't work if storeid not found in repository.");
			sendFailure();
			return;
		}
		if(userStoreInput.getStore().getStoreType() != Store.StoreType.CITRIX_STOREFRONT){
			AppLogger.warn(useCaseName,"Request For Secondary Token for non Store Front store.");
			sendFailure();
			return;
		}

		// The cast relies on the CITRIX_STOREFRONT type check just above.
		StoreFrontStore storefrontStore = (StoreFrontStore)userStoreInput.getStore();
		if(!storefrontStore.isRoaming()){
			AppLogger.warn(useCaseName,"Request For Secondary Token for non Workspace Enabled Store.");
			sendFailure();
			return;
		}
		// Obtained before the try, so everything from here on reports success unless an exception
		// escapes the try.
		AuthServiceClient authService = ServiceLocator.getDataStore();
		try {
			AMParams.AMAuthFlags params = new AMParams.AMAuthFlags();
			// params carries only the nickname as service id and is used later by fetchIcaStream.
			params.setServiceId(storefrontStore.getNickname());


			storeRepository.refreshStore(storefrontStore.getNickname());
			storefrontStore.setOffline(true);
			storefrontStore.setServerHost(authService.getStoreUrl(storefrontStore.getNickname()));
			Gson gson = new Gson();
			// The client id becomes the Gson JSON of the store key, the address and the constant
			// 1.
			StoreIdentity storeIdentity = new StoreIdentity(storefrontStore.getStoreKey(), storefrontStore.getAddress(), 1);

			storefrontStore.setClientId(gson.toJson(storeIdentity));

			// The ticket is written here and again from a fresh getTokenData call after the fetch,
			// so the saved ticket reflects the state after the fetch.
			storefrontStore.setSessionTicket(gson.toJson(authService.getTokenData(storefrontStore.getNickname())));
			/*
			 * For a configured endpoint for Sharefile, do the ICA Fetch for secondary token
			 */
			if(storefrontStore.hasResolvedUrl()){
				AppLogger.warn(useCaseName,"Sharefile enabled store.");
				URL url = storefrontStore.getServerUrl();
				String queryString = "ad="+authService.getStoreUrl(storefrontStore.getNickname());
				String requestString = url.toExternalForm();

				// if endpoint has no other query parameters, we concat with '?'
				if (requestString.indexOf('?') < 0) {
					requestString += "?" + queryString;
				} else {
					requestString += "&" + queryString;
				}

				// Kept null until the fetch returns, so the finally block only closes a stream
				// that was actually obtained.
				InputStream input = null;
				CustomHttpPost post = new CustomHttpPost(requestString);
				HttpUtil.addCommonPostHeaders(post);
				HttpUtil.setPostAcceptHeader(post, HttpUtil.AcceptHeaderType.ACCEPT_ALL);
				try {
					// fetchIcaStream may throw AMException, which the catch below logs without
					// aborting the save that follows.
					input = authService.fetchIcaStream(params, post);
					String decryptedTokenStr = null;
					// Drains the response stream to its end before the token is derived.
					readStream(input);


					// Picks the token source: decryptValue when AMUtils.isAmlEnabledFor is false,
					// otherwise AuthSDK.
					if(!AMUtils.isAmlEnabledFor(storefrontStore.getNickname())){
						// decryptValue receives the nickname and the full request URL, including
						// the added "ad" parameter.
						decryptedTokenStr = authService.decryptValue(storefrontStore.getNickname(), requestString);
					}
					else {
						try {
							// Builds a POST request to the same URL with the store address and an
							// empty user id.
							AuthRequest authz_request = AuthRequest.builder()
									.endpointURL(new URL(requestString))
									.requestType(AuthRequest.RequestType.POST)
									.storeURLString(storefrontStore.getAddress())
									.userID("")
									.build();

							AuthResult authResult = AuthSDK
													.getTokenSyncWithSanitizedAuthChallenge(authz_request);
							// Only a SUCCESS status sets the token, so any other status leaves
							// decryptedTokenStr null and the client name is then set to null.
							if(authResult.getStatus() == AuthResult.AuthResultStatus.SUCCESS) {
								AppLogger.warn(useCaseName,"!@ saving sf Token from aml  ");
								decryptedTokenStr = authResult.getToken().toString();
							}
						}
						catch (Exception e) {
							// Exceptions from the AuthSDK path are swallowed here, so the client
							// name is still written with null.
							AppLogger.warn(useCaseName,"!@ exception getting  sf data from aml " + e);
						}
					}
					storefrontStore.setClientName(decryptedTokenStr);
					AppLogger.warn(useCaseName,"Refreshed Secondary Token succeeded.");
				} catch (AMException e) {
					// On AMException the client name is not written, but the store is still saved
					// below.
					AppLogger.info(useCaseName,AppLogger.stackTraceOf(e));
				}
				finally {
					if (input != null) {
						AMUtils.closeQuietly(input);
					}

				}
			}
			else {
				AppLogger.warn(useCaseName,"Sharefile NOT enabled store.");
			}

			/*
			 * update the datastore w/ the new session state and fetched endpoints
			 */

			storefrontStore.setSessionTicket(gson.toJson(authService.getTokenData(storefrontStore.getNickname())));
			// hasConfigDocument decides between updating and adding; both paths use the id found
			// by looking up the nickname as an alias.
			if(storefrontStore.hasConfigDocument()){
				storeRepository.updateStore(storeRepository.getStoreIdByAlias(storefrontStore.getNickname()), storefrontStore);
			}
			else{
				storeRepository.addStore(storeRepository.getStoreIdByAlias(storefrontStore.getNickname()), storefrontStore);
			}
		} catch (Exception e) {
			// Only the exception's toString is logged, and control falls through to sendSuccess.
			AppLogger.info(useCaseName,e.toString());
		}

		sendSuccess();
	}
	/**
	 * Reads one byte at a time through a buffer and decodes the bytes as UTF-8; it returns "" on
	 * IOException and never closes the stream, which the caller's finally block does.
	 */
	String readStream(InputStream input) {
		BufferedInputStream buffer = new BufferedInputStream(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int i = buffer.read();
			while (i != -1) {
				// write(int) keeps only the low 8 bits, so the byte cast does not change what is
				// written.
				out.write((byte) i);
				i = buffer.read();
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			AppLogger.info(useCaseName,AppLogger.stackTraceOf(e));
		}
		return "";
	}

	/**
	 * Success and failure both use ErrorTypeResponse and differ only in the ResponseType and the
	 * callback method called.
	 */
	void sendFailure(){
		ErrorTypeResponse responseRequest = new ErrorTypeResponse(ResponseType.SECONDARY_TOKEN_REQUEST_FAILED,null);
		getUseCaseCallback().onError(responseRequest);

	}

	void sendSuccess(){
		ErrorTypeResponse responseRequest = new ErrorTypeResponse(ResponseType.SECONDARY_TOKEN_REQUEST_SUCCESS,null);
		getUseCaseCallback().onSuccess(responseRequest);

	}

	public String toString(){
		return useCaseName;
	}


}
