/*
 * Turns one service call's URLs, method, body and identity header values into an OkHttp Request.
 * Instances come from the nested builder, which gathers the same seventeen values and passes them
 * in order to the package-private constructor, or are filled through setters. getOkHttpRequest
 * sends only to completeUrl and never reads url, serviceUrl or storeUrl. It adds a header only for
 * each non-empty string value, and it writes the default User-Agent, method and POST body it picks
 * back into this object's fields.
 */
package com.pelvaro.sdk.mamservices.model;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgent;

import java.net.URL;

import okhttp3.Request;
import okhttp3.RequestBody;

public class NetworkServicesRequest {
    /**
     * Static and shared by every instance; it only traces getOkHttpRequest and reports a missing
     * completeUrl.
     */
    private static Logger logger = Logger.getLogger("NetworkServicesRequest");
    private URL url;
    /**
     * The only URL the built request targets; getOkHttpRequest throws when it is null.
     */
    private URL completeUrl;
    private URL serviceUrl;
    private URL storeUrl;
    /**
     * Null is treated as GET, and the first getOkHttpRequest call overwrites it with GET.
     */
    private RequestType requestType;
    /**
     * Read only for POST; when null, getOkHttpRequest stores a zero-length body here.
     */
    private RequestBody requestBody;
    private String contentType;
    private String accept;
    private String deviceId;
    private String deviceToken;
    private String appId;
    /**
     * Null or empty means the value of UserAgent.getUserAgent(true), which getOkHttpRequest then
     * keeps in this field.
     */
    private String userAgent;
    private String secondaryToken;
    private String athenaAuthDomain;
    private String sharefileDeviceId;
    private String xheader;
    private String aaac;

    /**
     * Gate for the optional headers: both null and "" skip the header, so no header is sent with
     * an empty value.
     */
    private boolean isNonEmpty(String str) {
        return ((str != null) && (str.length() > 0));
    }

    /**
     * The builder starts with every value null, so anything left unset falls back to the defaults
     * applied in getOkHttpRequest.
     */
    public static NetworkServicesRequestBuilder builder() {
        return new NetworkServicesRequestBuilder();
    }

    public String getAaac() {
        return aaac;
    }

    public String getAccept() {
        return accept;
    }

    public String getAppId() {
        return appId;
    }

    public String getAthenaAuthDomain() {
        return athenaAuthDomain;
    }

    public URL getCompleteUrl() {
        return completeUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Builds a new Request on each call from the current fields, but changes this object on the
     * way: after one call, getUserAgent, getRequestType and, for POST, getRequestBody return the
     * defaults that were filled in.
     */
    public Request getOkHttpRequest() {
        Request.Builder requestBuilder = new Request.Builder();
        logger.enter("getOkHttpRequest", this);
        // The local name shadows the url field; the target is completeUrl, not url.
        URL url = completeUrl;
        if (url == null) {
            logger.error("Invalid request, completeUrl is null");
            // No throws clause is declared, so MAMServicesException must be unchecked. The message
            // embeds toString(), which prints url rather than completeUrl.
            throw new MAMServicesException("Invalid Request, completeUrl is null: " + toString());
        }
        requestBuilder.url(url);
        // Each header name below is added at most once, and only for a non-empty value. For
        // example, secondaryToken "abc" yields an Authorization value of the fixed scheme word, a
        // space and abc.
        if (isNonEmpty(secondaryToken)) {
            requestBuilder.addHeader("Authorization", "CitrixAuth " + secondaryToken);
        }
        if (isNonEmpty(aaac)) {
            // The aaac string is sent unchanged as the whole Cookie header value.
            requestBuilder.addHeader("Cookie", aaac);
        }
        if (isNonEmpty(deviceId)) {
            requestBuilder.addHeader("X-Citrix-Device-ID", deviceId);
        }
        if (isNonEmpty(sharefileDeviceId)) {
            requestBuilder.addHeader("X-Citrix-ShareFile-Device-Id", sharefileDeviceId);
        }
        if (isNonEmpty(deviceToken)) {
            requestBuilder.addHeader("X-Citrix-Device-Token", deviceToken);
        }
        if (isNonEmpty(appId)) {
            requestBuilder.addHeader("X-Citrix-AppID", appId);
        }
        if (isNonEmpty(accept)) {
            requestBuilder.addHeader("Accept", accept);
        }
        if (isNonEmpty(contentType)) {
            requestBuilder.addHeader("Content-type", contentType);
        }
        if (isNonEmpty(athenaAuthDomain)) {
            requestBuilder.addHeader("X-Citrix-Athena-Auth-Domain", athenaAuthDomain);
        }
        if (isNonEmpty(xheader)) {
            requestBuilder.addHeader("X-Header", xheader);
        }
        // Unlike the headers above, User-Agent is sent every time.
        if (userAgent == null || userAgent.length() == 0) {
            userAgent = UserAgent.getUserAgent(true);
        }
        requestBuilder.addHeader("User-Agent", userAgent);
        // Storing GET here means a request that was built with no type reports GET from
        // getRequestType after the first call.
        if (requestType == null) {
            requestType = RequestType.GET;
        }
        // Only POST carries a body; a requestBody set on any other type is ignored.
        if (requestType == RequestType.POST) {
            if (requestBody == null) {
                // post() needs a body, so an empty one with no media type is created when none was
                // given; the content type then comes only from the explicit header.
                requestBody = RequestBody.create(null, new byte[0]);
            }
            requestBuilder.post(requestBody);
        } else {
            requestBuilder.get();
        }
        Request request = requestBuilder.build();
        logger.exit("getOkHttpRequest", request);
        return request;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getSecondaryToken() {
        return secondaryToken;
    }

    public URL getServiceUrl() {
        return serviceUrl;
    }

    public String getSharefileDeviceId() {
        return sharefileDeviceId;
    }

    public URL getStoreUrl() {
        return storeUrl;
    }

    public URL getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getXheader() {
        return xheader;
    }

    public void setAaac(String aaac) {
        this.aaac = aaac;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAthenaAuthDomain(String athenaAuthDomain) {
        this.athenaAuthDomain = athenaAuthDomain;
    }

    public void setCompleteUrl(URL completeUrl) {
        this.completeUrl = completeUrl;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setSecondaryToken(String secondaryToken) {
        this.secondaryToken = secondaryToken;
    }

    public void setServiceUrl(URL serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setSharefileDeviceId(String sharefileDeviceId) {
        this.sharefileDeviceId = sharefileDeviceId;
    }

    public void setStoreUrl(URL storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setXheader(String xheader) {
        this.xheader = xheader;
    }

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();

        String url_str = "null";
        if (url != null) {
            url_str = url.toString();
        }

        msg.append("Request: URL = ").append(url_str).append('\n');
        if (requestType != null) {
            msg.append("   Request Type = ").append(requestType).append('\n');
        }
        if (deviceToken != null) {
            msg.append("   Device Hash = ").append(deviceToken).append('\n');
        }
        if (deviceId != null) {
            msg.append("   Device Id = ").append(deviceId).append('\n');
        }
        if (appId != null) {
            msg.append("   App Id = ").append(appId).append('\n');
        }
        return msg.toString();
    }

    /**
     * Argument order in NetworkServicesRequestBuilder.build() must match this parameter list
     * exactly. Most parameters share the types URL or String, so swapping two of them would still
     * compile.
     */
    NetworkServicesRequest(URL url, URL completeUrl, URL serviceUrl, URL storeUrl, RequestType requestType, RequestBody requestBody,
            String contentType, String accept, String deviceId, String deviceToken, String appId, String userAgent,
            String secondaryToken, String athenaAuthDomain, String sharefileDeviceId, String xheader, String aaac) {
        this.url = url;
        this.completeUrl = completeUrl;
        this.serviceUrl = serviceUrl;
        this.storeUrl = storeUrl;
        this.requestType = requestType;
        this.requestBody = requestBody;
        this.contentType = contentType;
        this.accept = accept;
        this.deviceId = deviceId;
        this.deviceToken = deviceToken;
        this.appId = appId;
        this.userAgent = userAgent;
        this.secondaryToken = secondaryToken;
        this.athenaAuthDomain = athenaAuthDomain;
        this.sharefileDeviceId = sharefileDeviceId;
        this.xheader = xheader;
        this.aaac = aaac;
    }

    /**
     * Each setter returns this for chaining. build() copies the current values into a new request,
     * so one builder can produce several requests.
     */
    public static class NetworkServicesRequestBuilder {
        private URL url;
        private URL completeUrl;
        private URL serviceUrl;
        private URL storeUrl;
        private RequestType requestType;
        private RequestBody requestBody;
        private String contentType;
        private String accept;
        private String deviceId;
        private String deviceToken;
        private String appId;
        private String userAgent;
        private String secondaryToken;
        private String athenaAuthDomain;
        private String sharefileDeviceId;
        private String xheader;
        private String aaac;

        /**
         * Package-private, so code outside this package must go through
         * NetworkServicesRequest.builder().
         */
        NetworkServicesRequestBuilder() {
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder aaac(String aaac) {
            this.aaac = aaac;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder accept(String accept) {
            this.accept = accept;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder athenaAuthDomain(String athenaAuthDomain) {
            this.athenaAuthDomain = athenaAuthDomain;
            return this;
        }

        /**
         * Performs no validation; a missing completeUrl only shows up later, when getOkHttpRequest
         * throws.
         */
        public NetworkServicesRequest build() {
            return new NetworkServicesRequest(this.url, this.completeUrl, this.serviceUrl, this.storeUrl, this.requestType,
                    this.requestBody, this.contentType, this.accept, this.deviceId, this.deviceToken, this.appId,
                    this.userAgent, this.secondaryToken, this.athenaAuthDomain, this.sharefileDeviceId, this.xheader, this.aaac);
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder completeUrl(URL completeUrl) {
            this.completeUrl = completeUrl;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder deviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder requestBody(RequestBody requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder requestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder secondaryToken(String secondaryToken) {
            this.secondaryToken = secondaryToken;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder serviceUrl(URL serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder sharefileDeviceId(String sharefileDeviceId) {
            this.sharefileDeviceId = sharefileDeviceId;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder storeUrl(URL storeUrl) {
            this.storeUrl = storeUrl;
            return this;
        }

        @Override
        public String toString() {
            // Unlike the request's toString, this prints every field, with unset ones shown as
            // null.
            return "NetworkServicesRequest.NetworkServicesRequestBuilder(url=" + this.url + ", completeUrl=" + this.completeUrl + ", serviceUrl=" + this.serviceUrl + ", storeUrl=" + this.storeUrl + ", requestType=" + this.requestType + ", requestBody=" + this.requestBody + ", contentType=" + this.contentType + ", accept=" + this.accept + ", deviceId=" + this.deviceId + ", deviceToken=" + this.deviceToken + ", appId=" + this.appId + ", userAgent=" + this.userAgent + ", secondaryToken=" + this.secondaryToken + ", athenaAuthDomain=" + this.athenaAuthDomain + ", sharefileDeviceId=" + this.sharefileDeviceId + ", xheader=" + this.xheader + ", aaac=" + this.aaac + ")";
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder url(URL url) {
            this.url = url;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public NetworkServicesRequest.NetworkServicesRequestBuilder xheader(String xheader) {
            this.xheader = xheader;
            return this;
        }
    }

    /**
     * getOkHttpRequest sends a body for POST and issues GET for every other case, including a null
     * type.
     */
    public enum RequestType {
        GET,
        POST;

        private RequestType() {
        }
    }
}
