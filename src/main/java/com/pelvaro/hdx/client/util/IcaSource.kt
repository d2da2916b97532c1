/*
 * Two sources, in-memory or file, each with the string reported as icaSource.
 */
package com.pelvaro.hdx.client.util

enum class IcaSource(val source: String) {
    inMemory("in-memory"), file("file")
}
