/*
 * Probes a server, given as a host name or URL, to decide whether it is a gateway and, if it is,
 * which kind of logon it asks for. detectGateway first sends a GET to /AGServices/discover, and
 * only a 403 reply carrying the session-expired header counts as a gateway. On a match it fetches
 * /vpn/index.html, logs off an existing session or follows a client-certificate redirect, then
 * maps a self-declared header or the pwcount cookie to an authentication type kept in
 * m_gatewayInfo. Each response is consumed before the next request is sent and again on exit.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.net.HttpCookie;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Util class to probe Citrix server products.
 */
public class ServerProbe
{
   
    public ServerProbe(InternalRequestParams requestParams, String fqdnOrUrl) throws AuthManException
    {
        m_requestParams = requestParams;
        String urlStr = fqdnOrUrl;
        if ( !urlStr.startsWith("http://") && !urlStr.startsWith("https://") )
        {
            urlStr = "https://" + urlStr;
        }
        m_url = new AMUrl(urlStr);        
    }
    
    
    
    /**
     * Detect if m_url is a NetScaler Gateway and if so ... 
     *  - Return info describing the configuration, 
     *  - Else return null 
     */
    public GatewayInfo detectGateway() throws AuthManException 
    {       
        // m_gatewayInfo is only assigned when a gateway is found, so a non-gateway gives null on a
        // first call but still returns the info from an earlier positive call on the same
        // instance.
        if ( probeForGateway() )
        {
            probeGatewayDetails();
        }
        return m_gatewayInfo;
    }
    
    
    
    private boolean probeForGateway() throws AuthManException
    {
        Utils.block("probeForGateway");
        boolean isAgee;
        
        HttpResponse resp = null;
        // isAgee is assigned only inside the try; if the request throws, the exception leaves the
        // method after the finally block runs.
        try
        {            
            // A gateway answers this special URL with a 403 carrying the session expired header
            AMUrl nsgDiscoveryUrl = AuthHttpUtils.constructUrlFromHostRelativePath( m_url, "/AGServices/discover" );
            HttpGet getReq = createGatewayGetRequest(nsgDiscoveryUrl);

            ProxyAwareHttpClient client = getHttpClientForProbing();
            HttpContext ctx = getHttpContextForProbing();

            resp = client.executeRequest(getReq, ctx, "During probeForGateway");
            int statusCode = resp.getStatusLine().getStatusCode();
            Utils.msg("httpStatus: %s", statusCode);

            resp.getEntity();
            isAgee = doesDiscoveryProbeResponseIndicateGateway(resp);
            
        }
        finally
        {
            // Runs whether detection succeeds or throws; resp is still null here if executeRequest
            // itself failed.
            AuthHttpUtils.consumeResponse(resp);
        }
        
        return isAgee;
    }



    private static boolean doesDiscoveryProbeResponseIndicateGateway(HttpResponse resp)
    {
        boolean gatewayDetected = false;
        int httpStatus = resp.getStatusLine().getStatusCode();
        Utils.msg("httpStatus: %s", httpStatus);

        // Both tests are needed: a plain 403 from another kind of server is rejected unless the
        // session-expired header is also present.
        if ( httpStatus != 403 )
        {
            Utils.msg("Not a gateway (incorrect status)");
        }
        else if( !Gateway.hasAgeeSessionExpiredHeader(resp) )
        {
            Utils.msg("Not a gateway (session expired header not present)");
        }
        else
        {
            Utils.msg("Got gateway response (403 with session expired header)");
            gatewayDetected = true;
        }
        
        return gatewayDetected;
    }



    private GatewayInfo.AuthenticationType getGatewayAuthType() throws AuthManException
    {
        Utils.block("getGatewayAuthType");
        
        GatewayInfo.AuthenticationType authType;
        boolean clientCertAuth = false;
        
        // Perform a GET on the Gateway's index 
        AMUrl indexUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_url, "/vpn/index.html");
        Utils.msg("Accessing index URL at '%s'", indexUrl);
        
        HttpGet getReq = createGatewayGetRequest(indexUrl);
        ProxyAwareHttpClient client = getHttpClientForProbing();
        HttpContext ctx = getHttpContextForProbing();

        HttpResponse resp = null;
        try
        { 
            resp = client.executeRequest(getReq, ctx, "During getGatewayAuthType");
            
            int httpStatus = resp.getStatusLine().getStatusCode();
            // A 302 is checked for two cookies in turn: a live NSC_AAAC means a session already
            // exists, and a live NSC_CERT means a client-certificate redirect must be followed.
            if ( httpStatus == 302 )
            {
                HttpCookie nsc_aaac = AuthHttpUtils.tryExtractCookieFromResponse("NSC_AAAC", resp);
                if ( nsc_aaac != null && !nsc_aaac.hasExpired() )
                {
                    // Read before logging off: with a key manager on the client the existing
                    // session counts as CERT, otherwise as NONE.
                    boolean usingClientCertificate = client.getKeyManager() != null;
                    
                    // Already logged on: log off then return
                    AMUrl logoffURL = AuthHttpUtils.constructUrlFromHostRelativePath( m_url, "/cgi/logout" );
                    HttpGet logoffRequest = createGatewayGetRequest(logoffURL);
                    
                    // The first response must be consumed before the same client sends the logoff
                    // request.
                    AuthHttpUtils.consumeResponse(resp); // before we issue another request
                    // The logoff response is stored in resp so that the finally block consumes it
                    // as well.
                    resp = client.executeRequest(logoffRequest, ctx, "During getGatewayAuthType");
                    return usingClientCertificate ? GatewayInfo.AuthenticationType.CERT: GatewayInfo.AuthenticationType.NONE;      
                }

                HttpCookie nsc_cert = AuthHttpUtils.tryExtractCookieFromResponse("NSC_CERT", resp);
                if ( nsc_cert != null 
                        && !nsc_cert.hasExpired()) 
                {
                    //access the redirect url using GET and parse
                    clientCertAuth = true;
                    // redirect urls are received without server url part.
                    String redirectUrl  = AuthHttpUtils.getHeaderValueOrThrow(resp, "Location");
                    // The Location value is host-relative, so it is joined to m_url's host. The
                    // redirect is followed only once.
                    AMUrl gatewayRedirectUrl = AuthHttpUtils.constructUrlFromHostRelativePath( m_url, redirectUrl );
                    Utils.msg("Accessing redirect index URL at '%s'", gatewayRedirectUrl);
                    getReq = createGatewayGetRequest(gatewayRedirectUrl);
                    
                    AuthHttpUtils.consumeResponse(resp); // before we issue another request
                    resp = client.executeRequest(getReq, ctx, "During getGatewayPasswordCount");
                    httpStatus = resp.getStatusLine().getStatusCode();
                }
            }
            
            // Any status but 200 fails here, including a 302 with neither cookie or a redirect
            // target that does not return 200. The message always names indexUrl, even when the
            // redirect was fetched.
            if ( httpStatus != 200 ) 
            {
                throw AuthManException.protocolError(
                    "Unexpected HTTP status (%d) received from URL '%s'",
                    httpStatus, indexUrl);
            }
            
            // The gateway may declare its auth type in a header or meta header
            authType = getSelfDeclaredAuthType(resp);
            // A valid self-declared type takes precedence over the pwcount cookie.
            if(authType != null) 
            {
                Utils.amLog("getGatewayAuthType returning gateway type from self declared auth header: " + authType);
                return authType;
            }
            
            
            // pwcount mapping: "0" gives DOMAIN, or CERT_AND_DOMAIN after a certificate redirect;
            // "2" gives DOMAIN_AND_RSA only without a certificate; any other value, or "2" with a
            // certificate, throws a protocol error.
            if ( AuthHttpUtils.isSetCookieHeaderInResponse(resp) )
            {
                //we need to know the number of passwords required to determine
                //the type of authentication supported by the gateway
                HttpCookie pwcountCookie = AuthHttpUtils.extractCookieFromResponse("pwcount", resp);
                String pwCount = pwcountCookie.getValue();
                if ( "0".equals(pwCount) )
                {
                    Utils.msg("Password count is 1");
                    authType = clientCertAuth ? GatewayInfo.AuthenticationType.CERT_AND_DOMAIN : GatewayInfo.AuthenticationType.DOMAIN;
                }
                else if ( "2".equals(pwCount) && !clientCertAuth )
                {
                    Utils.msg("Password count is 2");
                    authType = GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
                }
                else
                {
                    throw AuthManException.protocolError( "Unexpected cookie value received (%s=%s) clientCertAuth=%s"
                            , pwcountCookie.getName(), pwcountCookie.getValue(), clientCertAuth );
                }
            }
            else
            {
                // With no Set-Cookie header the result is the same as for pwcount "0".
                authType = clientCertAuth ? GatewayInfo.AuthenticationType.CERT_AND_DOMAIN : GatewayInfo.AuthenticationType.DOMAIN;
            }
        }
        finally
        {
            AuthHttpUtils.consumeResponse(resp);
        }
        return authType;
    }
        
    
    
    /**
     * Looks for X-Citrix-AM-GatewayAuthType as a header or a meta header in the body. If the body
     * cannot be read, respBody stays null and only headers are searched. An empty or unparsable
     * value returns null, which makes the caller fall back to the pwcount check.
     */
    private static GatewayInfo.AuthenticationType getSelfDeclaredAuthType(HttpResponse authResponse)
    {
        String selfDeclaredAuthType = null;
        String respBody = null;
        try 
        {
            respBody = AuthHttpUtils.getResponseBodyAsUtf8String(authResponse);
        } 
        catch (AuthManException e1) 
        {
            // Intentionally ignored - only the headers are checked then
        }

        selfDeclaredAuthType = 
                AuthHttpUtils.getHeaderOrMetaHeader(authResponse
                        , respBody
                        , "X-Citrix-AM-GatewayAuthType");

        if (selfDeclaredAuthType != null && selfDeclaredAuthType.length() > 0) 
        {
            try 
            {
                return AGLegacyAuthImpl.ParseValidateSelfDeclaredAuthType(selfDeclaredAuthType);
            } 
            catch (FormatException e) 
            {
                // Invalid self declared value - pass through and return null
            }
        }
        return null;
    }



    private void probeGatewayDetails() throws AuthManException
    {
        Utils.block("probeGatewayDetails");

        // The gateway is reported by the root of its host, whatever path was given to the
        // constructor.
        AMUrl gatewayUrl = AuthHttpUtils.constructUrlFromHostRelativePath( m_url, "/" );
        GatewayInfo.AuthenticationType authType = getGatewayAuthType();
        m_gatewayInfo = new GatewayInfo(gatewayUrl, authType);
    }

    
    private ProxyAwareHttpClient getHttpClientForProbing() throws AuthManException
    {
        // A client is requested for every probe step rather than kept in a field.
        return m_requestParams.getFreshUncachedHttpClient(m_url);
    }
    
    /**
     * One context is shared by all requests within a single probe step, so cookies set by the
     * index page are sent with the logoff or redirect request. A new store per call keeps the
     * discovery probe and the auth-type probe apart.
     */
    private HttpContext getHttpContextForProbing()
    {
        HttpContext ctx = new BasicHttpContext();
        // Each probe gets its own cookie store
        ctx.setAttribute("http.cookie-store", new BasicCookieStore());
        return ctx;
    }

    
    
    /**
     * Every probe request carries the gateway header that Gateway builds for that URL.
     */
    private HttpGet createGatewayGetRequest( AMUrl url )
    {
        HttpGet getReq = new HttpGet(url.getUri());
        getReq.addHeader( Gateway.getXCitrixGatewayHeader(url) );
        return getReq;
    }
    
    
    
    
    /**
     * Set only by probeGatewayDetails and returned by detectGateway.
     */
    private GatewayInfo m_gatewayInfo;
    /**
     * Always has an http or https scheme, because the constructor adds one when it is missing.
     */
    private AMUrl m_url;
    /**
     * Supplies the HTTP client used by every probe.
     */
    private InternalRequestParams m_requestParams;
    
    
}
