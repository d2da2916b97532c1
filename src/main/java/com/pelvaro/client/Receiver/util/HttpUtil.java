/*
 * Builds and decorates outgoing HTTP requests and reads parts of URLs and responses.
 * getAcceptHeader maps each AcceptHeaderType to a header, and the setAccept helpers put it on GET
 * and POST requests. The apply helpers copy caller headers, add Accept and Content-Type defaults
 * when these are missing, and then call the matching addCommon helper, which sets the locale,
 * device, transaction and HTTPS-indicator headers and, while a feature flag is on, an
 * app-protection header. Other helpers build a raw POST request string, read the host and port
 * from a URL, and encode store details into a Base64 JSON header.
 */
package com.pelvaro.client.Receiver.util;

import flags.FeatureFlags;
import http.client.CustomHttpGet;
import http.client.CustomHttpHead;
import http.client.CustomHttpPost;
import http.client.HeaderCopy;
import app.locale.LocaleInfo;
import resources.ResourceIds;

import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import android.os.Build;
import android.util.Base64;
import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpUtil : Contains collection of utilities for HTTP requests and response processing.
 *
 */
public class HttpUtil
{
    //Define List of storefront supported HTTP Accept headers
    public enum AcceptHeaderType
    {
        ACCEPT_ALL,
        ACCEPT_ACCOUNTS_CONTENT_TYPE,
        ACCEPT_DISCOVERY_CONTENT_TYPE,
        ACCEPT_PNA_CONFIG_CONTENT_TYPE,
        ACCEPT_ENDPOINT_CONTENT_TYPE,
        ACCEPT_RESOURCE_CONTENT_TYPE,
        ACCEPT_PNA_RESOURCE_CONTENT_TYPE,
        ACCEPT_SF_IMAGE_CONTENT_TYPE,
        ACCEPT_SF_ICA_CONTENT_TYPE,
        ACCEPT_PNA_ICA_CONTENT_TYPE,
        ACCEPT_SF_WEB_HTML_CONTENT_TYPE,
        ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE,
        ACCEPT_SF_WEB_AJAX_CONTENT_TYPE,
        ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE,
        ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE,
        ACCEPT_DEMO_REGISTRATION_CONTENT_TYPE,
        ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE,
        CONTENT_TYPE_SF_SUBSCRIPTION_UPDATE,
        EXPECT_SF_SUBSCRIPTION,
        CONNECTION_SUBSCRIPTION_KEEP_ALIVE,
        AUTHORIZATION_SF_AUTH_TYPE,
        ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE,
        CONTENT_TYPE_ACTIVESESSIONLIST_UPDATE,
        AUTHORIZATION_SESSION_LIST_AUTH_TYPE,
        GZIP_DEFLATE_ENCODING,
        ACCEPT_CASTICKET_CONTENT_TYPE,
        ACCEPT_EVENTHUB_CONTENT_TYPE,
        ACCEPT_TOKEN_VALIDATE_CONTENT_TYPE,
        ACCEPT_JSON_CONTENT_TYPE,
        ACCEPT_XML_CONTENT_TYPE,
        ACCEPT_JWT_CONTENT_TYPE
    }

    /**
     * Assembles the request by hand as CRLF-separated lines: the request line, the headers, a
     * blank line, then the body and one more CRLF. For path /a, host h, port 80 and postArgs x=1,
     * the Host line reads h:80 and Content-Length is 3, which is postArgs.length().
     */
    public static String buildRawPostRequest(String path, String host, int port, String postArgs)
    {
        String userAgent = UserAgent.getUserAgent() + " CitrixWebHelper/1.0.0.0";

        String strRequestLine = "POST " + path + " HTTP/1.1\r\n";
        String strContentType = "Content-Type: application/x-www-form-urlencoded\r\n";
        String strHost = "Host: " + host + ":" + port + "\r\n";
        String strContentLength = "Content-Length: " + postArgs.length() + "\r\n";
        String strUserAgent = "User-Agent: " + userAgent + "\r\n";
        String strConnection = "Connection: Close\r\n";
        String strEof = "\r\n";
        String requestBuilder = strRequestLine + strContentType + strHost +
                        strContentLength + strUserAgent + strConnection +
                        strEof;
        requestBuilder = requestBuilder + postArgs + "\r\n";

        return requestBuilder;
    }

    /**
     * Returns a new header for the given type, or null for a type that has no case here, such as
     * GZIP_DEFLATE_ENCODING or ACCEPT_EVENTHUB_CONTENT_TYPE; setGetAcceptHeader and
     * setPostAcceptHeader then set nothing. Some types yield a Content-Type, Connection, Expect or
     * Authorization header rather than Accept.
     */
    public static HeaderCopy getAcceptHeader(AcceptHeaderType acceptHeaderType)
    {
        switch (acceptHeaderType) {
            case ACCEPT_ALL:
                return new HeaderCopy("Accept", "*/*");

            case ACCEPT_ACCOUNTS_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.roamingaccounts+xml");

            case ACCEPT_DISCOVERY_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.discovery+xml");

            case ACCEPT_PNA_CONFIG_CONTENT_TYPE:
                return new HeaderCopy("Accept", "text/xml");

            case ACCEPT_ENDPOINT_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.endpoints+xml");

            case ACCEPT_RESOURCE_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.resources+xml");

            case ACCEPT_PNA_RESOURCE_CONTENT_TYPE:
                return new HeaderCopy("Accept", "text/xml");

            case ACCEPT_SF_IMAGE_CONTENT_TYPE:
                return new HeaderCopy("Accept", "image/png");

            case ACCEPT_SF_ICA_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.launchdata+xml");

            case ACCEPT_PNA_ICA_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/x-ica");

            case ACCEPT_SF_WEB_HTML_CONTENT_TYPE:
                return new HeaderCopy("Accept", "text/html");

            case ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE:
                return new HeaderCopy("Accept", "text/cache-manifest");

            case ACCEPT_SF_WEB_AJAX_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/json,text/javascript,*/*; q=0.01");

            case ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/xml");

            case ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE:
                return new HeaderCopy("Accept", "text");

            case ACCEPT_DEMO_REGISTRATION_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/json");

            case ACCEPT_SF_SUBSCRIPTIONRESULT_CONFLICT_CONTENT_TYPE:
                return new HeaderCopy("Accepts", "application/vnd.citrix.subscriptionresult+xml,application/vnd.citrix.subscriptionresult+xml");

            case CONTENT_TYPE_SF_SUBSCRIPTION_UPDATE:
                return new HeaderCopy("Content-Type", "application/vnd.citrix.subscriptionupdate+xml");

            case CONNECTION_SUBSCRIPTION_KEEP_ALIVE:
                return new HeaderCopy("Connection", "Keep-Alive");

            case EXPECT_SF_SUBSCRIPTION:
                return new HeaderCopy("Expect", "100-continue");

            case AUTHORIZATION_SF_AUTH_TYPE:
                return new HeaderCopy("Authorization", "CitrixAuth H4sIA....");

            case ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/vnd.citrix.sessionstate+xml");

            case AUTHORIZATION_SESSION_LIST_AUTH_TYPE:
                return new HeaderCopy("Authorization", "CitrixAuth ...");

            case ACCEPT_TOKEN_VALIDATE_CONTENT_TYPE:
                return new HeaderCopy("Content-Type", "application/vnd.citrix.claimsidentity+xml");

            case ACCEPT_JSON_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/json");

            case ACCEPT_XML_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/xml");

            case ACCEPT_JWT_CONTENT_TYPE:
                return new HeaderCopy("Accept", "application/jwt");
        }

        return null;
    }

    /**
     * Returns the host part of url, or an empty string for null, empty or unparsable input. A
     * parsable URI with no host component, such as a relative path, makes URI.getHost return null,
     * so callers can get null as well as "".
     */
    public static String getHost2(String url)
    {
        if(url == null || url.isEmpty()) {
            return "";
        }

        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException e) {
            AppLogger.info("HttpUtil","Exception occured while parsing URL." + e.toString() );
        }
        return "";
    }


    public static int getUrlPort(String url)
    {
        try {
            URI uri = new URI(url);
            int port = uri.getPort();
            if(port == -1 && (uri.getScheme().equalsIgnoreCase("https"))) {
                port = 443;
            } else if(port == -1 && (uri.getScheme().equalsIgnoreCase("http"))) {
                port = 80;
            }
            return port;
        } catch (Exception e) {
            AppLogger.info("HttpUtil","Exception occured while parsing URL." + e.toString() );
        }
        return -1;
    }

    /**
     * Casts obj to HttpResponse, so an object of any other type throws ClassCastException. It then
     * reports whether AMUtils.hasHeader finds the instance-id header.
     */
    public static boolean hasStoreFrontInstanceId(Object obj) {
        HttpResponse response = (HttpResponse) obj;
        return AMUtils.hasHeader(response, "X-StoreFront-InstanceId");
    }

    // Only a status line with code 200 is matched; anything else yields -1.
    public static int parseHttpStatusCode(String data)
    {
        // Without MULTILINE, ^ matches only at the very start of data, and CASE_INSENSITIVE
        // accepts both http and HTTP. For "HTTP/1.1 200 OK" the match is "HTTP/1.1 200", which
        // splits on whitespace into HTTP/1.1 and 200, so the result is 200.
        Pattern p =
            Pattern.compile("^http/1\\.\\d\\s+200", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(data);
        if(m.find()) {
            String[] strings = (m.group()).split("\\s");
            if(strings.length >= 2) {
                return Integer.parseInt(strings[1]);
            }

        }
        return -1;
    }

    //Add HTTP GET Header
    public static void setGetAcceptHeader(CustomHttpGet httpGet, AcceptHeaderType acceptHeaderType)
    {
        HeaderCopy acceptHeader = getAcceptHeader(acceptHeaderType);
        if (acceptHeader != null) {
            httpGet.setHeader(acceptHeader);
        }
    }

    //Add HTTP POST Request header
    public static void setPostAcceptHeader(HttpPost httpPost, AcceptHeaderType acceptHeaderType)
    {
        HeaderCopy acceptHeader = getAcceptHeader(acceptHeaderType);
        if (acceptHeader != null) {
            httpPost.setHeader(acceptHeader);
        }
    }

    //Apply external specified Http GET headers
    public static void applyGetHeaders(CustomHttpGet httpGet, Map<String,String> headers)
    {
        // Caller headers are copied first, so a caller's Accept or Content-Type replaces the
        // defaults. The two flags, matched case-insensitively, record whether each default is
        // still needed. A null map is allowed and yields only the defaults and the common headers.
        Boolean contentTypeSet = false;
        Boolean acceptHeaderfound = false;

        if(headers != null) {
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                // The caller's HTTPS-indicator entry is dropped because addCommonGetHeaders sets
                // that header from the request URI.
                if(entry.getKey().equalsIgnoreCase("X-Citrix-IsUsingHTTPS")) continue;
                if (entry.getKey().equalsIgnoreCase("Accept")) acceptHeaderfound = true;
                if (entry.getKey().equalsIgnoreCase("Content-Type")) contentTypeSet = true;
                httpGet.setHeader(new HeaderCopy(entry.getKey(), entry.getValue()));
            }
        }

        // When the caller gives none, Accept comes from ACCEPT_SF_WEB_AJAX_CONTENT_TYPE and
        // Content-Type is set to form-urlencoded.
        if(acceptHeaderfound == false) {
            HttpUtil.setGetAcceptHeader(httpGet, AcceptHeaderType.ACCEPT_SF_WEB_AJAX_CONTENT_TYPE);
        }

        if(contentTypeSet == false) {
            httpGet.setHeader(new HeaderCopy("Content-Type","application/x-www-form-urlencoded"));
        }

        // The common headers are applied last, so setHeader lets them replace any caller header of
        // the same name, such as Accept-Language or the device-id header.
        addCommonGetHeaders(httpGet);
    }

    //Apply external specified Http HEAD headers
    public static void applyHeadHeaders(CustomHttpHead httpHead, Map<String,String> headers)
    {
        addCommonHeadHeaders(httpHead);
    }

    //Apply external specified Http POST headers
    public static void applyPostHeaders(CustomHttpPost httpPost, Map<String,String> headers)
    {
        Boolean contentTypeSet = false;
        Boolean acceptHeaderfound = false;

        // Same flow as applyGetHeaders, except that headers is iterated directly, so callers must
        // pass a map, which may be empty but not null.
        for (Map.Entry<String,String> entry : headers.entrySet()) {
            if(entry.getKey().equalsIgnoreCase("X-Citrix-IsUsingHTTPS")) continue;
            if(entry.getKey().equalsIgnoreCase("Accept")) acceptHeaderfound = true;
            if(entry.getKey().equalsIgnoreCase("Content-Type")) contentTypeSet = true;
            httpPost.setHeader(new HeaderCopy(entry.getKey(), entry.getValue()));
        }

        if(acceptHeaderfound == false) {
            HttpUtil.setPostAcceptHeader(httpPost, AcceptHeaderType.ACCEPT_SF_WEB_AJAX_CONTENT_TYPE);
        }

        if(contentTypeSet == false) {
            httpPost.setHeader(new HeaderCopy("Content-Type","application/x-www-form-urlencoded"));
        }
        // Runs after the caller's headers, so the common values, including the transaction id,
        // replace caller headers of the same name.
        addCommonPostHeaders(httpPost);
    }

    /**
     * Uses addHeader rather than setHeader, so each call on the same request appends another copy.
     * The header is added only while the feature flag for ResourceIds.resIdLa is enabled.
     */
    private static void
    addAppProtectionHeader(AbstractHttpMessage srequest) {
        if(FeatureFlags.getInstance().isEnabled(ResourceIds.resIdLa)) {
            srequest.addHeader(new HeaderCopy("X-Citrix-AppProtection-Capable", "YES"));
        }
    }

    /**
     * The HTTPS indicator is Yes only when URLUtil.isHttpsUrl accepts the request URI string, so
     * the URI must be set before this call. The device id is sent under two header names. The
     * OS-version value is " Android/" followed by the release string, leading space included.
     */
    public static void addCommonGetHeaders(CustomHttpGet httpGet)
    {
        httpGet.setHeader(new HeaderCopy("Accept-Language", LocaleInfo.getLocaleDescriptor()));
        httpGet.setHeader(new HeaderCopy("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));
        httpGet.setHeader(new HeaderCopy("Citrix-TransactionId", DeviceInfo.getTransactionId()));

        //HTTPS Information
        if(URLUtil.isHttpsUrl(httpGet.getURI().toString()))
            httpGet.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "Yes"));
        else
            httpGet.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "No"));

        //Add device id header in all traffic
        httpGet.setHeader("Citrix-Client-DeviceId", DeviceInfo.getDeviceId());
        // Add Android Os Version with platform string.
        String clientOsVersion = " Android/" + Build.VERSION.RELEASE;
        httpGet.setHeader("Citrix-Client-OSVersion",clientOsVersion);

        httpGet.setHeader("Citrix-Client-CWAVersion", "25.11.0");
        addAppProtectionHeader(httpGet);
    }

    /**
     * HEAD requests get only the locale, device-id, HTTPS-indicator and app-protection headers,
     * with no transaction id.
     */
    public static void addCommonHeadHeaders(CustomHttpHead httpHead)
    {
        httpHead.setHeader(new HeaderCopy("Accept-Language", LocaleInfo.getLocaleDescriptor()));
        httpHead.setHeader(new HeaderCopy("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));

        //HTTPS Information
        if(URLUtil.isHttpsUrl(httpHead.getURI().toString()))
            httpHead.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "Yes"));
        else
            httpHead.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "No"));
        addAppProtectionHeader(httpHead);
    }

    /**
     * Like addCommonGetHeaders, but without the second device-id header or the OS-version and
     * client-version headers. The transaction id comes from DeviceInfo and can be replaced
     * afterwards.
     */
    public static void addCommonPostHeaders(CustomHttpPost httpPost)
    {
        httpPost.setHeader(new HeaderCopy("Accept-Language", LocaleInfo.getLocaleDescriptor()));
        httpPost.setHeader(new HeaderCopy("X-Citrix-Device-ID", DeviceInfo.getDeviceId()));
        httpPost.setHeader(new HeaderCopy("Citrix-TransactionId", DeviceInfo.getTransactionId()));

        //HTTPS Information
        if(URLUtil.isHttpsUrl(httpPost.getURI().toString()))
            httpPost.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "Yes"));
        else
            httpPost.setHeader(new HeaderCopy("X-Citrix-IsUsingHTTPS", "No"));
        addAppProtectionHeader(httpPost);

    }

    /**
     * Order matters: the common headers go first and set a transaction id from DeviceInfo, and a
     * non-null transactionId then replaces it. With null, the DeviceInfo value stays.
     */
    public static void addPostHeadersWithTransactionId(CustomHttpPost httpPost, String transactionId) {
        HttpUtil.addCommonPostHeaders(httpPost);
        if (transactionId!=null) {
            httpPost.setHeader(new HeaderCopy("Citrix-TransactionId", transactionId));
        }

    }

    /**
     * Replaces any Cookie header with cookieString exactly as given; nothing is encoded or merged.
     */
    public static void setCookieHeader(CustomHttpGet httpGet, String cookieString)
    {
        httpGet.setHeader(new HeaderCopy("Cookie", cookieString));
    }

    /**
     * The customer id is sent under two header names with the same value.
     */
    public static void setGetCustomerIdHeaders(CustomHttpGet httpGet, String customerId)
    {
        httpGet.setHeader(new HeaderCopy("X-XD-CustomerId", customerId));
        httpGet.setHeader(new HeaderCopy("Citrix-CustomerId", customerId));
    }

    /**
     * POST counterpart of setGetCustomerIdHeaders, setting the same two headers.
     */
    public static void setPostCustomerIdHeaders(CustomHttpPost httpPost, String customerId)
    {
        httpPost.setHeader(new HeaderCopy("X-XD-CustomerId", customerId));
        httpPost.setHeader(new HeaderCopy("Citrix-CustomerId", customerId));
    }

    /**
     * Describes the store as a JSON object, Base64-encodes it and sets it as one request header.
     * Branch order matters: a roaming store of the endpoint type matches the first branch and gets
     * only workspaceURL, never a gateway entry, so only non-roaming ones of that type reach the
     * third branch. A store that matches no branch, or a server store without a gateway, produces
     * {}.
     */
    public static void addGacsSettingsHeader(Store store, CustomHttpGet httpGet) {
        JSONObject gacsJsonObject = new JSONObject();
        try {
            if (store.isRoaming() && store instanceof StoreFrontStore ) {
                // For cloud store cwa settings will be workspaceURL
                gacsJsonObject.put("workspaceURL", ((StoreFrontStore) store).getStoreEndpoint());
                AppLogger.traceInfo2("HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called for cloud store  " + ((StoreFrontStore) store).getStoreEndpoint());

            } else if (store instanceof CitrixWiStore) {
                gacsJsonObject.put("webstoreURL", store.getAddress());
                AppLogger.traceInfo2("HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called for CitrixWIServer  " + store.getAddress());

            } else if (store instanceof StoreFrontStore) {
                gacsJsonObject.put("storefrontURL", ((StoreFrontStore) store).getStoreEndpoint());
                AppLogger.traceInfo2("HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called for CitrixStoreFront on-prem  " + ((StoreFrontStore) store).getStoreEndpoint());
                // gatewayURL is added only when the store is marked as going via a gateway and a
                // gateway object exists.
                if (store.isViaGateway() && store.getGateway() != null) {
                    AppLogger.traceInfo2("HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called for CitrixStoreFront on-prem  with gateway " + store.getGateway().getUrl().toString());
                    gacsJsonObject.put("gatewayURL", store.getGateway().getUrl().toString());
                }
            } else if(store instanceof CitrixServerStore) {
                if (store.isViaGateway() && store.getGateway() != null) {
                    AppLogger.traceInfo2("HttpUtil", "GACS_V2_settings", "Gacs v2 pre-post settings called for CitrixStoreFront on-prem  with gateway " + store.getGateway().getUrl().toString());
                    gacsJsonObject.put("gatewayURL", store.getGateway().getUrl().toString());
                }
            }

        }

        catch (JSONException e) {
            // A JSONException is rethrown unchecked, so in that case no header is set.
            throw new RuntimeException(e);
        }

        httpGet.setHeader("Citrix-Client-Url",
                Base64.encodeToString(gacsJsonObject.toString().replace("\\", "")
                        .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }


    /**
     * Builds a comma-separated capability list: the fixed base list, then proxytraffic_v1 when
     * isSFStore is true, then screencapture_v1 while the resIdLa flag is on. With both set, the
     * value ends with upload_v1,proxytraffic_v1,screencapture_v1.
     */
    public static void setCwaCapsHeader(CustomHttpPost httpPost, boolean isSFStore) {
        String capsSpecifier;
        String clipboardCaps = "clipboard_v1,toolbar_v1,watermark_v1,download_v1,printing_v1,upload_v1";

        capsSpecifier = clipboardCaps;

        if (isSFStore)
            capsSpecifier += ",proxytraffic_v1";
        if(FeatureFlags.getInstance().isEnabled(ResourceIds.resIdLa))
            capsSpecifier += ",screencapture_v1";
        httpPost.setHeader(new HeaderCopy("X-Citrix-CWA-Caps", capsSpecifier));
        // Also appends the app-protection header while the flag is on.
        addAppProtectionHeader(httpPost);
    }
}
