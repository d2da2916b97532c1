/*
 * Performs forms logon against a gateway and turns the final response into a populated
 * GatewaySessionInfo. authenticate builds one header list, fetches the forms page with a GET and
 * hands that response to CommonFormsAuth for the form exchange. It then passes the final response
 * to parseSession, which checks the session cookie and reads the session XML through XPath bound
 * to the shared static namespace context. When that XML reports full VPN, the store's authenticate
 * call supplies the VPN configuration location. probeFormsSupport uses a HEAD request to detect
 * forms support beforehand, and destroySession issues the GET that ends a session and then prunes
 * cookies.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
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
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class AgFormsAuth {

    /**
     * The prefix must stay equal to the "p:" prefix used in every XPath expression in
     * parseSession, or none of them would resolve.
     */
    private static final String GW_SESSION_NAMESPACE = "http://pelvaro.com/gateway/session/1";
    private static final String GW_SESSION_NS_PREFIX = "p";
        

    /**
     * Built once in the static initializer and shared; each XPath created in parseSession is given
     * this context so "p:" maps to the session namespace URI.
     */
    public static final NamespaceContext namespaces;
    static {
        NamespaceContextBuilder builder = new NamespaceContextBuilder();
        builder.addNamespace(GW_SESSION_NAMESPACE, GW_SESSION_NS_PREFIX);
        namespaces = builder.getNamespaceContext();
    }


    /**
     * The comparison ignores case, so "SG" and "sg" both give SG; any other value, including the
     * empty string XPath returns for a missing element, raises a protocol error.
     */
    private static GatewayProxyMode parseRewriteMode(String urlRewriteRule) throws AuthManException {
        if ("entcvpn".compareToIgnoreCase(urlRewriteRule) == 0) {
            return GatewayProxyMode.ENTCVPN; }
        else if ("sg".compareToIgnoreCase(urlRewriteRule) == 0) {
            return GatewayProxyMode.SG; }
        else {
            throw AuthManException.protocolError("Failed to parse the Gateway session document's UrlRewriteRule '%s'", urlRewriteRule);
        }
    }


    /**
     * Performs forms authentication on the Gateway, starting at the gateway's logon point.
     *
     * @param gateway  The gateway information including the Logon Point.
     * @param optionalFormsStartPath [Optional] gateway-relative path where the authentication should be performed.
     *   May be null or empty, in which case /cgi/authenticate is used.
     *
     * @return Populated GatewaySessionInfo object.
     * @throws AuthManException
     */
    public static GatewaySessionInfo authenticate(
            final GatewayInfo gateway,
            final InternalRequestParams params,
            final AuthManCallback callback,
            final String optionalFormsStartPath) throws AuthManException {
        GatewaySessionInfo info = null;
        try {
            AuthUtils.logTrace("AGFormsAuthImpl.authenticate starts");

            AMUrl logonPoint = gateway.getLogonPointUrl();

            final AMUrl authenticateUrl;
            // A null or empty start path falls back to the default authenticate path, which is
            // also the path probeFormsSupport tests.
            if (null == optionalFormsStartPath || optionalFormsStartPath.length() <= 0){
                authenticateUrl = HttpUtils.constructUrlFromHostRelativePath(logonPoint, "/cgi/authenticate");
            } else {
                authenticateUrl = HttpUtils.constructUrlFromHostRelativePath(logonPoint, optionalFormsStartPath);
            }

            // One header list is reused for the initial GET and for every request CommonFormsAuth
            // makes, so all of them carry the same requirement and gateway headers.
            final List<Header> headers = buildHeaders(params.getContext(), logonPoint);

            // The GET response is not read here; it is handed to CommonFormsAuth as the first page
            // of the exchange.
            final HttpResponse get10Response = getFormsPage(params, authenticateUrl, headers);

            final CommonFormsAuth auth = new CommonFormsAuth("AGForms", params, callback, headers);
            // The media type passed here is also listed in the Accept header, and it names the
            // session document that parseSession later reads.
            final HttpResponse formsResponse = auth.execute(authenticateUrl, get10Response, "application/vnd.citrix.gatewaysession-1+xml");


            // Build a session info from the response
            info = parseSession(authenticateUrl, formsResponse);
            // parseSession always sets passwordLogon to false, so this override must come after
            // it; it records whether the form exchange needed user input.
            info.passwordLogon = auth.requiresUserInput();


            // Query the auth session for the VPN configuration.
            if (info.vpnCapable) {
                // Runs only when the session XML reported FullVpn as true; the store call's
                // success then decides whether the session stays VPN capable.
                AuthHandler.AuthResult2 authResult =  getAuthSessionInfo(params, authenticateUrl, info.serverName);

                info.vpnCapable = authResult.success;
                // The message of the store result is stored as the VPN configuration location,
                // even when success is false.
                info.vpnConfigFileLocation = authResult.message;
            }


            AuthUtils.logDebugFormatted("AGFormsAuthImpl.authenticate succeeded. Session data is: %s", info);
        } catch (AuthManException ame) {
            AuthUtils.logDebugFormatted("AGFormsAuthImpl.authenticate FAILED. Caught AuthManException: %s", ame);
            // AuthManException passes through unchanged, while any other throwable is wrapped as a
            // system error below, so callers only ever see AuthManException.
            throw ame;
        } catch (Throwable t) {
            AuthUtils.logDebugFormatted("AGFormsAuthImpl.authenticate FAILED. Caught throwable: %s", t);
            throw AuthManException.systemError(t, "AGFormsAuthImpl.authenticate FAILED");
        } finally {
            AuthUtils.logTrace("AGFormsAuthImpl.authenticate finishes"); 
        } 
        return info;        
    }






    /**
     * The headers are added after the request is set on the shared transaction, so they apply to
     * this GET.
     */
    public static void destroySession(
            final HttpTransaction transaction,
            final AMUrl url,
            final Header headers[],
            final FancyCookieStore cookies) throws AuthManException {
        final HttpGet get20 = new HttpGet(url.getCanonicalUrlStr());
        transaction.setRequest(get20);
        transaction.addHeaders(headers);
        try {
            transaction.execute();
        } catch (final AuthManException exception) {
            AuthUtils.logTrace("AGFormsAuthImpl.destroySession failed due to exception: %s" + exception.getMessage());
            throw exception;
        } finally {
            // In finally, so cookie pruning for the URL's host runs whether the logoff GET
            // succeeds or throws.
            cookies.removeCookiesNotForDomain(url.getHost());
        }
    }


    /**
     * Never throws AuthManException; a failed request leaves both flags false, so callers read
     * probeWasSuccessful rather than catching.
     */
    public static FormsProbeResult probeFormsSupport(InternalRequestParams params, AMUrl gatewayUri) {
        AuthUtils.logTrace("doFormsSupportProbe starts");

        // Both flags start false so every early return reports a failed probe without forms
        // support; for example, a 302 reply returns at the status check with both still false.
        FormsProbeResult result = new FormsProbeResult();
        result.probeWasSuccessful = false;
        result.supportsForms = false;
        try {
            AMUrl logonPointUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUri, "");
            AMUrl uri = HttpUtils.constructUrlFromHostRelativePath(logonPointUrl, "/cgi/authenticate");

            HttpTransaction transaction = new HttpTransaction(params);                    

            List<Header> headers = buildHeaders(params.getContext(), logonPointUrl);
            String combinedAcceptHeader = getAcceptHeader();                    
            Header[] h = headers.toArray(new Header[headers.size()]);
            // HEAD is enough because only the status code and response headers are examined.
            int statusCode = sendHeadRequest(transaction, uri, h, combinedAcceptHeader);

            if (statusCode != HttpStatus.SC_OK) {
                return result;
            }

            // A 200 reply with any other content type is also treated as a failed probe.
            if (!transaction.isContentType("application/vnd.citrix.authenticateresponse-1+xml")) {
                return result;
            }

            result.supportsForms = true;
            String formsStartPath = transaction.getHeader("X-Citrix-Forms-Start"); // Optional
            // The start path is kept only when non-empty; otherwise optionalFormsStartPath stays
            // as initialized and authenticate falls back to its default path.
            if (formsStartPath.length() > 0) result.optionalFormsStartPath = formsStartPath;

            result.probeWasSuccessful = true; // success
        } catch (AuthManException ex) {
            AuthUtils.logTrace("AGFormsAuthImpl.doFormsSupportProbe caught AuthManException: %s" + ex);
        } finally {
            // Logging in finally also covers the early returns, so every outcome is logged.
            AuthUtils.logDebugFormatted("doFormsSupportProbe finishes with result: %s", result);
        }
        return result;
    }

    private static int sendHeadRequest(final HttpTransaction transaction,
                                       final AMUrl uri, final Header headers[], final String acceptHeaderValue) throws AuthManException {
        // Reset first so state from an earlier request on the same transaction does not carry over
        // to the HEAD.
        transaction.reset();
        HttpHead head10 = new HttpHead(uri.getUri());
        transaction.setRequest(head10);
        transaction.addHeaders(headers);
        if (acceptHeaderValue != null) {
            transaction.setAccept(acceptHeaderValue);
        }
        transaction.execute(true);
        return transaction.getStatusCode2();
    }

    /**
     * Lists both media types so the gateway may answer either with an authenticate response or
     * directly with a session document; the probe and the forms GET share it.
     */
    private static String getAcceptHeader() {
        return "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.gatewaysession-1+xml";
    }


    /**
     * Requirement headers come first, then the gateway headers for the request URL; each call
     * returns a new list.
     */
    private static List<Header> buildHeaders(final AuthManComponents apis, final AMUrl requestUri) {
        final ArrayList<Header> result = new ArrayList<Header>();
        result.addAll(apis.getRequirementHeaders());
        result.addAll(Gateway.getGatewayHeaders(requestUri));
        return result;
    }






    /**
     * Delegates to the store information with an empty third argument; authenticate reads only
     * success and message from the result.
     */
    private static AuthHandler.AuthResult2 getAuthSessionInfo(final InternalRequestParams params, final AMUrl gatewayUrl, final String serverName) throws AuthManException {
        return params.getStoreInfo().authenticate(gatewayUrl, serverName, "");
    }





    /**
     * The returned info starts as a forms session rooted at the logon point's host, with
     * passwordLogon false for the caller to overwrite.
     */
    public static GatewaySessionInfo parseSession(final AMUrl logonPointUrl, final HttpResponse formsResponse) throws AuthManException {
        GatewaySessionInfo result;
        try {
            result = new GatewaySessionInfo();
            result.protocolType = AGAuthProtocolType.Forms;
            result.gateway = HttpUtils.constructUrlFromHostRelativePath(logonPointUrl,"/");
            result.passwordLogon = false;

            HttpCookie sessionIdCookie = HttpUtils.getCookie("NSC_AAAC", formsResponse);
            // The session cookie must be present, non-empty and valid; any of these failing gives
            // a protocol error before the body is parsed.
            if (sessionIdCookie == null ||
                TextUtils.isEmpty(sessionIdCookie.getValue()) ||
                !HttpUtils.isCookieValid(sessionIdCookie)) {
                String errorFmt = "The %s cookie was not present as expected in the gateway response.";
                throw AuthManException.protocolError(errorFmt, "NSC_AAAC");
            }

            // serverName holds the cookie's string form, which is later passed to the store call
            // as the server name.
            result.serverName = HttpUtils.cookieToString(sessionIdCookie);

            // parse XML response
            Document dom = XmlParser.parseXmlResponse(formsResponse);
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaces);

            // The SessionInformation node becomes the context node, so the following relative
            // expressions read its child elements.
            Node gatewaySessionInfo = (Node) xpath.evaluate("p:GatewaySession/p:SessionInformation", dom, XPathConstants.NODE);
            
            String urlRewriteRule = (String)xpath.evaluate("p:UrlRewriteRule", gatewaySessionInfo, XPathConstants.STRING);            
            result.proxyMode = parseRewriteMode(urlRewriteRule);

            result.realm = (String)xpath.evaluate("p:SecureBrowsePrefix", gatewaySessionInfo, XPathConstants.STRING);
            String vpnCapable = (String)xpath.evaluate("p:FullVpn", gatewaySessionInfo, XPathConstants.STRING);
            // FullVpn counts as true only for a case-insensitive "true"; a missing element gives
            // the empty string and so false.
            result.vpnCapable = isTrue(vpnCapable);
            String formsLogoffUrl1 = (String)xpath.evaluate("p:LogOff", gatewaySessionInfo, XPathConstants.STRING);
            // The LogOff value is treated as a host-relative path and resolved against the logon
            // point's host.
            result.formsLogoffUrl = HttpUtils.constructUrlFromHostRelativePath(logonPointUrl, formsLogoffUrl1);
        } catch (XPathExpressionException ex) {
            // Only XPath errors are turned into protocol errors here; other exceptions propagate,
            // and authenticate wraps them as system errors.
            throw AuthManException.protocolError("Failed to parse the Gateway session document due to %s", ex.getMessage());
        } finally {
            // The entity is consumed in finally, whether parsing succeeded or threw.
            HttpUtils.consumeEntity(formsResponse);
        }
        return result;
    }

    /**
     * For example "TRUE" gives true, while "1" or "" gives false.
     */
    private static boolean isTrue(final String helpString) {
        return "true".compareToIgnoreCase(helpString) == 0;
    }



    private static HttpResponse getFormsPage(final InternalRequestParams params,
        final AMUrl url,
        final List<Header> optionalHeaders) throws AuthManException {
        final HttpGet get = new HttpGet(url.getCanonicalUrlStr());
        // setHeaders replaces any headers on the request, and the later setHeader call overrides
        // any Accept header that came from the list.
        get.setHeaders(optionalHeaders.toArray(new Header[optionalHeaders.size()]));
        get.setHeader(new BasicHeader("Accept", getAcceptHeader()));

        return ProxyAwareHttpClient.executeRequest(
            params,
            get,
            "IOException during CommonFormsAuth while posting a form");
    }
}
