/*
 * Logs in to an access gateway's advanced-edition web logon through a sequence of HTTPS requests
 * and records the outcome in an AgAuthResultAdvEdition. authenticate resolves the site path and
 * hands it to performLogin. performLogin GETs the logon page, reads its cookies and hidden form
 * fields, and POSTs the credentials. A full cookie set leads to coreLogin, which walks the
 * session-init, redirect and NUI pages to extract the config.xml link. Otherwise
 * determineAgAeFormType inspects the returned form for a PIN or tokencode request. The hidden form
 * values are kept in instance fields so that every login-string builder reuses the values parsed
 * from the first page.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAeLoginStringBuilder;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultAdvEdition;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class AgAdvEdition extends AccessGateway
{
	/**
	 * Hidden form values filled by parseHiddenVariablesFromHtml and passed unchanged to every
	 * AgAeLoginStringBuilder call; each stays null until its input tag has been seen.
	 */
	private String m_ctxMacValue = null;
	private String m_ctxVscValue = null;
	private String m_ctxVs0Value = null;
	private String m_viewStateValue = null;
	private String m_eventValidationValue = null;

	/**
	 * Cookie names read from gateway responses by getAdvEditionCookies; the first two must arrive
	 * with the logon page, and the other three must arrive after the credentials POST.
	 */
	public final static String CTX_GATEWAY_TICKET_COOKIE = "CtxGwyTicket";
	private final static String DEFAULT_LOGIN_ASPX = "Login.aspx";
	private final static String DEFAULT_SITE_PATH = "/CitrixLogonPoint/iPhone/";
	private final static String NUI_ASPX_PATH = "/CitrixSessionInit/NUI.aspx";
	public final static String LOGON_SESSION_ID_COOKIE = "LOGON_SESSION_ID";
	public final static String LOGON_SESSION_INDEX_COOKIE = "LOGON_SESSION_INDEX";
	public final static String MASTER_CTX_PS_KEY_COOKIE = "MASTER_CTX_PS_KEY";
	public final static String MASTER_SESSION_ID_COOKIE = "MASTER_SESSION_ID";
	private final static String SESSION_INIT_ASPX = "/CitrixSessionInit/SessionInit.aspx";
	public final static String LP_INFO_COOKIE = "LPInfo";
	public final static String LP_NAME_COOKIE = "LPNAME";
	public final static String SAC_CODEBASE_COOKIE = "sacCodebase";
	
	/**
	 * Element id of the anchor on the NUI page whose link coreLogin returns as the config.xml
	 * path.
	 */
	private final static String CONFIG_XML_LINK_ID = "ctl00_webSites_ctl00_ctl00_anchor";

	@Override
	public void clearSsessionState(AgAuthResult authResult)
	{
	}

	private final static String VALUE_ATTRIBUTE = "value";

	/**
	 * Splits m_address into a host-only address and a site path ending in "/", and returns that
	 * path, or null when no address is set or it cannot be parsed. An address with path /site
	 * leaves m_address as https plus its host and returns /site/. An address with no path at all
	 * keeps m_address and returns the default site path. An address ending in just "/" returns
	 * "/".
	 */
	private String resolveCitrixHomePath() throws MalformedURLException
	{
		String sessionInitUrl = null;

		resolveAddressAndPath();

		if (m_address!=null)
		{
            
			URL url;			
			try
			{
				url = new URL(m_address);
				
				String hostPath = null;
				hostPath = url.getFile();
				
				// URL.getFile returns the path plus any query, so an empty string here means the
				// address had neither.
				if ( hostPath.equals("") )
				{
					// No path provided, use the default path
					sessionInitUrl = DEFAULT_SITE_PATH;
				}
				else
				{
					// Path was provided, set the address so it doesn't include any path
					m_address = "https://" + url.getHost();
					
					// Ensure path ends with a "/"
					if ( ! hostPath.endsWith("/")  )
						hostPath = hostPath + "/";
					
					sessionInitUrl = hostPath;
				}
			} 
		    catch (MalformedURLException e) 
		    {
				Log.v("resolveCitrixHomePath", "Caught MalformedURLException");
				e.printStackTrace();
				sessionInitUrl = null;
			}			
		}
		return sessionInitUrl;
	}
	
	/**
	 * Core function performed by this class. In order, this:
	 * 
	 * 1. Determines the URL of the gateway
	 * 2. Gets the default page, reading the session cookies and the hidden form values
	 * 3. Posts the credentials together with the hidden form values to Login.aspx
	 * 4. GETs SessionInit.aspx, then GETs the redirect extracted from it
	 * 5. GETs NUI.aspx with all cookies and extracts the config.xml link
	 */
	@Override
	public AgAuthResult authenticate(
			SSLSocketFactory sslSocketFactory,
			GatewayUserInputCallbackHandler userInputCallback)
	{
		// Stores the callback and socket factory in inherited fields before any request, since the
		// later GETs and POSTs and the PIN and tokencode dialogs read them from there. A null home
		// path is reported as an invalid address without touching the network.
		String tag = "authenticate";
		Log.v(tag, "AGAE entry");
		this.m_userInputCallback = userInputCallback;
		AgAuthResultAdvEdition agAuthResultAdvEdition = new AgAuthResultAdvEdition();
		
		m_sslSocketFactory = sslSocketFactory;
		
		try
        {
			String citrixHomePath = resolveCitrixHomePath();
			if ( citrixHomePath != null )
			{
				Log.v(tag, "Citrix home path is " + citrixHomePath);
				performLogin(citrixHomePath, agAuthResultAdvEdition);
			}
			else
			{
				Log.v(tag, "Unable to resolve AG address. Address = " + m_address);
				agAuthResultAdvEdition
						.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
			}
		} catch (MalformedURLException e)
        {
			Log.v(tag, "Caught MalformedURLException - stack follows");
	        e.printStackTrace();
	        agAuthResultAdvEdition.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
        }
				
		return agAuthResultAdvEdition;
	}

	/**
	 * Runs the request sequence and always leaves a task result on authResult. Each failed status
	 * check sets StatusUnexpectedResponse, and each exception type maps to its own status. Success
	 * is only set inside coreLogin, and the PIN and tokencode statuses only inside
	 * determineAgAeFormType.
	 */
	private void performLogin(String citrixHomePath,
	        AgAuthResultAdvEdition authResult)
	{
		String tag = "performLogin";
		try
        {
			// GET the default page from the Gateway
			String[] acceptResponseValues = { "image/png,image/*" };
			Log.v(tag, "Performing HTTPS GET to " + citrixHomePath);
			HttpsURLConnection httpsUrlConnection = httpsGet2(citrixHomePath,
			        null, acceptResponseValues);
			int httpResponse = httpsUrlConnection.getResponseCode();
			Log.v(tag, "HTTGS GET responsecode=" + httpResponse);

			if (HttpURLConnection.HTTP_OK == httpResponse)
			{
				// Cookies are read from the response headers before the body is handed to the
				// parser.
				getAdvEditionCookies(httpsUrlConnection, authResult);
				
				// See if we received the session cookies. If so, proceed with creds collection
				if ( authResult.getLogonSessionIdCookie()!=null && authResult.getLogonSessionIndexCookie()!=null )
				{
					Log.v(tag, "Received session ID cookie && session index cookie. Now parsing hidden variables from HTML");
					// The parser reads the page body from this connection; the hidden-field scan
					// must succeed before any POST is built.
					Parser parser = new Parser(httpsUrlConnection);
					boolean couldReadHiddenVariables = parseHiddenVariablesFromHtml(parser);
					if ( couldReadHiddenVariables )
					{
						Log.v(tag, "Successfully parsed hidden variables from HTML");
						boolean usingSecurIdString = false;
						// Auth mode 2 is RSA SecurID
						if ( m_agAuthMode==2 )
						{
							// extractAllNodesThatMatch consumed the parser's input during the
							// hidden-field scan, so it is rewound here to scan the same page again
							// for the SecurID field.
							parser.reset();
							usingSecurIdString = isUsingSecurIdStringForRSA(parser);
							((AgRsaAuthnData)m_authnData).setIsUsingSecurIdString(usingSecurIdString);
						}
						
						// The login string combines the five hidden values with m_authnData. For
						// auth mode 2 it also reflects the SecurID flag set just above, so that
						// flag must be set first.
						char [] loginString = AgAeLoginStringBuilder.buildAgAeLoginString(m_ctxMacValue, m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue, m_authnData);
						String httpsPostUrl = citrixHomePath + DEFAULT_LOGIN_ASPX;
						Log.v(tag, "HTTPS POST to " + httpsPostUrl);
						httpsUrlConnection = httpsPost(httpsPostUrl, loginString, authResult.getCookiesForCredentialsPost());						
						int responseCode = httpsUrlConnection.getResponseCode();
						Log.v(tag, "Received response code " + responseCode + " to POST");
						if ( responseCode==HttpURLConnection.HTTP_OK )
						{
							// If we can read the CtxGwyTicket cookie, then we have success												
							getAdvEditionCookies(httpsUrlConnection, authResult);
							// All three post-login cookies are needed because coreLogin sends
							// authResult's cookies on every later request.
							if ( authResult.getCtxGatewayTicketCookie()!=null && authResult.getMasterCtxPsKeyCookie()!=null && authResult.getMasterSessionIdCookie()!=null )
							{
								coreLogin(httpsUrlConnection, authResult);
							} 
							else
							{
								// Didn't get cookies form credentials post. This might mean that we have another form (eg PIN).
								Log.v(tag, "Cookies not returned - this might be a form that we'll start processing");
								determineAgAeFormType(citrixHomePath,  httpsUrlConnection, authResult);
							}
						} else
						{							
							Log.v(tag, "POST failed");
							authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
						}						
					} else
					{
						Log.v(tag, "Unable to read hidden variables");
						authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
					}
				} else
				{
					Log.v(tag, "Failed to receive required cookies from gateway");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
				}				
			} else
			{
				Log.v(tag, "Received http response of " + httpResponse + " when expecting 200");
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			}
		} catch (MalformedURLException e)
        {
			Log.v(tag, "Caught MalformedURLException");
	        e.printStackTrace();
	        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
        } catch (SSLException e)
        {
        	Log.v(tag, "Caught SSLException");
	        e.printStackTrace();
	        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
        } catch (UnknownHostException e)
        {
        	Log.v(tag, "Caught UnknownHostException");
	        e.printStackTrace();
	        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusInvalidAddress);
        }catch (IOException e)
        {
        	Log.v(tag, "Caught IOException");
	        e.printStackTrace();
	        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusIoException);
        } catch (ParserException e)
        {
        	Log.v(tag, "Caught parser exception");
        	e.printStackTrace();
        	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
        }
		// Guards paths that return without setting a status, so callers never see a null task
		// result.
		if ( authResult.getTaskResult() == null )
		{
			Log.v(tag, "Found null task result at exit of function - rectifying");
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		}
	}
	
	/**
	 * Returns true as soon as any input is named ctl07$SECURID_PASSCODE, compared without case. An
	 * input without a name yields null, which never matches, so unnamed inputs are skipped.
	 */
	private boolean isUsingSecurIdStringForRSA(Parser parser) throws ParserException
	{
		boolean bUsingRsaSecurIdString = false;
		NodeClassFilter inputTagFilter = new NodeClassFilter(InputTag.class);
		NodeList inputTags = parser.extractAllNodesThatMatch(inputTagFilter);
		final int nodeCount = inputTags.size();
		for ( int i=0; (!bUsingRsaSecurIdString) && (i<nodeCount); i++ )
		{
			InputTag inputTag = (InputTag) inputTags.elementAt(i);
			String name = inputTag.getAttribute("name");
			if ( "ctl07$SECURID_PASSCODE".equalsIgnoreCase(name) )
			{
				Log.v("isUsingSecurIdStringForRSA", "Detected ctl07$SECURID_PASSCODE");
				bUsingRsaSecurIdString = true;				
			}			
		}
		return bUsingRsaSecurIdString;
	}
	
	/**
	 * Maps determineResponseType's code to a task result. A code of 1 means a new PIN is required,
	 * 2 means the next tokencode is required, and 0 becomes StatusAuthenticationFailed, because a
	 * form with neither field is taken as a rejected login.
	 */
	private void determineAgAeFormType(String citrixHomePath, HttpsURLConnection httpsUrlConnection, AgAuthResultAdvEdition authResult)
	{
		try
        {
	        int responseType = determineResponseType(httpsUrlConnection);
	        if ( responseType==1 ) // new PIN
	        {
	        	Log.v("startAgAeFormProcessing", "Response is new pin request");
	        	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusNewPinRequired);
	        } else if ( responseType==2 ) // next tokencode
	        {
	        	Log.v("startAgAeFormProcessing", "Response is next tokencode request");
	        	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusNextTokencodeRequired);	        	 
	        } else
	        {
	        	Log.v("startAgAeFormProcessing", "Invalid credentials");
	        	authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusAuthenticationFailed);	        	
	        }
        } catch (ParserException e)
        {
	        e.printStackTrace();
	        authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);	        
        }			
	}
	
	/**
	 * Fetches the post-login pages with one cookie snapshot taken from authResult at entry.
	 * Cookies set by these later responses are therefore not added to later requests. It sets
	 * StatusSuccess only when the NUI page returns 200 and contains the config.xml anchor.
	 */
	private void coreLogin(HttpsURLConnection httpsUrlConnection,
	        AgAuthResultAdvEdition authResult) throws MalformedURLException,
	        IOException
	{
		Log.v("coreLogin", "Received all required cookies from gateway");
		// Do this so the returned cookies from the credentials post will sent in subsequent requests
		CookieKeyValuePair cookies[] = authResult.getCookies();
		Log.v("coreLogin", "performing HTTPS GET TO /CitrixSessionInit/SessionInit.aspx");
		httpsUrlConnection = httpsGet(SESSION_INIT_ASPX, cookies);
		int responseCode = httpsUrlConnection.getResponseCode();
		Log.v("coreLogin", "Received response code of " + responseCode);
		if ( responseCode==HttpURLConnection.HTTP_OK )
		{
			// A null redirect skips the extra GET, and a non-200 redirect response is only logged,
			// so the NUI request is made in both cases.
			String redirectPath = extractRedirectFromHtml(httpsUrlConnection);
			Log.v("performLogin", "redirectPath extracted after GET to sessioninit.aspx is:" + redirectPath);
			if ( redirectPath!=null )
			{
				responseCode = httpsGet(redirectPath, cookies).getResponseCode();
				Log.v("performLogin", "httpsGet on redirect returned response code " + responseCode);
			}			
			Log.v("coreLogin", "Performing HTTPS GET to " + NUI_ASPX_PATH);
			// The NUI request reuses the same snapshot, which already holds the ticket and master
			// session cookies checked by performLogin.
			httpsUrlConnection = httpsGet(NUI_ASPX_PATH, cookies);
			responseCode = httpsUrlConnection.getResponseCode();
			Log.v("coreLogin", "Received response code of " + responseCode + " to GET");
			if ( responseCode == HttpURLConnection.HTTP_OK )						
			{
				Log.v("coreLogin", "Extracting link from HTML");
				String configXmlPath = extractLinkFromHtml(httpsUrlConnection, CONFIG_XML_LINK_ID);
				if (configXmlPath!=null)
				{
					Log.v("coreLogin", "Success. config.xml path:" + configXmlPath);
					authResult.setConfigXmlPath(configXmlPath);
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusSuccess);
				} else
				{
					Log.v("coreLogin", "unable to extract configxml from returned html");
					authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);					
				}								
			} else
			{
				Log.v("coreLogin", "request to nui.aspx returned response code " + responseCode);
				authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
			}
		} else
		{
			Log.v("coreLogin", "get on sessioninit.aspx returned invalid response code " + responseCode);
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUnexpectedResponse);
		}
	}
	
	/**
	 * @return 1 for a new PIN request, 2 for a next tokencode request, 0 otherwise (invalid credentials)
	 */
	private int determineResponseType(HttpsURLConnection httpsUrlConnection) throws ParserException
	{
		// Scans input tags in page order and stops at the first one that decides the type. A page
		// listing ctl07$inputNextToken before ctl07$inputNewPin therefore returns 2. Any of the
		// three PIN-related names returns 1.
		int responseType = 0;
		// The parser reads this connection's body directly, so the response must not have been
		// consumed before this call.
		Parser parser = new Parser(httpsUrlConnection);
		NodeClassFilter inputTagFilter = new NodeClassFilter(InputTag.class);
		NodeList inputTags = parser.extractAllNodesThatMatch(inputTagFilter);
		final int nodeCount = inputTags.size();
		for ( int i=0; (i<nodeCount) && (responseType==0); i++ )
		{
			InputTag inputTag = (InputTag) inputTags.elementAt(i);
			String name = inputTag.getAttribute("name");
			if ( "ctl07$inputNewPin".equalsIgnoreCase(name) || "ctl07$inputNewPinAgain".equalsIgnoreCase(name) || "ctl07$radioPinMethod".equalsIgnoreCase(name) )
			{
				Log.v("determineResponseType", "Detected new PIN");
				responseType = 1;				
			} else if ( "ctl07$inputNextToken".equalsIgnoreCase(name) )
			{
				Log.v("determineResponseType", "Detected next tokencode");
				responseType = 2;
			}
		}
		return responseType;
	}
	
	/**
	 * Shows the new-PIN dialog and, if the user continues, POSTs the new PIN to the login page
	 * using the hidden values from the first page. It returns the POST connection, or null after a
	 * cancel, in which case StatusUserCancelled has been set and the caller must not read a
	 * response.
	 */
	private HttpsURLConnection handleNewPinRequest(String citrixHomePath, AgAuthResultAdvEdition authResult) throws MalformedURLException, IOException
	{
		HttpsURLConnection httpsUrlConnection = null;
		boolean bContinueExecute = m_userInputCallback.displayNewPinDialog();
		if ( bContinueExecute )
		{			
			char [] postValue = m_userInputCallback.getNewPin();					
			char [] loginString = AgAeLoginStringBuilder.buildAgAeNewPinString(m_ctxMacValue, m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue, postValue);
			String httpsPostUrl = citrixHomePath + DEFAULT_LOGIN_ASPX;
			Log.v("handleNewPinRequest", "HTTPS POST to " + httpsPostUrl);
			httpsUrlConnection = httpsPost(httpsPostUrl, loginString,authResult.getCookiesForCredentialsPost());			
		} else
		{
			// User cancelled
			Log.v("handleNewPinRequest", "User cancelled the new PIN dialog");
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);			
		}
		return httpsUrlConnection;
	}
	
	/**
	 * Same flow as handleNewPinRequest but for the next tokencode. The code arrives as a String
	 * rather than a char array and is passed to the tokencode string builder. Null is returned
	 * when the dialog is cancelled.
	 */
	private HttpsURLConnection handleNextTokencodeReqeust(String citrixHomePath, AgAuthResultAdvEdition authResult) throws MalformedURLException, IOException
	{
		HttpsURLConnection httpsUrlConnection = null;
		
		String tag = "handleNextTokencodeReqeust";
		Log.v(tag, "Entry");
		boolean bContinueExecute = m_userInputCallback.displayNextTokencodeDialog();
		if ( bContinueExecute )
		{
			String httpsPostUrl = citrixHomePath + DEFAULT_LOGIN_ASPX;
			String postValue = m_userInputCallback.getNextTokencode();
			Log.v(tag, "Received user input - posting to " + httpsPostUrl);
			char [] loginString = AgAeLoginStringBuilder.buildAgAeNextTokencodeString(m_ctxMacValue, m_ctxVscValue, m_ctxVs0Value, m_viewStateValue, m_eventValidationValue, postValue);
			
			httpsUrlConnection = httpsPost(httpsPostUrl, loginString, authResult.getCookiesForCredentialsPost());
						
		} else
		{
			// User cancelled
			Log.v("handleNextTokencodeReqeust", "User cancelled the next tokencode dialog");			
			authResult.setTaskResult(AgAuthResult.AgAuthTaskResult.StatusUserCancelled);
		}
		return httpsUrlConnection;
	}
	
	/**
	 * Parse the HTML returned by the gateway to obtain the _CTXMAC, _CTXVS0, _CTXVSC, __EVENTVALIDATION and __VIEWSTATE values
	 * @param parser
	 * @return Whether all of these values were successfully parsed
	 * @throws ParserException
	 */
	private boolean parseHiddenVariablesFromHtml(Parser parser) throws ParserException
	{
		boolean bResult = false;
		NodeClassFilter inputTagFilter = new NodeClassFilter(InputTag.class);
		NodeList inputTags = parser.extractAllNodesThatMatch(inputTagFilter);
		final int nodeCount = inputTags.size();
		// The loop stops on the first tag after which all five fields are non-null, and later
		// duplicates are ignored. A field already set by an earlier call also counts toward the
		// five. A later tag with the same name overwrites the value until the loop stops.
		for ( int i=0; (!bResult) && (i<nodeCount); i++ )
		{
			InputTag inputTag = (InputTag) inputTags.elementAt(i);
			String name = inputTag.getAttribute("name");
			if ( "_CTXMAC".equalsIgnoreCase(name) )
			{
				// A matching tag without a value attribute stores null, which keeps the method
				// from reporting success.
				m_ctxMacValue = inputTag.getAttribute(VALUE_ATTRIBUTE);
			} else if ( "_CTXVS0".equalsIgnoreCase(name) )
			{
				m_ctxVs0Value = inputTag.getAttribute(VALUE_ATTRIBUTE);
			} else if ( "_CTXVSC".equalsIgnoreCase(name) )
			{
				m_ctxVscValue = inputTag.getAttribute(VALUE_ATTRIBUTE);
			} else if ( "__EVENTVALIDATION".equalsIgnoreCase(name) ) 
			{
				m_eventValidationValue = inputTag.getAttribute(VALUE_ATTRIBUTE);				
			} else if ( "__VIEWSTATE".equalsIgnoreCase(name) )
			{
				m_viewStateValue = inputTag.getAttribute(VALUE_ATTRIBUTE);
			}
			if ( (m_ctxMacValue!=null) && (m_ctxVs0Value!=null) && (m_ctxVscValue!=null) && (m_eventValidationValue!=null) && (m_viewStateValue!=null) )
			{
				bResult = true;
			}
		}
		return bResult;		
	}

	/**
	 * Fills five named cookie holders from the response and copies each value into authResult by
	 * its fixed index. Every call overwrites all five values on authResult, so the setters and the
	 * array order must change together.
	 */
	private void getAdvEditionCookies(HttpsURLConnection httpsUrlConnection, AgAuthResultAdvEdition authResult)
	{
		CookieKeyValuePair [] cookies = 
		{
			new CookieKeyValuePair(LOGON_SESSION_ID_COOKIE), // 0
			new CookieKeyValuePair(LOGON_SESSION_INDEX_COOKIE), // 1
			new CookieKeyValuePair(MASTER_CTX_PS_KEY_COOKIE), // 2
			new CookieKeyValuePair(MASTER_SESSION_ID_COOKIE), // 3
			new CookieKeyValuePair(CTX_GATEWAY_TICKET_COOKIE), // 4
		};
		getCookies(httpsUrlConnection, cookies);
		authResult.setLogonSessionIdCookie(cookies[0].getValue());
		authResult.setLogonSessionIndexCookie(cookies[1].getValue());
		authResult.setMasterCtxPsKeyCookie(cookies[2].getValue());
		authResult.setMasterSessionIdCookie(cookies[3].getValue());
		authResult.setCtxGatewayTicketCookie(cookies[4].getValue());
	}
		
}
