package com.pelvaro.cck.jsse.ssl;

/**
 * Settings of the crypto kit's TLS layer.
 */
public final class CCKConfig {

    private CCKConfig() {
    }

    /** Which certificate rules the TLS layer follows. */
    public enum ComplianceMode {
        SSLSDK_OPEN,
        SSLSDK_FIPS
    }

    /** Who builds the server's certificate chain: the platform's trust store, or the server's own chain. */
    public enum ChainBuildingPolicy {
        CHAIN_BUILD_OS,
        CHAIN_BUILD_SERVER
    }
}
