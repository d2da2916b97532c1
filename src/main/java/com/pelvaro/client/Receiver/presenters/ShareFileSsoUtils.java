/*
 * Refreshes file-sharing tokens for roaming storefront-type stores and saves them back to the
 * store repository. fetchShareFileTokens runs refreshShareFileTokens on the RxJava io scheduler.
 * The refresh reloads the store and writes offline, host, client id and session data onto the
 * store object. When the store has a resolved URL, it fetches a stream from a URL built from the
 * server address and keeps a token from the auth SDK or the data store as the client name. It then
 * updates the store, logging exceptions without rethrowing them.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;

import app.auth2.AuthServiceClient;

import http.client.CustomHttpPost;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

public class ShareFileSsoUtils {

	/**
	 * Reads one byte at a time through a buffer and decodes the collected bytes as UTF-8; on
	 * IOException it logs and returns an empty string. The stream is not closed here; the caller
	 * closes it.
	 */
	static String readStream(InputStream is) {
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			int result = bis.read();
			while (result != -1) {
				byte b = (byte)result;
				buf.write(b);
				result = bis.read();
			}
			return buf.toString("UTF-8");					
		} catch (IOException e) {
			AppLogger.info("SetSSOStoreUtils", AppLogger.stackTraceOf(e));
		}
		return "";				
	}

	private void loadShareFileTokens(String tag, Store sfStore) {
		refreshShareFileTokens(tag, sfStore);
	}	

	CustomHttpPost createHttpRequest(String url) {
		CustomHttpPost request = new CustomHttpPost(url);
		HttpUtil.addCommonPostHeaders(request);
		HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ALL);
		return request;		
	}

	String getSharefileToken(Store storeObject, String tag, String clientName) throws FormatException {
		String sharefileToken = "";
		// With AML enabled for the store, the token comes from the auth SDK and any failure there
		// leaves it empty; otherwise it is decrypted from the data store under the store nickname
		// and the URL.
		if (AMUtils.isAmlEnabledFor(storeObject.getNickname())) {
			try {
				sharefileToken = requestTokenFromAuthSdk(tag, storeObject, clientName);
			} catch (Exception exception) {
				AppLogger.info(tag, "!@ exception getting  sf data from auth sdk with error " + AppLogger.stackTraceOf(exception));
			}
		} else {
			sharefileToken = ServiceLocator.getDataStore().decryptValue(storeObject.getNickname(), clientName);
		}
		return sharefileToken;		
	}

	String requestTokenFromAuthSdk(String tag, Store storeObject, String clientName) throws AuthenticationException, MalformedURLException {
		String token = "";
		// clientName must be a valid URL or new URL throws MalformedURLException; the request is a
		// POST with an empty user ID.
		AuthResult authResult = AuthSDK.getTokenSyncWithSanitizedAuthChallenge(AuthRequest.builder().storeURLString(storeObject.getAddress()).endpointURL(new URL(clientName)).requestType(AuthRequest.RequestType.POST).userID("").build());
		// Any status other than SUCCESS returns an empty string.
		if (authResult.getStatus() == AuthResult.AuthResultStatus.SUCCESS) {
			AppLogger.warn(tag, "!@ saving sf Token from auth sdk");
			token = authResult.getToken().toString();
		}
		return token;
	}

	String buildSharefileUrl(StoreFrontStore sfStore) {
		String sharefileUrl;
		AuthServiceClient dataStore = ServiceLocator.getDataStore();
		String sfServerUrl = sfStore.getServerUrl().toExternalForm();		
		if (sfServerUrl.indexOf('?') < 0) {
			sharefileUrl = sfServerUrl + "?ad=" + dataStore.getStoreUrl(sfStore.getNickname()); 
		} else {
			sharefileUrl = sfServerUrl + "&ad=" + dataStore.getStoreUrl(sfStore.getNickname());
		}
		return sharefileUrl;
	}

	void storeTokens(StoreFrontStore sfStore) {
		AuthServiceClient authServiceClient = ServiceLocator.getDataStore();
		sfStore.setOffline(true);
		sfStore.setServerHost(authServiceClient.getStoreUrl(sfStore.getNickname()));
		Gson gson = new Gson();
		sfStore.setClientId(gson.toJson(new IStoreRepository.StoreIdentity(sfStore.getStoreKey(), sfStore.getAddress(), 1)));
		TokenData tokenData = authServiceClient.getTokenData(sfStore.getNickname());
		// Missing token data is stored as an empty session ticket rather than null.
		sfStore.setSessionTicket(tokenData != null ? gson.toJson(tokenData) : "");
	}

	public void refreshShareFileTokens(String tag, Store sfStore) {
		// Stores that are not of the storefront type, or not roaming, return without any
		// repository access or logging.
		if (sfStore.getStoreType() != Store.StoreType.CITRIX_STOREFRONT) {
			return;
		}
		StoreFrontStore storeObject = (StoreFrontStore)sfStore;
		if (!storeObject.isRoaming()) {
			return;
		}
		try {
			AMParams.AMAuthFlags amFlags = new AMParams.AMAuthFlags();
			IStoreRepository storeRepository;
			amFlags.setServiceId(sfStore.getNickname());
			storeRepository = ServiceFactory2.createStoreRepository();
			storeRepository.loadStore(storeObject.getNickname());
			// These fields are set before the resolved-URL check, so they are written for stores
			// with and without file sharing.
			storeTokens(storeObject);
			if (storeObject.hasResolvedUrl()) {
				AppLogger.warn(tag, "Sharefile enabled store.");
				String clientName = buildSharefileUrl(storeObject);
				InputStream is = null;
				try {
					is = ServiceLocator.getDataStore().fetchIcaStream(amFlags, createHttpRequest(clientName));
					// The body is read and discarded; only the token lookup that follows changes
					// the store.
					readStream(is);
					String sharefileToken = getSharefileToken(sfStore, tag, clientName);
					storeObject.setClientName(sharefileToken);
					AppLogger.warn(tag, "Primary and Secondary Tokens retrieved");
				} catch (AMException e) {
					// An AMException skips the token, but the store is still updated below.
					AppLogger.info(tag, e.getType().toString());
				} finally {
					if (is != null) {
						AMUtils.closeQuietly(is);
					}
				}
			} else {
				AppLogger.warn(tag, "Sharefile NOT enabled store.");
			}
			// Runs after both branches; an exception before this point skips the update and is
			// only logged by the outer catch.
			storeRepository.updateStore(storeRepository.getStore(storeObject.getNickname()).getIdentifier(), storeObject);
		} catch (Exception e) {
			AppLogger.info(tag, e.toString());
		}
	}	

	public void fetchShareFileTokens(String tag, Store dataStore) {
		// The Disposable is not kept, so the work cannot be cancelled, and the call returns before
		// the work finishes.
		Completable.fromAction(() -> loadShareFileTokens(tag, dataStore))
				.subscribeOn(Schedulers.io())
				.subscribe(new CompletableObserver() {
					@Override
					public void onSubscribe(Disposable d) {
					}

					@Override
					public void onComplete() {
						AppLogger.warn(tag, "!@ onComplete...");
					}

					@Override
					public void onError(Throwable e) {
						// refreshShareFileTokens catches every Exception, so only throwables it
						// does not catch reach this point.
						AppLogger.info(tag, "!@ onError... " + AppLogger.stackTraceOf(e));
					}
				});
	}

}
