package com.pelvaro.auth.ui;

import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsUtils;
import com.pelvaro.auth.impl.TraceTimer;
import com.pelvaro.auth.impl.Utils;

import java.security.cert.X509Certificate;

public class  AuthRequirementsFulfillerExample implements AuthRequirementsFulfiller {

	protected AuthDialogManager m_authDialogManager;
	protected AuthWebViewManager m_authWebView;


	/** stored fulfiller parameters provided at construction */
	protected AuthRequirementsFulfillerParams m_params;
	
	public AuthRequirementsFulfillerExample(AuthRequirementsFulfillerParams params,
			AuthDialogManager authDialogManager,
			AuthWebViewManager webView) {
		
		// params is required because throwIfUIMayNotBeShown() reads it. The web view manager may
		// be null and is checked when used.
		if (params == null) throw new IllegalArgumentException("params");
		
		if (authDialogManager == null) throw new IllegalArgumentException("AuthDialogManager");
	
		m_params = params;

		m_authDialogManager = authDialogManager;
		m_authWebView = webView;
	}

	@Override
	public void onlineAuthStarting() {
		//do nothing		
	}

	
	
	@Override
	public void onlineAuthSucceeded(String messageForUser, String messageForAdmin) {
			//do nothing	
	}

	@Override
	public void onlineAuthFailed(AuthManException exception) {
			//do nothing	
	}
	
	@Override
	/*
	 * Called at the end of the attempt to authenticate regardless of result, cancellation or other ending.
	 */
	public void onlineAuthFinished() {

		if (m_authDialogManager != null) m_authDialogManager.dispose();

	}


	@Override
	/** Returns the credentials for the given requirements, either auto-filled by the application
	 *  or collected from the user through the AuthDialogManager.
	 */ 
	public CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements) throws AuthManException {
		
		TraceTimer t = new TraceTimer("AuthRequirementsFulfillerExample.fulfillAuthRequirements");

		GenericFormsRequirement[] requirements = authRequirements.getRequirements();
		final String cancelButtonText = authRequirements.getCancelButtonText();

		CredentialMap applicationProvidedCredentials;

		try {

			// try for username and password requirements

			applicationProvidedCredentials = getAutoFilledCredentials(requirements);
			
			// The user is prompted unless no requirement must be shown and the auto-filled values
			// are enough to post.
			if (!GenericFormsUtils.doesUserNeedToSeeRequirements(requirements) && GenericFormsUtils.areAutoPostCredentialsReadyToPost (requirements, applicationProvidedCredentials)) {

				// ok no need to prompt the user

				// If there is a button, give it a non null value (its own id) so it counts as pressed.

				GenericFormsRequirement firstActionBtn = GenericFormsUtils.getFirstButton(requirements);
							
				if (firstActionBtn != null) {
					// Sets the button's own id as its value so the button counts as pressed when
					// the form is posted.
					applicationProvidedCredentials.setSingleValue(firstActionBtn.credential.id, firstActionBtn.credential.id);
				}

				// done, return the credentials
				return applicationProvidedCredentials;
			} 
			
			// ensure that requirements collected in this session are readonly

			GenericFormsUtils.setRequirementsWithReadOnlyValues(requirements, applicationProvidedCredentials);
			
			// Checked only after the auto-fill path, so auto-filled credentials are still returned
			// when UI is not allowed.
			throwIfUIMayNotBeShown();

			AuthDialogManager.AuthDialogResponse r = m_authDialogManager.showDialog(new AuthDialogManager.AuthDialogParams(requirements, cancelButtonText) );

			throwOnErrorResponse(r);
			
			// if we get here, the response was a user submit.
			applicationProvidedCredentials = r.getCredentialMap();

		} catch (AuthManException e ) {
			//pass it on
			throw e;

		} catch (Throwable e) {
			
			AuthManException aex  = AuthManException.systemError( e,
					"fulfillAuthRequirements caught unexpected exception: "+e.getClass().getCanonicalName() + " : "+e.getMessage());

			throw aex;
		} finally {
			t.endTimer();
		}

 		return applicationProvidedCredentials;
	}


	private void throwOnErrorResponse(AuthDialogManager.AuthDialogResponse responses) throws AuthManException {
		// what to do with an error will depend on the application however, this will do

		switch (responses.getResponseType()) {
		case USER_SUBMIT: // not error condition! 
			return;
		case USER_CANCEL:
			throw AuthManException.cancelledByUser( "The AuthDialogManager indicated explicit user cancellation");
		case DIALOG_CALLBACK_EXCEPTION:
			throw AuthManException.systemError(responses.getError() , "The AuthDialogManager indicated an internal in the runtime display logic.");
		case TIMEOUT_OCCURRED:
			// A timeout is reported as a user cancellation, not as a system error.
			throw AuthManException.cancelledByUser("The AuthDialogManager indicated the maximum credential show time was exceeded .");
		case DIALOG_CREATION_FAILED:
			throw AuthManException.systemError(responses.getError(), "The AuthDialogManager could not build the UI from the requirements.");
		case APPLICATION_ERROR_OCCURRED:
			throw AuthManException.systemError(responses.getError(), "The AuthDialogManager indicated an internal error.");
		case COULD_NOT_CREATE_ACTIVITY:
			throw AuthManException.systemError(responses.getError(), "The AuthDialogManager indicated the dialog activity could not be raised.");
		default:
			throw AuthManException.systemError( "The AuthDialogManager returned an unknown enum: %s", responses.getResponseType().name());
		}
	}


	public void erasePassword() {
		// nothing to erase in this example
		
	}


	/** Gets the credentials the application can supply without prompting the user.
	 *  This example supplies none.
	 */ 
	protected CredentialMap getAutoFilledCredentials(GenericFormsRequirement[] requirements) {

		CredentialMap appProvidedCredentials = new CredentialMap();
		String value;

		GenericFormsRequirement userNameRequirement = GenericFormsUtils.getFirstUserNameRequirement(requirements);

		if ((userNameRequirement != null) && (userNameRequirement.m_AutoFulfill)) {

			// Always null here, so this method always returns an empty map.
			value = null; // just to show what to change 

			if (value != null) appProvidedCredentials.setSingleValue(userNameRequirement.credential.id, value);

		}

		GenericFormsRequirement passwordRequirement = GenericFormsUtils.getFirstPasswordRequirement(requirements);

		if ((passwordRequirement != null) && (passwordRequirement.m_AutoFulfill) ) {

			value = null; // just to show what to change 

			if (value != null) appProvidedCredentials.setSingleValue(passwordRequirement.credential.id, value);

		}

		return appProvidedCredentials;
	}

	protected void throwIfUIMayNotBeShown() throws AuthManException {
		if (m_params.getAllowUI() == false) {
			throw AuthManException.interactionNotAllowed();
		}
	}


	@Override
	public String fulfillWebViewRequirement(String startUrlString, String postData, String overrideCancelButtonText)
			throws AuthManException {


		if (m_authWebView == null) throw AuthManException.systemError("The WebViewRequirementFulfiller is null so Web View credentials are not supported." );

		AMUrl startUrl = new AMUrl(startUrlString);
		
		Utils.amLog("authenticateUsingWebView starts for URL %s",startUrl.toDebugString());

		// called when the web view reports an SSL error for the server certificate

		AuthWebViewManager.WebViewSslFailureCallback sslFailureHandlerCallback = new AuthWebViewManager.WebViewSslFailureCallback() {

			@Override
			public boolean onReceivedSslError(WebView webViewCaller, SslError sslErrors, X509Certificate cert) {
				// Do not trust a certificate that failed validation.
				return false;
			}
		};


		AuthWebViewManager.WebViewResponse r = m_authWebView.authenticate( sslFailureHandlerCallback, startUrl, postData, overrideCancelButtonText);

		// Checked first because the switch below would throw on a null result.
		if ((r == null) || (r.result == null)) throw AuthManException.systemError("The GenericFormsWebViewCredential returned null or had a null result code." );

		Utils.amLog("authenticateUsingWebView got result %s", r.result);

		AuthManException cex = null;
		switch (r.result) {
		case SUCCESS:
			// callback needs to give us back a string containing the credential to send to the server
			if (r.authData == null) {
				cex = AuthManException.systemError("The returned WebViewCredentialResult had a null authData value." );
			} else {
				return r.authData;
			}
			break;
		case APPLICATION_ERROR_OCCURRED:
			// Assumes r.exception is not null for this result; a null would throw here instead of
			// building the exception.
			cex = AuthManException.systemError(r.exception, "fulfillWebViewRequirement  caught unexpected exception: "+
					r.exception.getClass().getCanonicalName() + " : "+r.exception.getMessage());
			break;
		case CANCELLED:
			cex = AuthManException.cancelledByUser("The WebViewCredentialResult indicated the user explicitly cancelled." );
			break;

		case HTTP_REQUEST_FAILURE:
			cex = AuthManException.protocolError("The WebViewResponseType indicated an HTTP request failure." ); 
			break;
		case SSL_TRUST_FAILURE:
			// An SSL trust failure is reported as a user cancellation.
			cex = AuthManException.cancelledByUser( "The WebViewResponseType indicated SSL trust to a server failed.");
			break;
		case TIMEOUT_OCCURRED:
			cex = AuthManException.cancelledByUser( "The WebViewResponseType indicated the maximum authentication time was exceeded." );
			break;

		case CLIENT_CERTIFICATE_REQUESTED: // not supported
			cex = AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.Other);
			break;

		case JAVA_SCRIPT_CLOSED_WINDOW:
			cex = AuthManException.protocolError("The WebViewResponseType indicated the web view tried to close." ); 
			break;
		default: // catch for unhandled enum values
			Utils.amLog("authenticateUsingWebView was given unhandled result code!");

			cex = AuthManException.systemError("Unhandled WebViewCredentialResultValue enum: "+ r.result.toString());
			break;
		}

		// always give a good diagnostics info to the AM Layer.
		cex.addInfo("WebViewCredentialResult error code was %s", r.result);
		// Logs only whether postData was present, not what it contains.
		cex.addInfo("During webview authentication to '%s' with postData(%s)",startUrl.toDebugString(), postData != null);

		throw cex;
	}




}
