/*
 * Three network transport protocols, each paired with its name string.
 */
package com.pelvaro.hdx.client.util

enum class NetProtocol(private val protocol : String) {
    EDT("EDT"),
    TCP("TCP"),
    QUIC("QUIC")
}
