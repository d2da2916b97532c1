package com.pelvaro.auth.ui;

import android.content.Context;

import com.pelvaro.auth.AMUrl;

/**
 * An AuthWebViewManager that uses a WebView activity to authenticate
 */
public class AuthWebView implements AuthWebViewManager {

	private Context mContext;

	public AuthWebView(Context context) {
		if ( context == null ) {
			throw new IllegalArgumentException("Context parameter is null");
		}

		mContext = context;
	}

	/** authenticate - collect the Web View credential required for the request,
	 * using the WebView activity started at the given URL (with optional POST data).
	 * The sslFailureCallback decides whether a server certificate with SSL errors is trusted.
	 * 
	 * @return the response of the web view, or a response holding the exception that occurred
	 */
	@Override
	public WebViewResponse authenticate(WebViewSslFailureCallback sslFailureCallback, AMUrl startUrl, String postData, String cancelButtonText) {

		WebViewResponse response;

		try {
			// Any failure to get or run the activity is wrapped in the response, so this method
			// does not throw.
			AuthWebViewActivity activity = AuthWebViewActivity.getActivity(mContext);
			response = activity.authenticate(sslFailureCallback, startUrl, postData, cancelButtonText);
		} catch ( Exception e ) {
			response =  new WebViewResponse(e);
		}

		return response;
	}

	@Override
	/**
	 * Clear the web view session cookies.
	 */ 
	public void clearWebSessionCookies() {

		// A new handler is made for each call and keeps no state in this class.
		AuthWebViewHandler w = new AuthWebViewHandler();
		w.clearSessionCookies(mContext);

	}

	
}
