package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import logging.Logger2
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.inject

/**
 * Logs each AuthManagerLite call's method, host and path and the response code; headers, query
 * and bodies, which may carry tokens, stay out of the log.
 */
class AMLHttpLogInterceptor : Interceptor, AMLKoinComponent {
    private val logger: Logger2 by inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val target = "${request.method()} ${request.url().host()}${request.url().encodedPath()}"
        logger.debug(TAG, "!@ --> $target")
        val response = chain.proceed(request)
        logger.debug(TAG, "!@ <-- ${response.code()} $target")
        return response
    }

    private companion object {
        const val TAG = "AMLHttpLogInterceptor"
    }
}
