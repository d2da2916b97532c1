/*
 * Holds either Success with data or Failure with a Throwable, distinguished by isSuccess.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils

sealed class Result<out T>(val isSuccess: Boolean)

class Success<out T>(val data: T) : Result<T>(true)

class Failure(val exception: Throwable) : Result<Nothing>(false)
