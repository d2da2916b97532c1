/*
 * Drives a form-based logon exchange. Login posts an initial token request, and the server replies
 * either with a request token or with a forms-protocol document. When a form arrives, its postback
 * and cancel paths are resolved against the explicit logon URL's host and stored. Later
 * LoginAttempt, ChangePassword, ChangePasswordConfirm and Cancel calls post to those stored URLs.
 * So Initialise must come first, and those follow-up actions rely on an earlier form response on
 * the same instance. Each call returns a LoginRet whose ProtocolState says whether a token or a
 * form came back; any other outcome throws DeliveryServicesException.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

class ExplicitAuthenticator
{
	/**
	 * Prefix used to recognise a forms-protocol reply, as opposed to a raw token.
	 */
	private static final String FormsProtocolContentType = "application/vnd.citrix.authenticateresponse-1+xml";
	
	private HttpClient m_httpClient;
	private String m_explicitLogonUrl;
	private String m_tokenServiceId;
	private String m_tokenServiceUrl;
	private String m_languagesHeader;
	private String m_lifeTime;
	/**
	 * Null until the first form response, then overwritten by each new form, so follow-up actions
	 * always post to the most recent form's postback path.
	 */
	private String m_currentFormsUrl;
    private String m_currentCancelUrl;
	
	private boolean m_bInitialized;
	
	/**
	 * Same argument checks as for certificate logon; lifetime and languages header may be null and
	 * are stored as given.
	 */
	public void Initialise(HttpClient httpClient, String explicitURL, String tokenServiceId, String tokenServiceUrl, String lifeTime, String languagesHeader)
	{
		// Cleared first so that a failed validation leaves Authenticate refusing to run, even
		// though fields from an earlier successful call remain.
		m_bInitialized = false;
		
		if (TextUtils.isEmpty(explicitURL))
		{
			throw new IllegalArgumentException("explicitUrl");
		}
		if (TextUtils.isEmpty(tokenServiceUrl))
        {
            throw new IllegalArgumentException("tokenServiceUrl");
        }
		if (TextUtils.isEmpty(tokenServiceId))
		{
			throw new IllegalArgumentException("tokenServiceId");
		}
        if (httpClient == null)
        {
            throw new IllegalArgumentException("httpClient");
        }
		
		m_httpClient = httpClient;
		m_explicitLogonUrl = explicitURL;
		m_tokenServiceId = tokenServiceId;
		m_tokenServiceUrl = tokenServiceUrl;
		m_languagesHeader = languagesHeader;
		m_lifeTime = lifeTime;
		m_bInitialized = true;
	}
	
	/**
	 * Submit a reqtoken.xml request using the specified parameters and store the
	 * returned token.
	 *
	 * @param postParams The parameters to use in the XML file
	 * @return LoginRet holding the received token or form
	 * @throws ClientNotInitializedException 
	 * @throws SSLException 
	 * @throws IllegalStateException 
	 * @throws ClientProtocolException 
	 * @throws TransformerException 
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 * @throws XPathExpressionException 
	 * @throws SAXException 
	 * @throws URISyntaxException 
	 * @throws DeliveryServicesException 
	 */
	public LoginRet Authenticate(ActionType actionType, Map<String, String> postParams)
		throws ClientNotInitializedException, SSLException, IllegalStateException,
		ClientProtocolException, TransformerException, ParserConfigurationException,
		IOException, XPathExpressionException, SAXException, URISyntaxException, DeliveryServicesException
	{
		if (!m_bInitialized)
		{
			throw new ClientNotInitializedException();
		}

		LoginRet ret =  new LoginRet();

		HttpResponse response = null;
		// Used only by the Login branch; the follow-up branches send their own Accept header
		// string listing the same three types.
		String[] contentTypesAccepted = { "application/vnd.citrix.requesttokenresponse+xml", "application/vnd.citrix.authenticateresponse-1+xml", "text/xml" };

		switch (actionType)
		{
		case Login:	
			// In the Login case, postParams become the parameters of the initial token request.
			response = TokenRequestClient.SendTokenRequest(m_httpClient, m_explicitLogonUrl, m_tokenServiceId, m_tokenServiceUrl, m_lifeTime, null, m_languagesHeader, null, contentTypesAccepted, postParams);
			break;
		case LoginAttempt:
        case ChangePassword:
        case ChangePasswordConfirm:
            // submit the form to a different URL; the url to use is previously stored as m_currentFormsUrl
            HttpRequestParameters httpParams = new HttpRequestParameters("application/vnd.citrix.requesttokenresponse+xml, text/xml , application/vnd.citrix.authenticateresponse-1+xml", "application/x-www-form-urlencoded", null);
            // m_currentFormsUrl is null until a form response has been processed on this instance,
            // so these actions assume an earlier Login or attempt returned a form.
            response = HttpHelpers.ReceiveHttpPostResponseWwwEncoded(m_httpClient, m_currentFormsUrl, httpParams, postParams);
            break;
        case Cancel:
            // submit to the cancel URL; the url to use is previously stored as m_currentCancelUrl
            HttpRequestParameters cancelParams = new HttpRequestParameters("application/vnd.citrix.requesttokenresponse+xml, text/xml , application/vnd.citrix.authenticateresponse-1+xml", "application/x-www-form-urlencoded", null);
            // Cancel ignores postParams and posts no body parameters to the stored cancel URL.
            response = HttpHelpers.ReceiveHttpPostResponseWwwEncoded(m_httpClient, m_currentCancelUrl, cancelParams, null);
            break;
		default:
		    // Unsupported action
		    AsyncTaskStatus action = AsyncTaskStatus.StatusErrorUnsupportedAction;
	        // Any ActionType other than the five handled above fails before any request is sent.
	        throw new DeliveryServicesException(action);
		}

        if (response != null)
        {
            HttpEntity entity = response.getEntity();
            int httpStatus = response.getStatusLine().getStatusCode();

            switch (httpStatus)
            {
            case HttpStatus.SC_OK:
                {
                    Header contentTypeHeader = response.getFirstHeader("Content-Type");
                    if (contentTypeHeader == null)
                    {
                        Log.e("Authenticate", "No Content-Type header received!");
                        entity.consumeContent();
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }
                    String contentType = contentTypeHeader.getValue();
                    // Prefix matches, so content types carrying parameters such as a charset are
                    // still recognised.
                    if (contentType.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
                    {

                        // This is the raw request token case.  The token is contained in the text of the response body
                        RequestTokenResponse requestTokenResponse = TokenRequestClient.ProcessRequestToken(entity);
                        Log.d("Authenticate", "Received logon token");
                        ret.ProtocolState = ExplicitState.TokenReceived;
                        ret.PrimaryToken = requestTokenResponse;
                    }
                    else if (contentType.startsWith(FormsProtocolContentType))
                    {
                        // The parser is built from the content stream before entity.consumeContent
                        // runs at the end of this case.
                        ret.parser = GenericFormsParser.createFromStream(entity.getContent());
                        ret.ProtocolState = ExplicitState.FormReceived;
                        Log.d("Authenticate", "Received generic forms protocol response");

                        // Keep the postback and cancel urls for subsequent requests; they are built from the
                        // initial logon url and the paths contained in the response
                        URL initialUrl = new java.net.URL(this.m_explicitLogonUrl);

                        URL currentFormsActionUrl = new java.net.URL(initialUrl.getProtocol(), initialUrl.getHost(), initialUrl.getPort(), ret.parser.getPostbackPath());
                        URL currentCancelActionUrl = new java.net.URL(initialUrl.getProtocol(), initialUrl.getHost(), initialUrl.getPort(), ret.parser.getCancelPostbackPath());
                        this.m_currentFormsUrl = currentFormsActionUrl.toExternalForm();
                        this.m_currentCancelUrl = currentCancelActionUrl.toExternalForm();
                    }
                    else
                    {
                        Log.e("Authenticate", "Unknown content type " + contentType + " received");
                        entity.consumeContent();
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }

                    entity.consumeContent();
                    break;
                }
            case HttpStatus.SC_FORBIDDEN:
                {
                    Log.e("Authenticate", "Received 403 response");
                    // Try to get a more specific exception from the forbidden response
                    entity.consumeContent();
                    throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                }
            default:
                {
                    // Any status other than 200 or 403 is reported with the generic
                    // unexpected-content-type status.
                    entity.consumeContent();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                }
            }
        }
        else
        {
            // A null response is reported with the same error as an unexpected reply.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
        }

		// ProtocolState is either TokenReceived with PrimaryToken set, or FormReceived with parser
		// set; result, postParams, SecondaryToken and loginAction are left as the constructor set
		// them.
		return ret;
	}
}
