/*
 * Two launch types, each with the lowercase string reported as launchType.
 */
package com.pelvaro.hdx.client.util

enum class LaunchType(val type: String) {
    Ica("ica"),
    Lease("lease")
}
