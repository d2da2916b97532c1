/*
 * Shared constants: scheme names, verb names, common header names, two timeouts, a cookie name and
 * a gateway header name. They are plain public static finals and carry no behaviour.
 */
package com.pelvaro.client.httputilities;

public class HttpConstants
{
    public static final String ProtocolNameHttp = "http";
    public static final String ProtocolNameHttps = "https";
    public static final String PostVerbName = "POST";
    public static final String GetVerbName = "GET";
    public static final String ContentLengthPropertyName = "Content-Length";
    public static final String AcceptRequestProperty = "Accept";
    public static final String ContentTypeHeaderName = "Content-Type";
    public static final String UserAgentHeaderName = "User-Agent";
    public static final String SetCookieHeaderName = "Set-Cookie";
    public static final String CookieHeaderName = "Cookie";
    /**
     * The connection timeout (10000) is one sixth of the socket read timeout (60000).
     */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_HTTP_SOCKETREAD_TIMEOUT = 60000;
    public static final String NSC_TTM_MC_COOKIE = "NSC_Tupsfgspou-TTM-MC";
    public static final String XCitrixGatewayHeaderName = "X-Citrix-Gateway";
}
