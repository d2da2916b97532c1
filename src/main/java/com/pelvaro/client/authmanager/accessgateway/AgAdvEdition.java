/*
 * Logs a mobile client on to an advanced-edition access gateway by walking its web logon pages
 * over HTTPS. authenticate resolves the site path and calls performLogin, which GETs the logon
 * page, reads two logon cookies and five hidden form values, POSTs the credentials and checks
 * which session cookies come back. With all three session cookies, coreLogin follows the
 * session-init, redirect and NUI pages to find the config.xml link. Otherwise the reply is treated
 * as a new-pin or next-tokencode form, and the whole logon may restart in a loop. The hidden
 * values live in shared fields that each POST builder reads, so parsing and resetting them must
 * happen in order.
 */
package com.pelvaro.client.authmanager.accessgateway;

import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAeLoginStringBuilder;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultAdvEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
* Handles authentication against access gateway advanced edition by providing the server
* to which it can login and the algorithm for discovering and completing the logon form.
*
*/
public class AgAdvEdition extends AccessGateway
{
    /**
     * Does nothing for this gateway type; the hidden form values are cleared by the login flow
     * itself through resetAllhiddenVariables.
     */
    @Override
	public void clearSessionState(AgAuthResult authResult)
    {
        //Not used in AGAE
    }
	
	/**
	 * Element id of the anchor on the NUI page whose link coreLogin stores as the config.xml path
	 * on a successful logon.
	 */
	private static final String CONFIG_XML_LINK_ID = "ctl00_webSites_ctl00_ctl00_anchor";
	
	/**
	 * Site path used when no user config path is set; the page names below are appended to
	 * whichever site path is resolved.
	 */
	private static final String DEFAULT_SITE_PATH = "/CitrixLogonPoint/iPhone/";
	private static final String DEFAULT_LOGIN_ASPX = "Login.aspx";
	/**
	 * Unlike the page names above, the session-init and NUI paths are absolute and are requested
	 * as is, not joined to the site path.
	 */
	private static final String SESSION_INIT_ASPX = "/CitrixSessionInit/SessionInit.aspx";
	private static final String NUI_ASPX_PATH = "/CitrixSessionInit/NUI.aspx";
	private static final String DEFAULT_NEW_PIN_ASPX = "RSASecurId_NewUserPin.aspx";
	private static final String DEFAULT_USER_CHOOSESPIN_TYPE_ASPX = "RSASecurId_ChoosePinType.aspx";
	private static final String DEFAULT_NEXT_TOKENCODE_ASPX = "RSASecurId_NextToken.aspx";
	
	private static final String VALUE_ATTRIBUTE = "value";
	
	/**
	 * Hidden form values read from the latest gateway page and sent back with the next POST.
	 * parseHiddenVariablesFromHtml and determineResponseType fill them, and
	 * resetAllhiddenVariables clears them.
	 */
	private String m_ctxMacValue = null;
	private String m_ctxVscValue = null;
	private String m_ctxVs0Value = null;
	private String m_viewStateValue = null;
	private String m_eventValidationValue = null;
	
	/**
	 * Resolves the correct path for HTTPS POSTs and GETs. 
	 * @return the correct and resolved path for any HTTPS requests.
	 * @throws MalformedURLException
	 */
	private String resolveCitrixHomePath() throws MalformedURLException
	{
		//Slightly ugly resolve address - but works
		resolveAddressAndPath();
		// resolveAddressAndPath runs first, so m_userConfigXmlPath is read after it has been
		// resolved.
		String resolvedCitrixHomePath = null;
		
		// No configured path means the default site path; this method never returns null, since
		// both branches assign a value.
		if (m_userConfigXmlPath.equals(""))
		{
			resolvedCitrixHomePath = DEFAULT_SITE_PATH;
		}
		else
		{
			// A trailing slash is added so page names can be appended directly, e.g. "/Logon"
			// becomes "/Logon/" and the login POST goes to "/Logon/Login.aspx".
			resolvedCitrixHomePath = m_userConfigXmlPath;
			if (!resolvedCitrixHomePath.endsWith("/"))
			{
				resolvedCitrixHomePath += "/";
			}
		}
		return resolvedCitrixHomePath;
	}
	
	/**
	 * Stores the input callback and socket factory in inherited fields for the later requests,
	 * builds the basic headers for the stop point, then runs performLogin. Failures are reported
	 * through the returned result's task status rather than thrown, e.g. a malformed address gives
	 * StatusInvalidAddress.
	 */
	@Override
	public AgAuthResult authenticate (HttpClient httpClient, SSLSocketFactory socketFactory, AuthenticationTarget stopPoint, GatewayUserInputCallbackHandler pinTokencodeCallback)
	throws DeliveryServicesException
	{
		final String TAG = "authenticate";
		
		Log.v(TAG, "AGAE entry");
		
		// The callback must be set before performLogin, because the pin and tokencode handlers
		// call it to show dialogs and read user input.
		m_userInputCallback = pinTokencodeCallback;
		
		AgAuthResultAdvEdition authResult = new AgAuthResultAdvEdition();
		this.m_sslSocketFactory = socketFactory;
		
		try
		{
			String resolvedCitrixHomePath = resolveCitrixHomePath();
			if (resolvedCitrixHomePath != null)
			{
				Log.v(TAG,"Citrix home path is " + resolvedCitrixHomePath);
				// Headers are built once per authenticate call and reused by every GET and POST of
				// this logon, including restarted rounds.
				m_basicHeaders = AccessGatewaySupport.getBasicHeaders(stopPoint, this.m_address);
				performLogin(resolvedCitrixHomePath, authResult);
			}
			else
			{
				Log.v(TAG, "Unable to resolve AG address. Address = " + m_address);
				authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
			}
		}
		catch (MalformedURLException e)
		{
			Log.v(TAG, "Caught MalformedURLException - stack follows");
			e.printStackTrace();
			authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
		}
		
		return authResult;
	}
	
	/**
	 * Performs the logon: reads the session cookies and hidden form variables
	 * from the logon page, posts the credentials and handles any follow-up
	 * form, restarting the logon when that form asks for it.
	 */
	private void performLogin(String resolvedCitrixHomePath, AgAuthResultAdvEdition authResult)
	{
		final String TAG = "performLogin";
		boolean bRestartAuthn = false;
		// Each round starts a fresh logon from the logon page. A round repeats only when a
		// follow-up form handler asks for a restart, for example after a new pin was set or a next
		// tokencode was entered.
		do
		{
			bRestartAuthn = false;
			try
			{
				final String[] ACCEPT_HEADERS = {"image/png,image/*"};
				HttpsURLConnection sessionInitConnection = null;
				Log.v(TAG, "Performing HTTPS GET to " + resolvedCitrixHomePath);
				// The first GET sends no cookies; the logon cookies it returns are what the later
				// POSTs carry.
				sessionInitConnection = httpsGet2(resolvedCitrixHomePath, m_basicHeaders, null, ACCEPT_HEADERS);
				int responseCode = sessionInitConnection.getResponseCode();
				Log.v(TAG, "HTTGS GET responsecode=" + responseCode);
				if (200 == responseCode)
				{
					getAdvEditionCookies(sessionInitConnection, authResult);
					// Both logon cookies must be present before the page is parsed; without them
					// the reply is not treated as a logon page and the round fails as an
					// unexpected response.
					if ((null != authResult.getLogonSessionIdCookie()) && (null != authResult.getLogonSessionIndexCookie()))
					{
						//Ready to parse
						Log.v(TAG, "Received session ID cookie && session index cookie. Now parsing hidden variables from HTML");
						// The parser reads the body of the same connection that supplied the
						// cookies, so no second request is made for the form.
						Parser parser = new Parser(sessionInitConnection);
						
						if (parseHiddenVariablesFromHtml(parser))
						{
							Log.v(TAG, "Successfully parsed hidden variables from HTML");
							
							// When m_agAuthMode is 2, the page is scanned again from the start,
							// since the first parse consumed the parser. The auth data then
							// records whether the SECURID_PASSCODE input is present, before the
							// login string is built from it.
							if (2 == m_agAuthMode)
							{
								//If we are using RSA SecurID then we need to determine if the pin
								//is being sent with the passcode.
								parser.reset();
								boolean isUsingSecurIdString = isUsingSecurIdStringForRSA(parser);
								((AgRsaAuthnData) m_authnData).setIsUsingSecurIdString(isUsingSecurIdString);
							}
							
							// The login body combines the five hidden values with the user's
							// credentials, so it depends on parseHiddenVariablesFromHtml having
							// set all five.
							char[] postData = AgAeLoginStringBuilder.buildAgAeLoginString(
									m_ctxMacValue, m_ctxVscValue, m_ctxVs0Value, m_viewStateValue,
									m_eventValidationValue, m_authnData);
							
							String loginPostPath = resolvedCitrixHomePath + DEFAULT_LOGIN_ASPX;
							Log.v(TAG, "HTTPS POST to " + loginPostPath);
							HttpsURLConnection loginPostConnection = httpsPost(loginPostPath,
									postData, m_basicHeaders, authResult.getCookiesForCredentialsPost());
							responseCode = loginPostConnection.getResponseCode();
							Log.v(TAG, "Received response code " + responseCode + " to POST");
							if (HttpsURLConnection.HTTP_OK == responseCode)
							{
								getAdvEditionCookies(loginPostConnection, authResult);
								// All three session cookies together mean the credentials were
								// accepted. Any one missing sends the reply to the form checks,
								// which either restart the logon or set a failure status.
								if ((authResult.getCtxGatewayTicketCookie() != null) && (authResult.getMasterCtxPsKeyCookie() != null) &&
									(authResult.getMasterSessionIdCookie() != null))
								{
									//All session cookies were returned, so the credentials were accepted
									coreLogin(loginPostConnection, authResult);
								}
								else
								{
									//No cookies returned...this sounds like a form...
									Log.v(TAG, "Cookies not returned - this might be a form that we'll start processing");
									// The return value is the only thing that decides whether the
									// do-while runs another round.
									bRestartAuthn = determineAgAeFormType(resolvedCitrixHomePath, loginPostConnection, authResult);
								}
							}
							else
							{
								Log.v(TAG, "POST failed");
								authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
							}
						}
						else
						{
							//Cannot read all hidden variables, something is wrong
							Log.v(TAG, "Unable to read hidden variables");
							authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
						}
					}
					else
					{
						//No key cookies returned - something is fundamentally wrong.
						Log.v(TAG, "Failed to receive required cookies from gateway");
						authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
					}
				}
				else
				{
					//Expected a 200 OK response - didn't get it and cannot continue
					Log.v(TAG, "Received http response of " + responseCode + " when expecting " + HttpsURLConnection.HTTP_OK);
					authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
				}
			}
			catch (MalformedURLException e)
			{
				Log.v(TAG, "Caught MalformedURLException");
				e.printStackTrace();
				authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
			}
			catch (SSLException e) 
			{
				Log.v(TAG, "Caught SSLException");
				e.printStackTrace();
				// A certificate refused by the user reaches this point wrapped as the cause of an
				// SSLException, so it is told apart here to report StatusSSLCertificateRejected
				// instead of a generic SSL failure.
				if (e.getCause() instanceof CertificateRejectedByUserException)
				{
					Log.d(TAG, "Certificate rejected by user");
					authResult.setTaskResult(AsyncTaskStatus.StatusSSLCertificateRejected);
				}
				else
				{
					authResult.setTaskResult(AsyncTaskStatus.StatusSSLException);
				}
			}			
			catch (UnknownHostException e)
			{
				Log.v(TAG, "Caught UnknownHostException");
				e.printStackTrace();
				authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
			}
			catch (IOException e) 
			{
				Log.v(TAG, "Caught IOException");
				e.printStackTrace();
				authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
			}
			catch (ParserException e) 
			{
				Log.v(TAG, "Caught parser exception");
				e.printStackTrace();
				authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
			}
			
			// When no branch set a result and no restart is pending, the round ends as an
			// unexpected response, so the caller never gets a result without a status.
			if (!bRestartAuthn && null == authResult.getTaskResult())
			{
				Log.v(TAG, "Found null task result at exit of function - rectifying");
				authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
			}
		} while (bRestartAuthn);
		
	}
	/**
	 * Returns true if the RSA SecurID form is using the securid string.
	 * 
	 * @param parser
	 *            a parser created with a connection to the login post.
	 * @return true if ctl07$SECURID_PASSCODE is one of the parameter names in the form.
	 */
	private boolean isUsingSecurIdStringForRSA(Parser parser)
			throws ParserException
	{
	    // Scans every input tag and stops at the first whose name matches the passcode field,
	    // ignoring case.
	    boolean bUsingRsaSecurIdString = false;
		final String TAG = "isUsingSecurIdStringForRSA";
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter(
				InputTag.class));
		int numElements = nodeList.size();
		// Expects a parser positioned at the start of the page; performLogin resets it before
		// calling.
		for (int i = 0; (!bUsingRsaSecurIdString) && (i < numElements); i++)
		{
			InputTag currentTag = (InputTag) nodeList.elementAt(i);
			String currentName = currentTag.getAttribute("name");
			if ("ctl07$SECURID_PASSCODE".equalsIgnoreCase(currentName))
			{
				Log.v(TAG, "Detected ctl07$SECURID_PASSCODE");
				bUsingRsaSecurIdString = true;
			}
		}

		return bUsingRsaSecurIdString;
	}
	
	/**
	 * Private method used exclusively for AGAE. After a POST of credentials the user
	 * is sometimes presented with a new pin form, or subsequent tokencode. Handles each
	 * of these processes, allowing the user to input their information.
	 */
	private boolean determineAgAeFormType(String resolvedCitrixHomePath, HttpsURLConnection loginPostConnection, AgAuthResultAdvEdition authResult)
	{
		// Reads the reply to the credentials POST and picks a handler by form type. A true return
		// makes performLogin start a new logon round. Exceptions are turned into task statuses and
		// give false, so they never cause a restart.
		final String TAG = "startAgAeFormProcessing";
		boolean bRestartAuth = false;
		
		try
		{
			int formType = determineResponseType(loginPostConnection);
			//1: new pin form
			if (formType == 1)
			{
				Log.v(TAG, "Response is new pin request");
				// A new pin needs two POSTs in order: the choose-pin-type request first, which
				// refreshes the hidden values, then the new pin itself using those fresh values.
				if (sendChoosePinTypeRequest(resolvedCitrixHomePath, authResult))
				{
					if (handleNewPinRequest(resolvedCitrixHomePath, authResult))
					{
						bRestartAuth = true;
					}
					else
					{
						Log.v(TAG, "Cannot set new pin");
						//Pin could have failed to be accepted because of user cancel in which case
						//we should NOT restart authn as it would cause a loop
						if (authResult.getTaskResult() != AsyncTaskStatus.StatusUserCancelled)
						{
							bRestartAuth = true;
						}
					}
				}
				else
				{
					//Something went wrong here
					Log.v(TAG, "Cannot choose pin type");
					// Failing to choose the pin type ends the logon with StatusAGNewPinRequired
					// rather than a restart.
					authResult.setTaskResult(AsyncTaskStatus.StatusAGNewPinRequired);
				}
				
			}
			//2: next tokencode form
			else if (formType == 2)
			{
				Log.v(TAG, "Response is next tokencode request");
				bRestartAuth = handleNextTokencodeRequest(resolvedCitrixHomePath, authResult);
			}
			else
			{
				Log.v(TAG, "Invalid credentials");
				// Form type 0 means neither a new-pin nor a next-tokencode input was found, so the
				// reply is taken as rejected credentials.
				authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
			}
		}
		catch (ParserException e)
		{
			e.printStackTrace();
			authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
		}
		
		return bRestartAuth;
	}
	
	/**
	 * Method to be called if we believe we have got core cookies from the AG.
	 */
	private void coreLogin(HttpsURLConnection loginPostConnection, AgAuthResultAdvEdition authResult) throws MalformedURLException, IOException
	{
		final String TAG = "coreLogin";
		Log.v(TAG, "Received all required cookies from gateway");
		// The cookie set is read once and sent with all three GETs that follow.
		CookieKeyValuePair[] cookieValues = authResult.getCookies();
		Log.v(TAG, "performing HTTPS GET TO " + SESSION_INIT_ASPX);
		HttpsURLConnection sessionInitGetConnection = httpsGet(SESSION_INIT_ASPX, m_basicHeaders, cookieValues);
		int responseCode = sessionInitGetConnection.getResponseCode();
		
		Log.v(TAG, "Received response code of " + responseCode);
		if (responseCode == HttpsURLConnection.HTTP_OK)
		{
			// Only the redirect target is taken from the session-init HTML. When no redirect is
			// found that GET is skipped, and the redirect's response code is logged but not
			// checked.
			String redirectPath = extractRedirectFromHtml(sessionInitGetConnection);
			Log.v("performLogin", "redirectPath extracted after GET to sessioninit.aspx is:" + redirectPath);
			if (redirectPath != null)
			{
				HttpsURLConnection redirectGetConnection = httpsGet(redirectPath, m_basicHeaders, cookieValues);
				responseCode = redirectGetConnection.getResponseCode();
				Log.v("performLogin", "httpsGet on redirect returned response code " + responseCode);
			}
			
			Log.v(TAG, "Performing HTTPS GET to " + NUI_ASPX_PATH);
			HttpsURLConnection nuiGetConnection = httpsGet(NUI_ASPX_PATH, m_basicHeaders, cookieValues);
			responseCode = nuiGetConnection.getResponseCode();
			Log.v(TAG, "Received response code of " + responseCode + " to GET");
			
			if (HttpsURLConnection.HTTP_OK == responseCode)
			{
				Log.v(TAG, "Extracting link from HTML");
				// Success needs both a 200 from the NUI page and an anchor with the config link
				// id; the link becomes the config.xml path on the result.
				String linkPath = extractLinkFromHtml(nuiGetConnection, CONFIG_XML_LINK_ID);
				if (linkPath != null)
				{
					Log.v(TAG, "Success. config.xml path:" + linkPath);
					authResult.setConfigXmlPath(linkPath);
					authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
				}
				else
				{
					Log.v(TAG, "unable to extract configxml from returned html");
					authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
				}
			}
			else
			{
				Log.v(TAG, "request to nui.aspx returned response code " + responseCode);
				authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
			}
		}
		else
		{
			Log.v(TAG, "get on sessioninit.aspx returned invalid response code " + responseCode);
			authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		}
	}
	
	/**
	 * Private method used exclusively for AGAE. After a POST of credentials the user
	 * is sometimes presented with a new pin form, or subsequent tokencode. This method
	 * determines which should be processed.
	 * @return 1 for a new pin form, 2 for a next tokencode form, 0 otherwise.
	 */
	private int determineResponseType(HttpsURLConnection responseObject) throws ParserException
	{
		final String TAG = "determineResponseType";
		// While scanning for pin and tokencode inputs, this also refreshes any hidden values it
		// passes. The loop stops at the first form-type input, so hidden inputs placed after it
		// are not read and earlier field values stay.
		int formType = 0;
		Parser parser = new Parser(responseObject);
		NodeList nl = parser.extractAllNodesThatMatch(new NodeClassFilter(
				InputTag.class));
		int numElements = nl.size();

		for (int i = 0; (i < numElements) && (formType == 0); i++)
		{
			InputTag currentTag = (InputTag) nl.elementAt(i);
			String currentName = currentTag.getAttribute("name");

			// Any one of the three new-pin input names is enough to classify the page as type 1,
			// whatever its other inputs are.
			if (("ctl07$inputNewPin".equalsIgnoreCase(currentName)) ||
			    ("ctl07$inputNewPinAgain".equalsIgnoreCase(currentName)) ||
			    ("ctl07$radioPinMethod".equalsIgnoreCase(currentName)))
			{
				Log.v(TAG, "Detected new PIN");
				formType = 1;
			}
			else if ("ctl07$inputNextToken".equalsIgnoreCase(currentName))
			{
				Log.v(TAG, "Detected next tokencode");
				formType = 2;
			}
			else if ("_CTXMAC".equalsIgnoreCase(currentName))
			{
				m_ctxMacValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("_CTXVS0".equalsIgnoreCase(currentName))
			{
				m_ctxVs0Value = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("_CTXVSC".equalsIgnoreCase(currentName))
			{
				m_ctxVscValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("__EVENTVALIDATION".equalsIgnoreCase(currentName))
			{
				m_eventValidationValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("__VIEWSTATE".equalsIgnoreCase(currentName))
			{
				m_viewStateValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
		}

		return formType;
	}
	
	/**
	 * After attempting to change the pin, the post target of the form returned indicates whether or not
	 * the change pin request was successful or not.
	 * 
	 * @param responseObject
	 *            connection used for the POST of the new pin
	 * @return true if the pin was successfully changed, and false otherwise.
	 * @throws ParserException
	 */
	private boolean isPinChangedSuccessfullyPage(HttpURLConnection responseObject, AgAuthResultAdvEdition authResult) throws ParserException
	{
		final String TAG = "isPinChangedSuccessfullyPage";
		
		boolean isPinRequestSuccessful = false;
		
		// The hidden values are cleared before parsing, so success requires all five to appear on
		// this page and values from earlier pages cannot count.
		Parser parser = new Parser(responseObject);
		
		resetAllhiddenVariables();
		if (parseHiddenVariablesFromHtml(parser))
		{
			// The parser is rewound because the hidden-value scan consumed it, and the form search
			// has to start again from the top.
			parser.reset();
			NodeList formNodes = parser.parse(new NodeClassFilter(FormTag.class));
			int numFormElements = formNodes.size();
			Log.v(TAG, "Found " + numFormElements + " Forms");
			
			// Exactly one form is expected. The pin counts as changed only if that form's target
			// contains "newsecuridpin" when lowercased, e.g. an action of "/x/NewSecurIdPin.aspx"
			// gives true.
			if (numFormElements == 1)
			{
				FormTag tag = (FormTag) formNodes.elementAt(0);
				String postTarget = getFormPostTarget(tag);
				Log.v(TAG, "postTarget for this form is: " + postTarget);
				if (postTarget.toLowerCase().contains("newsecuridpin"))
				{
					isPinRequestSuccessful = true;
				}
			}
			else
			{
				Log.v(TAG, "Unexpected number of form elements found - aborting");
				authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
			}
		}
		else
		{
			Log.v(TAG, "cannot read all hidden variable - aborting");
			authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
		}
		
		return isPinRequestSuccessful;
	}
	
	/**
	 * Returns the full path to post to on the same host. The form action may be
	 * either a full URL or a path.
	 * @param formTag
	 * @return path to post to on the current host.
	 */
	private String getFormPostTarget(FormTag formTag)
	{
		// A full URL is cut down to its path; an action with no protocol throws
		// MalformedURLException and is kept as given.
		String postTarget = formTag.getAttribute("action");
		
		try
		{
			URL url = new URL(postTarget);
			postTarget = url.getPath();
		}
		catch (MalformedURLException e)
		{
			//do nothing here, both forms of URL (full and absolute)
			//are accepted and valid.
		}
		
		if (postTarget.length() == 0 || postTarget.charAt(0) != '/')
		{
			postTarget = "/" + postTarget;
		}
		return postTarget;
	}
	
	/**
     * Called after a successful pin change. Asks the user for the next tokencode
     * and stores it so that the full authentication can be tried again.
     */
    private boolean getNextTokencodeAfterPinChangedSuccessfully(AgAuthResultAdvEdition authResult)
    {
       final String TAG = "handleNextTokencodeAfterPinChange";
       boolean bRestartAuth = false;
        
       // The dialog result decides the outcome: accepting stores the tokencode and asks for a
       // restart, while declining records StatusUserCancelled and ends the loop.
       if (m_userInputCallback.displayPinChangedSuccessfullyNextTokencodeDialog())
       {
           String nextTokencode = m_userInputCallback.getNextTokencode();
           // The tokencode goes into whichever of the two auth data classes is in use, so the
           // restarted logon sends it with the credentials.
           if (m_authnData instanceof AgRsaAuthnData)
           {
               ((AgRsaAuthnData) m_authnData).setTokenCode(nextTokencode);
           }
           else
           {
               ((AgRsaDomainAuthnData) m_authnData).setTokenCode(nextTokencode);
           }
           Log.v(TAG, "Got next tokencode will restart login process with new tokencode");
           bRestartAuth = true;
       }
       else
       {
           Log.v(TAG, "User cancelled dialog - ending");
           authResult.setTaskResult(AsyncTaskStatus.StatusUserCancelled);
       }
        
       return bRestartAuth;
    }
	
	/**
	 * Posts the hidden form variables to the choose pin type page and reads the
	 * hidden variables of the returned page.
	 * 
	 * @param resolvedCitrixHomePath
	 *            path the choose pin type page is relative to
	 * @return true if all hidden variables could be read from the response
	 * @throws IOException
	 * @throws ParserException
	 */
	private boolean sendChoosePinTypeRequest(String resolvedCitrixHomePath,
			AgAuthResultAdvEdition authResult) throws IOException, ParserException
	{
	    boolean retValue = false;
		final String TAG = "sendChoosePinTypeRequest";
		// The request body is built only from the hidden values of the credentials reply, which
		// determineResponseType refreshed.
		char[] postData = AgAeLoginStringBuilder.buildAgAeChoosePinTypeRequest(m_ctxMacValue, m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue);
		String postPath = resolvedCitrixHomePath + DEFAULT_USER_CHOOSESPIN_TYPE_ASPX;
		Log.v(TAG, "HTTPS POST to " + postPath);
		HttpsURLConnection postRequestConnection = httpsPost(postPath, postData, m_basicHeaders, authResult.getCookiesForCredentialsPost());
		int httpResponseCode = postRequestConnection.getResponseCode();
		if (200 == httpResponseCode)
		{
			Log.v(TAG, "Received 200 OK response code from post of PIN TYPE");
			Parser parser = new Parser(postRequestConnection);
			// Cleared before parsing so that a true result means all five values came from the
			// choose-pin-type reply.
			resetAllhiddenVariables();
			retValue = parseHiddenVariablesFromHtml(parser);
		}
		return retValue;
	}
	
	/**
	 * Clears all five hidden values so the next parse has to find each one again on the page it
	 * reads.
	 */
	void resetAllhiddenVariables()
	{
	    m_ctxMacValue = null;
	    m_ctxVs0Value = null;
	    m_ctxVscValue = null;
	    m_eventValidationValue = null;
	    m_viewStateValue = null;
	}
	
	/**
	 * Updates the RSA pin by reading updates to the pin from the dialog displayed
	 * to the user. Performs one post to the AGAE machine to change the pin.
	 */
	private boolean handleNewPinRequest(String resolvedCitrixHomePath, AgAuthResultAdvEdition authResult) throws MalformedURLException, IOException, ParserException
	{
	    final String TAG = "handleNewPinRequest";
	    boolean bPinSetResult = false;
	    // Declining the new pin dialog records StatusUserCancelled; determineAgAeFormType checks
	    // that status to avoid a restart loop.
	    if (m_userInputCallback.displayNewPinDialog())
	    {
	        char[] newPinPassword = m_userInputCallback.getNewPin();
	        
	        // Sends the new pin with the hidden values refreshed by sendChoosePinTypeRequest.
	        char[] postData = AgAeLoginStringBuilder.buildAgAeNewPinString(m_ctxMacValue, 
	                m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue, newPinPassword);
	        String postPath = resolvedCitrixHomePath + DEFAULT_NEW_PIN_ASPX;
            Log.v(TAG, "HTTPS POST to " + postPath);
            HttpsURLConnection postRequestConnection = httpsPost(postPath, postData, m_basicHeaders, authResult.getCookiesForCredentialsPost());
            
            int httpResponseCode = postRequestConnection.getResponseCode();
            if (HttpsURLConnection.HTTP_OK == httpResponseCode)
            {
                Log.v(TAG, "Received 200 OK response code from post of new PIN - checking to see whether PIN was successfully changed");
                if (isPinChangedSuccessfullyPage(postRequestConnection, authResult))
                {
                    Log.v(TAG, "PIN was successfully changed - now need to get the next tokencode and relogin");
                    bPinSetResult = getNextTokencodeAfterPinChangedSuccessfully(authResult);
                    // Every branch resets the hidden values, so the restarted logon reads them
                    // afresh from the logon page. A true result needs both a changed pin and a
                    // tokencode entered afterwards.
                    resetAllhiddenVariables();
                }
                else
                {
                    Log.v(TAG, "NEW PIN was not accepted - failing and trying again");
                    resetAllhiddenVariables();
                    bPinSetResult = false;
                }
            }
            else
            {
                Log.v(TAG, "NEW PIN was not accepted - failing and trying again. error code = " + httpResponseCode);
                resetAllhiddenVariables();
                bPinSetResult = false;
            }
	    }
	    else
	    {
	        Log.v("handleNewPinRequest", "User cancelled the new PIN dialog");
	        resetAllhiddenVariables();
	        authResult.setTaskResult(AsyncTaskStatus.StatusUserCancelled);
	    }
	    
	    return bPinSetResult;
	}
	
	/**
	 * Restarting is the default: a non-200 reply, missing cookies or a failed coreLogin all lead
	 * to a new logon round. Only a successful coreLogin or a declined dialog ends the loop.
	 */
	private boolean handleNextTokencodeRequest(String resolvedCitrixHomePath, AgAuthResultAdvEdition authResult) throws MalformedURLException, IOException
	{
	    final String TAG = "handleNextTokencodeReqeust";
	    boolean bRestartAuthn = true;
	    Log.v(TAG, "Entry");
	    if (m_userInputCallback.displayNextTokencodeDialog())
	    {
	        String nextTokencodePostPath = resolvedCitrixHomePath + DEFAULT_NEXT_TOKENCODE_ASPX;
	        String nextTokencode = m_userInputCallback.getNextTokencode();
	        Log.v(TAG, "Received user input - posting to " + nextTokencodePostPath);
	        
	        // The tokencode is posted with the hidden values read from the next-tokencode page by
	        // determineResponseType.
	        char[] postData = AgAeLoginStringBuilder.buildAgAeNextTokencodeString(m_ctxMacValue, 
	                m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue,
	                nextTokencode);
	        
	        HttpsURLConnection nextTokencodePostRequestConnection;
	        nextTokencodePostRequestConnection = httpsPost(nextTokencodePostPath, postData, m_basicHeaders, authResult.getCookiesForCredentialsPost());
	        int httpResponseCode = nextTokencodePostRequestConnection.getResponseCode();
	        if (HttpsURLConnection.HTTP_OK == httpResponseCode)
            {
                Log.v(TAG, "POST of new tokencode returned 200 OK response code");
                // Cookies from this reply replace all five on the result before
                // cookiesForLogonRead checks them.
                getAdvEditionCookies(nextTokencodePostRequestConnection, authResult);
	        
                if (authResult.cookiesForLogonRead())
                {
                    Log.v(TAG, "Authentication succeeded after next tokencode request");
                    coreLogin(nextTokencodePostRequestConnection, authResult);
                    if (authResult.getTaskResult() == AsyncTaskStatus.StatusSuccess)
                    {
                        bRestartAuthn = false;
                    }
                    else
                    {
                        bRestartAuthn = true;
                    }
                }
                else
                {
                    Log.v(TAG, "Not all cookies were returned-expecting all cookies by this stage");
                }
            }
            else
            {
                Log.v(TAG, "POST of new tokencode returned invalid response of " + httpResponseCode + " restarting authn");
            }
	    }
	    else
        {
            Log.v("handleNextTokencodeReqeust", "User cancelled the next tokencode dialog");
            // On cancel the status comes from the callback, not a fixed value, and no restart
            // follows.
            authResult.setTaskResult(m_userInputCallback.getAuthTaskResult());
            bRestartAuthn = false;
        }

	    return bRestartAuthn;
	}
	
	/**
	 * Stops as soon as all five values are non-null and returns true; returns false if the page
	 * ends first. The fields are not cleared here, so a value left from an earlier page counts
	 * toward the five unless the caller resets first.
	 */
	private boolean parseHiddenVariablesFromHtml(Parser parser) throws ParserException
	{
		boolean bResult = false;
		
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter (InputTag.class));
		int numElements = nodeList.size();
		for (int i = 0; (!bResult) && (i < numElements); i++)
		{
			InputTag currentTag = (InputTag) nodeList.elementAt(i);
			String currentParamName = currentTag.getAttribute("name");
			
			if ("_CTXMAC".equalsIgnoreCase(currentParamName))
			{
				m_ctxMacValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("_CTXVS0".equalsIgnoreCase(currentParamName))
			{
				m_ctxVs0Value = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("_CTXVSC".equalsIgnoreCase(currentParamName))
			{
				m_ctxVscValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("__EVENTVALIDATION".equalsIgnoreCase(currentParamName))
			{
				m_eventValidationValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			else if ("__VIEWSTATE".equalsIgnoreCase(currentParamName))
			{
				m_viewStateValue = currentTag.getAttribute(VALUE_ATTRIBUTE);
			}
			
			if ((null != m_ctxMacValue) &&
			    (null != m_ctxVs0Value) &&
			    (null != m_ctxVscValue) &&
			    (null != m_eventValidationValue) &&
			    (null != m_viewStateValue))
			{
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * Builds five named pairs, lets HttpHelper.getNamedCookies fill them from this connection's
	 * response, then stores all five on the result. Every call replaces all five, including pairs
	 * for cookies this response did not set.
	 */
	private void getAdvEditionCookies(HttpsURLConnection connection, AgAuthResultAdvEdition authResult)
	{
	    final CookieKeyValuePair LOGON_SESSION_ID = new CookieKeyValuePair(LOGON_SESSION_ID_COOKIE);
	    final CookieKeyValuePair LOGON_SESSION_INDEX = new CookieKeyValuePair(LOGON_SESSION_INDEX_COOKIE);
	    final CookieKeyValuePair MASTER_CTX_PS_KEY = new CookieKeyValuePair(MASTER_CTX_PS_KEY_COOKIE);
	    final CookieKeyValuePair MASTER_SESSION_ID = new CookieKeyValuePair(MASTER_SESSION_ID_COOKIE);
	    final CookieKeyValuePair CTX_GATEWAY_TICKET = new CookieKeyValuePair(CTX_GATEWAY_TICKET_COOKIE);
	    CookieKeyValuePair [] cookies = {LOGON_SESSION_ID, LOGON_SESSION_INDEX,
	                                     MASTER_CTX_PS_KEY, MASTER_SESSION_ID,
	                                     CTX_GATEWAY_TICKET};
	    
	    HttpHelper.getNamedCookies(connection, cookies);
	   
	    authResult.setLogonSessionIdCookie(LOGON_SESSION_ID);
	    authResult.setLogonSessionIndexCookie(LOGON_SESSION_INDEX);
	    authResult.setMasterCtxPsKeyCookie(MASTER_CTX_PS_KEY);
	    authResult.setMasterSessionIdCookie(MASTER_SESSION_ID);
        authResult.setCtxGatewayTicketCookie(CTX_GATEWAY_TICKET);
	}
	
	
	
	/**
	 * Cookie names the gateway sets; getAdvEditionCookies looks up the first five by these names.
	 */
	public static final String CTX_GATEWAY_TICKET_COOKIE = "CtxGwyTicket";
	public static final String LOGON_SESSION_ID_COOKIE = "LOGON_SESSION_ID";
	public static final String LOGON_SESSION_INDEX_COOKIE = "LOGON_SESSION_INDEX";
	public static final String MASTER_CTX_PS_KEY_COOKIE = "MASTER_CTX_PS_KEY";
	public static final String MASTER_SESSION_ID_COOKIE = "MASTER_SESSION_ID";
	public static final String LP_INFO_COOKIE = "LPInfo";
	public static final String LP_NAME_COOKIE = "LPNAME";
	public static final String SAC_CODEBASE_COOKIE = "sacCodebase";
}
