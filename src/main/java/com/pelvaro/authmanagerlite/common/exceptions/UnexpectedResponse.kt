package com.pelvaro.authmanagerlite.common.exceptions

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * A response that the token flow does not handle; it carries the response and both bodies so that a
 * caller can hand them on as a failure result.
 */
class UnexpectedResponse(
    val response: Response?,
    val responseBody: ResponseBody?,
    val errorBody: ResponseBody?
) : AMLException("Unexpected response ${response?.code()}")
