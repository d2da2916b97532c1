package net.jalvovia.config;

import java.net.InetAddress;
import java.util.Collection;

import org.apache.http.HttpHost;

/**
 * Immutable set of per-request HTTP settings. All fields are final and are set only through the
 * Builder, so one instance can be shared between requests. The auth scheme collections are stored
 * as given, not copied.
 */
public class RequestConfig2 implements Cloneable {

    /**
     * Built from a fresh Builder, so it carries every builder default: timeouts of -1, 50
     * redirects, redirects and authentication on.
     */
    public static final RequestConfig2 DEFAULT = new Builder().build();

    private final boolean expectContinueEnabled;
    private final HttpHost proxy;
    private final InetAddress localAddress;
    private final boolean staleConnectionCheckEnabled;

    private final String cookieSpec;
    private final boolean redirectsEnabled;
    private final boolean relativeRedirectsAllowed;
    private final boolean circularRedirectsAllowed;
    private final int maxRedirects;
    private final boolean authenticationEnabled;

    private final Collection targetPreferredAuthSchemes;
    private final Collection proxyPreferredAuthSchemes;

    private final int connectionRequestTimeout;
    private final int connectTimeout;
    private final int socketTimeout;

    /**
     * Package-private so that instances come from Builder.build(). The argument order here has to
     * match the call in build() exactly, because several neighbouring parameters share a type and
     * a swap would still compile.
     */
    RequestConfig2(
            final boolean expectContinueEnabled,
            final HttpHost proxy,
            final InetAddress localAddress,
            final boolean staleConnectionCheckEnabled,
            final String cookieSpec,
            final boolean redirectsEnabled,
            final boolean relativeRedirectsAllowed,
            final boolean circularRedirectsAllowed,
            final int maxRedirects,
            final boolean authenticationEnabled,
            final Collection targetPreferredAuthSchemes,
            final Collection proxyPreferredAuthSchemes,
            final int connectionRequestTimeout,
            final int connectTimeout,
            final int socketTimeout) {
        super();
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        // The caller's collection is kept by reference, so later changes to it show through this
        // config.
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    /**
     * Returns a new Builder with default settings.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A shallow copy is enough because every field is final. The two collections end up shared
     * with the original.
     */
    @Override
    protected RequestConfig2 clone() throws CloneNotSupportedException {
        return (RequestConfig2) super.clone();
    }

    /**
     * Returns the timeout used when connecting to the remote host.
     *
     * Default: -1
     *
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Returns the timeout used when requesting a connection
     * from the connection pool manager.
     * Default: -1
     */
    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    /**
     * Returns the name of the cookie specification to be used.
     *
     * Default: null
     */
    public String getCookieSpec() {
        return cookieSpec;
    }

    /**
     * Returns the local address to bind to when establishing a connection
     * with a remote host.
     *
     * Default: null
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns the maximum number of redirects to be followed.
     * Default: 50
     */
    public int getMaxRedirects() {
        return maxRedirects;
    }

    /**
     * Returns the host to be used as a proxy while processing a request.
     * Default: null
     */
    public HttpHost getProxy() {
        return proxy;
    }

    /**
     * Returns the authentication schemes preferred for the proxy, in order
     * of their preference.
     * Default: null
     */
    public Collection getProxyPreferredAuthSchemes() {
        return proxyPreferredAuthSchemes;
    }

    /**
     * Returns the timeout used when waiting for data on an established
     * connection.
     *
     * Default: -1
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Returns the authentication schemes preferred for the target host, in order
     * of their preference.
     *
     * Default: null
     */
    public Collection getTargetPreferredAuthSchemes() {
        return targetPreferredAuthSchemes;
    }

    /**
     * Determines whether authentication should be handled automatically.
     *
     * Default: true
     */
    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }

    /**
     * Returns whether circular redirects are allowed.
     *
     * Default: false
     */
    public boolean isCircularRedirectsAllowed() {
        return circularRedirectsAllowed;
    }

    /**
     * Defines whether the 'Expect: 100-Continue' handshake is enabled
     * for entity enclosing methods.
     *
     * Default: false
     *
     */
    public boolean isExpectContinueEnabled() {
        return expectContinueEnabled;
    }

    /**
     * Determines whether redirects should be handled automatically.
     *
     * Default: true
     */
    public boolean isRedirectsEnabled() {
        return redirectsEnabled;
    }

    /**
     * Determines whether relative redirects are allowed.
     *
     * Default: true
     */
    public boolean isRelativeRedirectsAllowed() {
        return relativeRedirectsAllowed;
    }

    /**
     * Returns true if stale connection check is to be used
     *
     * Default: true
     */
    public boolean isStaleConnectionCheckEnabled() {
        return staleConnectionCheckEnabled;
    }

    @Override
    public String toString() {
        // The output starts with ", " and ends with "]" but has no opening bracket or class name.
        // circularRedirectsAllowed is printed after maxRedirects, which differs from the field
        // order.
        final StringBuilder builder = new StringBuilder();
        builder.append(", expectContinueEnabled=").append(expectContinueEnabled);
        builder.append(", proxy=").append(proxy);
        builder.append(", localAddress=").append(localAddress);
        builder.append(", staleConnectionCheckEnabled=").append(staleConnectionCheckEnabled);
        builder.append(", cookieSpec=").append(cookieSpec);
        builder.append(", redirectsEnabled=").append(redirectsEnabled);
        builder.append(", relativeRedirectsAllowed=").append(relativeRedirectsAllowed);
        builder.append(", maxRedirects=").append(maxRedirects);
        builder.append(", circularRedirectsAllowed=").append(circularRedirectsAllowed);
        builder.append(", authenticationEnabled=").append(authenticationEnabled);
        builder.append(", targetPreferredAuthSchemes=").append(targetPreferredAuthSchemes);
        builder.append(", proxyPreferredAuthSchemes=").append(proxyPreferredAuthSchemes);
        builder.append(", connectionRequestTimeout=").append(connectionRequestTimeout);
        builder.append(", connectTimeout=").append(connectTimeout);
        builder.append(", socketTimeout=").append(socketTimeout);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Mutable and not synchronized, so keep one Builder per thread. Each build() takes a snapshot
     * of the current values, so one builder can produce several configs.
     */
    public static class Builder {

        private boolean expectContinueEnabled;
        private HttpHost proxy;
        private InetAddress localAddress;
        /**
         * Fields with no initializer take Java defaults: false for the booleans and null for the
         * references.
         */
        private boolean staleConnectionCheckEnabled = true; // true
        private String cookieSpec;
        private boolean redirectsEnabled = true; // true
        private int maxRedirects = 50; // 50
        private boolean relativeRedirectsAllowed = true; // true
        private boolean circularRedirectsAllowed;
        private boolean authenticationEnabled = true; // true
        private Collection targetPreferredAuthSchemes;
        private Collection proxyPreferredAuthSchemes;
        /**
         * A timeout of -1 is the "not set" default. The meaning of 0 or of negative values is left
         * to whoever consumes this config.
         */
        private int connectionRequestTimeout = -1;
        private int connectTimeout = -1;
        private int socketTimeout = -1;

        Builder() {
            super();
        }

        /**
         * Builder setters accept any value without checks, so negative maxRedirects or timeouts
         * pass through unchanged.
         */
        public RequestConfig2 build() {
            return new RequestConfig2(
                    this.expectContinueEnabled, this.proxy, this.localAddress, this.staleConnectionCheckEnabled,
                    this.cookieSpec, this.redirectsEnabled, this.relativeRedirectsAllowed, this.circularRedirectsAllowed,
                    this.maxRedirects, this.authenticationEnabled, this.targetPreferredAuthSchemes,
                    this.proxyPreferredAuthSchemes, this.connectionRequestTimeout, this.connectTimeout,
                    this.socketTimeout);
        }

        /**
         * Determines whether authentication should be handled automatically.
         *
         * Default: true
         */
        public Builder setAuthenticationEnabled(final boolean authenticationEnabled) {
            this.authenticationEnabled = authenticationEnabled;
            return this;
        }

        /**
         * Determines whether circular redirects ( redirects back to the same location ) should be allowed.
         *
         * Default: false
         */
        public Builder setCircularRedirectsAllowed(final boolean circularRedirectsAllowed) {
            this.circularRedirectsAllowed = circularRedirectsAllowed;
            return this;
        }

        /**
         * Determines the timeout until a connection is established.
         *
         * Default: -1
         */
        public Builder setConnectTimeout(final int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Determines the name of the cookie specification to be used for HTTP state management.
         *
         * Default: null
         */
        public Builder setCookieSpec(final String cookieSpec) {
            this.cookieSpec = cookieSpec;
            return this;
        }



        /**
         * Determines whether the 'Expect: 100-Continue' handshake should be used
         * for requests containing entity body.
         *
         * Default: false
         */
        public Builder setExpectContinueEnabled(final boolean expectContinueEnabled) {
            this.expectContinueEnabled = expectContinueEnabled;
            return this;
        }

        /**
         * Determines the local address to be used for execution of HTTP requests.
         *
         * Default: null
         */
        public Builder setLocalAddress(final InetAddress localAddress) {
            this.localAddress = localAddress;
            return this;
        }

        /**
         * Determines the maximum number of redirects to be followed.
         *
         * Default: 50
         */
        public Builder setMaxRedirects(final int maxRedirects) {
            this.maxRedirects = maxRedirects;
            return this;
        }

        /**
         * Determines the HttpHost to be used as a proxy for HTTP requests.
         *
         * Default: {@code null}
         */
        public Builder setProxy(final HttpHost proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * Determines whether redirects should be handled automatically.
         *
         * Default: true
         */
        public Builder setRedirectsEnabled(final boolean redirectsEnabled) {
            this.redirectsEnabled = redirectsEnabled;
            return this;
        }

        /**
         * Determines whether relative redirects should be accepted.
         *
         * Default: true
         */
        public Builder setRelativeRedirectsAllowed(final boolean relativeRedirectsAllowed) {
            this.relativeRedirectsAllowed = relativeRedirectsAllowed;
            return this;
        }

        /**
         *
         * Determines the timeout used when waiting for data
         *
         * Default: -1
         */
        public Builder setSocketTimeout(final int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Determines whether stale connection check is to be used.
         *
         * Default: true
         */
        public Builder setStaleConnectionCheckEnabled(final boolean staleConnectionCheckEnabled) {
            this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
            return this;
        }


    }

}
