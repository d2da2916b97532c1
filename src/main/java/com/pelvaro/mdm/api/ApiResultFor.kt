package com.pelvaro.mdm.api

/**
 * Sealed class to hold the result of an API call.
 */
sealed class ApiResultFor<out T> {
    /**
     * Covariant in T, so a Success of a subtype can stand for a result of its supertype.
     */
    data class Success<T>(val value: T) : ApiResultFor<T>()
    data class Failure<T>(val exception: Throwable) : ApiResultFor<T>()
}
