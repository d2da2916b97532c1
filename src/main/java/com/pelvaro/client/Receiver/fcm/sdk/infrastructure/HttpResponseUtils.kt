/*
 * Adds okhttp3 Response checks for 4xx client-error and 1xx informational status codes.
 */
package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

import okhttp3.Response

fun Response.isClientError(): Boolean = code() in 400..499
fun Response.isInformational(): Boolean = code() in 100..199
