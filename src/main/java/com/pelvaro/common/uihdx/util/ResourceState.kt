package com.pelvaro.common.uihdx.util

/**
 * A value that is being worked out: Empty until a result is known, then Success with it.
 */
sealed class ResourceState<T> {
    class Empty<T> : ResourceState<T>()

    data class Success<T>(val data: T) : ResourceState<T>()
}
