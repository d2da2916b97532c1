/*
 * Rewrites a client request so that it is sent through the gateway instead of straight to its
 * origin. Hosts on the bypass list are left untouched and are marked with UrlRewritten false in
 * the local context. Every other request gets the gateway Host, a merged Cookie header carrying
 * the session cookie, a gateway header and adjusted User-Agent headers. It is then rebuilt with a
 * request-line URI made of the gateway base URL, the protocol, "/", the host, the port suffix and
 * the original path, query and fragment. The rebuilt request keeps the original's headers, params
 * and any entity and is marked with UrlRewritten true; a URI that cannot be parsed yields null.
 */
package com.pelvaro.mvpn.mitm2;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.sdk.appcore.model.MdxWorx;

import java.net.URI;
import java.util.ArrayList;

import gateway.AppStateManager;
import gateway.ProxySession;
import logging.Logger2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AgRequestRewriter implements RequestRewriter {

    private static Logger2 logger = Logger2.getInstance();
    /**
     * When true, the session's User-Agent suffix is appended to the first User-Agent header, but
     * only if that suffix contains the marker checked in rewrite.
     */
    private boolean addCitrixPkAgent;
    /**
     * Host names whose requests pass through unrewritten; they are compared case-insensitively
     * against the request host.
     */
    private ArrayList bypassList;

    /**
     * Copies the given list, so later changes to the caller's list do not change which hosts are
     * bypassed.
     */
    private AgRequestRewriter(boolean addCitrixPkAgent, ArrayList bypassList) {
        this.addCitrixPkAgent = addCitrixPkAgent;
        this.bypassList = new ArrayList(bypassList);
    }

    /**
     * Factory used in place of the private constructor; it returns the rewriter through the
     * RequestRewriter interface.
     */
    public static RequestRewriter create(boolean addCitrixPkAgent, ArrayList bypassList) {
        return new AgRequestRewriter(addCitrixPkAgent, bypassList);
    }


    /**
     * Merges all Cookie headers of the request into one value, appends the session cookie last and
     * removes the original headers. For Cookie headers "a=1" and "b=2" and session cookie S the
     * result is "a=1; b=2; S"; with no Cookie headers it is just S. The caller must set the result
     * back as the Cookie header, because the originals are already gone.
     */
    private String buildCookieHeader(HttpRequest httpRequest) {

        Header[] existingCookies = httpRequest.getHeaders("Cookie");
        StringBuffer compositeCookie = new StringBuffer();
        if (existingCookies != null) {
            for (Header existingCookie : existingCookies) {
                compositeCookie.append(existingCookie.getValue()).append("; ");
            }
            httpRequest.removeHeaders("Cookie");
        }


        ProxySession proxySession = ProxySession.getInstance();


        compositeCookie.append(proxySession.getSessionCookie());

        return compositeCookie.toString();
    }

     /**
      * Returns false for a null list; otherwise returns true when any element equals soughtFor
      * ignoring case. Elements are cast to String, so the list must hold only Strings.
      */
     static boolean containsIgnoreCase(ArrayList list, String soughtFor) {
        if (list == null) {
            return false;
        }
        for (String current : (ArrayList<String>) list) {
            if (current.equalsIgnoreCase(soughtFor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the values of two or more User-Agent headers with single spaces, so "A" and "B/2"
     * become "A B/2". With zero or one header it returns the empty string, which the caller reads
     * as nothing to merge.
     */
    private static String combineUserAgents(HttpRequest httpRequest) {
        String fixedUserAgent = "";
        StringBuilder builderHeader = new StringBuilder();
        Header[] headers = httpRequest.getHeaders("User-Agent");

        if (headers != null && headers.length > 1) {
            for (Header header : headers) {
                builderHeader.append(header.getValue());
                builderHeader.append(" ");
            }
            String addedValue = builderHeader.toString();
            fixedUserAgent = addedValue.substring(0, addedValue.length() - 1); //to remove the last space
            if (Helper.isVerboseLoggingEnabled()) {
                logger.verbose("MVPN-MITM-AGRequest",
                        "Combined User-Agents: " + fixedUserAgent);
            }
        }
        return fixedUserAgent;
    }

    @Override
    public HttpRequest rewrite(HttpRequest httpRequest, String protocol, String host, String port, ProxySession proxySession, HttpContext localContext) {
        // Starts as the original request, which is what a bypassed host gets back unchanged.
        HttpRequest rv = httpRequest;

        // The bypass check uses the host argument, not a header, and ignores case.
        if (null != this.bypassList && containsIgnoreCase(this.bypassList, host)) {
            localContext.setAttribute("UrlRewritten", false);
            if (Helper.isVerboseLoggingEnabled()) {
                logger.verbose("MVPN-MITM-AGRequest",
                        "Not rewriting URL :" + httpRequest.getRequestLine().toString());
            }
        } else {
            if (Helper.isVerboseLoggingEnabled()) {
                logger.verbose("MVPN-MITM-AGRequest",
                        "Re-writing URL :" + httpRequest.getRequestLine().toString());
            }

            // Host and the gateway header both carry the gateway's host string; the original
            // target host survives only inside the rewritten URI built below.
            httpRequest.setHeader("Host", proxySession.getGatewayHost().toHostString());
            // buildCookieHeader runs before setHeader, so it still sees and removes the original
            // Cookie headers before the merged value is written.
            httpRequest.setHeader("Cookie", buildCookieHeader(httpRequest));
            httpRequest.addHeader("X-Citrix-Gateway", proxySession.getGatewayHost().toHostString());


            // Refreshes Helper's replacement pair from the current SDK user agent before it is
            // read below; if the pair's second value is null or empty, no replacement is made.
            Pair<String, String> userAgentString = MdxWorx.getUserAgent();
            Helper.updateUserAgent(userAgentString);

            if (Helper.getUserAgentReplacement() != null && !TextUtils.isEmpty(Helper.getUserAgentReplacement().second)) {
                logger.debug("MVPN-MITM-AGRequest",
                        "Helper user agent first: " + (Helper.getUserAgentReplacement().first == null ? "null" : Helper.getUserAgentReplacement().first));
                logger.debug("MVPN-MITM-AGRequest", "Helper user agent second: " + Helper.getUserAgentReplacement().second);
                // A null first value replaces every User-Agent header; otherwise only headers
                // whose value contains first are swapped for second.
                if (Helper.getUserAgentReplacement().first == null) {
                    logger.debug("MVPN-MITM-AGRequest",
                            "Removing all User Agent headers and replacing with: " + Helper.getUserAgentReplacement().second);
                    httpRequest.removeHeaders("User-Agent");
                    httpRequest.addHeader("User-Agent", Helper.getUserAgentReplacement().second);
                } else {
                    // Replace the User-Agent headers that contain the matched value
                    Header[] userAgentHeaders = httpRequest.getHeaders("User-Agent");
                    // Loops over the headers read before any change, so replacements added inside
                    // the loop are not checked again. Several matches leave several replacement
                    // headers, which combineUserAgents merges later.
                    for (Header userAgent : userAgentHeaders) {
                        logger.debug("MVPN-MITM-AGRequest", "UserAgent check got: " + userAgent.getValue());
                        if (userAgent.getValue().contains(Helper.getUserAgentReplacement().first)) {
                            logger.debug("MVPN-MITM-AGRequest",
                                    "Replacing User Agent: " + userAgent + " with: " + Helper.getUserAgentReplacement().second);
                            httpRequest.removeHeader(userAgent);
                            httpRequest.addHeader("User-Agent", Helper.getUserAgentReplacement().second);
                        }
                    }
                }
            }


            // Only the first User-Agent header gets the suffix, joined to it by one space.
            if (addCitrixPkAgent && proxySession.getUserAgentSuffix().contains("CitrixPKOp")) {
                httpRequest.setHeader("User-Agent", httpRequest.getFirstHeader("User-Agent").getValue() + " " + proxySession.getUserAgentSuffix());
            }


            // Base URL of the original target, which parseUri uses to resolve a relative request
            // URI; the port suffix is dropped for default ports.
            String fqdn = UriUtils.buildBaseUrl(protocol, host, port);
            logger.verbose("MVPN-MITM-AGRequest", "fqdn formed : " + fqdn);

            String oldUri = httpRequest.getRequestLine().getUri();
            // A URI starting with "//" would parse as an authority plus a path; dropping one slash
            // keeps it a plain path such as "/a/b".
            if (oldUri.startsWith("//")) {
                oldUri = oldUri.substring(1);
            }

            // parseUri returns null when it cannot build a usable URI, and that sets rv to null
            // below.
            URI uri = UriUtils.parseUri(oldUri, fqdn);

            if (uri != null) {
                String pathWithQueryJoined = "";
                String portSuffix = UriUtils.buildPortSuffix(port, protocol);
                // Example: protocol https, host intranet.example, port 8443, raw path /a/b and
                // query q=1 give the gateway base URL followed by
                // "https/intranet.example:8443/a/b?q=1". With port 443 the ":8443" part is absent,
                // and an empty path becomes "/".
                String js_path = AppStateManager.getGatewayBaseUrl() +
                        protocol + "/" + host + portSuffix;
                // Raw path, query and fragment keep their original percent-encoding in the new
                // URI.
                String url_path = uri.getRawPath();
                if (!TextUtils.isEmpty(url_path)) {
                    pathWithQueryJoined = js_path + url_path;
                } else {
                    pathWithQueryJoined = js_path + "/";
                }
                logger.verbose("MVPN-MITM-AGRequest", " url to be accessed : " + pathWithQueryJoined);

                if (!TextUtils.isEmpty(uri.getRawQuery())) {
                    pathWithQueryJoined = pathWithQueryJoined + "?" + uri.getRawQuery();
                }

                if (!TextUtils.isEmpty(uri.getRawFragment())) {
                    pathWithQueryJoined = pathWithQueryJoined + "#" + uri.getRawFragment();
                }

                if (Helper.isVerboseLoggingEnabled()) {
                    logger.verbose("MVPN-MITM-AGRequest", "Final url after rewriting is : " + pathWithQueryJoined.toString());
                }
                // A new request is built because HttpRequest offers no way to change its request
                // line; the method and protocol version are kept.
                BasicHttpEntityEnclosingRequest finalReq = new BasicHttpEntityEnclosingRequest(httpRequest.getRequestLine()
                        .getMethod(), pathWithQueryJoined, httpRequest.getProtocolVersion());
                rv = finalReq;

                // Headers are read after all the changes above, so the new request inherits the
                // gateway Host, the merged Cookie and the User-Agent edits.
                Header[] originalHeaders = httpRequest.getAllHeaders();
                HttpParams originalParams = httpRequest.getParams();

                HttpEntity originalEntity = null;
                // Only a BasicHttpEntityEnclosingRequest or a subclass has its body carried over;
                // other requests get no entity.
                if (httpRequest instanceof BasicHttpEntityEnclosingRequest) {
                    originalEntity =
                            ((BasicHttpEntityEnclosingRequest) httpRequest).getEntity();
                }

                finalReq.setHeaders(originalHeaders);

                // Any User-Agent headers still present in duplicate are collapsed into one
                // space-joined header.
                String combinedUserAgent = combineUserAgents(finalReq);

                if (!TextUtils.isEmpty(combinedUserAgent)) {
                    finalReq.removeHeaders("User-Agent");
                    finalReq.addHeader("User-Agent", combinedUserAgent);
                }

                finalReq.setParams(originalParams);
                if (null != originalEntity) {
                    finalReq.setEntity(originalEntity);
                }
                // BaseHandler.addResponseInterceptors reads this attribute to choose the response
                // interceptors.
                localContext.setAttribute("UrlRewritten", true);
            } else {
                // Tells the caller that the request could not be rewritten; UrlRewritten is not
                // set on this path.
                rv = null;
            }
        }
        return rv;
    }

}
