/*
 * Asks the gateway for its rewrite response and extracts the secure-browse prefix from a line
 * starting with SB:. call builds a RewriteModeClient with a client-certificate socket factory from
 * the configuration and parses the reply. When a prefix is found, call stores it in the static
 * path as /prefix/ and returns true. The static path starts as /SecureBrowse and is shared by all
 * instances.
 */
package com.pelvaro.mvpn.interception;

import app.tunnel2.ClientCertSocketFactory;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.concurrent.Callable;

public class SbPathTask implements Callable<Boolean> {
    private static final MitmLogger logger = MitmLogger.getInstance();
    private final String url;
    private final String userAgent;
    private final TunnelConfiguration configuration;
    private final Context context;
    private static String secureBrowsePath = "/SecureBrowse";

    public SbPathTask(TunnelConfiguration configuration, Context context) {
        this.context = context;
        this.configuration = configuration;
        this.url = configuration.getUrl();
        this.userAgent = configuration.getUserAgent();
    }

    /**
     * Example: "OK\r\nSB:abc\nX" yields "abc", and only the first SB: line counts. Null or empty
     * input, or no such line, gives null, and a bare "SB:" line gives "", which call still treats
     * as found.
     */
    public static String parseSbPrefix(String response) {
        if (!TextUtils.isEmpty(response)) {
            String[] split = response.split("\\r?\\n");
            if (split.length > 0) {
                for (String line : split) {
                    if (line.startsWith("SB:")) {
                        return line.substring(3);
                    }
                }
            }
        }
        return null;
    }

    private static void setSecureBrowsePath(String path) {
        secureBrowsePath = path;
    }

    /**
     * Returns false on TunnelException or when no prefix is found; other exceptions propagate to
     * whatever runs the task.
     */
    @Override
    public Boolean call() {
        String tag = "MITMv2-SbPath";
        Boolean result = false;

        try {
            RewriteModeClient client2 = new RewriteModeClient(url, userAgent, context, configuration, ClientCertSocketFactory.getInstance(context, configuration));
            String response = client2.fetchRewriteResponse();

            String newSbPath = parseSbPrefix(response);
            if (newSbPath != null) {
                // Example: prefix abc becomes /abc/.
                setSecureBrowsePath("/" + newSbPath + "/");
                result = true;
                logger.debug(tag, "VPN will use the following secureBrowse prefix: " + newSbPath, null);
            }
        } catch (TunnelException e) {
            logger.warning(tag, "Invalid configuration exception: " + e.getMessage(), null);
        }

        return result;
    }
}
