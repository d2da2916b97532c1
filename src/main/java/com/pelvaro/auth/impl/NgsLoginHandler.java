package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class NgsLoginHandler {

    /**
     * Result of mapping the gateway clientType: proxyMode is always set, androidClient is true
     * only for "andr".
     */
    private class ClientTypeInfo {
        GatewayProxyMode proxyMode;
        boolean androidClient;
    }
    
    private GatewayInfo gatewayInfo;
    private InternalRequestParams connection;
    private HttpRequestBase request; // this will be a reusable request for logging in.
    
    /**
     * A null reusableRequest gets a fresh POST to the logon point URL; a non-null one is kept as
     * given and only ever cloned by authenticate, so its own URI is left unchanged.
     */
    NgsLoginHandler(GatewayInfo gatewayInfo, InternalRequestParams connection, HttpRequestBase reusableRequest)
    {
        this.gatewayInfo = gatewayInfo;
        this.connection = connection;
        if (reusableRequest != null)
        {
            this.request = reusableRequest;
        }
        else
        {
            this.request = new HttpPost(gatewayInfo.getLogonPointUrl().getUri());
        }
    }
    
    /**
     * CITRIX NETSCALER GATEWAY
     * This method is used to convert the "clientType" parameter contained within the 'location'
     * header of the redirect into the proxy mode to use for the gateway.
     * 
     * @param clientTypeParam
     * @return proxyMode to be used
     * @throws AuthManException 
     */
    private ClientTypeInfo parseClientType(String clientTypeParam) throws AuthManException
    {
        ClientTypeInfo ci = new ClientTypeInfo();
        // Lower-cased with Locale.US so the match does not depend on the device locale; a null
        // clientTypeParam throws NullPointerException here.
        String clientType = clientTypeParam.toLowerCase(Locale.US);
        
        if("wica".equals(clientType))
        {
            ci.proxyMode = GatewayProxyMode.SG;
        }
        else if("cvpn".equals(clientType))
        {
            ci.proxyMode = GatewayProxyMode.ENTCVPN;
        }
        else if("andr".equals(clientType))
        {
            // "andr" uses the same proxy mode as "cvpn" and additionally marks the session VPN
            // capable.
            ci.proxyMode = GatewayProxyMode.ENTCVPN;
            ci.androidClient = true;
        }
        else 
        {
            // Any other value, including an empty string, is a protocol error and no session info
            // is produced.
            AuthUtils.logInfoFormatted("Received an unexpected clientType from NGS: '%s'.", clientTypeParam);
            throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.",  clientTypeParam);
        }
        
        return ci;
    }
    
    /**
     * Complete the set client URI call.
     * 
     * @param setClientRequest Request to use to send the setclient request.
     * @param setclientResponse Response from the NGS's /cgi/login URI.
     * @param loginPointUrl Logon point URL of this gateway.
     * @param gsInfo GatewaySessionInfo object to set properties on before true completion of logon.  gsInfo must have 
     * the "serverName" property set.  Its value must be the aaac cookie.
     * @return gsInfo is modified - and returned.
     */
    @SneakyThrows
    private GatewaySessionInfo completeSetClient(HttpRequestBase setClientRequest, HttpResponse setclientResponse, AMUrl loginPointUrl, GatewaySessionInfo gsInfo)
    {
        // Parse redirect URI for "clientType=cvpn" and find out whether this user can use the ENTCVPN.
        
        Header locationHeader = setclientResponse.getFirstHeader("Location");
        // The Location header of the /cgi/login 302 is resolved against the logon point; the same
        // URL is both parsed for clientType and sent as the setclient request.
        AMUrl u = HttpUtils.constructUrlFromHostRelativePath(loginPointUrl, locationHeader.getValue());
        
        // Set the Citrix-specific "mode" (e.g., direct or ENTCVPN) for this gateway based on clientType.
        ClientTypeInfo clientTypeInfo = parseClientType(u.getRawQuery());
        gsInfo.proxyMode = clientTypeInfo.proxyMode;
        gsInfo.vpnCapable = clientTypeInfo.androidClient;
        
        // Reuses the request cloned for /cgi/login, so its method, headers and body carry over to
        // setclient.
        setClientRequest.setURI(u.getUri());
        AuthManRequestImpl setclientRq = new AuthManRequestImpl(setClientRequest, connection);
        HttpResponse rsp = setclientRq.execute();    
        StatusLine statusLine = rsp.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Checked before the 302 test so status 480 surfaces as an out-of-licenses error rather
        // than a generic protocol error.
        checkNotOutOfLicenses(statusCode);
        if(statusCode != 302)
        {
            AuthUtils.logInfoFormatted("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
            throw AuthManException.protocolError("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
        }
        
        HttpEntity entity = rsp.getEntity();
        try
        {
            // The setclient response body is taken whole as the login URL.
            gsInfo.loginUrl = EntityUtils.toString(entity);
        }
        catch(IOException ioe)
        {
            AuthUtils.logDebug("Failed to read response from setclient call.");
            throw AuthManException.protocolError("Failed to read response from setclient call.");
        }
        
        // CITRIX NETSCLAER GATEWAY
        Context ctx = this.connection.getAndroidContext();
        
        //generate config hash
        String configHash = "undefined";
        // Hash failure is only logged; the fetch then proceeds with the literal "undefined" as the
        // hash.
        try
        {
            configHash = VpnConfigManager.buildConfigHash(u, null);
        }
        catch (Exception e)
        {
            AuthUtils.logInfoFormatted("Failed generate hash for the vpn config.", e);
        }

        //get the vpn config
        try
        {
            // Unlike the hash, a failure here aborts the login with a system error.
            gsInfo.vpnConfigFileLocation = CitrixVpnServiceWrapper.fetchNgsDefaultConfigurationFile(ctx, u.getHost(), configHash);
        }
        catch (IOException e)
        {
            throw AuthManException.systemError(e, "Failed to get default NGS VPN config");
        }
        
        return gsInfo;
    }
    
    /** 
     * Creates an AAAC session in the GatewaySessionInfo from the gateway response.
     * 
     * @param loginResponse
     * @param gatewayHostInfo
     * @return GatewaySessionInfo with AAAC cookie.
     */
    @SneakyThrows
    private GatewaySessionInfo createAaacSession(HttpResponse loginResponse, AMUrl gatewayHostInfo) {
        GatewaySessionInfo session = new GatewaySessionInfo();
        // formsLogoffUrl stays null for this legacy protocol session.
        session.protocolType = AGAuthProtocolType.Legacy;
        session.formsLogoffUrl = null;
        // CITRIX NETSCALER GATEWAY


        session.proxyMode = GatewayProxyMode.ENTCVPN;
        session.gateway = gatewayHostInfo;
        HttpCookie aaacCookie = HttpUtils.getCookieFromHeaders("NSC_AAAC", loginResponse.getAllHeaders());
        // A missing, empty or invalid NSC_AAAC cookie fails the login, since completeSetClient
        // relies on serverName holding this cookie.
        if(aaacCookie == null || TextUtils.isEmpty(aaacCookie.getValue()) || !HttpUtils.isCookieValid(aaacCookie))
        {
            AuthUtils.logDebug("Failed to get AAAC cookie from NGS.");
            throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s)", "NSC_AAAC");
        }
        
        session.serverName = HttpUtils.cookieToString(aaacCookie);
        return session;
    }
    
    private void checkNotOutOfLicenses(int statusCode) throws AuthManException
    {
        // 480 is treated as the gateway reporting no free licenses.
        if(480 == statusCode)
        {
            throw AuthManException.outOfLicenses();
        }
    }
    
    /**
     * Runs /cgi/login then setclient over a direct route and restores the caller's route
     * afterwards, on success or failure.
     */
    @SneakyThrows
    public GatewaySessionInfo authenticate()
    {   
        GatewaySessionInfo gsInfo = null;

        // We always do this over a direct route.
        Route currentRoute = this.connection.getParams().getRoute();
        try
        {
            this.connection.getParams().setRoute(Route.direct());
            
            // Clone and configure HTTP request.
            HttpRequestBase setclientRequest;
            try
            {
                // Cloned so the shared request is never mutated by setURI and can be reused for
                // later logins.
                setclientRequest = (HttpRequestBase)this.request.clone();
            }
            catch (CloneNotSupportedException e2)
            {
                AuthUtils.logDebug("HttpRequestBase clone not supported.");
                throw AuthManException.systemError(e2, "Failed to clone HttpRequest.");
            }
            
            AMUrl loginPointUrl = gatewayInfo.getLogonPointUrl();
            AMUrl aaacUri = HttpUtils.constructUrlFromHostRelativePath(loginPointUrl, "/cgi/login");
            AMUrl hostBaseUri = HttpUtils.constructUrlFromHostRelativePath(loginPointUrl, "/");
            setclientRequest.setURI(aaacUri.getUri());
            
            // Do login call.
            AuthManRequestImpl aaacRequest = new AuthManRequestImpl(setclientRequest, this.connection);
            HttpResponse loginResponse = aaacRequest.execute();
            StatusLine statusLine = loginResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Both the login and setclient steps require exactly 302; any other status, including
            // 200, is a protocol error.
            if (statusCode != 302)
            {
                AuthUtils.logInfoFormatted("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
                throw AuthManException.protocolError("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, statusLine.getReasonPhrase());
            }
            
            // Create AAAC session.
            gsInfo = createAaacSession(loginResponse, hostBaseUri);
            
            // Complete the login by calling into the NGS with setclient.
            return completeSetClient(setclientRequest, loginResponse, loginPointUrl, gsInfo);
        }
        finally
        {
            // Restored in finally so a thrown exception never leaves the connection on the direct
            // route.
            this.connection.getParams().setRoute(currentRoute);
        }
    }
}
