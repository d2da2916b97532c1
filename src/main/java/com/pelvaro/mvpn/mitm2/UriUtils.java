package com.pelvaro.mvpn.mitm2;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import logging.Logger2;

/**
 * A utility class to parse the URI
 */
public abstract class UriUtils {

    private static Logger2 logger = Logger2.getInstance();
    private static URI lastAbsoluteUri;

    private static String join(CharSequence delimiter, List<String> pieces) {
        StringJoiner sj = new StringJoiner(delimiter);

        for (String p : pieces) {
            sj.add(p);
        }
        return sj.toString();
    }

    /**
     * Method to URL encode the URI
     *
     * @param pathWithQ URI to be URL encoded
     * @return encoded URI
     */
    public static String encodeUri(String pathWithQ) {
        logger.verbose("MVPN-MITM-LoggerUtils", "Original URI is: " + pathWithQ);
        String path = null;
        String params = null;

        if (pathWithQ != null) {
            if (pathWithQ.contains("?")) {
                int q_size_start = pathWithQ.indexOf('?');
                params = encodeQuery(pathWithQ.substring(q_size_start + 1));
                path = pathWithQ.substring(0, q_size_start);
            } else {
                path = pathWithQ;
                params = "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(path);

            String eQ = (params != null && params.length() > 0) ? "?" + params : params;
            sb.append(eQ);
            pathWithQ = sb.toString();
            logger.verbose("MVPN-MITM-LoggerUtils", "Encoded URI is: " + pathWithQ);
        }

        return pathWithQ;
    }


    /**
     * Method to build port suffix specific to http or https
     *
     * @param port     port of the URL; no suffix is built for the protocol's default port or an empty port
     * @param protocol http or https protocol
     * @return port suffix
     */
    public static String buildPortSuffix(String port, String protocol) {
        if ("http".equalsIgnoreCase(protocol) && "80".equals(port)) {
            return "";
        } else if ("https".equalsIgnoreCase(protocol) && "443".equals(port)) {
            return "";
        } else if (port == null || port.isEmpty()) {
            return "";
        } else {
            return ":" + port;
        }
    }

    /**
     * Method to build base URL from individual components like host and protocol
     *
     * @param protocol http or https protocol
     * @param host     host name
     * @param port     port of the URL
     * @return base URL made of protocol, host and port suffix
     */
    public static String buildBaseUrl(String protocol, String host, String port) {
        String baseUrl = protocol + "://" + host +
                buildPortSuffix(port, protocol);
        return baseUrl;
    }

    /**
     * Method to URL encode the query
     *
     * @param q the query to be URL encoded
     * @return encoded query
     */
    private static String encodeQuery(String q) {
        logger.debug("MVPN-MITM-LoggerUtils", "Original Query is: " + q);
        if (q != null) {
            List<String> segments = new ArrayList<>();
            List<String> sList = new ArrayList<>();
            if (q.contains("&")) {
                String[] ss = q.split("&");
                sList = Arrays.asList(ss);
            } else {
                sList.add(q);
            }
            for (String s : sList) {
                logger.debug("MVPN-MITM-LoggerUtils", "Original segment is: " + s);
                //decode segment
                try {
                    String encoded = null;
                    if (s.contains("=")) {
                        int equal = s.indexOf('=');
                        String token = s.substring(0, equal);
                        String decoded_token = URLDecoder.decode(token, "UTF-8");
                        String encoded_token = URLEncoder.encode(decoded_token, "UTF-8");
                        String value = s.substring(equal + 1);
                        String decoded_value = URLDecoder.decode(value, "UTF-8");
                        String encoded_value = URLEncoder.encode(decoded_value, "UTF-8");
                        s = encoded_token + "=" + encoded_value;
                    } else {
                        String decoded_segment = URLDecoder.decode(s, "UTF-8");
                        encoded = URLEncoder.encode(decoded_segment, "UTF-8");
                        s = encoded;
                    }

                } catch (UnsupportedEncodingException e) {
                    logger.error("MVPN-MITM-LoggerUtils", "Failed to encode URI: '" + s + "'. Exception msg: " + e.getMessage());
                }
                logger.debug("MVPN-MITM-LoggerUtils", "Encoded segment is: " + s);
                segments.add(s);
            }
            q = join("&", segments);
        }
        logger.debug("MVPN-MITM-LoggerUtils", "Processed Query is: " + q);
        return q;
    }

    /**
     * This method will parse the URI and returns the properly formatted URI
     *
     * @param oldUri Original URI to be parsed
     * @param fqdn   base URL used when the URI is relative
     * @return the parsed URI, or null if no valid URI could be built
     */
    public static URI parseUri(String oldUri, String fqdn) {
        URI uri = null;
        try {
            uri = new URI(oldUri);
            // do we have a complete url?
            if (uri.isAbsolute()) {
                lastAbsoluteUri = uri;
            } else {
                // may get path relative url, use last known base
                lastAbsoluteUri = new URI(fqdn);
            }
        } catch (URISyntaxException e) {
            //Repeat the same flow as above after encoding the oldUri
            logger.warning("MVPN-MITM-LoggerUtils", "URISyntaxException1: " + e.getMessage() + ", index of the bad syntax: " + e.getIndex());
            try {
                oldUri = encodeUri(oldUri);
                uri = new URI(oldUri);
            } catch (URISyntaxException e1) {
                URL finalUrl = null;
                if (lastAbsoluteUri != null) {
                    try {
                        finalUrl = new URL(lastAbsoluteUri.toURL(), oldUri);
                    } catch (MalformedURLException e2) {
                        logger.error("MVPN-MITM-LoggerUtils", "Unable to create a URL object using URI and last absolute URL: " + e2.getMessage());
                        return null;
                    }
                }

                if (finalUrl != null) {
                    try {
                        uri = new URI(finalUrl.getProtocol(), finalUrl.getUserInfo(), finalUrl.getHost(), finalUrl.getPort(),
                                finalUrl.getPath(), finalUrl.getQuery(), finalUrl.getRef());
                    } catch (Exception e2) {
                        logger.error("MVPN-MITM-LoggerUtils", "Unable to get valid URI from request.");
                        return null;
                    }
                }
            }
        }
        return uri;
    }
}
