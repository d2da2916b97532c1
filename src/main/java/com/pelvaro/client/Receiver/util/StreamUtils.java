package com.pelvaro.client.Receiver.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers for the StoreFront web UI services: where the web UI files and the config
 * document live under a store home URL, the redirect path named in the web UI HTML, and reading
 * a text source.
 */
public final class StreamUtils {

    /** Path of the web UI configuration document under the store home URL. */
    static final String CONFIG_PATH = "Home/Configuration";

    private static final Pattern META_REFRESH = Pattern.compile(
            "<meta[^>]*http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"'][^\"']*?url\\s*=\\s*([^\"'\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MANIFEST = Pattern.compile(
            "<html[^>]*\\smanifest\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOCATION = Pattern.compile(
            "location(?:\\.href)?\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private StreamUtils() {
    }

    /**
     * Returns the redirect path that the web UI HTML names: a meta refresh URL, the manifest
     * attribute of the html element, or a script location assignment, in that order. Returns
     * null when the HTML names none.
     */
    public static String extractRedirectPath(String html) {
        if (html == null || html.isEmpty()) {
            return null;
        }
        for (Pattern pattern : new Pattern[] {META_REFRESH, MANIFEST, LOCATION}) {
            Matcher m = pattern.matcher(html);
            if (m.find()) {
                String path = m.group(1).trim();
                if (!path.isEmpty()) {
                    return path;
                }
            }
        }
        return null;
    }

    /** The web UI config URI under the store home URL, or null when it cannot be formed. */
    public static URI getConfigUri(URL homeUrl) {
        return resolveUri(homeUrl, CONFIG_PATH);
    }

    /**
     * Resolves a URL taken from the config document against the store home URL. An absolute
     * URL is returned as it is.
     */
    public static URI resolveConfigUri(URL homeUrl, String configUrl) {
        return resolveUri(homeUrl, configUrl);
    }

    /**
     * Resolves a path against the store home URL, which is taken as a directory. Returns null
     * when either part is missing or malformed.
     */
    public static URI resolveUri(URL homeUrl, String path) {
        if (homeUrl == null || path == null) {
            return null;
        }
        try {
            String home = homeUrl.toString();
            if (!home.endsWith("/")) {
                home = home + "/";
            }
            return new URI(home).resolve(new URI(path.trim()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Reads the whole text of the file named by source as UTF-8; an empty name gives "". */
    public static String readText(String source) throws IOException {
        if (source == null || source.isEmpty()) {
            return "";
        }
        return new String(Files.readAllBytes(new File(source).toPath()), StandardCharsets.UTF_8);
    }
}
