/*
 * Five ways a session can end, each paired with an identical string.
 */
package com.pelvaro.hdx.client.util

enum class ExitMethod(private val exitMethod : String) {
    logoff("logoff"),
    disconnect("disconnect"),
    crash("crash"),
    timeout("timeout"),
    other("other")
}
