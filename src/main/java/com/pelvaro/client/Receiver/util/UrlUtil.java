/*
 * Parses, normalizes and builds the URLs and URIs used to reach store and discovery endpoints, all
 * as static methods with no shared state. Most builders funnel into toUriWithPathAndQuery or
 * toUrlWithPath. These trim the input, force an https scheme through ensureHttps, and rebuild the
 * value from its components, and toUriWithPathAndQuery returns null when parsing fails. The
 * endpoint getters return the given URL unchanged when its path already ends with their suffix,
 * and otherwise append the suffix with appendPathToUrl. The remaining helpers are string
 * operations on scheme, host, origin and query.
 */
package com.pelvaro.client.Receiver.util;

import android.net.Uri;

import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Utility class containing helper functions regarding URLs and URIs.
 */

public class UrlUtil {

    public static String extractHost(String url) {
        String delimer = "/";
        String host = "";
        int firstDelimerInd = url.indexOf(delimer);

        if (firstDelimerInd != -1) {
            host = url.substring(0, firstDelimerInd);
        } else {
            host = url;
        }

        return host;
    }

    public static String stripScheme(String url) {


        //Check for Http
        String delimer = "http://";
        String urlLC = url.toLowerCase(Locale.ENGLISH);
        if (urlLC.startsWith(delimer)) {
            url = url.substring(delimer.length());
            return url;
        }

        //Check for Https
        delimer = "https://";
        if (urlLC.startsWith(delimer)) {
            url = url.substring(delimer.length());
            return url;
        }
        return url;
    }

    public static String normalizeUrl(URL url) {
        return url.toString().toLowerCase().replaceAll("/+$", "");
    }

    public static String ensureHttps(String url) {
        String urlLC = url.toLowerCase(Locale.ENGLISH).trim();
        if (!(urlLC.startsWith("http://") || urlLC.startsWith("https://"))) {
            int idx = url.lastIndexOf("://");
            if (idx == -1) {
                url = "https://" + url;
            } else {
                String remained = (idx + 3) < url.length() ? url.substring(idx + 3) : "";
                url = "https://" + remained;
            }
        }
        return url;
    }

    /**
     * Joins the paths with exactly one slash at the seam. Base path "/a" with "b" or "/b" gives
     * "/a/b", and "/a/" with "/b" also gives "/a/b", since only one leading slash of path is
     * dropped. Host, port, query and fragment come from base through toUriWithPath.
     */
    public static URI appendPathToUrl(URL base, String path) {
        String originalPath = base.getPath();
        StringBuilder sb = new StringBuilder(originalPath);

        if (!path.startsWith("/")) {
            if (!sb.toString().endsWith("/")) {
                sb.append("/");
            }
        } else {
            if (sb.toString().endsWith("/")) {
                path = path.substring(1);
            }
        }

        sb.append(path);

        return toUriWithPath(base.toString(), sb.toString());
    }

    /**
     * Uses "/" plus extPath as the path only when base has no path. When base already has a path,
     * base is returned as a URI and extPath is ignored.
     */
    public static URI toUriWithDefaultPath(URL base, String extPath) {
        String path = base.getPath();
        if (path == null || path.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            if (!base.getPath().endsWith("/")) {
                sb.append("/");
            }
            sb.append(extPath);

            return toUriWithPath(base.toString(), sb.toString());
        } else {
            return toUri(base.toExternalForm());
        }
    }

    /**
     * Case-insensitive suffix test on the path alone; the query and fragment are not considered.
     */
    public static boolean pathEndsWith(URL url, String path) {
        return url.getPath().toLowerCase().endsWith(path.toLowerCase());
    }

    /**
     * Returns the URL unchanged when its path already ends with the target suffix, as the other
     * endpoint getters below also do; otherwise it appends the suffix with appendPathToUrl.
     */
    public static URI getRoamingAccountsUri(URL u) {
        if (pathEndsWith(u, "Roaming/Accounts")) {
            return toUri(u.toExternalForm());
        } else {
            return appendPathToUrl(u, "Citrix/Roaming/Accounts");
        }
    }

    public static URI getDiscoveryUri(URL u) {
        if (pathEndsWith(u, "discovery")) {
            return toUri(u.toExternalForm());
        } else {
            return appendPathToUrl(u, "discovery");
        }
    }

    public static URI getEndpointsUri(URL u) {
        if (pathEndsWith(u, "endpoints/v1")) {
            return toUri(u.toExternalForm());
        } else {
            return appendPathToUrl(u, "endpoints/v1");
        }
    }

    /**
     * Picks one of three fixed discovery bases. The first is used when isLegacyFeatureDisabled or
     * isUihdxEnabled is true, the second when the managed-configuration policy reports the US
     * region, and the third otherwise.
     */
    public static String getGacsDiscoveryUrl() {
        if (ReceiverUtils.isLegacyFeatureDisabled() || ReceiverUtils.isUihdxEnabled()) {
            return "https://discovery-dev.example";
        } else if (MdmPolicy.isUsRegion(ManagedConfigManager.getRestrictionsManager())) {
            return "https://discovery-us.example";
        } else {
            return "https://discovery.example";
        }
    }

    public static URI getAgServicesUri(URL u) {
        if (pathEndsWith(u, "AGServices/discover")) {
            return toUri(u.toExternalForm());
        }
        return appendPathToUrl(u, "AGServices/discover");
    }

    /**
     * Returns null, after logging, when any of the three values is null or empty. Otherwise the
     * values are formatted into the path and query unchanged, and the result is parsed by toUri.
     */
    public static URI getNetscalerSessionUri(String netscalerHostname, String customerId, String authDomain) {
        if ((netscalerHostname == null || netscalerHostname.isEmpty()) ||
                (customerId == null || customerId.isEmpty()) || (authDomain == null || authDomain.isEmpty())) {
            AppLogger.error("UrlUtil","Returning null from getNetscalerSessionUrl, netscalerHostname : " + netscalerHostname + ", customerId : " + customerId + ", authDomain : " + authDomain);
            return null;
        }

        // https://hostname/ngs/customerId/getsession?ad=authDomain

        return toUri(String.format("https://%s/ngs/%s/getsession?ad=%s", netscalerHostname, customerId, authDomain));
    }

    /**
     * Only a "config.xml" suffix counts as already complete; otherwise the full config path is
     * appended.
     */
    public static URI getPnaConfigUri(URL u) {
        if (pathEndsWith(u, "config.xml")) {
            return toUri(u.toExternalForm());
        }
        return appendPathToUrl(u, "citrix/pnagent/config.xml");
    }


    /**
     * Returns null when base cannot be rebuilt as a URI. Otherwise it uses standard URI
     * resolution, so a relative path replaces the last segment of the base path unless that path
     * ends with "/".
     */
    public static URI resolveRelativeUri(URL base, String relativePath) {
        URI baseUri = toUri(base.toExternalForm());
        return (baseUri == null) ? baseUri : baseUri.resolve(relativePath);
    }

    public static URI toUri(String url) {
        return toUriWithPath(url, null);
    }

    public static URI toUriWithPath(String url, String path) {
        return toUriWithPathAndQuery(url, path, null);
    }

    /**
     * Rebuilds the given URL as a URI, forcing the https scheme when no http(s) scheme is present.
     * A null or empty path or query keeps the URL's own value. Returns null on invalid input.
     */
    public static URI toUriWithPathAndQuery(String url, String path, String query) {
        // Null or empty input returns null before any parsing.
        if (url == null || url.isEmpty()) {
            return null;
        }

        URI uri = null;
        url = url.trim();

        // Trimming must come first, since ensureHttps returns the untrimmed text when it adds the
        // prefix.
        url = ensureHttps(url);

        try {
            URL u = new URL(url);

            // if path is null or empty, use original URL's path
            if (path == null || path.isEmpty()) {
                path = u.getPath();
            }

            // if query is null or empty, use original URL's query
            if (query == null || query.isEmpty()) {
                query = u.getQuery();
            }

            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so a path with spaces is encoded here, and a missing port stays -1 and is
            // omitted. Any MalformedURLException or URISyntaxException is logged and leaves the
            // result null.
            uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), path, query, u.getRef());
        } catch (MalformedURLException e) {
            AppLogger.error("UrlUtil",AppLogger.getStackTraceString(e));
        } catch (URISyntaxException e) {
            AppLogger.error("UrlUtil",AppLogger.getStackTraceString(e));
        }

        if (uri != null) {
            AppLogger.warn("UrlUtil", "Returning URI");
        }
        return uri;
    }

    public static URL toUrl(String url) {
        return toUrlWithPath(url, null);
    }

    /**
     * Does the same rebuild as toUriWithPath but returns a URL. If the URL parses but the URI step
     * fails, the URL parsed from the https-forced string is returned as is rather than null.
     */
    public static URL toUrlWithPath(String url, String path) {
        URL u = null;

        if (url == null || url.isEmpty()) {
            return null;
        }

        url = url.trim(); // remove leading/trailing spaces

        url = ensureHttps(url);

        try {
            u = new URL(url);
            // if path is not defined, use original URL's path
            if (path == null || path.isEmpty()) {
                path = u.getPath();
            }

            URI uriFormed = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), path, u.getQuery(), u.getRef());
            u = uriFormed.toURL();
        } catch (MalformedURLException e) {
            AppLogger.verbose("UrlUtil", e.toString());
        } catch (URISyntaxException e) {
            AppLogger.verbose("UrlUtil", e.toString());
        }

        if (u != null) {
            AppLogger.warn("UrlUtil", "Returning URL");
        }
        return u;
    }

    public static URL getDiscoveryBaseUrl(URL u) {
        String path = u.getPath();

        // Cuts the path at the last "/discovery", so "/a/discovery" and "/a/discovery/x" both give
        // "/a". When the marker starts the path, the empty path makes toUrlWithPath keep the
        // original path, and the URL comes back unchanged.
        int pos = path.lastIndexOf("/discovery");
        if (pos < 0) {
            return null; // no discovery string found
        }

        path = path.substring(0, pos);

        u = toUrlWithPath(u.toString(), path);

        return u;
    }

    /**
     * Drops only the path and keeps user info, host, port, query and fragment. The result is
     * parsed again through toUrl, which forces https when needed, and either step failing gives
     * null.
     */
    public static URL stripToBaseUrl(URI baseUrl) {
        URI strippedUri = null;
        try {
            URL toUrl = baseUrl.toURL();
            strippedUri = new URI(toUrl.getProtocol(), toUrl.getUserInfo(), toUrl.getHost(), toUrl.getPort(), null, toUrl.getQuery(), toUrl.getRef());
        } catch (MalformedURLException e) {
            AppLogger.verbose("UrlUtil", e.toString());
        } catch (URISyntaxException e) {
            AppLogger.verbose("UrlUtil", e.toString());
        }

        if (strippedUri != null)
            return toUrl(strippedUri.toString());

        return null;
    }

    /**
     * The origin is the scheme plus the authority, which keeps user info and port but drops path,
     * query and fragment. A malformed input is logged and gives null.
     */
    public static URL getOriginUrl(String url) {

        try {
            URL tuUrl = new URL(url);
            //Fetch protocol
            String protocol = tuUrl.getProtocol();
            //Fetch authority
            String authority = tuUrl.getAuthority();
            //Calculate origin URL
            return new URL(protocol + "://" + authority);
        } catch (MalformedURLException e) {
            AppLogger.error("UrlUtil","MalformedURLException ocurred  for input : " + url);
        }
        return null;
    }

    public static String removeVpnPrefix(String rtspUrl) {
        String rtspUrlLC = rtspUrl.toLowerCase(Locale.ENGLISH);
        final String cvpnHTTP = "/cvpn/http/";
        final String cvpnHTTPS = "/cvpn/https/";

        if (rtspUrlLC.contains(cvpnHTTP)) {
            final int indexOfStartofCvpn = rtspUrlLC.indexOf(cvpnHTTP);
            String stripped = rtspUrlLC.substring(indexOfStartofCvpn + cvpnHTTP.length(), rtspUrlLC.length());
            try {
                URL m_url = new URL("http://" + stripped);
                return m_url.getProtocol() + "://" + m_url.getHost() + m_url.getFile();
            } catch (MalformedURLException e) {
                AppLogger.error("UrlUtil","Problem in getting URL for removing vpn.[Exception]:" + AppLogger.getStackTraceString(e));
                return rtspUrl;
            }
        } else if (rtspUrlLC.contains(cvpnHTTPS)) {
            final int indexOfStartofCvpn = rtspUrlLC.indexOf(cvpnHTTPS);
            String stripped = rtspUrlLC.substring(indexOfStartofCvpn + cvpnHTTPS.length(), rtspUrlLC.length());

            try {
                URL m_url = new URL("https://" + stripped);
                return m_url.getProtocol() + "://" + m_url.getHost() + m_url.getFile();
            } catch (MalformedURLException e) {
                AppLogger.error("UrlUtil","Problem in getting URL for removing vpn [Exception]:" + AppLogger.getStackTraceString(e));
                return rtspUrl;
            }


        }
        return rtspUrl;
    }

    /**
     * Returns base when its path already ends with the login path. Otherwise the login path is
     * used only if base has no path (see toUriWithDefaultPath), and the URI is converted back
     * through toUrl; the result is null when the URI cannot be built.
     */
    public static URL getXenAppLoginUrl(URL base) {
        if (pathEndsWith(base, "Citrix/XenApp/auth/login.aspx")) {
            return base;
        }

        URI uri = toUriWithDefaultPath(base, "Citrix/XenApp/auth/login.aspx");
        if (uri != null) {
            return UrlUtil.toUrl(uri.toString());
        }
        return null;
    }

    /**
     * Follows the same steps as the method above, for a different login path.
     */
    public static URL getDesktopWebLoginUrl(URL base) {
        if (pathEndsWith(base, "Citrix/DesktopWeb/auth/login.aspx")) {
            return base;
        }

        URI uri = toUriWithDefaultPath(base, "Citrix/DesktopWeb/auth/login.aspx");

        return UrlUtil.toUrl(uri.toString());
    }

    /**
     * Case-insensitive prefix test.
     */
    public static boolean isFileUrl(String url) {
        url = url.toLowerCase();
        if (url.startsWith("file://")) {
            return true;
        } else
            return false;
    }

    /**
     * encodedQuery replaces any existing query, so the result carries only native=android.
     */
    public static URI getNativeUri(URL url) {
        return toUri(Uri.parse(url.toString())
                .buildUpon()
                .encodedQuery("native=android")
                .build().toString());
    }

    /**
     * A non-empty query argument replaces the URL's own query while the path is kept; the variant
     * below adds group=fta.
     */
    public static URI getSFResourceWithDefaultGroups(URL url) {
        return toUriWithPathAndQuery(url.toExternalForm(), null, "group=core&group=launch&group=keywords&group=sub");
    }

    public static URI getSFResourceWithFTAGroups(URL url) {
        return toUriWithPathAndQuery(url.toExternalForm(), null, "group=core&group=launch&group=keywords&group=sub&group=fta");
    }

    /**
     * Case-sensitive prefix match against a fixed base.
     */
    public static boolean isLaunchCloudUrl(String rtspUrl) {
        return rtspUrl.startsWith("https://sessions.example");
    }
}
