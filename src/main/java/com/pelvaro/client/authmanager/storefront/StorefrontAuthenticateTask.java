/*
 * Runs one step of the login conversation as an async task and reports the outcome through a
 * callback. doInBackground picks Login, LoginAttempt or Cancel from the previous step's LoginRet
 * and calls the store's authController; Login first initialises the controller with the client,
 * enumerator, authenticators, token manager, gateway info, device id and smart-card choice.
 * Checked exceptions from the step are caught, stored on the current LoginRet and mapped to a
 * status. onPostExecute then chooses failure, cancellation or success, and onPreExecute lets the
 * UI sink cancel the task.
 */
package com.pelvaro.client.authmanager.storefront;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

class StorefrontAuthenticateTask extends IAsyncTask.DefaultDelegate<StorefrontAuthenticateParams, Void, StorefrontAuthenticateResult> {
	private static final String TAG = "DSAuthenticateTask";
	/**
	 * Optional; when null, onPreExecute registers no cancel hook.
	 */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	/**
	 * Called without a null check in onPostExecute and the cancel hook, so it must be non-null.
	 */
	private  StorefrontAuthenticateCallback m_completionCallback;
	
	public  StorefrontAuthenticateTask(AsyncTaskEventSinks.UIEventSink uiCallback,  StorefrontAuthenticateCallback completionCallback) {
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
	}
	
	@Override
	public void onPreExecute(final IAsyncTask<StorefrontAuthenticateParams, Void, StorefrontAuthenticateResult> task) {
		Log.d(TAG,  "onPreExecute");
		if (m_uiCallback != null) {
		// A cancel from the UI cancels the task with interruption and reports cancellation at
		// once, without waiting for onPostExecute.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
					@Override
					public void onCancelled() {
						task.cancel(true);
						m_completionCallback.onAuthenticationStepCancelled();
					}					
				}, true);
		}
	}
	
	@Override
	public StorefrontAuthenticateResult doInBackground(IAsyncTask<StorefrontAuthenticateParams, Void, StorefrontAuthenticateResult> task,	
			StorefrontAuthenticateParams... args) {
		Log.d(TAG,  "doInBackground entry");
		long startTime = System.currentTimeMillis();
		// Only the first argument is read.
		StorefrontAuthenticateParams params = args[0];
		StorefrontAuthenticateResult result = new StorefrontAuthenticateResult();
		// A missing previous state is replaced by a new LoginRet so the switch always has an
		// action to read.
		result.lastResult = params.previousLoginState;
		if (result.lastResult == null) {
			result.lastResult = new LoginRet();
		}
		// Created before the try so every catch block can record its status and exception on it; a
		// failed step returns this object rather than a partial controller result.
		LoginRet currentResult = new LoginRet();
		
		try {
			switch(result.lastResult.loginAction) {
			case Login:
				if (params.authChallenge == null) {
					// IllegalArgumentException is not among the caught types, so it propagates out
					// of doInBackground.
					throw new IllegalArgumentException("No challenge to start login with");
				}
				
				ProfileProxy pfProxy = params.profileData.getProfileProxy();
				// The profile proxy's smart-card setting wins; the params flag is used only when
				// the profile has no proxy.
				boolean bUseSmartCard = false;
				if (pfProxy != null)
					bUseSmartCard = pfProxy.isUsingSmartCardAuth();
				else
					bUseSmartCard = params.bUseSamrtCard;
					
				// Must precede Login, since it hands the controller everything Login needs.
				params.sfInfo.authController.Initialize(params.httpClient, 
						params.sfInfo.protocolEnumerator,
						params.authChallenge, params.sfInfo.explicitAuthenticator,
						params.sfInfo.tokenManager, params.sfInfo.agAuthInfo, params.sfInfo.deviceMgmtInfo.deviceId, bUseSmartCard);
				currentResult = params.sfInfo.authController.Login();
				break;
			case LoginAttempt:
				// Continues from the previous result, for example after the user has supplied
				// credentials.
				currentResult = params.sfInfo.authController.LoginAttempt(result.lastResult);
				break;
			case Cancel:
				currentResult = params.sfInfo.authController.cancelLogin(result.lastResult);
				break;
			default:
				// Thrown inside the try so the DeliveryServicesException handler turns it into a
				// StatusErrorUnsupportedAction status.
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedAction);
			}
		} 
		catch (ClientProtocolException e) {
			// special handling for redirect catch
			Throwable cause = e.getCause();
			// ClientProtocolException is an IOException and is caught ahead of that handler. A
			// circular redirect while a gateway rewrites URLs gives StatusErrorInvalidAGCookie;
			// without a gateway, or with NoRewrite mode, it gives StatusIOException like any other
			// protocol error.
			if (cause instanceof CircularRedirectException) {
				Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());
				if (params.sfInfo.agAuthInfo.bUsingAG
						&& params.sfInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite) {
					currentResult.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
				} else {
					currentResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
				}
			} 
			else {
				Log.v(TAG, "Caught ClientProtocolException");					
				currentResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			}
			// The exception is stored on every branch above, so onPostExecute reports failure.
			currentResult.storeException(e);	
		} 
		catch (IllegalStateException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		} 
		catch (XPathExpressionException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusXPathException;
		} 
		catch (SSLException e) {
			// SSLException is an IOException too, so it is caught here, before that handler, to
			// get its own status.
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
		} 
		catch (IOException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
		}
		catch (URISyntaxException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
		}
		catch (SAXException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
		}
		catch (ParserConfigurationException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
		}
		catch (TransformerException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusTransformerException;
		}
		catch (ClientNotInitializedException e) {
			currentResult.storeException(e);
			currentResult.asyncTaskResult = AsyncTaskStatus.StatusClientUninitializedException;
		}
		catch (DeliveryServicesException e) {
			currentResult.storeException(e);
			// The exception's own code becomes the status, for example the forbidden or
			// unexpected-response codes raised by ProtocolEnumerator.
			currentResult.asyncTaskResult = e.getErrorCode();
		}
		
		result.currentResult = currentResult;
		Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - startTime) +" ms");
		return result;
	}
	
	@Override
	public void onPostExecute(
			IAsyncTask<StorefrontAuthenticateParams, Void, StorefrontAuthenticateResult> task, StorefrontAuthenticateResult authResult) {
		// Checks run in order: any stored exception means failure, even for a Cancel step. A
		// Cancel without an exception reports cancellation, and anything else reports success.
		if (authResult.currentResult.exception != null) {
			m_completionCallback.onAuthenticationStepFailed(authResult.currentResult);
		}	else if (authResult.lastResult.loginAction == ActionType.Cancel) {
			m_completionCallback.onAuthenticationStepCancelled();			
		} 
		else {
			m_completionCallback.onAuthenticationStepSucceeded(authResult.currentResult);			
		}
	}	
}
