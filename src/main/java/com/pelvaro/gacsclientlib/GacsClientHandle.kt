/*
 * Wraps an identifier string, and equality and hashing depend only on that string. The invalidated
 * flag affects only toString, which then appends a suffix.
 */
package com.pelvaro.gacsclientlib

class GacsClientHandle(private val handle: String) {
    private var invalidated: Boolean = false
    override fun equals(other: Any?): Boolean
    {
        return (other is GacsClientHandle) && (this.handle == other.handle)
    }

    override fun hashCode(): Int
    {
        return handle.hashCode()
    }

    override fun toString(): String {
        return "$handle${if (invalidated) "_invalidated" else ""}"
    }
}
