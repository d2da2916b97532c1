package com.pelvaro.cck.jsse;

import java.security.Provider;

/**
 * The crypto kit's JSSE provider. Its TLS engine lives in the kit's native library, which is not
 * rebuilt here (see the README): the provider registers no services, so TLS comes from the
 * platform's providers, as CitrixSSLSocketFactory builds it.
 */
public final class CitrixJSSE extends Provider {
    public CitrixJSSE() {
        super("CitrixJSSE", 1.0, "Crypto kit JSSE provider");
    }
}
