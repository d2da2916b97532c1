// Stand-in for the smart-card library's JniMiddleware :
// the handle on the library's native smart-card middleware, which is not rebuilt; it only keeps the
// OpenSSL module it was made with. Used by InterfaceDetailsActivity, BaiNative, BAISmartCardSupport and
// CSSLSocketFactory.
package com.galrinex.android.middleware;

public class JniMiddleware {
    private final FipsOpenSSL openSsl;

    public JniMiddleware(FipsOpenSSL openSsl) {
        this.openSsl = openSsl;
    }
}
