/*
 * Three screen positions, each paired with its lowercase string form.
 */
package com.pelvaro.hdx.client.util

enum class DeviceScreenPosition(private val deivceScreenPosition: String) {
    Left("left"),
    Right("right"),
    Bottom("bottom")
}
