/*
 * Sends a certificate-based token request and turns a successful reply carrying a request-token
 * body into a CertificateAuthenticationResult. Initialise must run first: it checks and stores the
 * client, URLs, service id, lifetime and languages header, and sets the flag that Authenticate
 * tests before posting through TokenRequestClient.SendTokenRequest. When a token is parsed, the
 * smartcard certificate selector attached to the HTTP client is told to cache its PIN and
 * certificate data. Every other outcome throws DeliveryServicesException after releasing any
 * response body: a missing or unrecognised content type, a 403, any other status, or no response
 * at all.
 */
package com.pelvaro.client.authmanager.storefront;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.smartcard.ui.SmartcardCertificateSelector;

import java.io.IOException;
import java.net.URISyntaxException;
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

/* Class to help performing Certificate Authentication with StoreFront */
public class CertificateAuthenticator
{
    private static final String FormsProtocolContentType = "application/vnd.citrix.authenticateresponse-1+xml";

    /**
     * Set only by Initialise, and read unchanged by every Authenticate call on this instance.
     */
    private HttpClient m_httpClient;
    private String m_explicitLogonUrl;
    private String m_tokenServiceId;
    private String m_tokenServiceUrl;
    private String m_languagesHeader;
    /**
     * Lifetime and languages header are not validated, so they may be null or empty and are passed
     * on as given.
     */
    private String m_lifeTime;

    /**
     * Stays false until every check in Initialise passes, which gates Authenticate.
     */
    private boolean m_bInitialized;

    // Initialize Authenticator client
    public void Initialise(HttpClient httpClient, String explicitURL, String tokenServiceId, String tokenServiceUrl, String lifeTime, String languagesHeader)
    {
        // Cleared before validating so that a failed re-initialisation leaves the instance
        // unusable; fields from an earlier successful call keep their old values, but Authenticate
        // refuses to run.
        m_bInitialized = false;

        // The checks run in this order, so the exception message names the first bad argument
        // found (explicit URL, then token service URL, then id, then client).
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
     * @param formsParameters The parameters to use in the XML file
     * @return CertificateAuthenticationResult object which is a successful request token response with a primary token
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
    public CertificateAuthenticationResult Authenticate(Map<String, String> formsParameters)
        throws ClientNotInitializedException, SSLException, IllegalStateException,
        ClientProtocolException, TransformerException, ParserConfigurationException,
        IOException, XPathExpressionException, SAXException, URISyntaxException, DeliveryServicesException
    {
        // Guards against calls made before a successful Initialise.
        if (!m_bInitialized)
        {
            throw new ClientNotInitializedException();
        }

        CertificateAuthenticationResult ret = new CertificateAuthenticationResult();

        HttpResponse response = null;
        // Three content types are advertised, but only the request-token type is accepted below; a
        // forms response or plain XML ends in the unknown-content-type exception.
        String[] contentTypesAccepted = {"application/vnd.citrix.requesttokenresponse+xml", "application/vnd.citrix.authenticateresponse-1+xml", "text/xml"};

        // The caller's form parameters go into the token request unchanged; the two null arguments
        // are passed as is.
        response = TokenRequestClient.SendTokenRequest(m_httpClient, m_explicitLogonUrl, m_tokenServiceId, m_tokenServiceUrl, m_lifeTime, null, m_languagesHeader, null, contentTypesAccepted, formsParameters);

        if (response != null)
        {
            HttpEntity entity = response.getEntity();
            int httpStatus = response.getStatusLine().getStatusCode();

            switch (httpStatus)
            {
                case HttpStatus.SC_OK:
                {
                    // Only the first Content-Type header is examined.
                    Header contentTypeHeader = response.getFirstHeader("Content-Type");
                    if (contentTypeHeader == null)
                    {
                        Log.e("Authenticate", "No Content-Type header received!");
                        entity.consumeContent();
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }
                    String contentType = contentTypeHeader.getValue();

                    // A prefix match, so a value with parameters such as
                    // "application/vnd.citrix.requesttokenresponse+xml; charset=utf-8" still
                    // counts as a token response.
                    if (contentType.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
                    {
                        // This is the raw request token case.  The token is contained in the text of the response body
                        RequestTokenResponse requestTokenResponse = TokenRequestClient.ProcessRequestToken(entity);
                        Log.d("Authenticate", "Received logon token");

                        ret.ProtocolState = CertificateAuthState.TokenReceived;
                        // After this assignment the selector from m_httpClient is cast to
                        // SmartcardCertificateSelector and asked to cache PIN and certificate
                        // data, so the cache is filled only once a token has been parsed from the
                        // body.
                        ret.PrimaryToken = requestTokenResponse;

                        // Cache the PIN and certificate data for later use
                        ((SmartcardCertificateSelector) HttpClientHelper.GetSmartcardCertificateSelector(m_httpClient)).cachePINAndCertificateData();
                    }
                    else
                    {
                        Log.e("Authenticate", "Unknown content type " + contentType + " received");
                        entity.consumeContent();
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }

                    // Releases the response body once the token has been read, so the client's
                    // connection can be reused.
                    entity.consumeContent();
                    break;
                }
                case HttpStatus.SC_FORBIDDEN:
                {
                    Log.e("Authenticate", "Received 403 response");
                    entity.consumeContent();
                    // The body is released before the helper is called, so the helper receives a
                    // response whose content has already been consumed.
                    throw StoreFrontUtilities.getDSExceptionForForbiddenResponse(response, AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                }
                // Any other status, such as 401 or a redirect, is reported with the same generic
                // unexpected-content-type status.
                default:
                {
                    entity.consumeContent();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                }
            }
        }
        else
        {
            // A null response from the token request is reported with the same error as an
            // unexpected reply.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
        }

        // Reached only on the token path, so the returned result always has ProtocolState
        // TokenReceived and a non-null PrimaryToken.
        return ret;
    }
}
