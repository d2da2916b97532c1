/*
 * Holds the gateway state for one connection: a flag that says whether requests go through the
 * gateway, a ready-made cookie header string, a UrlRewriter whose gateway address supplies a host,
 * and a smartcard flag. Callers build it either empty, with the gateway off and no cookies, or
 * from a cookie array. They may later replace the cookie string, then ask for the two gateway
 * headers, which are produced only while bUsingAG is true.
 */
package com.pelvaro.client.deliveryservices.utilities;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.httputilities.HttpClientHelper;

import java.util.HashMap;
import java.util.Map;

/** This class is used for setting and retrieving AG Authentication Information.
 **/
public class AGAuthenticationInfo {

    /**
     * Initial capacity for the map built in getAGHeaders, which holds at most these two entries.
     */
    private static final int HeaderCount = 2;

    public boolean bUsingAG = false;
    public String cookieHeader = null;
    public UrlRewriter urlRewriter = new UrlRewriter();
    public boolean m_bUseSmartcard = false;
    public HttpClientHelper.IExtendedHttpClient m_httpClient = null;

    public AGAuthenticationInfo() {};
    
    public AGAuthenticationInfo(boolean bUseAG, UrlRewriter rewriter, CookieKeyValuePair[] cookies){
        bUsingAG = bUseAG;
        // The cookie array is turned into one header value here, so later header requests reuse
        // the string instead of rebuilding it.
        cookieHeader = HttpHelper.getCookieHeader(cookies);
        urlRewriter = rewriter;
    }

    private static final String AG_HEADER = "X-Citrix-Gateway";
    private static final String AG_COOKIE_HEADER = "Cookie";
    public static final String AG_PROTOCOL = "CitrixAGBasic";
    public static final String AG_PROTOCOL_CITRIXAGBASIC_NOPASSWORD = "CitrixAGBasicNoPassword";
    
    //returns these in a map
    public Map<String,String> getAGHeaders() {
        Map<String,String> headers = new HashMap<String, String>(HeaderCount);
        if (bUsingAG) {
            Log.d("getAGHeaders", "adding X-Citrix-Gateway header");
            headers.put(AG_COOKIE_HEADER, this.cookieHeader);
            // Only the host part of the rewriter's gateway address is sent, so urlRewriter and its
            // gateway address must be non-null whenever bUsingAG is true.
            headers.put(AG_HEADER, this.urlRewriter.getGatewayAddress().getHost());
        }
        return headers;
    }
    
    //this function puts the AG headers into the map passed in
    public void addAGHeaders(Map<String,String> headers) {
        // With the gateway off the caller's map is left untouched; with it on, existing entries of
        // the same two names are overwritten.
        if (bUsingAG) {
            Log.d("addAGHeaders", "adding X-Citrix-Gateway header");
            headers.put(AG_HEADER, this.urlRewriter.getGatewayAddress().getHost());
            headers.put(AG_COOKIE_HEADER, this.cookieHeader);
        }
    }

    public void replaceCookies(String cookies) {
        // Stores the string as given, unlike setCookies, which builds the header from key/value
        // pairs.
        this.cookieHeader = cookies;
    }

    public void setCookies(CookieKeyValuePair[] cookies) {
        // A null array keeps the previous cookie header rather than clearing it.
        if (cookies != null) {
            this.cookieHeader = HttpHelper.getCookieHeader(cookies);
        }
    }
    
    public void setSmartcardAuth(boolean bSmartcardAuth) {
        m_bUseSmartcard = bSmartcardAuth;
    }

    public boolean getSmartcardAuth() {
        return m_bUseSmartcard;
    }
}
