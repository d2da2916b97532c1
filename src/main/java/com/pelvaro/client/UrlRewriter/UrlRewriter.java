package com.pelvaro.client.UrlRewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns the address of a resource inside the company network into the address through which it is
 * reached across an Access Gateway session. The mode comes from the gateway's logon answer; the
 * object is stored as a blob with the store's gateway state, so it must stay serializable.
 */
public class UrlRewriter implements Serializable {

    private static final long serialVersionUID = 7290548236447817032L;

    /**
     * How the gateway proxies internal addresses. The ordinal is stored in the profile database
     * (GatewayRewriteMode column), so the order must not change.
     */
    public enum UrlRewriteMode {
        /** Enterprise edition clientless VPN: the whole internal URL goes under /cvpn/ on the gateway. */
        EntCvpn,
        /** Secure gateway: the gateway forwards the path and query to the one internal server. */
        SG,
        /** The address is used as it is. */
        NoRewrite
    }

    private static final String CVPN_PREFIX = "cvpn";

    private UrlRewriteMode m_mode = UrlRewriteMode.NoRewrite;
    private URL m_gatewayAddress = null;

    public UrlRewriteMode getUrlRewriteMode() {
        return m_mode;
    }

    public void setUrlRewriteMode(UrlRewriteMode mode) {
        m_mode = mode;
    }

    /** The gateway the session was made with, or null before the logon has set it. */
    public URL getGatewayAddress() {
        return m_gatewayAddress;
    }

    public void setGatewayAddress(URL gatewayAddress) {
        m_gatewayAddress = gatewayAddress;
    }

    /**
     * Returns the address of the internal URL as seen through the gateway: for SG the gateway's
     * scheme, host and port with the URL's path and query; for EntCvpn the gateway's
     * scheme://host:port/cvpn/ followed by the URL's scheme, host:port, path and query. With
     * NoRewrite, or before a gateway address is known, the URL is returned unchanged.
     */
    public URL translateUrl(URL url) throws MalformedURLException {
        if (url == null || m_gatewayAddress == null || m_mode == UrlRewriteMode.NoRewrite) {
            return url;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(m_gatewayAddress.getProtocol()).append("://")
          .append(m_gatewayAddress.getHost()).append(':').append(portOf(m_gatewayAddress));
        if (m_mode == UrlRewriteMode.EntCvpn) {
            sb.append('/').append(CVPN_PREFIX)
              .append('/').append(url.getProtocol())
              .append('/').append(url.getHost()).append(':').append(portOf(url));
        }
        String pathAndQuery = url.getFile();
        if (pathAndQuery.isEmpty()) {
            pathAndQuery = "/";
        }
        sb.append(pathAndQuery);
        return new URL(sb.toString());
    }

    private static int portOf(URL url) {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }
}
