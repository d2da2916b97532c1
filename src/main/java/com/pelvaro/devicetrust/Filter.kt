package com.pelvaro.devicetrust

/**
 * The collector categories that [Properties.getProperties] runs.
 */
class Filter(private val categories: Set<String>) {
    fun categoryIsEnabled(category: String): Boolean = category in categories
}
