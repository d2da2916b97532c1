package com.pelvaro.authmanagerlite.data.model

import okhttp3.Headers
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Data class to hold the HTTPResponse data parsed
 * @property responseCode Response Code from the HTTP response.
 * @property headers HTTP headers from the HTTP response.
 * @property responseBody Response body from the HTTP response.
 * @property errorBody Error body from the HTTP response.
 */
data class InternalResponse(
    val responseCode: Int,
    val headers: Headers,
    val rawResponse: Response,
    val responseBody: ResponseBody?,
    val errorBody: ResponseBody?
)
