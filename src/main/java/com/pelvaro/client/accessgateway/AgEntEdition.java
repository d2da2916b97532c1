/*
 * Drives a multi-step HTTPS login against an enterprise access gateway and records the outcome,
 * cookies and config.xml location in an AgAuthResultEntEdition. authenticate resolves the address,
 * then coreAuthenticate posts the login and picks a follow-up from the response code and the
 * NSC_AAAC, NSC_EPAC and NSC_DLGE cookies. The follow-up is coreCommonAuth for the redirect flow,
 * coreCommonAuth81Gateway for an HTML redirect page, or handleAgeeFormInput for prompt-and-answer
 * dialog forms. All of these share the connection settings held in inherited fields, and they
 * report through the result object's task status rather than by throwing. clearSsessionState
 * undoes a session with two cookie-bearing GETs.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.FormTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class AgEntEdition extends AccessGateway {

	public AgEntEdition() {
		super();

	}
	/**
	 * Stores the callback and socket factory in inherited fields before any request, because the
	 * later helpers read them from there. A malformed address stops the flow with
	 * StatusInvalidAddress.
	 */
	@Override
	public AgAuthResult authenticate(SSLSocketFactory sslSocketFactory, GatewayUserInputCallbackHandler cb) {
		Log.v("authenticate", "AGEE entry");

		m_userInputCallback = cb;
		m_sslSocketFactory = sslSocketFactory;
		AgAuthResultEntEdition authResult = new AgAuthResultEntEdition();
		boolean bContinue = true;

		// Must run before coreAuthenticate, since every path below builds results from m_address.
		try {
			resolveAddressAndPath();
		} catch (MalformedURLException e) {
			Log.v("authenticate", "Caught malformed URL exception");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
			bContinue = false;
		}
		
		if(bContinue) {
			coreAuthenticate(authResult);
			if(authResult.getTaskResult() == AgAuthResult.AgAuthTaskResult.StatusSuccess) {
				// Only on success does a non-empty user-configured path replace the config.xml
				// path found during login. It is joined to m_address the same way as the
				// discovered path.
				if(!m_userConfigXmlPath.equals("")){
					authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
					Log.v("authenticate", "User specified config XML path specified, setting path to " + authResult.getConfigXmlPath());
				}
			}
		}
		
		return authResult;
	}

	/* Performs the authentication with the currently configured credentials */
	private void coreAuthenticate(AgAuthResultEntEdition authResult) {
		String tag = "coreAuthenticateWithAuthn";

		// This is the default outcome. It is left in place for any response code other than 302,
		// 200 or 403, and whenever a later helper fails without setting its own status.
		authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		try {
			Log.v(tag, "Performing HTTPS POST to " + AgEntEdition.LOGIN_PATH);
			HttpsURLConnection connection = httpsPost(AgEntEdition.LOGIN_PATH, m_authnData.getHttpLoginString(2), null);
			int httpResponseCode = connection.getResponseCode();
			Log.v(tag, "HTTP operation returned response code " + httpResponseCode);

			// A redirect counts as a login only when NSC_AAAC is present and NSC_EPAC is absent.
			// NSC_EPAC alone marks endpoint analysis, and neither cookie means the credentials
			// were rejected.
			if(302 == httpResponseCode) {
				getEntEditionCookies(connection, authResult);
				if(null == authResult.get_nsc_epac_cookie() && null != authResult.get_nsc_aaac_cookie()) {
					CookieKeyValuePair[] sessionCookie= authResult.getCookies();
					// The cookies just read are passed on so that each request made while
					// following the redirect carries the session.
					coreCommonAuth(connection, authResult, sessionCookie);
				} else if(null != authResult.get_nsc_epac_cookie()) {
					Log.v(tag, "pre-auth endpoint analysis enabled on this host - failing");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusEpaEnabled);
				} else {
					Log.v(tag, "No cookies received from gateway");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusAuthenticationFailed);
				}

			}else if(200 == httpResponseCode) {
				getEntEditionCookies(connection, authResult);
				if(null != authResult.get_nsc_aaac_cookie()) {
					Log.v(tag, "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");
					coreCommonAuth81Gateway(connection, authResult);
				} else if(null != authResult.get_nsc_dlge_cookie()){
					Log.v(tag, "Received nsc_dlge_cookie - need to present user input dialog");
					handleAgeeFormInput(connection, authResult);
				} else {
					Log.v(tag, "Did not receive nsc_aaac cookie from gateway - invalid credentials");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusAuthenticationFailed);
				}
			} else if(403 == httpResponseCode) {
				Log.v(tag, "Received 403 response from gateway with authentication - indicates pre-auth is enabled");
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusPreAuthEnabled);
			}

		} catch (MalformedURLException e) {
			Log.v("coreAuthenticateWithAuthn", "Caught MalformedURLException");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
		} catch (SSLException e) {
			Log.v("coreAuthenticateWithAuthn", "Caught SSLException");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
		} catch (UnknownHostException e) {
			Log.v("coreAuthenticateWithAuthn", "Caught UnknownHostException");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
		} catch (IOException e) {
			Log.v("coreAuthenticateWithAuthn", "Caught IOException");
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
		}
	}

	private final static String EPASKIP_PATH = "/epaskip";

	/*
	 * Handles the dlge form input: each form returned by the gateway is
	 * shown to the user as a prompt and the answer is posted back
	 */
	private void handleAgeeFormInput(HttpsURLConnection connection, AgAuthResultEntEdition authResult) {
		String tag = "handleAgeeFormInput";
		boolean bContinueProcessing = false;
		String postTarget, promptText, userResponse;

		/* Construct list of cookies to re-use for multiple POST requests */
		CookieKeyValuePair[] sessionCookie = authResult.getCookies();

		try {
			do{
				bContinueProcessing = false;
				// Each pass parses whatever connection currently holds, which is the response to
				// the previous POST from the second pass on.
				Parser parser = new Parser(connection);
				NodeFilter formFilter = new NodeClassFilter(FormTag.class);
				NodeFilter divFilter = new NodeClassFilter(Div.class);

				/* Need to track list of components in current page */
				NodeList divElements;
				NodeList formElements;
				divElements = parser.parse(divFilter);
				// Without the reset, the second parse would start where the DIV scan stopped and
				// would find no forms.
				parser.reset();
				formElements = parser.parse(formFilter);
				int formCnt = formElements.size();
				int divCnt = divElements.size();
				Log.v(tag,"Found " + formCnt + " forms and " + divCnt + " DIV elements in web page");

				// A page is treated as a dialog only if it has exactly one form and at least one
				// DIV. Anything else ends the loop with StatusUnexpectedResponse.
				if((formCnt == 1) && (divCnt >= 1)) {
					postTarget = getFormPostTarget((FormTag)formElements.elementAt(0));
					Log.v(tag, "postTarget for this form is: " + postTarget);
					promptText = getFormCaption(divElements);
					Log.v(tag, "Caption for this form is " + promptText);
					// An access-denied caption is never shown to the user. A fixed response is
					// posted, and a 200 reply is expected to carry the next form.
					if(promptText.toLowerCase().contains("access denied")) {
						Log.v(tag, "ACCESS DENIED ERROR RECEIVED - SILENTLY POSTING 12345678");
						char[] postArray = buildPostStringForAgee("12345678");
						connection = httpsPost(postTarget, postArray, sessionCookie);
						int responseCode = connection.getResponseCode();
						if(200 == connection.getResponseCode()) {
							Log.v(tag, "got another form sent in response to cancelling access denied error - as expected");
							bContinueProcessing = true;
							// Inside a do-while, continue jumps to the loop condition, which is
							// true here, so the new response is parsed on the next pass.
							continue;
						} else {
							Log.v(tag, "Received invalid response code of " + responseCode);
							authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
						}
					} else if(m_userInputCallback.displaySingleUserInputDialog(promptText)) {
						Log.v(tag, "Got response from user, preparing to POST");
						userResponse = m_userInputCallback.getSingleLineUserInput();
						char[] postArray = buildPostStringForAgee(userResponse);
						connection = httpsPost(postTarget, postArray, sessionCookie);
						int responseCode = connection.getResponseCode();
						if(200 == responseCode) {
							getEntEditionCookies(connection, authResult);
							// NSC_AAAC on a 200 reply ends the dialog sequence with the
							// HTML-redirect handling. Without it, the body is assumed to hold
							// another form.
							if(null != authResult.get_nsc_aaac_cookie()) {
								Log.v("coreAuthenticateWithAuthn", "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");
								coreCommonAuth81Gateway(connection, authResult);
							} else {
								Log.v(tag, "Server has sent another form to process");
								bContinueProcessing = true;
								continue;
							}
						} else if(302 == responseCode){
							Log.v(tag, "Received 302 response code - looking for cookies");
							getEntEditionCookies(connection, authResult);
							// On a 302 reply, the redirect is followed with the fresh cookie set
							// from authResult, not the set captured before the loop.
							if(null != authResult.get_nsc_aaac_cookie() && null == authResult.get_nsc_epac_cookie()) {
								Log.v(tag, "All cookies detected - moving to final auth");
								coreCommonAuth(connection, authResult, authResult.getCookies());
							} else {
								Log.v(tag, "Received 302 response but no cookies");
								authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
							}
						} else {
							Log.v(tag, "Received invalid response code " + responseCode);
							authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
						}
					} else {
						Log.v(tag, "User cancelled form");
						authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
					}
				} else {
					Log.v(tag, "Unexpected number of form elements found - aborting");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
				}
			} while(bContinueProcessing);
		}catch (ParserException e) {
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
		} catch (IOException e) {
			e.printStackTrace();
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
		}			
	}

	private final static String EE_NFUSE_LOGOUT = "/Citrix/PNAgent/logout.aspx?NFuse_Token=b58df682464f30c85881134ca1d176";
	private final static String EE_VPN_LOGIN = "/vpn/index.html";

	/**
	 * Sends a GET with the current cookies to the logout path and then to the VPN login page.
	 * Response codes are only logged and exceptions are swallowed, so the caller learns nothing
	 * about success.
	 */
	@Override
	public void clearSsessionState(AgAuthResult authResult) {
		String tag = "clearSsessionState";
		Log.v(tag,"Entry");
		CookieKeyValuePair[] cookies = authResult.getCookies();

		try {
			HttpsURLConnection connection =httpsGet(AgEntEdition.EE_NFUSE_LOGOUT, cookies);
			Log.v(tag,"https get to " + AgEntEdition.EE_NFUSE_LOGOUT + " returned response code " + connection.getResponseCode());
			connection = httpsGet(AgEntEdition.EE_VPN_LOGIN, cookies);
			Log.v(tag,"https get of " + AgEntEdition.EE_VPN_LOGIN + " returned response code " + connection.getResponseCode());
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/*
	 * Extracts the posting path from the form's action. Only the path
	 * is kept; the gateway host is assumed to be the same
	 */
	private String getFormPostTarget(FormTag nextForm) {
		String target;

		// The action is reduced to a path so that the request can be sent to the configured
		// gateway host. A relative action such as "cgi/dlge" becomes "/cgi/dlge".
		target = nextForm.getAttribute("action");
		try {
			URL targetUrl = new URL(target);
			target = targetUrl.getPath();
		} catch (MalformedURLException e) {
			/* Not a full URL - keep the action as a path */
		}
		// new URL fails on a bare path, so the action falls through unchanged and gets a leading
		// slash added here if it lacks one.
		if('/' != target.charAt(0)) {
			target = "/" + target;
		}

		return target;
	}

	/*
	 * Called with a NodeList that only includes DIV elements.
	 * Returns the text of the dialogueStr DIV, cleaned up for
	 * use as the prompt
	 */
	private String getFormCaption(NodeList nodes) {
		Div nextDiv;
		String caption = null;

		// Every DIV is scanned, so the last DIV with id dialogueStr wins. If there is no such DIV,
		// null is returned.
		int cnt = nodes.size();
		for(int index = 0; index < cnt; index++) {
			nextDiv = (Div) nodes.elementAt(index);
			if("dialogueStr".equals(nextDiv.getAttribute("id"))) {
				caption = nextDiv.getStringText();
				/* If returned string still has line seperators (newlines) strip them off */
				caption = caption.replaceAll("\n", "");
				caption = caption.replaceAll("\r", "");
				caption = caption.trim();
				// For example, the text "Enter passcode:\r\n" loses its line breaks and trailing
				// colon and gains a period, giving "Enter passcode.".
				if(caption.endsWith(":")) {
					caption = caption.substring(0, caption.length() -1);
				}
				if(false == caption.endsWith(".")) {
					caption += ".";
				}
			}
		}

		return caption;
	}

	/**
	 * Produces a single form field, URL-encoded as UTF-8. For example, the token "a b&c" becomes
	 * "response=a+b%26c".
	 */
	private char[] buildPostStringForAgee(String token) throws UnsupportedEncodingException {
		String token_name = "response";
		String postString;

		postString = token_name + "=";
		postString += URLEncoder.encode(token, "UTF-8");
		return postString.toCharArray();
	}

	/*
	 * Handles the next steps in authentication when doing 8.1 gateway auth
	 */
	private void coreCommonAuth81Gateway(HttpsURLConnection connection, AgAuthResult authResult) {
		// The config.xml location is taken from the HTML body rather than from a header. It is
		// made absolute by prefixing m_address.
		String configXmlPath =  extractRedirectFromHtml(connection);

		if(null != configXmlPath) {
			Log.v("coreCommonAuth81GatewayWithAuthentication","Authentication successful: config.xml path:" +configXmlPath);
			authResult.setConfigXmlPath(m_address + configXmlPath);
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);

		} else {
			Log.v("coreCommonAuth81GatewayWithAuthentication","Failed to extract config.xml from HTML"); 
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusConfigXmlPathNotDetermined);
		}
	}

	/**
	 * These are the cookie names read from gateway responses. The NSC_EPAC and NSC_DLGE values
	 * steer which branch the login flow takes.
	 */
	public final static String NSC_AAAC_COOKIE = "NSC_AAAC";
	public final static String NSC_DLGE_COOKIE = "NSC_DLGE";
	public final static String NSC_EPAC_COOKIE = "NSC_EPAC";

	private void getEntEditionCookies(HttpsURLConnection connection, AgAuthResultEntEdition authResult) {
		// The array positions are fixed. Index 0 is NSC_AAAC, index 1 is NSC_EPAC and index 2 is
		// NSC_DLGE, and the setters below rely on this order.
		CookieKeyValuePair[] cookies = new CookieKeyValuePair[3];

		cookies[0] = new CookieKeyValuePair(AgEntEdition.NSC_AAAC_COOKIE);
		cookies[1] = new CookieKeyValuePair(AgEntEdition.NSC_EPAC_COOKIE);
		cookies[2] = new CookieKeyValuePair(AgEntEdition.NSC_DLGE_COOKIE);
		getCookies(connection, cookies);

		authResult.set_nsc_aaac_cookie(cookies[0].getValue());
		authResult.set_nsc_epac_cookie(cookies[1].getValue());
		authResult.set_nsc_dlge_cookie(cookies[2].getValue());

	}

	private final static String LOGIN_PATH = "/cgi/login";
	/* Performs the common auth steps after the login redirect */	
	private void coreCommonAuth(HttpsURLConnection connection,	AgAuthResultEntEdition authResult, CookieKeyValuePair[] sessionCookie) throws MalformedURLException, IOException {
		int httpResponseCode;
		String postEpaLocation = "/vpns/postepa.html";
		boolean bPostAuthEpa = false;
		String tag = "coreCommonAuthn";

		// The Location header of the login redirect decides whether a post-authentication endpoint
		// analysis step has to be skipped before config.xml can be reached.
		String redirectLocation = connection.getHeaderField("location");
		Log.v(tag,"redirectLocation = " + redirectLocation + " performing GET on this URL");

		if(null != redirectLocation) {
			// The match is exact, apart from case. A redirect to any other path is still followed,
			// and is handled as the case without analysis.
			if(postEpaLocation.equalsIgnoreCase(redirectLocation)){
				Log.v(tag, "Post EPA scans are enabled");
				bPostAuthEpa = true;
			} else if("/cgi/setclient?wica".equalsIgnoreCase(redirectLocation)) {
				Log.v(tag, "POST EPA scans are not enabled");
			} else {
				Log.v(tag, "received unexpected redirect URL of " + redirectLocation + " attempting to continue");
			}

			// Only a 200 reply lets the flow continue. The code is checked before the body is
			// parsed, either here or after the skip step.
			HttpsURLConnection connection1 = httpsGet(redirectLocation, sessionCookie);
			httpResponseCode = connection1.getResponseCode();
			Log.v(tag,"GET on " + redirectLocation + " returned HTTP response code " + httpResponseCode);
			if(httpResponseCode == 200) {
				if(bPostAuthEpa) {
					Log.v(tag, "performing POST to " + AgEntEdition.EPASKIP_PATH);
					// The skip request has an empty body and carries only the session cookies. The
					// gateway is expected to reply with a redirect to the page that names
					// config.xml.
					HttpsURLConnection connection2 = httpsPost(AgEntEdition.EPASKIP_PATH, null, sessionCookie);
					httpResponseCode = connection2.getResponseCode();
					Log.v(tag, "POST to " + AgEntEdition.EPASKIP_PATH + " returned response code " + httpResponseCode);
					if(httpResponseCode == 302) {
						redirectLocation = connection2.getHeaderField("location");
						if(null != redirectLocation) {
							Log.v(tag, "Performing GET on " + redirectLocation);
							HttpsURLConnection connection3 = httpsGet(redirectLocation, sessionCookie);
							httpResponseCode = connection3.getResponseCode();
							Log.v(tag, "GET returned response code " + httpResponseCode);
							if(httpResponseCode == 200) {
								String configXmlPath =  extractRedirectFromHtml(connection3);
								if(null != configXmlPath) {
									Log.v(tag,"Authentication successful: config.xml path:" +configXmlPath);
									authResult.setConfigXmlPath(m_address + configXmlPath);
									authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
								} else {
									Log.v(tag,"Failed to extract config.xml from HTML"); 
								}
							} else {
								Log.v(tag, "Received unexpected response code of " + httpResponseCode);
							}
						} else {
							Log.v(tag, "Could not extract redirect location from 302 response");
						}
					} else {
						Log.v(tag, "https post to  " + AgEntEdition.EPASKIP_PATH + " returned unexpected response");
					}
				} else {
					/* No post EPA scan - normal processing */	
					String configXmlPath =  extractRedirectFromHtml(connection1);
					if(null != configXmlPath) {
						Log.v(tag,"Authentication successful. Config.xml path is:" + configXmlPath) ;
						authResult.setConfigXmlPath(m_address + configXmlPath);
						authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
					} else {
						Log.v(tag,"Config.xml path not parsed out - error");
					}
				}
			} else {
				Log.v(tag, "Received unexpected response code");
			}
		} else {
			Log.v(tag, "Failed to get redirect location from response");
		}
	}
}
