/*
 * Reports an operation's outcome with no value: Success, or Failure holding the error.
 */
package com.pelvaro.mdm.api

sealed class ApiResult {
    object Success : ApiResult()
    data class Failure(val exception: Throwable) : ApiResult()
}
