/*
 * Carries a reconnect status, its timeout in milliseconds and an optional cause.
 */
package com.pelvaro.hdx.client.gui

data class ReconnectStatusEvent(
    val status: CGPReconnectNotifier.Status,
    val timeoutMs: Int,
    val throwable: Throwable?
)
