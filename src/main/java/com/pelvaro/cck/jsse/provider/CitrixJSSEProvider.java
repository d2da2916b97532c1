package com.pelvaro.cck.jsse.provider;

import java.security.Provider;

/**
 * The crypto kit's JSSE provider of a given kit version, which the local proxies put first. Its TLS engine lives in
 * the kit's native library, which is not rebuilt here (see the README): like CitrixJSSE it registers no services, so
 * TLS comes from the platform's providers.
 */
public abstract class CitrixJSSEProvider extends Provider {
    protected CitrixJSSEProvider(String version) {
        super("CitrixJSSE", 1.0, "Crypto kit JSSE provider " + version);
    }
}
