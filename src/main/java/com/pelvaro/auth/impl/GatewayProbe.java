/*
 * Decides whether a host runs a gateway and, if it does, which gateway type and authentication
 * method it uses. probe() first requests /AGServices/discover and accepts only a 403 carrying the
 * session-expired marker. Only after that does it probe /cgi/login?probe for the type and
 * /vpn/index.html for the auth type, and it stores the result in gatewayInfo. Each request uses an
 * uncached client from the request params, a fresh cookie store, and the gateway header.
 * gatewayType must be set before getGatewayAuthType runs, because an NGS gateway stops with DOMAIN
 * after a 302.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.AuthUtils.*;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.GatewayInfo.AuthenticationType;
import com.pelvaro.auth.GatewayInfo.GatewayType;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.net.HttpCookie;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/** Gateway probing */
public class GatewayProbe
{
    private InternalRequestParams context;

    /** The URL of the gateway to probe */
    private AMUrl gatewayUrl;

    /**
     * Stays null unless probeGatewayDetails runs, so a null result from probe() means the discover
     * check failed.
     */
    private GatewayInfo gatewayInfo;
    
    /** type of the gateway */
    private GatewayType gatewayType = GatewayType.Unknown;

    /** Creates an instance used for the given context and gateway */
    public GatewayProbe(InternalRequestParams context, String gatewayHostnameOrUrl) throws AuthManException
    {
        this.context = context;
        String gatewayUrlStr = gatewayHostnameOrUrl;
        if (!gatewayHostnameOrUrl.startsWith("http://") && !gatewayHostnameOrUrl.startsWith("https://"))
        {
            // Assume it is just a hostname - change it into a HTTPS url
            gatewayUrlStr = "https://" + gatewayHostnameOrUrl;
        }

        gatewayUrl = new AMUrl(gatewayUrlStr);
    }

    private HttpGet createGetRequest(AMUrl url)
    {
        // Create a simple GET request
        HttpGet request = new HttpGet(url.getUri());
        // Each probe request carries the gateway header built from its own URL.
        Header gatewayHeader = Gateway.createGatewayHeader(url);
        request.addHeader(gatewayHeader);

        return request;
    }

    /** Checks the response and determines if it is from a valid AG gateway */
    private static boolean isGatewayResponse(HttpResponse response)
    {
        int httpStatus = response.getStatusLine().getStatusCode();
        logErrorFormatted("httpStatus: %s", httpStatus);
        // Only a 403 is accepted. Any other status, including 200 or a redirect, rejects the host
        // before the header check runs.
        if (httpStatus != 403)
        {
            logError("Not a gateway (incorrect status)");
            return false;
        }
        
        if (!Gateway.isSessionExpired(response))
        {
            logError("Not a gateway (session expired header not present)");
            return false;
        }

        logError("Got gateway response (403 with session expired header)");
        return true;
    }

    private AuthenticationType getGatewayAuthType() throws AuthManException
    {
        logInfo("getGatewayAuthType");

        // The auth type is worked out from the gateway's index page and the cookies and redirects
        // it returns.
        AMUrl url = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/vpn/index.html");
        logErrorFormatted("Accessing index URL at '%s'", url);
        HttpGet request = createGetRequest(url);

        HttpResponse response = null;
        ProxyAwareHttpClient client = getHttpClient();
        // One cookie context is shared across the index request, the redirect and the logout that
        // follow, so cookies set by the first response go along with the later requests.
        HttpContext httpContext = createHttpContext();

        try
        {
            response = client.executeDetectingProxyError(request, httpContext, "During getGatewayAuthType");

            int httpStatus = response.getStatusLine().getStatusCode();

            boolean clientCertAuth = false;
            // A 302 is handled in the order of the cases below: an active session cookie, then a
            // certificate cookie, then the NGS shortcut. A 302 that none of these consume fails
            // the 200 check below.
            if (httpStatus == 302)
            {
                // redirect
                HttpCookie cookie = HttpUtils.getCookie("NSC_AAAC", response);
                // An unexpired NSC_AAAC cookie is read as an existing session. The answer is CERT
                // if the client was built with a key manager and NONE otherwise, and the session
                // is logged out at /cgi/logout before returning.
                if (cookie != null && !cookie.hasExpired())
                {
                    // There is an active AG session
                    AuthenticationType authType = ((client.getKeyManager() != null) ? AuthenticationType.CERT : AuthenticationType.NONE);
                    // Logout and return
                    AMUrl logoffUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/cgi/logout");
                    HttpGet logoffRequest = createGetRequest(logoffUrl);

                    // The pending response is consumed before the same client sends the next
                    // request. The finally block then consumes only the last response assigned.
                    HttpUtils.consumeEntity(response);

                    response = client.executeDetectingProxyError(logoffRequest, httpContext, "During getGatewayAuthType");

                    return authType;
                }

                // An unexpired NSC_CERT cookie means client-certificate authentication is
                // involved. The Location header is followed, and its status replaces the original
                // 302 for the checks below.
                cookie = HttpUtils.getCookie("NSC_CERT", response);
                if (cookie != null && !cookie.hasExpired())
                {
                    String location = HttpUtils.getRequiredHeaderValue(response, "Location");
                    AMUrl redirectUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, location);
                    clientCertAuth = true;
                    logErrorFormatted("Accessing redirect index URL at '%s'", redirectUrl);
                    request = createGetRequest(redirectUrl);
                    HttpUtils.consumeEntity(response);
                    response = client.executeDetectingProxyError(request, httpContext, "During getGatewayPasswordCount");

                    httpStatus = response.getStatusLine().getStatusCode();
                }
                // For NGS gateways the auth type is DOMAIN after any 302, without inspecting the
                // page.
                if (gatewayType == GatewayType.NGS)
                {
                    return AuthenticationType.DOMAIN;
                }
            }
            if (httpStatus != 200)
            {
                throw AuthManException.protocolError("Unexpected HTTP status (%d) received from URL '%s'", httpStatus, url);
            }

            // An auth type declared by the gateway itself takes precedence over the inference from
            // the pwcount cookie.
            AuthenticationType authType = getAuthTypeFromHeader(response);
            if (authType != null)
            {
                logTrace("getGatewayAuthType returning gateway type from self declared auth header: " + authType);
                return authType;
            }


            // With no Set-Cookie at all, one password is assumed. The result is CERT_AND_DOMAIN
            // when the certificate redirect was followed and DOMAIN otherwise.
            if (!HttpUtils.hasSetCookieHeader(response))
            {
                // No pwcount cookie in the response
                return (clientCertAuth ? AuthenticationType.CERT_AND_DOMAIN : AuthenticationType.DOMAIN);
            }

            // Process pwcount cookie
            HttpCookie pwCountCookie = HttpUtils.getRequiredCookie("pwcount", response);
            // pwcount 0 maps to one password, giving DOMAIN or CERT_AND_DOMAIN. pwcount 2 without
            // a certificate maps to DOMAIN_AND_RSA. Any other value, or 2 with a certificate,
            // falls through to the protocol error.
            if ("0".equals(pwCountCookie.getValue()))
            {
                logError("Password count is 1");
                return (clientCertAuth ? AuthenticationType.CERT_AND_DOMAIN : AuthenticationType.DOMAIN);
            }
            if ("2".equals(pwCountCookie.getValue()) && !clientCertAuth)
            {
                logError("Password count is 2");
                return AuthenticationType.DOMAIN_AND_RSA;
            }
            throw AuthManException.protocolError("Unexpected cookie value received (%s=%s) clientCertAuth=%s", pwCountCookie.getName(), pwCountCookie.getValue(), clientCertAuth);
        }
        finally
        {
            // Also runs when an exception is thrown, so the connection of the last response is
            // released in every path.
            HttpUtils.consumeEntity(response);
        }
    }

    private ProxyAwareHttpClient getHttpClient()
    {
        return context.getUncachedClient(gatewayUrl);
    }

    /**
     * A new cookie store per call keeps cookies from one probe step out of the others.
     */
    private HttpContext createHttpContext()
    {
        HttpContext httpContext = new BasicHttpContext();
        CookieStore cookieStore = new BasicCookieStore();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return httpContext;
    }

    /**
     * Reads the auth type from a response header or a meta header in the body. Null means absent,
     * empty or unparsable, and the caller then falls back to cookie inspection.
     */
    private static AuthenticationType getAuthTypeFromHeader(HttpResponse response)
    {
        String responseBodyAsUtf8String = null;
        try
        {
            // A body that cannot be read is ignored, so the header lookup still runs with a null
            // body.
            responseBodyAsUtf8String = HttpUtils.getResponseBodyAsUtf8String(response);
        }
        catch (AuthManException e)
        {
            // ignore it
        }
        String authtype = HttpUtils.getHeaderOrMetaHeader(response, responseBodyAsUtf8String, "X-Citrix-AM-GatewayAuthType");

        if (authtype != null && authtype.length() > 0)
        {
            try
            {
                return LegacyGatewayAuth.parseAuthType(authtype);
            }
            catch (FormatException e)
            {
                // A value that cannot be parsed is treated as not declared rather than as an
                // error.
                return null;
            }
        }

        return null;
    }

    private boolean probeForGateway()
    {
        logInfo("probeForGateway");
        HttpResponse response = null;
        try
        {
            AMUrl url = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/AGServices/discover");
            HttpGet request = createGetRequest(url);

            ProxyAwareHttpClient client = getHttpClient();
            HttpContext httpContext = createHttpContext();

            response = client.executeDetectingProxyError(request, httpContext, "During probeForGateway");
            int httpStatus = response.getStatusLine().getStatusCode();
            logErrorFormatted("httpStatus: %s", httpStatus);

            response.getEntity();

            return isGatewayResponse(response);
        }
        finally
        {
            HttpUtils.consumeEntity(response);
        }
    }

    /**
     * Fills gatewayInfo, running the type probe first because getGatewayAuthType reads
     * gatewayType.
     */
    @SneakyThrows
    private void probeGatewayDetails()
    {
        logInfo("probeGatewayDetails");
    	AuthenticationType authmethod;
        
    	//get the gateway type
        gatewayType = probeGatewayType();
        
        //get the authenticaton type
        try
        {
        	// A failure here does not abort the probe. The gateway is still reported, with
        	// LEGACY_FAILED as its auth type.
        	authmethod = getGatewayAuthType();
        }
        catch (AuthManException e)
        {
           	logError("authmanException in getting Auth Type, setting authType to LEGACY_FAILED");
        	authmethod =  AuthenticationType.LEGACY_FAILED;
        }
        
        // The reported gateway URL is the root path of the probed host.
        gatewayInfo = new GatewayInfo(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/"), authmethod, gatewayType);
    }
    
    private GatewayType probeGatewayType()
    {
        logInfo("probeGatewayType");
    	HttpResponse response = null;
        // default gateway type
    	GatewayType gType = GatewayType.NSG; 
        try
        {
            AMUrl url = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/cgi/login?probe");
            HttpGet request = createGetRequest(url);

            ProxyAwareHttpClient client = getHttpClient();
            HttpContext httpContext = createHttpContext();

            response = client.executeDetectingProxyError(request, httpContext, "During probeGatewayType");
            int httpStatus = response.getStatusLine().getStatusCode();
            logErrorFormatted("httpStatus: %s", httpStatus);

            response.getEntity();

            Header authHeader = response.getFirstHeader("WWW-Authenticate");
            // Starting from an empty string lets the single isEmpty test cover both a missing
            // header and an empty one.
            String authValue = "";
            if (authHeader != null)
            	authValue = authHeader.getValue();
            	
            if (httpStatus == 404)
            {
            	gType = GatewayType.NotConfigured;
            }
            else if (httpStatus == 401 && !TextUtils.isEmpty(authValue))
            {
            	// auth schemes defined in 401 response
            	gType = GatewayType.NGS;
            }
            return gType;
            
        }
        finally
        {
            HttpUtils.consumeEntity(response);
        }
        
    }

    /**
     * Only hosts that pass the discover check are probed further. Other hosts return null.
     */
    public GatewayInfo probe()
    {
        if (probeForGateway())
        {
            probeGatewayDetails();
        }

        return gatewayInfo;
    }
}
