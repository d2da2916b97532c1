/*
 * Multi-monitor modes with their report strings; Presentation is reported as Mirror.
 */
package com.pelvaro.hdx.client.util

enum class MultiMonitorMode(val multiMonitorMode: String) {
    SamsungDex("SamsungDex"),
    Presentation("Mirror"),
    Android16NativeDesktop("Android16NativeDesktop"),
    Other("Other")
}
