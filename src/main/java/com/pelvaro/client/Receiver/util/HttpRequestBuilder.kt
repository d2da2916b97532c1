/*
 * Builds OkHttp requests. createRequestBuilder sets the HTTP method and URL, and addCommonHeaders
 * adds locale, HTTPS, transaction, device and OS headers to a builder and returns that same
 * builder, so it can be chained after createRequestBuilder before build. checkReachable separately
 * probes a URL with a blocking HEAD request.
 */
package com.pelvaro.client.Receiver.util

import android.os.Build
import android.webkit.URLUtil
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import flags.FeatureFlags
import java.net.URL
import app.locale.LocaleInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import resources.ResourceIds

class HttpRequestBuilder {
    /**
     * PATCH, PUT and POST need a body, and a null one throws a NullPointerException at !!. The
     * other methods ignore body.
     */
    fun createRequestBuilder(requestMethod: RequestMethod, url: String, body: RequestBody? = null): Request.Builder =
        when (requestMethod) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            RequestMethod.PATCH -> Request.Builder().url(url).patch(body!!)
            RequestMethod.PUT -> Request.Builder().url(url).put(body!!)
            RequestMethod.POST -> Request.Builder().url(url).post(body!!)
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }

    fun addCommonHeaders(url: String,
                         transactionId: String?,
                         builder: Request.Builder): Request.Builder {
        // Decided only from the scheme of the url string, not from the connection.
        val https = when (URLUtil.isHttpsUrl(url)) {
            true -> "Yes"
            false -> "No"
        }
        // When no transaction id is passed, the current one from DeviceInfo is used.
        val txId = transactionId ?: DeviceInfo.getTransactionId()
        builder
            .addHeader("Accept-Language", LocaleInfo.getLocaleDescriptor())
            .addHeader("X-Citrix-IsUsingHTTPS", https)
            .addHeader("Citrix-TransactionId", txId)
            .addHeader("X-Citrix-Device-ID", DeviceInfo.getDeviceId())
            .addHeader("Citrix-Client-DeviceId", DeviceInfo.getDeviceId())
            .addHeader("Citrix-Client-OSVersion", " Android/" + Build.VERSION.RELEASE)
            .addHeader("Citrix-Client-CWAVersion", "25.11.0")
        // This header is added only when the feature flag is enabled.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.resIdLa))
            builder.addHeader("X-Citrix-AppProtection-Capable", "YES")
        return builder
    }

    companion object {
        @JvmStatic
        fun checkReachable(client: OkHttpClient, url: URL): Boolean {
            val request = Request.Builder().url(url).head().build()
            return try {
                // use closes the response body after the code is read.
                client.newCall(request).execute().use {
                    val code: Int = it.code()
                    // A 401–403 still counts as reachable because the server answered, so 302 and
                    // 403 give true while 404 or 500 give false. Any exception, such as a network
                    // failure, gives false.
                    code in 401..403 || code in 200..399
                }
            }
            catch (e: Exception) { false }
        }
    }
}
