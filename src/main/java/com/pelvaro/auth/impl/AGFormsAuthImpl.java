package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AGFormsAuthImpl
{
    // The name of the forms auth protocol.

    public static final String AGFormsProtocolName = "AGForms";

    // The relative path of the forms logon page.

    public static final String DefaultGatewayFormsPath = "/cgi/authenticate";

    // The name of the response header that will tell us: "hey, forms auth is supported, and here's the best forms logon page url to use".

    public static final String FormsStartHeaderName = "X-Citrix-Forms-Start";

    // Namespace, prefix and namespace context for parsing the gateway session XML document.

    public static final String GatewaySessionResponseNamespace = "http://pelvaro.com/gateway/session/1";
    public static final String GatewaySessionResponsePrefix = "p";
    public static final NamespaceContext s_gatewayresponseNamespaceContextMapper;

    /**
     * The prefix must be "p" because every XPath in parseAGSuccessResponse is written with the p:
     * prefix.
     */
    static
    {
        NamespaceContextMapperBuilder builder = new NamespaceContextMapperBuilder();
        builder.add(GatewaySessionResponseNamespace, GatewaySessionResponsePrefix);
        s_gatewayresponseNamespaceContextMapper = builder.createNamespaceContext();
    }

    // The ACCEPTED (not the Content-Type) of the session response.

    public static final String GatewaySessionFormsResponseContentType = "application/vnd.citrix.gatewaysession-1+xml";

    public static final String RewriteRuleEntCvpn = "entcvpn";
    public static final String RewriteRuleSG =      "sg";

    private AGFormsAuthImpl()
    {
    }

    // How it works....
    // 1. Do a HTTP HEAD request on the Gateway forms authentication URL.
    // 2. If that succeeds, check the content type of the response (if it's not "...vnd.citrix.authenticateresponse..." then the server does not support forms auth).
    // 3. If that succeeds, get the optional "forms start path" that is intended to help the client construct the forms auth url (it's safe to ignore this, just use the default forms auth url path!)

    // Return quickly if the server doesn't support forms auth.
    // Do not throw AuthManException if the server does not support forms auth.

    public static FormsProbeResult doFormsSupportProbe(InternalRequestParams requestParams, AMUrl logonPointUrl)
    {
        Utils.amLog("doFormsSupportProbe starts");

        FormsProbeResult result = new FormsProbeResult();
        result.probeWasSuccessful = false;
        result.supportsForms = false;

        try
        {
            // An empty relative path keeps only scheme, host and port, so the probe always targets
            // /cgi/authenticate at the host root, whatever path the logon point has.
            AMUrl baseGatewayUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonPointUrl, "");
            AMUrl formsProbeUrl = AuthHttpUtils.constructUrlFromHostRelativePath(baseGatewayUrl, DefaultGatewayFormsPath);

            HttpTransaction http = new HttpTransaction(requestParams);

            final String requestAcceptHeaderValue = getAcceptedMimeTypes();

            List<Header> headers = AGFormsAuthImpl.getCommonHeaders(requestParams.getDependencies(), baseGatewayUrl);

            Header[] headerArray = headers.toArray(new Header[headers.size()]);

            int headHttpStatusCode = doHttpHead(http, formsProbeUrl, headerArray, requestAcceptHeaderValue);

            // A status other than 200 here is treated as "forms not supported" rather than as an
            // error.
            if (headHttpStatusCode != HttpStatus.SC_OK)
            {
                // This is an expected HTTP status code. The server does not support forms auth.

                return result;
            }

            String responseContentType = "application/vnd.citrix.authenticateresponse-1+xml";

            boolean isValidContentTypeHeader = http.doesContentHeaderContainType(responseContentType);

            if (!isValidContentTypeHeader)
            {
                // The server did not return the expected content type. The server does not support forms auth.

                return result;
            }

            // From this point on the server supports forms auth, but we might not get a path for the login page.

            result.supportsForms = true;

            // Grab the optional forms start page (full path).

            String formsStartValue = http.getResponseHeaderValue(FormsStartHeaderName);

            // The returned header value is dereferenced without a null check, so this relies on an
            // empty string when the header is missing. Only a non-empty value replaces the default
            // path.
            if (formsStartValue.length() > 0)
            {
                result.optionalFormsStartPath = formsStartValue;
            }

            result.probeWasSuccessful = true;
        }
        catch (AuthManException amex)
        {
            Utils.amLog("AGFormsAuthImpl.doFormsSupportProbe caught AuthManException: %s", amex);
        }
        finally
        {
            Utils.amLog("doFormsSupportProbe finishes with result: %s", result);
        }

        // Return the result.

        return result;
    }

    // Authenticate a session with the Citrix Gateway Appliance and return a wad-full of interesting information.

    public static AgAuthenticationData authenticate(GatewayInfo gatewayInfo, InternalRequestParams requestParams,
        AuthRequirementsFulfiller fulfiller, String optionalFormsStartPath) throws AuthManException
    {
        AgAuthenticationData result;

        try
        {
            Utils.amLog("AGFormsAuthImpl.authenticate starts");

            AMUrl gatewayUrl = gatewayInfo.getLogonPointUrl();

            // Determine the Forms URL to use (we need to cope with two different URL settings).

            AMUrl startUrl;

            // A probe-supplied start path takes precedence. Null or empty falls back to
            // DefaultGatewayFormsPath.
            if (optionalFormsStartPath != null && optionalFormsStartPath.length() > 0)
            {
                // Use the path provided by the forms probe to construct the initial Forms start URL.

                startUrl = AuthHttpUtils.constructUrlFromHostRelativePath(gatewayUrl, optionalFormsStartPath);
            }
            else
            {
                // Construct the initial Forms start URL using the standard path.

                startUrl = AuthHttpUtils.constructUrlFromHostRelativePath(gatewayUrl, DefaultGatewayFormsPath);
            }

            // Build the headers to send to the initial logon page. These headers are also used for
            // the further requests made during forms auth.

            List<Header> commonHeaders = getCommonHeaders(requestParams.getDependencies(), gatewayUrl);

            // Request the logon page.

            HttpResponse initialFormResponse = requestInitialForm(requestParams, startUrl, commonHeaders);

            // Go process all the forms stuff.

            CommonFormsAuth cfa = new CommonFormsAuth(AGFormsProtocolName, requestParams, fulfiller, commonHeaders);

            // The gateway-session type is passed as the content type that marks the final
            // response, so the loop stops once the server returns the session document.
            HttpResponse response = cfa.execute(startUrl, initialFormResponse, GatewaySessionFormsResponseContentType);

            // Now that forms auth is complete, grab the information that we need from the response.

            result = parseAGSuccessResponse(startUrl, response);

            // This must come after parseAGSuccessResponse, which resets m_passwordLogon to false.
            result.m_passwordLogon = cfa.getPasswordUsed();

            // VPN capability from the session document is only a first step. The VPN query can
            // turn it back off and supplies the config file location.
            if (result.m_vpnCapable)
            {
                VpnSupport.VpnInfo vpnInfo = getVPNConfiguration(requestParams, startUrl, result.m_sessionCookies);

                result.m_vpnCapable = vpnInfo.m_vpnCapable;
                result.m_vpnConfigFileLocation = vpnInfo.m_vpnConfigFileLocation;
            }

            // If we get here then forms auth succeeded. Hurray!
            // The caller will use the session information that we return via the AgAuthenticationData object.

            Utils.amLog("AGFormsAuthImpl.authenticate succeeded. Session data is: %s", result);
        }
        catch (AuthManException amex)
        {
            Utils.amLog("AGFormsAuthImpl.authenticate FAILED. Caught AuthManException: %s", amex);
            throw amex;
        }
        catch (Throwable t)
        {
            Utils.amLog("AGFormsAuthImpl.authenticate FAILED. Caught throwable: %s", t);
            throw AuthManException.systemError(t, "AGFormsAuthImpl.authenticate FAILED");
        }
        finally
        {
            Utils.amLog("AGFormsAuthImpl.authenticate finishes");
        }

        return result;
    }

    /**
     * Terminates a session with the Citrix Gateway Appliance
     *
     * @param httpTransaction
     *            HTTP transaction object used for web communication
     * @param formsLogoffUrl
     *            Gateway URL used for logoff
     * @param proxyAccessHeaders
     *            HTTP headers required to get access to the gateway
     * @param cookieStore
     *            A cookie store containing cookies relating to the terminated session
     * @throws AuthManException
     *             Will be thrown if logoff fails
     */
    public static void destroySession(HttpTransaction httpTransaction, AMUrl formsLogoffUrl,
        Header[] proxyAccessHeaders, FancyCookieStore cookieStore) throws AuthManException
    {
        HttpGet getRequest = new HttpGet(formsLogoffUrl.getCanonicalUrlStr());
        httpTransaction.setRequest(getRequest);
        httpTransaction.addHeaders(proxyAccessHeaders);

        try
        {
            httpTransaction.sendAndReceive();
        }
        catch (AuthManException ex)
        {
            Utils.amLog("AGFormsAuthImpl.destroySession failed due to exception: %s", ex.getMessage());
            throw ex;
        }
        finally
        {
            // Cookies for the host are cleared even when the logoff request fails, so a failed
            // logoff still drops the local session.
            cookieStore.removeCookiesNotForDomain(formsLogoffUrl.getHost());
        }
    }

    private static int doHttpHead(HttpTransaction http, AMUrl url, Header[] headers, String acceptTypes) throws AuthManException
    {
        // The reset clears state from any earlier request but keeps cookies, so the HEAD carries
        // the existing session.
        http.resetButRetainCookieJar();

        HttpHead httpHead = new HttpHead(url.getUri());

        http.setRequest(httpHead);

        http.addHeaders(headers);

        if (acceptTypes != null)
        {
            // The accept type has to be set before the HEAD request is sent.

            http.setAcceptType(acceptTypes);
        }

        // The HTTP HEAD request MUST get a response. If it doesn't then the server doesn't support forms auth.

        http.sendAndReceive(true);

        int httpStatusCode = http.getResponseStatusCode();

        return httpStatusCode;
    }

    private static HttpResponse requestInitialForm(InternalRequestParams requestParams, AMUrl startUrl, List<Header> commonHeaders) throws AuthManException
    {
        HttpRequestBase httpGet = new HttpGet(startUrl.getCanonicalUrlStr());

        Header[] commonHeadersArray = commonHeaders.toArray(new Header[commonHeaders.size()]);

        httpGet.setHeaders(commonHeadersArray);
        // setHeader replaces any Accept taken from the common headers, so both response types are
        // always accepted.
        httpGet.setHeader(new BasicHeader("Accept", AGFormsAuthImpl.getAcceptedMimeTypes()));

        HttpResponse response = ProxyAwareHttpClient.executeRequest(requestParams, httpGet, "IOException during CommonFormsAuth while posting a form");

        return response;
    }

    public static AgAuthenticationData parseAGSuccessResponse(AMUrl startUrl, HttpResponse response) throws AuthManException
    {
        AgAuthenticationData authData;

        try
        {
            // This section of code parses the response stream now.
            // What we're interested in going forwards is:

            // 1. The Gateway Session Cookie.
            // 2. Whether or not this gateway is capable of supporting VPN.
            // 3. Whether or not each workspace connection through this gateway should use Secure Gateway or ENT CVPN.
            //    (These two things will never be true at the same time).

            // Now that forms authentication has completed, we use the stream that contains the server response to forms
            // auth (which we requested with the special Accept... header).

            // Construct the result object that we eventually return up to the caller.

            authData = new AgAuthenticationData();

            // The session was established using forms authentication.

            authData.m_agProtocolType = AGAuthProtocolType.Forms;

            // Construct the gateway base URL (i.e. the URL we sent the request to, minus off any
            // path or query string parameters, leaving just scheme:hostname/port).

            authData.m_sessionGateway = AuthHttpUtils.constructUrlFromHostRelativePath(startUrl, "/");

            authData.m_passwordLogon = false;

            // Look for the gateway session cookie.

            HttpCookie agSessionCookie = AuthHttpUtils.tryExtractCookieFromResponse("NSC_AAAC", response);

            // A missing cookie, an empty value or a cookie with an expiry (not a session cookie)
            // is treated as a protocol error, before any XML is parsed.
            if (  agSessionCookie == null
                  || TextUtils.isEmpty(agSessionCookie.getValue())
                  || !AuthHttpUtils.isSessionCookie(agSessionCookie))
            {
                // The AppGw appliance SHOULD have returned a session cookie but it didn't.

                throw AuthManException.protocolError("The %s cookie was not present as expected in the gateway response.",
                    "NSC_AAAC");
            }

            authData.m_sessionCookies = AuthHttpUtils.cookieToHeaderValue(agSessionCookie);

            // Load the stream into an XML document and build an XPath namespace context.

            Document xmlDocument = XmlParser.parseXmlResponse(response);

            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();
            xpath.setNamespaceContext(s_gatewayresponseNamespaceContextMapper);

            // Find all the information that we need to extract.

            String sessionInfoPath = "p:GatewaySession/p:SessionInformation";

            // If SessionInformation is missing, the node is null. The unknown-rewrite-rule path
            // below then rejects the document.
            Node sessionInformation = (Node)xpath.evaluate(sessionInfoPath, xmlDocument, XPathConstants.NODE);

            // The rewrite rule must be "entcvpn" or "sg", ignoring case. Anything else, including
            // an empty string, throws.
            authData.m_proxyMode = ParseUrlRewriteRule((String)xpath.evaluate("p:UrlRewriteRule", sessionInformation, XPathConstants.STRING));
            authData.m_secureBrowsePrefix = (String)xpath.evaluate("p:SecureBrowsePrefix", sessionInformation, XPathConstants.STRING);
            // Only "true", in any case, counts as VPN capable. A missing element gives an empty
            // string and so false.
            authData.m_vpnCapable = parseBool((String)xpath.evaluate("p:FullVpn", sessionInformation, XPathConstants.STRING));

            // The <LogOff> element holds the host-relative URL used to log off the session.

            String relativeLogoffUrl = (String)xpath.evaluate("p:LogOff", sessionInformation, XPathConstants.STRING);

            authData.m_formsLogoffUrl = AuthHttpUtils.constructUrlFromHostRelativePath(startUrl, relativeLogoffUrl);
        }
        catch (XPathExpressionException xpex)
        {
            throw AuthManException.protocolError("Failed to parse the Gateway session document due to %s", xpex.getMessage());
        }
        finally
        {
            // Release the response stream.

            AuthHttpUtils.consumeResponse(response);
        }

        // Return the result from this function.

        return authData;
    }

    private static VpnSupport.VpnInfo getVPNConfiguration(InternalRequestParams requestParams, AMUrl gatewayUrl, String sessionCookie) throws AuthManException
    {
        VpnSupport vpnSupport = requestParams.getVpnSupport();

        // No username entropy is passed for forms auth.
        String usernameEntropy = "";

        return vpnSupport.getVpnInfo(gatewayUrl, sessionCookie, usernameEntropy);
    }

    private static GatewayProxyMode ParseUrlRewriteRule(String reWriteRule) throws AuthManException
    {
        GatewayProxyMode mode;

        // compareToIgnoreCase throws on a null argument. XPath STRING results are never null, so
        // only strings reach here.
        if (RewriteRuleEntCvpn.compareToIgnoreCase(reWriteRule) == 0)
        {
            mode = GatewayProxyMode.ENTCVPN;
        }
        else if (RewriteRuleSG.compareToIgnoreCase(reWriteRule) == 0)
        {
            mode = GatewayProxyMode.SG;
        }
        else
        {
            // Bad: The server returned an unrecognized URL rewrite rule.

            throw AuthManException.protocolError("Failed to parse the Gateway session document's UrlRewriteRule '%s'", reWriteRule);
        }

        return mode;
    }

    private static String getAcceptedMimeTypes()
    {
        // Lists both the probe/form response type and the final session type, since the same
        // Accept value is used from the probe through to the session response.
        return "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.gatewaysession-1+xml";
    }

    private static boolean parseBool(String value)
    {
        return ("true".compareToIgnoreCase(value) == 0);
    }

    private static List<Header> getCommonHeaders(AuthManDependencies dependencies, AMUrl gateway)
    {
        List<Header> commonHeaders = new ArrayList<>();

        List<Header> credentialAndLabelTypes = dependencies.getRequirementCapabilityHeaders();

        commonHeaders.addAll(credentialAndLabelTypes);
        commonHeaders.addAll(Gateway.getCommonGatewayHeadersList(gateway));

        return commonHeaders;
    }


}
