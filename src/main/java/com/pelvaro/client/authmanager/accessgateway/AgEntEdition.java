/*
 * Authenticates a client against an enterprise access gateway over HTTPS and later logs that
 * session out. authenticate stores the client, socket factory and callback in fields and resolves
 * the gateway address. coreAuthenticate then fetches the VPN login page and posts the credentials.
 * Redirect replies go through handleAGEE302Response, challenge pages through handleAgeeFormInput,
 * and the post-login redirect through coreCommonAuth, which picks the URL rewrite mode and may
 * hand over to setClientForFullVPN. Each step records its outcome as an AsyncTaskStatus on a
 * shared AgAuthResultEntEdition that also gathers the gateway cookies, and clearSessionState
 * relies on the address, headers and client left by an earlier authenticate call.
 */
package com.pelvaro.client.authmanager.accessgateway;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpCtxSSLHelper;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpCtxSSLHelper.IHttpRequestFactory;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.smartcard.ui.SmartcardCertificateSelector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Gateway-specific flow on top of AccessGateway; its methods read the inherited fields m_address,
 * m_basicHeaders, m_userInputCallback and m_authnData, which authenticate fills before any request
 * is made.
 */
public class AgEntEdition extends AccessGateway
{
    /**
     * Client passed to the latest authenticate call. Handlers use it for follow-up requests, and
     * clearSessionState checks it for null to choose between the HttpClient logout path and the
     * connection-based one.
     */
    HttpClient m_httpClient = null;

    /** Authentication endpoint. */
    private static final String LOGIN_PATH = "/cgi/login";

    /** EPA Skip. */
    private static final String EPASKIP_PATH = "/epaskip";

    /**
     * Post target for a challenge page that has DIV elements but no FORM tag; it is also the
     * starting target before any form is parsed.
     */
    private static final String Agee10HardwiredPath = "/cgi/dlge";

    /**
     * Requested second during logout, after the EE_NFUSE_LOGOUT page.
     */
    private static final String EE_VPN_LOGOUT = "/cgi/logout";
    /**
     * Requested first in clearSessionState; the query string is sent exactly as written.
     */
    private static final String EE_NFUSE_LOGOUT = "/Citrix/PNAgent/logout.aspx?NFuse_Token=b58df682464f30c85881134ca1d176";
    /**
     * Path of the first GET in coreAuthenticate, whose status code picks the redirect,
     * credential-post or license-exceeded branch.
     */
    private static final String EE_VPN_LOGIN = "/vpn/index.html";

    /**
     * Non-standard status that coreAuthenticate and setClientForFullVPN both map to
     * StatusAGLicenseExceeded.
     */
    private static final int LICENSE_EXCEEDED_HTTP_CODE = 480;

    /**
     * Cookie returned by the AG after a successful authentication.
     */
    public static final String NSC_AAAC_COOKIE = "NSC_AAAC";

    public static final String NSC_NAME_COOKIE = "NSC_NAME";

    /**
     * If EPA detected on the endpoint.
     */
    public static final String NSC_EPAC_COOKIE = "NSC_EPAC";

    /**
     * If client certificate is required on the server side.
     */
    public static final String NSC_CERT_COOKIE = "NSC_CERT";

    /**
     * After a 302, handleAGEE302Response checks this cookie before any other and reports
     * StatusAGAuthenticationFailed; its value is only logged.
     */
    public static final String NSC_VPNERROR_COOKIE = "NSC_VPNERR";


    /**
     * Seen on a 200 reply to the credential POST; it routes the flow to handleAgeeFormInput so the
     * gateway's challenge can be shown to the user.
     */
    public static final String NSC_DLGE_COOKIE = "NSC_DLGE";


    /** {@inheritDoc} */
    @Override
    public AgAuthResult authenticate(HttpClient httpClient,
    		                         SSLSocketFactory socketFactory,
                                     AuthenticationTarget stopPoint,
                                     GatewayUserInputCallbackHandler pinTokencodeCallback)
    		throws DeliveryServicesException
    {
    	// Delegates to the overload below, passing the shared default request factory from
    	// HttpCtxSSLHelper; all the work happens there.
    	return authenticate(HttpCtxSSLHelper.s_defaultRequestFactory, //Default session reuse policy
    						httpClient,
    						socketFactory,
		                    stopPoint,
		                    pinTokencodeCallback);
    }

    /**
     * Entry point that lets callers supply the request factory. The callback, socket factory and
     * client go into fields because the nested handlers and clearSessionState read them from there
     * rather than from parameters.
     */
    public AgAuthResult authenticate( IHttpRequestFactory httpRequestFactory,
					                  HttpClient httpClient,
					                  SSLSocketFactory socketFactory,
					                  AuthenticationTarget stopPoint,
					                  GatewayUserInputCallbackHandler pinTokencodeCallback)
    		throws DeliveryServicesException
    {
        AgAuthResultEntEdition authResult = null;
        String tag = "authenticate";
        Log.d(tag, "AGEE entry auth mode is " + getAuthModeAsString());

        // Handlers read m_userInputCallback; if it is null, any challenge page ends with
        // StatusErrorSilentAuthFailed instead of a prompt.
        m_userInputCallback = pinTokencodeCallback;
        m_sslSocketFactory = socketFactory;

        m_httpClient = httpClient;

        try
        {
        	// Sets m_address and m_userConfigXmlPath
        	resolveAddressAndPath();

        	// These headers are copied into every request of this flow and reused by
        	// clearSessionState, so they must exist before coreAuthenticate runs.
        	m_basicHeaders = AccessGatewaySupport.getBasicHeaders(stopPoint, m_address);
        	// coreAuthenticate always returns a result object, so getTaskResult below is safe to
        	// call once this line completes.
        	authResult = coreAuthenticate(httpRequestFactory, httpClient, new URL(m_address), this.m_authnData, stopPoint);
            // Post-processing runs only on success; any other status set by the handlers is
            // returned unchanged.
            if(authResult.getTaskResult() == AsyncTaskStatus.StatusSuccess)
            {
    			// A configured user path replaces whatever path the gateway's redirect produced;
    			// with no user path, the gateway's value stays. For example, a user path of
    			// /app/config.xml yields m_address followed by /app/config.xml.
    			if (stopPoint == AuthenticationTarget.GetConfigXml
    				&& !m_userConfigXmlPath.equals(""))
    			{
    				// This is necessary because, after authentication,
    				// we ignore the result of following the instructions
    				// returned by the gateway and just add the user specified /citrix/app/config.xml
    	            authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
    	            Log.d(tag, "User specified config XML path specified, setting path to " + authResult.getConfigXmlPath());
    			}
    			else if(stopPoint == AuthenticationTarget.GetCookiesAndUrlRewriteMode)
    			{
                    Log.d(tag, "Successfully obtained cookies and set rewrite mode");
                    // The rewriter needs the gateway URL. A MalformedURLException here lands in
                    // the catch below and turns the success into StatusInvalidAddress.
                    authResult.getUrlRewriter().setGatewayAddress(new URL(m_address));
    			}
    			else if(stopPoint == AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode)
    			{
    			    Log.d(tag, "We were looking for config XML or just the cookies and URL rewrite mode");

    				// Combines the two branches above: the user path is applied when one is set,
    				// and the rewriter's gateway address is set in every case.
    				if (!m_userConfigXmlPath.equals(""))
                    {
                        // This is necessary because, after authentication,
                        // we ignore the result of following the instructions
                        // returned by the gateway and just add the user specified /citrix/app/config.xml
                        authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
                        Log.d(tag, "We have got user specified config XML path specified, setting path to " + authResult.getConfigXmlPath());
                    }

                    Log.d(tag, "Successfully obtained cookies and set rewrite mode");
                    authResult.getUrlRewriter().setGatewayAddress(new URL(m_address));
    			}
            }

        }
        catch (MalformedURLException e)
        {
            Log.d(tag, "Caught malformed URL exception");
            e.printStackTrace();
            // The address may fail to parse before any result was created
            if (authResult == null)
                authResult = new AgAuthResultEntEdition();
            // Any status already on the result, including success, is replaced.
            authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
        }

        return authResult;
    }


    /**
     * Performs the first round-trip: GET the VPN login page, then either treat a 302 as a redirect
     * or post the login string to LOGIN_PATH and read the reply. The result starts as
     * StatusAGUnexpectedResponse, so any status code not handled below keeps that value. URL, SSL,
     * host, I/O and URI failures become task statuses; DeliveryServicesException is declared and
     * passes through.
     */
    private AgAuthResultEntEdition coreAuthenticate(IHttpRequestFactory httpRequestFactory,
                 								  HttpClient httpClient,
                                                  URL address,
                                                  AgAuthnData authnData,
                                                  AuthenticationTarget stopPoint) throws DeliveryServicesException
    {
        AgAuthResultEntEdition authResult = new AgAuthResultEntEdition();
        authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);

        String tag = "coreAuthenticateWithAuthn";
        HttpResponse httpResult = null;

        try
        {
        	// The login URL uses only the scheme, host and port of address, so any path in address
        	// is dropped.
        	httpResult = HttpCtxSSLHelper.httpsGet(httpRequestFactory,
							        				httpClient,
							                        new URL( address.getProtocol(), address.getHost(),
							                                 address.getPort(), EE_VPN_LOGIN ),
							                        this.m_basicHeaders,
							                        null);

        	// Cookies from this first reply are kept so they can be sent with the credential POST.
        	ArrayList<CookieKeyValuePair> incomingCookies = HttpCtxSSLHelper.getAllCookiesFromHeaders(httpResult.getHeaders("Set-Cookie"));
        	int httpResponseCode = httpResult.getStatusLine().getStatusCode();
        	// When a smartcard selector is attached to the client, its PIN and certificate data
        	// are cached right after the first request; clearSessionState later clears that cache.
        	SmartcardCertificateSelector SCCertSelector =
					 (SmartcardCertificateSelector)HttpClientHelper.GetSmartcardCertificateSelector(httpClient);

        	if(SCCertSelector != null)
        		SCCertSelector.cachePINAndCertificateData();
            // A 302 that carries NSC_CERT means a client certificate was involved. Rewriting the
            // code to 200 sends the flow into the credential POST instead of the redirect handler.
            if(HttpURLConnection.HTTP_MOVED_TEMP == httpResponseCode)
            {
                authResult.addCookies(incomingCookies);
                if(authResult.get_NSC_CERT_Cookie() != null)
                {
                	httpResponseCode = HttpURLConnection.HTTP_OK;
                }
            }
            else if (LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
            {
                Log.w(tag, "Number of license in AG has been exceeded");
                authResult.setTaskResult(AsyncTaskStatus.StatusAGLicenseExceeded);
            }

            // Tests the possibly rewritten code. A plain 302 goes to the redirect handler with
            // m_httpClient, the same client that authenticate stored.
            if(HttpURLConnection.HTTP_MOVED_TEMP == httpResponseCode)
			{
			    handleAGEE302Response(httpRequestFactory, m_httpClient, address, m_authnData, authResult,
			        		httpResult, stopPoint);
			}
            else if (HttpURLConnection.HTTP_OK == httpResponseCode)
            {
                // Releases the first response before the next request so the client's connection
                // can be reused. Nulling the reference keeps the finally block from touching it
                // again.
                consumeContent(httpResult);
                httpResult = null;

                // Copies the shared base headers so that adding Content-Type does not change
                // m_basicHeaders.
                ArrayList<BasicNameValuePair> postHeaders = new ArrayList<BasicNameValuePair>(m_basicHeaders);
                postHeaders.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));

                // Posts the form-encoded login string from the authentication data, along with the
                // cookies from the first GET; the argument 2 is passed to getHttpLoginString as
                // written.
                httpResult = HttpCtxSSLHelper.httpsPost(httpRequestFactory,
                									httpClient,
                									new URL( address + LOGIN_PATH ),
                									postHeaders,
                									incomingCookies,
                									new String(authnData.getHttpLoginString( 2 )));

                httpResponseCode = httpResult.getStatusLine().getStatusCode();

                Log.d(tag, "HTTP operation returned response code " + httpResponseCode);
                // A 302 here is the usual post-login redirect and goes through the same handler as
                // a 302 on the first request.
                if (HttpURLConnection.HTTP_MOVED_TEMP == httpResponseCode)
                {
                	handleAGEE302Response(httpRequestFactory, m_httpClient, address, m_authnData, authResult,
                    		httpResult, stopPoint);
                }
                else if (HttpURLConnection.HTTP_OK == httpResponseCode)
                {
                    // On 200 the added cookies decide the outcome: NSC_AAAC means authenticated
                    // with the next step in the page body, NSC_DLGE means a challenge form, and
                    // neither means rejected credentials.
                    ArrayList<CookieKeyValuePair> cookies = HttpCtxSSLHelper.getAllCookiesFromHeaders(httpResult.getHeaders("Set-Cookie"));
                    authResult.addCookies(cookies);

                    if (authResult.getCookie(NSC_AAAC_COOKIE) != null)
                    {
                        Log.d(tag, "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");
                        // 8.1 gateway
                        // TODD: convert resulting html in httpResult to be XML compatible
                        coreCommonAuth81Gateway(httpResult, authResult);
                    }
                    else if(authResult.getCookie(NSC_DLGE_COOKIE) != null)
                    {
                        Log.d(tag, "Received nsc_dlge_cookie - need to present user input dialog");
                        // The page body is read before the response is released, because
                        // handleAgeeFormInput parses HTML text rather than the response.
                        String htmlContent = "";
                        if(httpResult.getEntity() != null)
                        {
                            InputStream is = httpResult.getEntity().getContent();
                            htmlContent = CtxIoUtils.toString(is);
                        }

                        consumeContent(httpResult);
                        httpResult = null;

                        handleAgeeFormInput(httpRequestFactory, httpClient, address, htmlContent, authResult, authnData,
                                stopPoint);
                    }
                    else
                    {
                        // Invalid credentials
                        Log.d(tag, "Did not receive nsc_aaac cookie from gateway - invalid credentials");
                        authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
                    }
                }
                else if (HttpURLConnection.HTTP_FORBIDDEN == httpResponseCode)
                {
                    Log.d(tag, "Received 403 response from gateway with authentication - indicates pre-auth is enabled");
                    authResult.setTaskResult(AsyncTaskStatus.StatusAGPreAuthEnabled);
                }
                else if (HttpURLConnection.HTTP_INTERNAL_ERROR == httpResponseCode)
                {
                    Log.d(tag, "Received 500 response - indicates likely incorrectly configured NetScaler");
                    authResult.setTaskResult(AsyncTaskStatus.StatusErrorInternalServerError);
                }
            }
        }
        catch (MalformedURLException e)
        {
            Log.d(tag, "Caught MalformedURLException");
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
        }
        catch (SSLException e)
		{
        	Log.d(tag, "Caught SSLException");
            e.printStackTrace();
            // A certificate the user declined arrives as the cause of the SSLException and gets
            // its own status, separate from other TLS failures.
            if(e.getCause() instanceof CertificateRejectedByUserException)
    		{
                Log.d(tag, "Certificate rejected by user");
                authResult.setTaskResult(AsyncTaskStatus.StatusSSLCertificateRejected);
    		}
            else
            	authResult.setTaskResult(AsyncTaskStatus.StatusSSLException);
		}
        catch (UnknownHostException e)
        {
            Log.d(tag, "Caught UnknownHostException");
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
        }
        catch (IOException e)
        {
        	Log.d(tag, "Caught IOException");
		    e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
        }
        catch (URISyntaxException e)
        {
        	Log.d(tag, "Caught URISyntaxException");
		    e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
        }
        finally
        {
        	// Runs on every exit, including after the nested handlers return, and does nothing
        	// when httpResult was already set to null.
        	consumeContent(httpResult);
        }

        return authResult;
    }

    /**
     * Interprets a 302 by its cookies in a fixed priority (VPN error, then endpoint analysis, then
     * NSC_AAAC, then NSC_CERT); the first one present decides. Only NSC_AAAC continues, to
     * coreCommonAuth with the Location header. With none of them, an https Location whose text
     * does not contain the current host restarts coreAuthenticate at that URL, and anything else
     * is an authentication failure.
     */
    private void handleAGEE302Response( IHttpRequestFactory httpRequestFactory,
        							  HttpClient httpClient,
                                      URL address,
                                      AgAuthnData authnData,
                                      AgAuthResultEntEdition authResult,
                                      HttpResponse httpResponse,
                                      AuthenticationTarget stopPoint) throws DeliveryServicesException
	{
        // Headers are read first and the body is then released, since no later step needs it.
        ArrayList<CookieKeyValuePair> incomingCookies = HttpCtxSSLHelper.getAllCookiesFromHeaders(httpResponse.getHeaders("Set-Cookie"));
        Header redirectLocationHeader = httpResponse.getFirstHeader("location");
	    consumeContent(httpResponse);

        authResult.addCookies( incomingCookies );

        if (authResult.getCookie(NSC_VPNERROR_COOKIE) != null)
        {
            Log.e("coreAuthenticateWithAuthn", "Got NSC_VPNERROR_COOKIE : " + authResult.getCookie(NSC_VPNERROR_COOKIE).getValue());
            authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
        }
        else if (authResult.getCookie(NSC_EPAC_COOKIE)!=null)
        {
            Log.e("coreAuthenticateWithAuthn", "pre-auth endpoint analysis enabled on this host - failing");
            authResult.setTaskResult(AsyncTaskStatus.StatusEpaEnabled);
        }
        else if (authResult.getCookie(NSC_AAAC_COOKIE) != null)
        {
            coreCommonAuth(httpRequestFactory, httpClient, address, redirectLocationHeader, authResult, authnData, stopPoint);
        }
        else if (authResult.getCookie(NSC_CERT_COOKIE) != null)
        {
	        Log.d("coreAuthenticateWithAuthn", "User certificate + Domain Auth configured on AG");
	        authResult.setTaskResult(AsyncTaskStatus.StatusAGClientCertAndDomainAuthConfigured);
        }
        else
        {
            Log.d("coreAuthenticateWithAuthn", "No cookies received from gateway");
	        String redirectLocation = null;
	        if (redirectLocationHeader != null)
	        {
	        	redirectLocation = redirectLocationHeader.getValue();
	        	Log.d("coreAuthenticateWithAuthn", redirectLocation);
	        }
	        // Example: an https Location without the current host name in its text starts over
	        // there, while one containing it, a non-https one or a missing one ends in
	        // StatusAGAuthenticationFailed.
	        if (redirectLocation != null &&
					redirectLocation.startsWith("https://") &&
					!redirectLocation.contains(address.getHost()))
		    {
		        try
				{
		            // The restart begins again from the first GET against the new host, with the
		            // same client, factory and stop point.
		            coreAuthenticate(httpRequestFactory, httpClient, getSecureURL(redirectLocation), authnData, stopPoint);
				}
		        catch (MalformedURLException e)
				{
		        	authResult.setTaskResult(AsyncTaskStatus.StatusMalformedUrlException);
				}
		    }
        	else
        	{
        		authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);

        	}
        }
	}

    /**
     * Handles the gateway's challenge pages in a loop. Each page must have at most one FORM and at
     * least one DIV, and the DIV with id dialogueStr supplies the prompt. The user's answer, or a
     * fixed value for an access-denied page, is posted as response=... to the form's action path;
     * a 200 without NSC_AAAC brings another page to process. A 302 with NSC_AAAC and no NSC_EPAC
     * hands over to coreCommonAuth, and checked exceptions become statuses.
     */
    private void handleAgeeFormInput(IHttpRequestFactory httpRequestFactory,
    								   HttpClient httpClient,
                                       URL address,
                                       String htmlContent,
                                       AgAuthResultEntEdition authResult,
                                       AgAuthnData authnData,
                                       AuthenticationTarget stopPoint)
    {
        String tag = "handleAgeeFormInput";
        // Cookies are taken once at entry, and every POST in the loop sends this same array as a
        // single Cookie header.
        CookieKeyValuePair [] sessionCookie = authResult.getCookies();
        String postTarget = Agee10HardwiredPath;
        HttpResponse httpResult = null;

	    try
	    {
		    boolean bContinueProcessing = false;
            do
            {
                // Reset at the top of each pass; only branches that fetched a new page set it
                // again, so every other outcome ends the loop after the current pass.
                bContinueProcessing = false;

                // The same HTML is parsed twice, with a reset in between, to collect DIV nodes and
                // FORM nodes separately.
                Parser p = Parser.createParser(htmlContent, "UTF-8");
                NodeList divNodes = p.parse(new NodeClassFilter(Div.class));
                p.reset();
                NodeList formNodes = p.parse(new NodeClassFilter(FormTag.class));

	            int formCount = formNodes.size();
	            int divCount = divNodes.size();

	            Log.d(tag, "Found " + formCount+ " forms and " + divCount + " DIV elements in web page");

	            // Example: one form with three DIVs, or no form with one DIV, passes; two forms,
	            // or any page with no DIV, aborts as unexpected.
	            if (((0 == formCount) || (1 == formCount)) && divCount >= 1)
	            {
                    if(formCount == 1)
                    {
			            FormTag formParent = (FormTag) formNodes.elementAt(0);
			            // With exactly one form, the post target is that form's action path; with
			            // none, the hard-wired path is used.
			            postTarget = getFormPostTarget(formParent);
                    }
                    else
                    {
                        Log.d(tag, "Zero form found using builtin path" );
                        postTarget = Agee10HardwiredPath;
                    }
		            Log.d(tag, "postTarget for this form is: " + postTarget);

		            String caption = getFormCaption(divNodes);
		            Log.d(tag, "Caption for this form is " + caption);

		            // A page without a dialogueStr DIV gives an empty caption, which aborts rather
		            // than showing an empty prompt.
		            if(TextUtils.isEmpty(caption))
		            {
		                Log.e(tag, "Found no caption in form - aborting");
		                authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		            }
		            else
		            {

		            	// The access-denied check ignores case and runs before the user callback,
		            	// so such a page is answered with the fixed value and the user is not
		            	// prompted.
		            	if(caption.toLowerCase(Locale.getDefault()).contains("access denied"))
		            	{
		            		Log.d(tag, "ACCESS DENIED ERROR RECEIVED");

		            		// Sends the fixed response value shown, using the same response=...
		            		// encoding as a user's answer.
		            		String postString = String.valueOf(buildPostStringForAgee("12345678"));
	            			HttpRequestParameters params = new HttpRequestParameters();
	            			params.addHeaders(m_basicHeaders);
	            			params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));

	            			httpResult = HttpHelpers.post(httpClient,
                    										 new URL(address.getProtocol(), address.getHost(),
                    										 address.getPort(), postTarget),
                    										 params,
                    										 postString);

				            int httpResponseCode = httpResult.getStatusLine().getStatusCode();
				            // A 200 returns the next page to analyse; any other code is only
				            // logged, and the loop ends with the task result unchanged.
				            if ( HttpURLConnection.HTTP_OK == httpResponseCode )
				            {
				                htmlContent = "";
                                if(httpResult.getEntity() != null)
                                {
                                    InputStream is = httpResult.getEntity().getContent();
                                    htmlContent = CtxIoUtils.toString(is);
                                }

							    consumeContent(httpResult);
							    httpResult = null;

				                // In a do-while, continue jumps to the condition test, so the flag
				                // must be set first for the next pass to run.
				                bContinueProcessing = true;
				                continue;
				            }
				            else
				            {
				            	Log.d(tag, "Received invalid response code of " + httpResponseCode);
				            }
		            	}
		                else if (null != m_userInputCallback)
		                {
		                    // The dialog returns false when the user cancels; the callback then
		                    // supplies the status to report.
		                    boolean bStatus = m_userInputCallback.displaySingleUserInputDialog(caption);
		                    if (bStatus)
		                    {
		                        Log.d(tag, "Got response from user, preparing to POST");
		                        String responseString = m_userInputCallback.getSingleLineUserInput();
		                        String postString = String.valueOf(buildPostStringForAgee(responseString));
		                        HttpRequestParameters params = new HttpRequestParameters();
		                        params.addHeaders(m_basicHeaders);
		                        params.addHeader("Cookie", HttpHelper.getCookieHeader(sessionCookie));

		                        // A URISyntaxException from this POST ends the method at once with
		                        // StatusAGUnexpectedResponse, and the finally block still runs.
		                        try
				                {
		                        	httpResult = HttpHelpers.post(httpClient,
		                        							  new URL(address.getProtocol(), address.getHost(),
		                        									   address.getPort(), postTarget),
		                        					 		  params,
		                        					 		  postString);
				                }
		                        catch (URISyntaxException e)
				                {
				                    e.printStackTrace();
				                    authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
				                    return;
				                }

		                        int httpResponseCode = httpResult.getStatusLine().getStatusCode();
				                if (HttpURLConnection.HTTP_OK == httpResponseCode)
				                {
				                    ArrayList<CookieKeyValuePair> cookies = HttpCtxSSLHelper.getAllCookiesFromHeaders(httpResult.getHeaders("Set-Cookie"));
				                    authResult.addCookies(cookies);

				                    // NSC_AAAC after a 200 leaves the loop through break, without
				                    // reading the page body.
				                    if (authResult.getCookie(NSC_AAAC_COOKIE) != null)
				                    {
				                        Log.d("coreAuthenticateWithAuthn", "Response code == 200 with nsc_aaac cookie which indicates 8.1 gateway");
				                        // 8.1 gateway
				                        // TODD: convert resulting html in httpResult to be XML compatible
                                        break;
				                    }
				                    else
				                    {
				                    	Log.d(tag, "Server has sent another form to process");
                                        htmlContent = "";
                                        if(httpResult.getEntity() != null)
                                        {
                                            InputStream is = httpResult.getEntity().getContent();
                                            htmlContent = CtxIoUtils.toString(is);
                                        }

					                    consumeContent(httpResult);
					                    httpResult = null;

				                        bContinueProcessing = true;
				                        continue;
				                    }
				                }
				                else if(HttpURLConnection.HTTP_MOVED_TEMP == httpResponseCode)
				                {
				                	Log.d(tag, "Received 302 response code - looking for cookies");

				                	ArrayList<CookieKeyValuePair> cookies = HttpCtxSSLHelper.getAllCookiesFromHeaders(httpResult.getHeaders("Set-Cookie"));
				                	authResult.addCookies( cookies );
						            // Location is read before the response is released, because
						            // coreCommonAuth follows it.
						            Header redirectLocationHeader = httpResult.getFirstHeader("location");

						            consumeContent(httpResult);
						            httpResult = null;

		                        	// Both conditions are needed: NSC_AAAC shows that
		                        	// authentication succeeded, and an NSC_EPAC cookie would mean
		                        	// endpoint analysis is still pending; otherwise only a log
		                        	// line is written.
		                        	if((authResult.getCookie( NSC_AAAC_COOKIE ) != null)
		                        			&&(authResult.getCookie( NSC_EPAC_COOKIE ) == null))
		                        	{
		                        		Log.d(tag, "All cookies detected - moving to final auth");
		        						coreCommonAuth(httpRequestFactory, httpClient, address, redirectLocationHeader, authResult, authnData, stopPoint);
		                        	}
		                        	else
		                        	{
		                        		Log.d(tag, "Received 302 response but no cookies");
		                        	}
				                }
				                else
				                {
				                    Log.d(tag, "Received invalid response code " + httpResponseCode);
				                }
		                    }
		                    else
		                    {
		                    	Log.d(tag, "User cancelled form");
		                    	authResult.setTaskResult(m_userInputCallback.getAuthTaskResult());
		                    }
		                }
		                else
		                {
		                    Log.d(tag, "Received challenge but unable to respond in Silent Auth mode");
		                    // With no callback, nobody can answer the challenge, so the
		                    // silent-auth failure status is set.
		                    authResult.setTaskResult(AsyncTaskStatus.StatusErrorSilentAuthFailed);
		                }
		            }
	            }
	            else
	            {
	                Log.e(tag, "Unexpected number of form elements found - aborting");
	                authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
	            }
            }while (bContinueProcessing == true);
	    }

	    catch (ParserException e)
	    {
		    e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
	    }
	    catch (UnsupportedEncodingException e)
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
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
        }
        finally
        {
        	// Releases the last response on every path, including the early return after a
        	// URISyntaxException.
        	consumeContent(httpResult);
        }

	    return;
    }

    private static String getFormPostTarget( FormTag formTag )
    {
        String action = formTag.getAttribute("action");

        // look at action name. it might be a path or an absolute url
        try{
        	URL urlAction = new URL(action);
    	    action = urlAction.getPath();
        }
        catch(MalformedURLException e){
        	// Ignore error: action probably is a path, not an absolute url.
        }
        if( action.charAt(0) != '/' ) action = "/" + action;
        return action;
    }

    /**
     * Finds a DIV whose id is exactly dialogueStr and turns its text into a one-line prompt. If
     * several DIVs match, the last one wins; with none, the result is empty. Example: "Enter
     * code:\n" loses the newline, is trimmed, drops the colon and gains a period, giving "Enter
     * code."; "Enter code" also becomes "Enter code.".
     */
    private static String getFormCaption( NodeList divNodes )
    {
        String caption = "";

        int divCount = divNodes.size();
	    for(int i = 0; i < divCount; i++)
	    {
		    Div div = (Div)divNodes.elementAt(i);
		    String dialogString = div.getAttribute("id");
		    if ( (dialogString != null) && dialogString.equals("dialogueStr"))
		    {
		        caption = div.getStringText();

                // Sanitize the String.
                caption = caption.replaceAll("\n", "");
                caption = caption.replaceAll("\r", "");
                caption = caption.trim();

                if (caption.endsWith(":"))	    // TODO: bad heuristic - just show the caption
                    caption = caption.substring(0, caption.length() - 1);
                if (!caption.endsWith("."))
                    caption += ".";

		    }
	    }

	    return caption;
    }

    /**
     * Builds the form body response=<value>, with the value URL-encoded as UTF-8. For example, an
     * answer of a b&c becomes response=a+b%26c; callers turn the char array back into a String.
     */
    private static char [] buildPostStringForAgee(String response) throws UnsupportedEncodingException
    {
        String postString = "response=" + URLEncoder.encode(response, "UTF-8");
        return postString.toCharArray();
    }

    /**
     * Handles a 200 login reply that already carries NSC_AAAC. The meta refresh target in the page
     * becomes the config.xml path, prefixed with m_address, and the result is StatusSuccess;
     * without such a target the result is StatusConfigXmlPathNotDetermined.
     */
    private void coreCommonAuth81Gateway(HttpResponse response, AgAuthResult authResult)
    {
        String configXmlPath = null;
        // TODO: agee should first generate url to access and only then will know how
        // to post. This is the last instance of start from unknown agee url
        if (null != response)
        {
            configXmlPath = extractRedirectFromHtml(response.getEntity());
        }
        if (configXmlPath != null)
        {
            Log.d("coreCommonAuth81GatewayWithAuthentication",
                    "Authentication successful: config.xml path:" + configXmlPath);
            authResult.setConfigXmlPath(m_address + configXmlPath);
            authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);

        }
        else
        {
            Log.d("coreCommonAuth81GatewayWithAuthentication",
                    "Failed to extract config.xml from HTML");
            authResult.setTaskResult(AsyncTaskStatus.StatusConfigXmlPathNotDetermined);

        }
    }

    /**
     * Follows the post-authentication redirect. The Location path picks the URL rewrite mode (wica
     * gives SG, cvpn gives EntCvpn), flags post-login endpoint analysis (postepa) or switches to
     * the full-VPN path (andr). The method then GETs that path on the gateway host with the
     * session cookies. Depending on the stop point, it extracts the config.xml path or reports
     * success once a rewrite mode is known; a null Location means authentication failed.
     */
    private void coreCommonAuth(IHttpRequestFactory httpRequestFactory,HttpClient httpClient,
                                				  URL address,
                                                  Header redirectLocationHeader,
                                				  AgAuthResultEntEdition authResult,
                                				  AgAuthnData authnData,
                                				  AuthenticationTarget stopPoint) throws DeliveryServicesException
    {
        boolean bPostEPAEnabled = false;
        String redirectLocation = null;

    	if(redirectLocationHeader != null)
        	redirectLocation = redirectLocationHeader.getValue();

    	Log.d("coreCommonAuthn", "redirectLocation = " + redirectLocation +" performing GET on this URL");
        if (redirectLocation != null)
        {
        	HttpResponse httpResult = null;
		    try
		    {
		        // The cookie list is taken once here, and cookies from the responses below are not
		        // added to it.
		        ArrayList<CookieKeyValuePair> sessionCookie = authResult.getCookiesArrayList();

		        // Paths are matched exactly, ignoring case. A Location that is a full URL or has
		        // other query text falls to the last branch, which leaves the rewrite mode
		        // unchanged.
		        if ("/vpns/postepa.html".equalsIgnoreCase(redirectLocation))
		        {
		            Log.d("coreCommonAuthn",
		                "Post EPA scans are enabled - will get URL rewrite mode on second pass");
		            bPostEPAEnabled = true;
		        }
		        else if ("/cgi/setclient?wica".equalsIgnoreCase(redirectLocation))
		        {
		            Log.d("coreCommonAuthn", "POST EPA scans are not enabled, wica mode is used for url rewriting");
		            authResult.setUrlRewriteMode(com.pelvaro.client.UrlRewriter.UrlRewriter.UrlRewriteMode.SG);

		        }
		        else if ("/cgi/setclient?cvpn".equalsIgnoreCase(redirectLocation))
		        {
		            Log.d("coreCommonAuthn",
		            		"Post EPA scans are NOT enabled, cvpn mode is used for url rewriting");
		            authResult.setUrlRewriteMode(com.pelvaro.client.UrlRewriter.UrlRewriter.UrlRewriteMode.EntCvpn);
		        }
		        else if ("/cgi/setclient?andr".equalsIgnoreCase(redirectLocation))
		        {
		        	// The andr client goes through the transfer-login sequence instead of the GET
		        	// below. The method returns once setClientForFullVPN has set the result, and
		        	// the finally block runs with httpResult still null.
		        	setClientForFullVPN(httpRequestFactory, httpClient, address, authResult, authnData);
		            return;
		        }
		        else
		        {
		            // KLUDGE:  Allow continuming... should consider fastfailing.
		            Log.d("coreCommonAuthn", "received unexpected redirect URL of " +
		                    redirectLocation + " attempting to continue - no rewrite rule found");
		        }

				// Even an unrecognised path is requested, built on the gateway's scheme, host and
				// port.
				httpResult = HttpCtxSSLHelper.httpsGet(httpRequestFactory, httpClient,
												        new URL( address.getProtocol(), address.getHost(),
												                 address.getPort(), redirectLocation ),
												    	new ArrayList<BasicNameValuePair>(m_basicHeaders),
												    	sessionCookie);

		        int httpResponseCode = httpResult.getStatusLine().getStatusCode();
		        Log.d("coreCommonAuthn", "GET on " + redirectLocation + " returned HTTP response code " + httpResponseCode);

		        // When post-login endpoint analysis is flagged, the status of this GET is ignored,
		        // because the outcome comes from the EPA skip POST below. Example: GetConfigXml
		        // with a 302 and no EPA flag ends as StatusAGUnexpectedResponse.
		        if ((!isValidResponse(stopPoint, httpResponseCode, authResult.getUrlRewriter().getUrlRewriteMode())) && (!bPostEPAEnabled))
		        {
		            Log.d("coreCommonAuthn", "Received unexpected response code");
		            authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		        }
		        else if ((stopPoint == AuthenticationTarget.GetConfigXml) || (stopPoint == AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode) || (bPostEPAEnabled))
		        {
		        	if(bPostEPAEnabled)
		        	{
		        		Log.d("coreCommonAuthn", "performing POST to " + EPASKIP_PATH);

		        		consumeContent(httpResult);
                        // Posts with no body to skip the endpoint scan; only a 302 that carries a
                        // Location lets the flow continue.
                        httpResult = HttpCtxSSLHelper.httpsPost(httpRequestFactory, httpClient,
													        new URL( address.getProtocol(), address.getHost(),
													                 address.getPort(), EPASKIP_PATH ),
													        new ArrayList<BasicNameValuePair>(m_basicHeaders),
													        sessionCookie,
													        null);

		        		httpResponseCode = httpResult.getStatusLine().getStatusCode();
						Log.d("coreCommonAuthn", "HTTP operation returned response code " + httpResponseCode);

		        		Log.d("coreCommonAuthn", "POST to " + EPASKIP_PATH + " returned response code " + httpResponseCode);

		        		if(httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP)
		        		{
				            redirectLocationHeader = httpResult.getFirstHeader("location");
		        			redirectLocation = null;
		        			if(redirectLocationHeader != null)
		        				redirectLocation = redirectLocationHeader.getValue();

		        			if (redirectLocation != null)
		        			{
					            if("/cgi/setclient?wica".equalsIgnoreCase(redirectLocation))
					            {
					                Log.d("coreCommonAuthn", "wica mode is used for url rewriting");
					                authResult.setUrlRewriteMode(com.pelvaro.client.UrlRewriter.UrlRewriter.UrlRewriteMode.SG);
					            }
					            else if("/cgi/setclient?cvpn".equalsIgnoreCase(redirectLocation))
					            {
					                Log.d("coreCommonAuthn", "cvpn mode is used for url rewriting");
					                authResult.setUrlRewriteMode(com.pelvaro.client.UrlRewriter.UrlRewriter.UrlRewriteMode.EntCvpn);
					            }
					            else if("/cgi/setclient?andr".equalsIgnoreCase(redirectLocation))
				        		{
				        			setClientForFullVPN(httpRequestFactory, httpClient, address, authResult, authnData);
				        			return;
				        		}
					            else
					            {
					            	Log.d("coreCommonAuthn", "unknown url rewrite mode attempting to continue");
					            }

			        			Log.d("coreCommonAuthn", "Performing GET on "+ redirectLocation);

			        			httpResult = HttpCtxSSLHelper.httpsGet(httpRequestFactory, httpClient,
																        new URL( address.getProtocol(), address.getHost(),
	                                                                            address.getPort(), redirectLocation ),
																    	new ArrayList<BasicNameValuePair>(m_basicHeaders),
																    	sessionCookie);

					            httpResponseCode =  httpResult.getStatusLine().getStatusCode();
					            Log.d("coreCommonAuthn", "GET returned response code " + httpResponseCode);

					            // After the EPA skip, the GET must pass isValidResponse. For the
					            // cookie-only target, success also needs a rewrite mode other than
					            // NoRewrite; otherwise this branch leaves the status unchanged.
					            if (isValidResponse(stopPoint, httpResponseCode, authResult.getUrlRewriter().getUrlRewriteMode()))
					            {
		                            if ((stopPoint == AuthenticationTarget.GetConfigXml)
		                        		|| (stopPoint == AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode))
		                            {
		                                processFinalRedirectionResult(authResult, httpResult, stopPoint);
		                            }
		                            else
		                            {
		                            	if(authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
		                            	{
		                            		Log.d("coreCommonAuthn", "URL rewrite mode found and cookies found - returning StatusSuccess");
		                            		authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
		                            	}
		                            }
		                        }
		                        else
		                        {
		                        	Log.d("coreCommonAuthn", "Received unexpected response code of " + httpResponseCode);
		                        	authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		                        }
		        			}
		        			else
		        			{
		        				Log.d("coreCommonAuthn", "Could not extract redirect location from 302 response");
		        				authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		        			}
		        		}
		        		else
		        		{
		        			Log.d("coreCommonAuthn", "https post to  " + EPASKIP_PATH + " returned unexpected response");
		        			authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		        		}
		        	}
		        	else
		        	{
		        		processFinalRedirectionResult(authResult, httpResult, stopPoint);
		        	}
		        }
		        else
		        {
		        	// Cookie-only target with a valid response and no EPA flag: success requires a
		        	// known rewrite mode.
		        	if(authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
	            	{
					    Log.d("coreCommonAuthn", "URL rewrite mode found and cookies found - returning StatusSuccess");
	            		authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
	            	}
		        	else
		        	{
		        		authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
		        	}
		        }
		    }
    		catch (MalformedURLException e)
    		{
    		    authResult.setTaskResult(AsyncTaskStatus.StatusMalformedUrlException);
    		}
		    catch (ClientProtocolException client)
		    {
		        authResult.setTaskResult(AsyncTaskStatus.StatusSSLException);
		    }

		    catch (URISyntaxException e)
		    {
                authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
			}
		    catch (IOException io)
		    {
                authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
		    }
		    finally
	        {
		    	consumeContent(httpResult);
	        }
        }
        else
        {
            Log.e("coreCommonAuthn", "Redirection location is null");
            authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
        }
    }

    /**
     * Decides whether the status of the post-redirect GET fits the stop point. GetConfigXml
     * accepts only 200. GetCookiesAndUrlRewriteMode accepts 200 once a rewrite mode other than
     * NoRewrite is set, or 302 in EntCvpn mode. The combined target accepts either. Example: a 302
     * in EntCvpn mode is valid for the cookie-only and combined targets but not for GetConfigXml.
     */
    private static boolean isValidResponse(AuthenticationTarget stopPoint, int httpResponseCode, UrlRewriter.UrlRewriteMode rewriteMode)
    {
    	boolean bValidResponse = false;
    	switch (stopPoint)
        {
	        case GetConfigXml:
	        	if(httpResponseCode == HttpURLConnection.HTTP_OK)
	        		bValidResponse = true;
	        	break;
	        case GetCookiesAndUrlRewriteMode:
	        	if(httpResponseCode == HttpURLConnection.HTTP_OK)
	        	{
	        		if(rewriteMode != UrlRewriter.UrlRewriteMode.NoRewrite)
	        			bValidResponse = true;
	        	}
	        	else if(httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP /*=302*/)
	        	{
	        		if(rewriteMode == UrlRewriter.UrlRewriteMode.EntCvpn)
	        			bValidResponse = true;
	        	}
	        	break;
	        case GetConfigXmlOrCookiesAndUrlRewriteMode:
	        	// Recurses into the two single targets, so the combined rule is always the union
	        	// of theirs.
	        	if(isValidResponse(AuthenticationTarget.GetConfigXml, httpResponseCode, rewriteMode)
	        		|| isValidResponse(AuthenticationTarget.GetCookiesAndUrlRewriteMode, httpResponseCode, rewriteMode))
	        		bValidResponse = true;
	            break;
        }
    	return bValidResponse;
    }

    /**
     * Turns the final page into a result. Outside EntCvpn mode, the meta refresh target is the
     * config.xml path: / maps to a fixed default path and any other value is appended to
     * m_address. A missing target is success only for the combined stop point; for GetConfigXml
     * the earlier status is left in place. In EntCvpn mode no page is parsed and success is
     * reported.
     */
    private void processFinalRedirectionResult(AgAuthResult authResult,
            HttpResponse httpResult, AuthenticationTarget stopPoint)
    {
    	//assuming  all these redirections relative to m_address - same host / no other change
    	HttpEntity httpEntity = null;
        if (null != httpResult)
        {
    	    httpEntity = httpResult.getEntity();
        }
    	if(authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.EntCvpn)
	    {
	        String configXmlPath = extractRedirectFromHtml( httpEntity );

	        if (configXmlPath == null)
	        {
	            if(stopPoint != AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode)
	            {
	                Log.e("coreCommonAuthn", "Config.xml path not parsed out - error");
	            }
	            else
	            {
	                Log.d("coreCommonAuthn", "Config.xml path not parsed out. The AG might not be in SG mode");
	                authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
	            }
	        }
	        else if(configXmlPath.equals("/"))
	        {
	            Log.d("coreCommonAuthn", "Auth succeeded, got back / as config.xml path - setting to default");
	            authResult.setConfigXmlPath(m_address + "/citrix/pnagent/config.xml");
	            authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
	        }
	        else
	        {
	            Log.d("coreCommonAuthn", "Authentication successful. Config.xml path is:" + configXmlPath);

	            // TODO: test for good configXmlPath
	            authResult.setConfigXmlPath(m_address + configXmlPath);
	            authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
	        }
	    }
	    else
	    {
	    	if(authResult.getUrlRewriter().getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
	    	{
	    		Log.d("coreCommonAuthn", "URL rewrite mode found and cookies found - returning StatusSuccess");
	    		authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
	    	}
	    }
    }

    /**
     * Reads the whole entity as text, closing its stream, and returns the URL from the first meta
     * refresh tag whose content matches. Returns null for no matching tag, for a parse, state or
     * I/O error, or for a null entity, which is parsed as empty text. The value is everything
     * after url= up to the end of the content, and callers prefix it with m_address.
     */
    protected String extractRedirectFromHtml(HttpEntity entity)
    {
	    try
	    {
            String htmlContent = "";
            if(entity != null)
            {
                InputStream is = entity.getContent();
                try {
                    // The finally block closes the stream even when reading fails.
                    htmlContent = CtxIoUtils.toString(is);
                } finally {
                    is.close();
                }
            }
		    Parser p = Parser.createParser(htmlContent, "UTF-8");
		    NodeList nodes = p.parse(new NodeClassFilter(MetaTag.class));

		    int nodeCount = nodes.size();

		    for (int i = 0; i < nodeCount; i++)
		    {
			    Node node = nodes.elementAt(i);
			    MetaTag meta = (MetaTag)node;
			    String httpEquiv = meta.getHttpEquiv();

			    // Only refresh tags count; a refresh whose content lacks the expected shape is
			    // skipped, and the search moves on to the next meta tag.
			    if ("refresh".equalsIgnoreCase(httpEquiv))
			    {
				    String content = meta.getMetaContent();

				    // Only a refresh of the form "N; url=..." matches. For example, "0;
				    // URL=/Citrix/config.xml" yields "/Citrix/config.xml", and a "&amp;" in the
				    // result becomes "&".
				    Pattern pattern = Pattern.compile("\\d+;.*url=(.*)",  Pattern.CASE_INSENSITIVE);
				    Matcher matcher = pattern.matcher(content);
				    boolean matchFound = matcher.find();

				    if(matchFound)	//contains url refresh
				    {
				        String s = matcher.group(1);
				        if( s != null ){
				        	s = s.replace("&amp;", "&");
				        }

					    return s;
				    }
			    }

		    }

		    return null;
	    }
	    catch (ParserException parse)
	    {
		    Log.v("extractConfigXmlPathFromHtml", "Parser generated parserexception");
		    parse.printStackTrace();
		    return null;
	    }
	    catch (IllegalStateException state)
	    {
		    state.printStackTrace();
		    return null;
	    }
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	        return null;
		}
    }

    /** {@inheritDoc} */
    @Override
    public void clearSessionState(AgAuthResult authResult)
    {
        // Logs out by requesting EE_NFUSE_LOGOUT and then EE_VPN_LOGOUT with the session cookies,
        // then clears the cookies. With no stored client it uses the inherited connection-based
        // httpsGet. With a stored client it builds both URLs from the host of m_address and also
        // clears the smartcard cache. Errors are only printed, so an exception before clearCookies
        // leaves the cookies in place.
        String tag = "clearSessionState";
        Log.d(tag, "Entry");

		try
		{
			if(m_httpClient == null)
			{
	        	CookieKeyValuePair [] cookies = authResult.getCookies();
	            HttpsURLConnection connection = httpsGet(EE_NFUSE_LOGOUT, m_basicHeaders, cookies);
	            Log.d(tag, "https get to " + EE_NFUSE_LOGOUT + " returned response code " + connection.getResponseCode());

	            connection = httpsGet(EE_VPN_LOGOUT, m_basicHeaders, cookies);
	            Log.d(tag, "https get of " + EE_VPN_LOGOUT + " returned response code " + connection.getResponseCode() + connection.getHeaderField("location"));

	            authResult.clearCookies();
	        }
			else
			{
				// The cast needs a result created by this class, which is what authenticate
				// returns.
				ArrayList<CookieKeyValuePair> cookies = ((AgAuthResultEntEdition)authResult).getCookiesArrayList();

				URL address = new URL(m_address);
				HttpResponse httpResponse = HttpCtxSSLHelper.httpsGet(HttpCtxSSLHelper.s_defaultRequestFactory,
																	m_httpClient,
																	new URL( address.getProtocol(), address.getHost(),
																	         address.getPort(), EE_NFUSE_LOGOUT),
																	m_basicHeaders,
																	cookies);

	            Log.d(tag, "https get to " + EE_NFUSE_LOGOUT + " returned response code " + httpResponse.getStatusLine().getStatusCode());
            	// Each response is released before the next request on the same client.
            	consumeContent(httpResponse);

            	httpResponse = HttpCtxSSLHelper.httpsGet(HttpCtxSSLHelper.s_defaultRequestFactory,
						  								  m_httpClient,
						  								new URL( address.getProtocol(), address.getHost(),
											                 address.getPort(), EE_VPN_LOGOUT),
						  								 m_basicHeaders,
						  									cookies);

                Log.d(tag, "https get of " + EE_VPN_LOGOUT + " returned response code " + httpResponse.getStatusLine().getStatusCode());
            	consumeContent(httpResponse);

            	authResult.clearCookies();

            	// Drops the PIN and certificate data cached during coreAuthenticate.
            	SmartcardCertificateSelector certSelecter =
            			(SmartcardCertificateSelector)HttpClientHelper.GetSmartcardCertificateSelector(m_httpClient);

                if(certSelecter != null)
                	certSelecter.clearCachedData();
			}
        }
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}

    }

	/**
	 * Looks for the hidden "adr" field in the gateway response and builds the
	 * transfer login string from it. Returns null if the field is not found.
	 */
	private static String getTransferLoginString(InputStream inputStream)
	{
		// Scans the page line by line for the exact text name="adr"value=", with no space between
		// the attributes. The offset 17 is the length of that marker, so the 8 characters after it
		// become the adr value. For example, a line with the marker followed by ABCDEFGH" gives
		// adr=ABCDEFGH&cm=Transfer. The first match wins, and an IOException is printed and yields
		// null.
		String httpTransferLoginString = null;

    	try
		{
			BufferedReader contentReader = new BufferedReader( new InputStreamReader(inputStream) );
			String content;
			while((content = contentReader.readLine()) != null)
			{
				int index = content.indexOf("name=\"adr\"value=\"");
				if (index != -1)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("adr=").append(content.substring(index+17, index+25));
    				sb.append("&cm=Transfer");

                    httpTransferLoginString = sb.toString();
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return httpTransferLoginString;
    }

	/**
	 * Registers the client type through /cgi/setclient?andr. On 200 or 302 it looks for the adr
	 * field in the page and, when it finds one, posts to /cgi/tlogin. After that step it sets
	 * EntCvpn rewriting, StatusSuccess and VPN capability. A 480 reports license exhaustion and
	 * any other code an unexpected response, and the finally block releases whichever response is
	 * still held.
	 */
	private void setClientForFullVPN(IHttpRequestFactory httpRequestFactory, HttpClient httpClient,
									URL address,
									AgAuthResultEntEdition authResult,
									AgAuthnData authnData) throws DeliveryServicesException
	{
        Log.d("fullvpn", "setClient?andr");
        HttpResponse httpResult = null;
	    try
	    {
	        ArrayList<CookieKeyValuePair> sessionCookie = authResult.getCookiesArrayList();

	        httpResult = HttpCtxSSLHelper.httpsGet(httpRequestFactory, httpClient,
											        new URL(address.getProtocol(), address.getHost(),
                                                                address.getPort(), "/cgi/setclient?andr" ),
											    	new ArrayList<BasicNameValuePair>(m_basicHeaders),
											    	sessionCookie);

	        int httpResponseCode = httpResult.getStatusLine().getStatusCode();
	        if ((HttpURLConnection.HTTP_OK == httpResponseCode)
	        		|| HttpURLConnection.HTTP_MOVED_TEMP == httpResponseCode)
	        {
	            // The page body is scanned for the adr field before the response is released.
	            String httpTloginString = getTransferLoginString(httpResult.getEntity().getContent());

            	consumeContent(httpResult);
            	httpResult = null;

	            if(httpTloginString != null)
	            {
	                Log.d("fullvpn", "transfering login");

	                httpResult = HttpCtxSSLHelper.httpsPost(httpRequestFactory, httpClient,
													        new URL(address.getProtocol(), address.getHost(),
                                                                  address.getPort(), "/cgi/tlogin" ),
													        new ArrayList<BasicNameValuePair>(m_basicHeaders),
													        sessionCookie,
													        null);

	                httpResponseCode = httpResult.getStatusLine().getStatusCode();
	                // A 480 from the transfer login is reported as license exhaustion; 200 and 302
	                // are the accepted codes.
	                if (LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
	                {
	                    Log.w("fullvpn", "Number of license in AG has been exceeded");
	                    authResult.setTaskResult(AsyncTaskStatus.StatusAGLicenseExceeded);
	                }
	                else if ((HttpURLConnection.HTTP_OK != httpResponseCode)
	                		&&(HttpURLConnection.HTTP_MOVED_TEMP != httpResponseCode))
	                {
	                    Log.d("fullvpn", "transfer login failed response : " + httpResponseCode);
	                    authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
	                }

	            	consumeContent(httpResult);
	            	httpResult = null;
	            }

	            authResult.setUrlRewriteMode(com.pelvaro.client.UrlRewriter.UrlRewriter.UrlRewriteMode.EntCvpn);
                authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
                authResult.setVpnCapable(true);
                Log.d("fullvpn", "success, using EntCvpn rewrite mode over fullvpn");
	        }
	        else if (LICENSE_EXCEEDED_HTTP_CODE == httpResponseCode)
	        {
	            Log.w("fullvpn", "Number of license in AG has been exceeded");
                authResult.setTaskResult(AsyncTaskStatus.StatusAGLicenseExceeded);
	        }
	        else
	        {
	        	Log.w("fullvpn", "Unexpected AG response " +  httpResponseCode);
                authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
	        }

	    }
	    catch (ClientProtocolException client)
	    {
	        authResult.setTaskResult(AsyncTaskStatus.StatusSSLException);
	    }
	    catch (MalformedURLException e)
	    {
            authResult.setTaskResult(AsyncTaskStatus.StatusMalformedUrlException);
	    }
	    catch (IllegalStateException state)
	    {
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
	    }
	    catch (URISyntaxException e)
	    {
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
		}
	    catch (IOException io)
	    {
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
	    }
	    finally
	    {
	    	consumeContent(httpResult);
	    }
    }

	/**
	 * Releases a response body and accepts null. Callers null their reference after calling it, so
	 * a finally block can call it again with no effect. IOExceptions are printed and swallowed so
	 * that cleanup never throws.
	 */
	private static void consumeContent(HttpResponse httpResult)
    {
    	if(httpResult != null)
    	{
    		HttpEntity httpEntity = httpResult.getEntity();
    		if ((httpEntity!=null))
    		{
	    		try
				{
					httpEntity.consumeContent();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
    		}
    	}
    }

    private static URL getSecureURL(String newAddress) throws MalformedURLException
	{
		URL hostUrl;
		try
		{
			hostUrl = new URL(newAddress);
			String protocol = hostUrl.getProtocol();
    		if(!"https".equals(protocol))
			{
				String host = hostUrl.getHost();
				String file = hostUrl.getFile();
				int port = hostUrl.getPort();
				hostUrl = new URL("https", host, port, file);
			}
		}
		catch (MalformedURLException e)
		{
			hostUrl = new URL("https://" + newAddress);
		}
		return hostUrl;
	}
}
