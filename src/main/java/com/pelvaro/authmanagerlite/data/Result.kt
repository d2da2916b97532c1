package com.pelvaro.authmanagerlite.data

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Covariant in T, so a Result of a subtype can be passed where a Result of its supertype is
 * expected. Being sealed lets a when over the five cases be exhaustive.
 */
sealed class Result<out T> {

    /**
     * Represents a successful result
     * @param data Contains the data.
     */
    data class Success<out T>(val data: T) : Result<T>()

    /**
     * Represents a cancelled result
     * @param throwable Contains the cancellation cause.
     */
    data class Cancelled<out T>(val throwable: Throwable) : Result<T>()

    /**
     * Represents a result cancelled while the app is in the background
     * @param throwable Contains the cancellation cause.
     */
    data class CancelledAppInBackground<out T>(val throwable: Throwable) : Result<T>()

    /**
     * Represents a failure response
     * @param throwable Contains the throwable or exception.
     */
    data class Failure<out T>(val throwable: Throwable) : Result<T>()

    /**
     * Represents a failed response
     * @param response The raw response, if any.
     * @param responseBody The response body, if any.
     * @param errorBody The error body, if any.
     */
    data class FailureResponse<out T>(
        val response: Response?,
        val responseBody: ResponseBody?,
        val errorBody: ResponseBody?
    ) : Result<T>()
}
