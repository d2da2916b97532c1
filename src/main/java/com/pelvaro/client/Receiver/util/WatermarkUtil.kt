/*
 * Supplies the two inputs a watermark needs as RxJava Observables: a JavaScript text and the
 * device's public IPv4 address. loadWatermark zips a script source with an IP source, each of
 * which emits one value, into a single (script, ip) pair. The script comes from the caller or,
 * when that is empty, from the watermark.js asset. The IP comes from a network lookup. Caught
 * failures log a warning and yield an empty string rather than an error.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import java.io.FileNotFoundException
import java.io.IOException
import java.net.UnknownHostException
import app.payload.CasPublicIpProvider
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class WatermarkUtil : org.koin.core.KoinComponent {
    companion object {
        private const val TAG = "WatermarkUtil"
        /**
         * Logger2 is resolved through Koin lazily on first use, so Koin must be started before any
         * warning is logged.
         */
        private val loggerLazy = KoinJavaComponent.inject<Logger2>(Logger2::class.java)
        var watermarkAssetName = "watermark.js"
            private set
        var locateIpUrl = "https://locus.analytics.example/api/locateip"
            private set

        private val logger: Logger2 by loggerLazy

        private fun createIpPair(
            jsContent: String,
            ipAddress: String,
        ): Pair<String, String> = Pair(jsContent, ipAddress)

        private fun emitPublicIp(emitter: ObservableEmitter<String>) {
            emitter.onNext(fetchPublicIp())
            emitter.onComplete()
        }

        private fun emitWatermarkAsset(
            context: Context,
            emitter: ObservableEmitter<String>,
        ) {
            emitter.onNext(readWatermarkAsset(context))
            emitter.onComplete()
        }

        /**
         * The lookup runs on whichever thread subscribes, since Observable.create does no thread
         * switching itself.
         */
        fun createPublicIpSource(): Observable<String> = Observable.create(::emitPublicIp)

        fun createWatermarkSource(
            context: Context,
            watermarkJSContent: String,
        ): Observable<String> =
            if (watermarkJSContent.isEmpty()) {
                // Only an empty string triggers the asset read; any non-empty text is emitted
                // unchanged.
                Observable.create { emitWatermarkAsset(context, it) }
            } else {
                Observable.just(watermarkJSContent)
            }

        fun loadWatermark(
            context: Context,
            watermarkJSContent: String,
        ): Observable<Pair<String, String>> =
            createWatermarkSource(context, watermarkJSContent)
                .zipWith(createPublicIpSource()) { jsContent: String, ipAddress: String ->
                    createIpPair(jsContent, ipAddress)
                }

        fun escapeBackslashes(store: StoreFrontStore?): String {
            val userName = store?.fullUserName ?: ""
            return if (userName.contains("\\")) {
                userName.replace("\\", "\\\\")
            } else {
                userName
            }
        }

        fun fetchPublicIp(): String {
            try {
                val ipAddress: JSONObject? =
                    CasPublicIpProvider.fetchCasJson(locateIpUrl)
                // Returns "" when the response is null or has no publicIPv4. Only
                // UnknownHostException is caught; other exceptions thrown inside Observable.create
                // reach subscribers as onError.
                return ipAddress?.get("publicIPv4")?.toString() ?: ""
            } catch (e: UnknownHostException) {
                logger.logWarning(TAG, "IP Address not found: $e")
                return ""
            }
        }

        fun readWatermarkAsset(context: Context?): String {
            if (context == null) {
                return ""
            }
            return try {
                val stream = context.assets?.open(watermarkAssetName)!!
                val content = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                stream.close()
                content
            } catch (e: FileNotFoundException) {
                logger.logWarning(TAG, "Unable to find File in Assests:  $e")
                ""
            } catch (e: IOException) {
                logger.logWarning(TAG, "Error in reading file:  $e")
                ""
            }
        }
    }
}
