package com.pelvaro.workspace.helper.model

/**
 * Outcome of a helper call handed to the host app.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
}
