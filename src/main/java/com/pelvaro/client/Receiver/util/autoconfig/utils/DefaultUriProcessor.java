/*
 * Normalizes a store URL before encoding it. A default scheme is prefixed when one is missing, a
 * port is added when none is given, one trailing slash is dropped, and the caller's encoder is
 * applied last. The order matters because the port step throws for any URL that does not begin
 * with http or https.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.net.Uri;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;

import java.util.Locale;
import java.util.function.UnaryOperator;

public class DefaultUriProcessor implements UriProcessor {
    private static final String[] SUPPORTED_SCHEMES = {"https", "http"};

    public DefaultUriProcessor(Logger logger) {
        // NOP
    }

    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    String addPortIfNotPresent(String url, int port) {
        if (itDoesNotStartsWithSupportedScheme(url)) {
            throw new IllegalArgumentException("Url doesn't have a supported scheme: " + url);
        }

        Uri result = Uri.parse(url);

        if (result.getPort() == -1) {
            String authority = result.getAuthority();
            result = result.buildUpon().encodedAuthority(format("%s:%d", authority, port)).build();
            return result.toString();
        }

        return url;
    }

    String addScheme(String url, String defaultScheme) {
        if (itDoesNotStartsWithSupportedScheme(url)) {
            if (!itDoesNotStartsWithSupportedScheme(defaultScheme)) {
                return format("%s://%s", defaultScheme, url);
            } else {
                throw new IllegalArgumentException("Unsupported scheme: " + defaultScheme);
            }
        }

        return url;
    }

    /**
     * A plain prefix test with no check for "://"; it returns true when neither https nor http
     * begins the string.
     */
    boolean itDoesNotStartsWithSupportedScheme(String url) {
        boolean result = true;
        for (String scheme : SUPPORTED_SCHEMES) {
            if (url.startsWith(scheme)) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public String process(String url, String defaultScheme, int port, UnaryOperator<String> encodingHandler) {
        String result = addScheme(url, defaultScheme);
        result = addPortIfNotPresent(result, port);
        result = removeTrailingSlash(result);
        result = encodingHandler.apply(result);
        return result;
    }

    /**
     * Removes at most one slash, so a URL ending in // keeps one.
     */
    String removeTrailingSlash(String url) {
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }

        return url;
    }
}
