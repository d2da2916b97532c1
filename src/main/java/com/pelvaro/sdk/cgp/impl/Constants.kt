/*
 * Holds shared settings: socket timeouts in milliseconds, the JVM proxy property names, and the
 * keys CGPSessionImpl reads from launch-file properties.
 */
package com.pelvaro.sdk.cgp.impl

object Constants {
    const val LOG_TAG = "Shield:CGPCLXMTPSDK"

    const val SOCKET_SO_TIMEOUT = 45_000
    const val SOCKET_CONNECTION_TIMEOUT = 45_000
    const val SOCKET_TCP_NODELAY = true
    const val SOCKET_INPUT_BUFFER = 8192

    const val HTTP_PROXY_HOST = "http.proxyHost"
    const val HTTP_PROXY_PORT = "http.proxyPort"

    const val ICA_SSLProxyHost = "SSLProxyHost"
    const val ICA_ADDRESS = "Address"
    const val CGP_ADDRESS = "CGPAddress"
}
