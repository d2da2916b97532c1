package com.pelvaro.cck.jsse.ssl;

/**
 * Optional behaviours of the crypto kit's TLS layer, switched with CitrixSSLContext.featureConfig.
 */
public enum CCKFeature {
    /** The legacy protocol versions (TLS 1.0 and 1.1): off until switched on with a non-zero value. */
    FEATURE_LEGACY_PROTOCOLS
}
