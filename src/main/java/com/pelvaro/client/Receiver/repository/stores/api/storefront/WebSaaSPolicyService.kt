/*
 * Fetches a store's Web and SaaS policy and delivers it through an Observable. Each subscription
 * to getPolicy builds auth flags for the store and checks the CONSOLIDATED_ACR feature flag for
 * that store. WebSaasPolicyHelper then picks the URI and headers to match that flag. Without the
 * flag, parseSinglePolicy parses the response body directly. With it, the body is treated as a
 * dot-separated signed token: its payload is parsed and checked for expiry, then verified with the
 * key id from its header before the policy is emitted. Failures are reported to the subscriber as
 * NoDataError.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.auth2.AuthServiceClient
import app.cache.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import flags.FeatureFlags
import http.client.CustomHttpGet
import io.reactivex.observers.DisposableObserver
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.net.URI
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import app.parse.WebPolicyConfigParser
import app.parse.WebPolicyParser
import resources.ResourceIds

class WebSaaSPolicyService : KoinComponent {

    /**
     * Injected through Koin on first use; performs the HTTP fetch with the per-store auth flags.
     */
    private val amService: AuthServiceClient by inject()
    private val logger: Logger2 by inject()
    private val securityUtils: SecurityUtils by inject()
    private val TAG = "WebSaaSPolicyService"
    /**
     * JSON field read from the decoded signed-policy header to get the key id that is passed to
     * signature verification.
     */
    private val kidKey = "kid"
    val settingsStore: FeatureFlags by inject()

    val policyHelper: WebSaasPolicyHelper by inject()

    fun getPolicy(storeFront: StoreFrontStore): io.reactivex.Observable<WebSaaSPolicyDocument> {
        // Observable.create makes the fetch cold: nothing runs until subscription, and each
        // subscriber triggers its own request.
        return io.reactivex.Observable.create { emitter: io.reactivex.ObservableEmitter<WebSaaSPolicyDocument> ->
            val amAuthFlags = AMParams.AMAuthFlags()
            amAuthFlags.storeId = storeFront.storeId
            // Certificate validation is requested on every policy fetch.
            amAuthFlags.isValidateCertificate = true

            // Evaluated per store; the same flag drives URI choice, headers, fetch mode and the
            // parsing path, so these stay consistent with each other.
            val isConsolidatedAcr = settingsStore.isFeatureEnabled(
                ResourceIds.CONSOLIDATED_ACR,
                storeFront.storeId
            )

            val policyUrl: URI? =
                policyHelper.selectStoreUri(storeFront, isConsolidatedAcr)

            if (policyUrl == null) {
                logger.logWarning(TAG, "Web SaaS policy url is null.")
                emitter.onError(NoDataError())
            } else {

                // A null or empty pendingScope stops the fetch before any request is sent.
                if (storeFront.pendingScope.isNullOrEmpty()) {
                    logger.logWarning(TAG, "NGS details is null or empty")
                    emitter.onError(NoDataError())
                } else {
                    val getPolicyRequest = CustomHttpGet(policyUrl)

                    policyHelper.addPolicyHeaders(
                        getPolicyRequest,
                        isConsolidatedAcr,
                        storeFront
                    )

                    var inputStream: InputStream? = null
                    val stringWriter = StringWriter()

                    try {
                        inputStream =
                            amService.fetchStreamConditional(
                                amAuthFlags,
                                getPolicyRequest,
                                isConsolidatedAcr
                            )
                        // Reads the whole response into memory as UTF-8 text, since both parsing
                        // paths need the complete string.
                        IOUtils.copy(inputStream, stringWriter, "UTF-8")

                        if (!isConsolidatedAcr) {
                            parseSinglePolicy(
                                stringWriter.toString(),
                                emitter
                            )

                        } else {

                            // Signed policy: dot-separated header and payload, each base64 encoded
                            val policyResponse: String = stringWriter.toString()
                            // For example, a body "h.p.s" yields parts h and p. A body with no dot
                            // leaves parts[1] out of range, and the generic catch turns that into
                            // NoDataError.
                            val parts = policyResponse.split(".")

                            val header: String = parts[0]
                            val headerResponse: String =
                                securityUtils.decodeBase64ToString(header)

                            val payload: String = parts[1]
                            val decodedPayload: String =
                                securityUtils.decodeBase64ToString(payload)

                            // Only the decoded payload is parsed; the header is kept for its key
                            // id, and the undecoded body is kept for signature verification.
                            val webPolicyConfigParser =
                                WebPolicyConfigParser(decodedPayload)
                            val webPolicy: WebSaaSPolicyDocument =
                                webPolicyConfigParser.parse()

                            logger.logInfo(TAG, "Web and SaaS policy Parsed successfully")

                            // The expiry time is stored for the store only while the policy is
                            // still valid; an expired policy is rejected without verification.
                            if (!policyHelper.isExpired(webPolicy.expiryTime)) {
                                policyHelper.setStoredInt(
                                    storeFront.storeId,
                                    webPolicy.expiryTime
                                )
                                logger.logInfo(TAG, "Web and SaaS policy expired")

                                val jsonObject: JSONObject = JSONObject(headerResponse)
                                val kid = jsonObject.getString(kidKey)

                                // Verification receives the full undecoded response, not just the
                                // payload, together with the key id.
                                val validatePolicyObservable: io.reactivex.Observable<Boolean> =
                                    policyHelper.verifyPolicyAsync(kid, storeFront, policyResponse)

                                val validateJwtObserver: DisposableObserver<Boolean> =
                                    object : DisposableObserver<Boolean>() {
                                        override fun onNext(isValid: Boolean) {

                                            // The policy is emitted only after verification
                                            // reports true; false becomes NoDataError.
                                            if (isValid) {
                                                emitter.onNext(webPolicy)
                                            } else {
                                                emitter.onError(NoDataError())
                                            }
                                            dispose()
                                        }

                                        // A verification error is only logged here and is not
                                        // forwarded to the emitter.
                                        override fun onError(e: Throwable) {
                                            logger.logInfo(
                                                TAG,
                                                "validatePolicy error occured"
                                            )
                                        }

                                        override fun onComplete() {
                                            logger.logInfo(TAG, "validatePolicy completed")
                                        }
                                    }

                                validatePolicyObservable.subscribeWith(validateJwtObserver)
                                // Once subscribeWith returns, this disposes the observer if onNext
                                // has not already done so, ending the subscription to
                                // verification.
                                if (!validateJwtObserver.isDisposed) {
                                    validateJwtObserver.dispose()
                                }
                            } else {
                                logger.logInfo(TAG, "Web and SaaS policy is expired")
                                emitter.onError(NoDataError())
                            }
                        }
                    } catch (e: AMException) {
                        // AMException, IOException and JSONException each log a distinct warning,
                        // but all reach the subscriber as the same NoDataError.
                        logger.logWarning(
                            TAG,
                            "AMException occurred while fetching Web SaaS policy"
                        )
                        emitter.onError(NoDataError())
                    } catch (e: IOException) {
                        logger.logWarning(
                            TAG,
                            "IOException occurred while fetching Web SaaS policy"
                        )
                        emitter.onError(NoDataError())
                    } catch (e: JSONException) {
                        logger.logWarning(
                            TAG,
                            "JSONException occurred while fetching Web SaaS policy"
                        )
                        emitter.onError(NoDataError())
                    } catch (e: Exception) {
                        logger.logWarning(
                            TAG,
                            "Exception occurred e: " + e.stackTraceToString()
                        )
                        emitter.onError(NoDataError())
                    } finally {
                        // Runs on every path through the try, including parse and verification
                        // errors, so the response stream and writer are closed.
                        inputStream?.close()
                        stringWriter.close()
                    }
                }
            }
            // Called on every path; after an earlier onError the emitter ignores it, so
            // subscribers see either an error or items followed by completion.
            emitter.onComplete()
        }
    }

    private fun parseSinglePolicy(
        policyResponse: String,
        emitter: io.reactivex.ObservableEmitter<WebSaaSPolicyDocument>
    ) {
        // Exceptions from parsing propagate to the catch blocks in getPolicy and become
        // NoDataError.
        val webPolicyParser = WebPolicyParser(policyResponse)
        val policy = webPolicyParser.parse()

        logger.logInfo(
            TAG,
            "Web and SaaS policy fetched successfully"
        )
        emitter.onNext(policy)
    }


}
