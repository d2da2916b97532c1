/*
 * Runs blocking HTTP GET requests through one shared OkHttp client and reports every outcome as a
 * NetworkResponse instead of throwing. getInstance lazily creates the single NetworkManager, so
 * all callers share the client and its connection pool. performGetRequest builds and executes the
 * request, then reads the headers and body. An exception at either stage is mapped by
 * createErrorResponseFromException to a numeric code and a Gson-serialized CtxError inside a
 * failure response.
 */
package com.pelvaro.network

import com.pelvaro.util.CtxError
import com.google.gson.Gson

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NetworkManager private constructor() {
    private val gson = Gson()
    /**
     * Connect, read and write each time out after two minutes, which bounds how long execute can
     * block.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(2, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .connectTimeout(2, TimeUnit.MINUTES)
        .build()

    companion object {

        const val LibCtxNetworkingErrorDomain = "com.pelvaro.clientlibs.libctxnetworking.android.error"
        const val CtxUnderlyingErrorDescriptionKey = "CtxUnderlyingErrorDescription"

        // Volatile makes a fully constructed instance visible to threads that skip the lock on the
        // first check.
        @Volatile
        private var instance: NetworkManager? = null

        //  Double-Checked Locking & Thread Safety
        // 1st check (no locking)

        @JvmStatic
        fun getInstance(): NetworkManager {
            if (instance == null) {
                synchronized(this) {
                    // 2nd check (with locking)
                    if (instance == null) {
                        instance = NetworkManager()
                    }
                }
            }
            return instance!!
        }

        enum class NetworkErrorCode(val code: Int) {
            Success(0),
            SocketTimeout(1),
            UnknownHost(2),
            Connect(3),
            SSL(4),
            MalformedUrl(5),
            NoRouteToHost(6),
            IO(7),
            Unknown(8)
        }

    }


    private fun createErrorResponseFromException(e: Exception): NetworkResponse {
        // Specific IOException subclasses must be tested before the IOException branch, which
        // would otherwise absorb them. For example, UnknownHostException gives 2 and a plain
        // IOException gives 7, while a non-IO exception, such as OkHttp's IllegalArgumentException
        // for an unparsable URL, gives Unknown 8.
        val code = when (e) {
            is SocketTimeoutException -> NetworkErrorCode.SocketTimeout.code
            is UnknownHostException -> NetworkErrorCode.UnknownHost.code
            is ConnectException -> NetworkErrorCode.Connect.code
            is javax.net.ssl.SSLException -> NetworkErrorCode.SSL.code
            is java.net.MalformedURLException -> NetworkErrorCode.MalformedUrl.code
            is java.net.NoRouteToHostException -> NetworkErrorCode.NoRouteToHost.code
            is IOException -> NetworkErrorCode.IO.code
            else -> NetworkErrorCode.Unknown.code
        }
        val ctxError = CtxError(
            LibCtxNetworkingErrorDomain,
            code,
            mapOf(CtxUnderlyingErrorDescriptionKey to e.javaClass.name),
            e.javaClass.name + " occurred: " + e.message
        )
        val errorJson = gson.toJson(ctxError)

        return NetworkResponse.createFailureResponse(errorJson)
    }

    fun performGetRequest(
        urlString: String,
        headers: Map<String, String>?
    ): NetworkResponse {
        val response: Response
        try {
            val requestBuilder = Request.Builder()
                .url(urlString)

            headers?.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()
            // execute blocks the calling thread until the response arrives or a timeout fires.
            response =  client.newCall(request).execute()
        } catch (e: Exception) {
            return createErrorResponseFromException(e)
        }

        return try {
            // use closes the response, releasing its connection, even when reading the body fails.
            response.use {
                val headerJson =  gson.toJson(response.headers())
                val responseBody =  response.body()?.string()
                // Any HTTP status that arrives counts as a successful result: a 404 gives result 0
                // with code 404, so callers must check code.
                NetworkResponse(
                    result = HttpRequestResult.SUCCESS.ordinal,
                    code =  response.code(),
                    headers = headerJson,
                    body = responseBody ?: "",

                )
            }
        } catch (e: Exception) {
            createErrorResponseFromException(e)
        }

    }
}
