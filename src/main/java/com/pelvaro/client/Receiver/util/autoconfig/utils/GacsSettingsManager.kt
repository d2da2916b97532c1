/*
 * Keeps per-store GACS client handles and runs the asynchronous GACS calls that configuring a
 * store needs, posting each result to the main thread. A discovery fetch yields a handle that the
 * caller records with storeDiscoveryInfo. The public-document fetch and the post-authentication
 * finalization look that handle and a store URL up again from the caller's input, and a successful
 * finalization records a second, active handle. The settings queries need that active handle, so
 * they succeed only after finalization. Two in-memory maps hold this state, matched first exactly
 * and then by substring, while AuthManager supplies authenticated headers and runs raw requests
 * for the GACS client.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils

import A2.AuthManager
import features.FeatureKeys
import D2.HttpGetRequest
import D2.HttpPostRequest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.DeviceUtils
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.Receiver.util.PreferenceStore
import com.pelvaro.gacsclientlib.GacsAreSettingsOverridableResult
import com.pelvaro.gacsclientlib.GacsClientHandle
import com.pelvaro.gacsclientlib.GacsEnvironment
import com.pelvaro.gacsclientlib.GacsGetHandleResult
import com.pelvaro.gacsclientlib.GacsGetSettingOptions
import com.pelvaro.gacsclientlib.GacsGetSettingResult
import com.pelvaro.gacsclientlib.GacsStore
import com.pelvaro.gacsclientlib.GacsUser
import com.pelvaro.gacsclientlib.ICtxHttpHeaderProviderService
import com.pelvaro.gacsclientlib.callbacks.GacsFetchDiscoveryDocumentCallback
import com.pelvaro.gacsclientlib.callbacks.GacsFetchPublicDocumentCallback
import com.pelvaro.gacsclientlib.callbacks.GacsGetHandleCallback
import com.pelvaro.gacsclientlib.callbacks.GacsGetSettingCallback
import com.pelvaro.gacsclientlib.enums.GacsStoreType
import com.pelvaro.network.HttpMethod
import com.pelvaro.network.HttpRequestResult
import com.pelvaro.network.NetworkResponse
import com.pelvaro.network.authDelegate.CtxAuthenticatingHttpRequestCallback
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate
import com.pelvaro.network.authDelegate.ICtxUrlRequest
import com.pelvaro.util.CtxError
import com.google.gson.Gson
import i2.FeatureFlags
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.message.BasicHeader
import org.koin.core.KoinComponent
import org.koin.core.inject
import p2.LanguageProvider
import x4.DiscoveryDocumentResult
import x4.GacsClient
import x4.PublicDocumentResult

/**
 * [GacsSettingsManager] handles GACS integration:
 * - Discovery document fetching
 * - Public document fetching for cloud/onprem stores
 * - Authenticated HTTP requests for the GACS client
 * - Finalization of configuration after authentication
 */
class GacsSettingsManager : KoinComponent {
    private val TAG = "GacsSettingsManager"
    /**
     * Context, GacsClient and AuthManager are resolved lazily through Koin on first use, so they
     * must be registered in the Koin graph before any method here runs.
     */
    private val context by inject<Context>()
    private val gacsClient by inject<GacsClient>()
    private val authManager by inject<AuthManager>()

    /**
     * Discovery results keyed by a valid preferredServiceUrl, or by clientInput otherwise, as
     * chosen in storeDiscoveryInfo; a second store under the same key replaces the first.
     */
    private val discoveryInfoMap = mutableMapOf<String, DiscoveryInfo>()
    /**
     * Post-authentication handles keyed by the userInput passed to
     * finalizeConfigurationAndGetHandle; the settings queries read only this map, never the
     * discovery handles.
     */
    private val activeHandleMap = mutableMapOf<String, GacsClientHandle>()

    /**
     * Returns true when the GACS flag is enabled in the feature flags store.
     */
    val isGacsClientSDKFeatureEnabled: Boolean by lazy {
        // The flag is read once, on first access, and cached for the life of this instance, so a
        // later change to the flag store is not seen here; the default is false when the flag is
        // absent.
        FeatureFlags.getInstance().getBoolean(context.getString(FeatureKeys.GACS_CLIENT_SDK_ENABLED), false)
    }

    /**
     * Discovery document info containing the client handle and URLs
     */
    data class DiscoveryInfo(
        val discoveryHandle: GacsClientHandle,
        val preferredServiceUrl: String?,
        val clientInput: String,
        val originalUserInput: String
    )

    /**
     * Get discovery info for a lookup key (exact match only)
     */
    fun getDiscoveryInfo(lookupKey: String): DiscoveryInfo? {
        /**
         * Unlike findDiscoveryInfo, this does no substring fallback, so a key that differs from
         * the stored key in any way returns null.
         */
        return discoveryInfoMap[lookupKey]
    }

    /**
     * Helper to find discovery info by checking if any stored key contains the lookup key or vice versa
     */
    private fun findDiscoveryInfo(lookupKey: String): DiscoveryInfo? {
        // First try exact match
        discoveryInfoMap[lookupKey]?.let { return it }

        // Then try substring matching
        discoveryInfoMap.forEach { (storedKey, info) ->
            if (lookupKey.contains(storedKey) || storedKey.contains(lookupKey)) {
                AppLogger.info(
                    TAG,
                    "Found discovery info with substring match: stored key='$storedKey', lookup key='$lookupKey'"
                )
                return info
            }
        }

        // Reached only when the map is empty or no key is a substring of the other in either
        // direction.
        return null
    }

    /**
     * Check whether settings can be overridden for a given category
     */
    fun areSettingsOverridableForCategory(
        userInput: String,
        category: String,
        callback: (GacsAreSettingsOverridableResult) -> Unit
    ) {
        // Requires an active handle, so finalizeConfigurationAndGetHandle must have succeeded for
        // a key that matches userInput; otherwise an error result with code -1 is delivered
        // without calling GACS.
        AppLogger.info(
            TAG,
            "Checking if settings are overridable for category: $category, userInput: $userInput"
        )

        // Use the active handle from the last post-auth operation
        val activeHandle = getActiveHandle(userInput)
        if (activeHandle == null) {
            AppLogger.error(
                TAG,
                "Active handle not found for userInput: $userInput. Cannot check overridable status."
            )
            val errorResult = GacsAreSettingsOverridableResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Active handle not found for userInput: $userInput"
                )
            )
            // Even this immediate failure is posted rather than invoked directly, so the callback
            // always runs later on the main thread, the same as after a real GACS reply.
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        // Default options are used, so no per-call setting options reach GACS.
        val options = GacsGetSettingOptions()

        AppLogger.info(TAG, "Calling areSettingsOverridableForCategoryAsync for category: $category")

        gacsClient.areSettingsOverridableForCategoryAsync(
            activeHandle,
            category,
            options
        ) { result ->
            when (result) {
                is GacsAreSettingsOverridableResult.Success -> {
                    AppLogger.info(
                        TAG,
                        "Settings overridable check success for category $category: ${result.value.value}"
                    )
                }

                is GacsAreSettingsOverridableResult.Error -> {
                    AppLogger.error(
                        TAG,
                        "Settings overridable check error for category $category: ${result.value.description}"
                    )
                }
            }
            // The result is only logged above, never altered, and then handed to the caller
            // unchanged on the main thread.
            Handler(Looper.getMainLooper()).post { callback(result) }
        }
    }

    /**
     * Get client handle for a given lookup key
     */
    fun getClientHandle(lookupKey: String): GacsClientHandle? {
        // Prefer active handle (most recent post-auth handle)
        return getActiveHandle(lookupKey) ?: findDiscoveryInfo(lookupKey)?.discoveryHandle
    }

    /**
     * Get the store URL from discovery info for a given lookup key.
     *
     * Priority: preferredServiceUrl (if valid) > clientInput
     *
     * @return the store URL, or null if no discovery info is found
     */
    fun getStoreUrlFromDiscoveryInfo(lookupKey: String): String? {
        // Null here means no discovery info matched; callers pass that null straight on to the URL
        // parser.
        val discoveryInfo = findDiscoveryInfo(lookupKey) ?: return null

        // Use preferredServiceUrl ONLY if it is a valid URL
        val preferredServiceUrl = discoveryInfo.preferredServiceUrl
        val isValidPreferredUrl = preferredServiceUrl != null && GACSUtil.INSTANCE.isValidUrl(preferredServiceUrl)
        // The repeated null check lets the compiler smart-cast preferredServiceUrl to a non-null
        // String for the return.
        if (isValidPreferredUrl && preferredServiceUrl != null) {
            return preferredServiceUrl
        }

        // Fallback to clientInput
        if (preferredServiceUrl != null && !isValidPreferredUrl) {
            // The warning is logged only for a value that is present but invalid; a null
            // preferredServiceUrl falls back silently.
            AppLogger.warn(
                TAG,
                "Invalid preferredServiceUrl in discovery info: '$preferredServiceUrl', using clientInput instead"
            )
        }
        // clientInput is always returned when the preferred URL is unusable; it is not checked for
        // validity here.
        return discoveryInfo.clientInput
    }

    /**
     * Get the active handle for a given lookup key
     * This is the handle that should be used for API calls like areSettingsOverridableForCategory
     */
    fun getActiveHandle(lookupKey: String): GacsClientHandle? {
        // Try exact match
        activeHandleMap[lookupKey]?.let { return it }

        // Try substring matching
        activeHandleMap.forEach { (storedKey, handle) ->
            if (lookupKey.contains(storedKey) || storedKey.contains(lookupKey)) {
                // Same two-way substring rule as findDiscoveryInfo, and again the first match in
                // insertion order is returned.
                AppLogger.info(
                    TAG,
                    "Found active handle with substring match: stored key='$storedKey', lookup key='$lookupKey'"
                )
                return handle
            }
        }

        // Null leads every settings query to report an error.
        return null
    }

    /**
     * Fetch the discovery document for a given userInput and GACS environment.
     * Callback is delivered on the main (UI) thread.
     */
    fun fetchDiscoveryDocument(
        userInput: String,
        gacsEnvironment: GacsEnvironment,
        callback: (DiscoveryDocumentResult) -> Unit
    ) {
        // Performs no lookup and stores nothing; the caller must pass the handle from the result
        // to storeDiscoveryInfo, or the later calls find no handle.
        AppLogger.info(TAG, "Fetching discovery document for userInput: $userInput")

        // Headers are built without a store URL, so the HTTPS-usage header reads "Yes", and no
        // CustomerId header is sent at this stage.
        gacsClient.fetchDiscoveryDocumentAsync(
            userInput,
            gacsEnvironment,
            buildGacsHeaders(null, includeCustomerId = false),
            object : GacsFetchDiscoveryDocumentCallback {
                override fun onComplete(result: DiscoveryDocumentResult) {
                    // GACS may complete on any thread, so the result is re-posted to the main
                    // looper before the caller sees it.
                    Handler(Looper.getMainLooper()).post { callback(result) }
                }
            }
        )
    }

    /**
     * Store discovery info for a userInput
     * Validates that preferredServiceUrl is a valid URL before using it as key.
     * Falls back to clientInput if preferredServiceUrl is missing or invalid.
     */
    fun storeDiscoveryInfo(
        userInput: String,
        clientHandle: GacsClientHandle,
        preferredServiceUrl: String?,
        clientInput: String
    ) {
        // Validate preferredServiceUrl before using it as the storage key
        // Fall back to clientInput if preferredServiceUrl is missing or invalid
        val keyForStorage = if (preferredServiceUrl != null && GACSUtil.INSTANCE.isValidUrl(preferredServiceUrl)) {
            // A valid preferred URL becomes the map key, so a later lookup by the user's raw input
            // usually finds this entry through the substring fallback, not the exact match.
            preferredServiceUrl
        } else {
            // This branch also runs when preferredServiceUrl is null, so the warning appears with
            // "null" in the text.
            AppLogger.warn(
                TAG,
                "Invalid preferredServiceUrl: '$preferredServiceUrl', using clientInput as key instead"
            )
            clientInput
        }

        // The raw preferredServiceUrl is kept even when invalid; getStoreUrlFromDiscoveryInfo
        // checks it again before use.
        val discoveryInfo = DiscoveryInfo(clientHandle, preferredServiceUrl, clientInput, userInput)
        AppLogger.info(
            TAG,
            "Storing discovery info with key: $keyForStorage (originalUserInput: $userInput, preferredServiceUrl: $preferredServiceUrl, clientInput: $clientInput)"
        )
        // A second discovery that yields the same key overwrites the previous handle and URLs.
        discoveryInfoMap[keyForStorage] = discoveryInfo
    }

    /**
     * Fetch the public document for a store.
     * Callback is delivered on the main (UI) thread.
     */
    fun fetchPublicDocument(
        userInput: String,
        isCloudStore: Boolean,
        callback: (PublicDocumentResult) -> Unit
    ) {
        // Steps run in a fixed order: find a handle, resolve and parse the store URL, pick the
        // store type, then build headers. A failure at either of the first two steps posts an
        // error with code -1 and makes no GACS call.
        AppLogger.info(
            TAG,
            "Fetching public document for userInput: $userInput, isCloudStore: $isCloudStore"
        )

        // Get the client handle for this userInput
        val clientHandle = getClientHandle(userInput)

        // The handle comes from getClientHandle, so after finalization this fetch runs with the
        // active handle rather than the discovery handle.
        if (clientHandle == null) {
            AppLogger.error(TAG, "Client handle not found for userInput: $userInput")
            val errorResult = PublicDocumentResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Client handle not found for userInput: $userInput"
                )
            )
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        // Get store URL components
        val storeUrlStr = getStoreUrlFromDiscoveryInfo(userInput)
        // storeUrlStr is null when no discovery info matches. It is still passed to the parser,
        // and only a null result from the parser stops the call here.
        val storeUrlComponents = GACSUtil.INSTANCE.parseUrlComponents(storeUrlStr)
        if (storeUrlComponents == null) {
            AppLogger.error(TAG, "Failed to parse settings URL: $storeUrlStr")
            val errorResult = PublicDocumentResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Failed to parse settings URL: $storeUrlStr"
                )
            )
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        // The flag only chooses between cloud and on-premises storefront types; the URL components
        // are the same in either case.
        val storeType = if (isCloudStore) {
            GacsStoreType.STOREFRONT_CLOUD
        } else {
            GacsStoreType.STOREFRONT_ON_PREM
        }

        val gacsStore = GacsStore(
            storeType = storeType,
            storeUrlComponents = storeUrlComponents
        )

        // These headers carry the store URL, so the HTTPS-usage header reflects its scheme, and
        // CustomerId is added when one is saved.
        val headers = buildGacsHeaders(storeUrlStr, includeCustomerId = true)

        AppLogger.info(TAG, "Calling asyncFetchPublicDocument for userInput: $userInput")

        // The null argument is passed where finalizeConfigurationAndGetHandleAsync takes a header
        // provider and an auth delegate, so this public fetch supplies neither.
        gacsClient.asyncFetchPublicDocument(
            clientHandle,
            gacsStore,
            headers,
            null,
            object : GacsFetchPublicDocumentCallback {
                override fun onComplete(result: PublicDocumentResult) {
                    Handler(Looper.getMainLooper()).post { callback(result) }
                }
            }
        )
    }

    /**
     * Returns a delegate that the GACS client calls to run requests needing authentication. Each
     * call converts the GACS request into an Apache request, runs it through AuthManager for
     * storeId, and reports back through a CtxAuthenticatingHttpRequestCallback built from
     * completionHandlerCallback.
     */
    fun createAuthenticatingHttpDelegate(storeId: String): ICtxAuthenticatingHttpDelegate {
        return object : ICtxAuthenticatingHttpDelegate {
            override fun asyncPerformAuthenticatedURLRequest(
                request: ICtxUrlRequest,
                prefersUserAuthentication: Boolean,
                completionHandlerCallback: Long
            ) {
                AppLogger.info(
                    TAG,
                    "asyncPerformAuthenticatedURLRequest called with method: ${request.requestMethod}"
                )

                // The outer catch turns any unexpected exception into an error reply with code -1,
                // including a URI that fails to parse.
                try {
                    // Extract URL from the request
                    val url = URI(request.requestUrlString)
                    // Only GET and POST map to request types; any other method is reported as an
                    // error before any network work.
                    val httpRequest: HttpRequestBase = when (request.requestMethod) {
                        HttpMethod.Get -> {
                            val getRequest = HttpGetRequest(url)
                            HttpUtil.m(getRequest)
                            getRequest
                        }

                        HttpMethod.Post -> {
                            val postRequest = HttpPostRequest(url)
                            if (request.requestBody.isNotEmpty()) {
                                // An empty body leaves the POST with no entity rather than a
                                // zero-length one.
                                postRequest.entity = ByteArrayEntity(request.requestBody)
                            }
                            HttpUtil.o(postRequest)
                            postRequest
                        }

                        else -> {
                            AppLogger.error(
                                TAG,
                                "Unsupported HTTP method: ${request.requestMethod}"
                            )
                            // Each early exit reports its error and returns at once, so no request
                            // is sent after this reply.
                            CtxAuthenticatingHttpRequestCallback(
                                completionHandlerCallback
                            ).onComplete(
                                null,
                                CtxError(
                                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                                    errorCode = -1,
                                    errorInfo = emptyMap(),
                                    description = "Unsupported HTTP method: ${request.requestMethod}. Only GET and POST are supported."
                                )
                            )
                            return
                        }
                    }
                    // Convert headers from request
                    httpRequest.setHeaders(
                        request.requestHeaders.map {
                            // Each GACS header name and value pair becomes one Apache header on
                            // the outgoing request.
                            BasicHeader(it.key, it.value)
                        }.toTypedArray()
                    )
                    // Set auth parameters
                    val authParams =
                        AMParams.Params()
                    try {
                        // storeId is fixed when the delegate is created, so every request through
                        // this delegate authenticates against that one store.
                        authParams.setStoreId(storeId)
                        authParams.setPrefersUserAuthentication(true)
                    } catch (e: AMException) {
                        AppLogger.error(
                            TAG,
                            "AMException while setting auth params: $e"
                        )
                        CtxAuthenticatingHttpRequestCallback(
                            completionHandlerCallback
                        ).onComplete(
                            null,
                            CtxError(
                                errorDomain = "com.pelvaro.gacsclientlib.android.error",
                                errorCode = -1,
                                errorInfo = emptyMap(),
                                description = "AMException while setting auth params: ${e.message}"
                            )
                        )
                        return
                    }
                    // Execute the authenticated request
                    var networkResponse: NetworkResponse? = null
                    var response: HttpResponse? = null
                    // The try expression yields an error string, where an empty string means the
                    // request ran and its body was read. IOException and AMException become
                    // descriptive messages; other exceptions reach the outer catch.
                    val error: String = try {
                        AppLogger.info(
                            TAG,
                            "Executing authenticated ${request.requestMethod} request to ${request.requestUrlString}"
                        )
                        // response is assigned before the body is read, so a failure while reading
                        // still leaves the real status code available below.
                        response = authManager.executeAuthenticatedRequest(authParams, httpRequest)
                        // Read response body
                        val inputStream: InputStream = response.entity.content
                        // The body is read whole into memory and decoded as UTF-8 whatever charset
                        // the response declares.
                        val responseBody = String(inputStream.readAllBytes(), StandardCharsets.UTF_8)
                        // Convert headers from array of Header to HashMap
                        val headersMap = HashMap<String, String>()
                        for (header in response.allHeaders) {
                            // Header values may carry session data, so only the name is logged
                            AppLogger.info(
                                TAG,
                                "Response Header: ${header.name}"
                            )
                            // Duplicate header names collapse: a later value for the same name
                            // overwrites an earlier one in the map.
                            headersMap[header.name] = header.value
                        }
                        val statusResponseCode = response.statusLine.statusCode
                        // Response headers travel to GACS as a single JSON object string built
                        // with Gson, not as a map.
                        networkResponse =
                            NetworkResponse(
                                requestStatus = HttpRequestResult.SUCCESS.value,
                                statusCode = statusResponseCode,
                                headers = Gson().toJson(headersMap),
                                responseBody = responseBody
                            )

                        AppLogger.info(
                            TAG,
                            "Request executed successfully. Status: $statusResponseCode, Response Body length: ${responseBody.length}"
                        )
                        ""
                    } catch (e: IOException) {
                        AppLogger.error(TAG, "IOException while executing authenticated request: $e")
                        "IOException while executing authenticated request: ${e.message}"
                    } catch (e: AMException) {
                        AppLogger.error(
                            TAG,
                            "AMException while executing authenticated request: $e"
                        )
                        "AMException while executing authenticated request: ${e.message}"
                    }

                    // With no response, for example after an IOException from
                    // executeAuthenticatedRequest, the status falls back to -1.
                    val statusCode = response?.statusLine?.statusCode ?: -1
                    // The error's domain is the request host when the URI has one, and its code is
                    // the HTTP status or -1.
                    val ctxError =
                        if (error.isNotEmpty()) {
                            CtxError(
                                errorDomain = url.host
                                    ?: "com.pelvaro.gacsclientlib.android.error",
                                errorCode = statusCode,
                                errorInfo = emptyMap(),
                                description = error
                            )
                        } else {
                            null
                        }
                    // Only one side is filled. Example: status 204 sends the response with a null
                    // error; an IOException before any response gives status -1, so the response
                    // is null and the error carries code -1.
                    CtxAuthenticatingHttpRequestCallback(
                        completionHandlerCallback
                    )
                        .onComplete(
                            if (statusCode in 200..299) networkResponse else null,
                            if (statusCode !in 200..299) ctxError else null
                        )
                } catch (e: Exception) {
                    // Catch-all for errors raised outside the inner try blocks, such as URI
                    // parsing or header conversion; it reports with the generic domain and code
                    // -1.
                    AppLogger.error(
                        TAG,
                        "Exception in asyncPerformAuthenticatedURLRequest: $e"
                    )
                    val errorMessage =
                        "Exception in asyncPerformAuthenticatedURLRequest: ${e.message}"
                    val ctxError =
                        CtxError(
                            errorDomain = "com.pelvaro.gacsclientlib.android.error",
                            errorCode = -1,
                            errorInfo = emptyMap(),
                            description = errorMessage
                        )
                    CtxAuthenticatingHttpRequestCallback(
                        completionHandlerCallback
                    ).onComplete(
                        null,
                        ctxError
                    )
                }
            }
        }
    }

    /**
     * Finalize configuration and get a new handle after authentication.
     * The new handle is stored as the active handle for the userInput.
     */
    fun finalizeConfigurationAndGetHandle(
        userInput: String,
        isCloudStore: Boolean,
        gacsUser: GacsUser,
        authDelegate: ICtxAuthenticatingHttpDelegate,
        storeId: String,
        callback: (GacsGetHandleResult) -> Unit
    ) {
        // Get the existing client handle
        val existingHandle = getClientHandle(userInput)

        // Same checks and order as fetchPublicDocument: no handle, or an unparsable store URL,
        // posts an error with code -1 before any GACS call.
        if (existingHandle == null) {
            AppLogger.error(TAG, "Client handle not found for userInput: $userInput")
            val errorResult = GacsGetHandleResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Client handle not found for userInput: $userInput"
                )
            )
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        // Get store URL components
        val storeUrlStr = getStoreUrlFromDiscoveryInfo(userInput)
        // The store URL string is also passed to the header provider below, so the Authorization
        // token is requested for this same URL.
        val storeUrlComponents = GACSUtil.INSTANCE.parseUrlComponents(storeUrlStr)
        if (storeUrlComponents == null) {
            AppLogger.error(TAG, "Failed to parse settings URL: $storeUrlStr")
            val errorResult = GacsGetHandleResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Failed to parse settings URL: $storeUrlStr"
                )
            )
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        val storeType = if (isCloudStore) {
            GacsStoreType.STOREFRONT_CLOUD
        } else {
            GacsStoreType.STOREFRONT_ON_PREM
        }

        val gacsStore = GacsStore(
            storeType = storeType,
            storeUrlComponents = storeUrlComponents
        )

        // Create header provider
        val httpHeaderProvider =
            createAuthenticatedHeaderProvider(storeUrlStr, storeId)

        // The header provider builds authenticated headers each time GACS asks for them, so the
        // token and transaction ID are fetched fresh per request rather than here.
        AppLogger.info(
            TAG,
            "Calling finalizeConfigurationAndGetHandleAsync for post-auth with userInput: $userInput"
        )

        // The existing handle is the active handle if one matches, otherwise the discovery handle,
        // so repeating finalization builds on the latest handle.
        gacsClient.finalizeConfigurationAndGetHandleAsync(
            existingHandle,
            gacsStore,
            gacsUser,
            httpHeaderProvider,
            authDelegate,
            object : GacsGetHandleCallback {
                override fun onComplete(result: GacsGetHandleResult) {
                    when (result) {
                        is GacsGetHandleResult.Success -> {
                            val newHandle = result.value
                            // The handle is stored under the exact userInput before the callback
                            // is posted, so code running in the callback can already find it
                            // through getActiveHandle.
                            storeActiveHandle(userInput, newHandle)
                            AppLogger.info(
                                TAG,
                                "Post-auth completed successfully, stored active handle for userInput: $userInput"
                            )
                        }

                        is GacsGetHandleResult.Error -> {
                            AppLogger.error(TAG, "Post-auth failed: ${result.value.description}")
                        }
                    }
                    // Both outcomes reach the caller on the main thread; an error leaves any
                    // earlier active handle in place.
                    Handler(Looper.getMainLooper()).post { callback(result) }
                }
            }
        )
    }

    /**
     * Store the active handle for a lookup key
     * This is the handle used for post-auth operations and should be used for API calls like areSettingsOverridableForCategory
     */
    fun storeActiveHandle(
        lookupKey: String,
        handle: GacsClientHandle
    ) {
        AppLogger.info(
            TAG,
            "Storing active handle for lookupKey: $lookupKey, handle: $handle, handle hashCode: ${handle.hashCode()}"
        )
        // Overwrites any handle already stored under the same key; other keys that merely overlap
        // by substring are left as they are.
        activeHandleMap[lookupKey] = handle
    }

    /**
     * Fetch all settings as JSON for a given userInput
     */
    fun fetchAllSettingsAsJson(
        userInput: String,
        callback: (GacsGetSettingResult) -> Unit
    ) {
        AppLogger.info(TAG, "Fetching all settings as JSON for userInput: $userInput")

        // Like the overridable check, this needs a completed finalization; the discovery handle is
        // never used as a fallback here.
        val activeHandle = getActiveHandle(userInput)
        if (activeHandle == null) {
            AppLogger.error(
                TAG,
                "Active handle not found for userInput: $userInput. Cannot fetch settings."
            )
            val errorResult = GacsGetSettingResult.Error(
                CtxError(
                    errorDomain = "com.pelvaro.gacsclientlib.android.error",
                    errorCode = -1,
                    errorInfo = emptyMap(),
                    description = "Active handle not found for userInput: $userInput"
                )
            )
            Handler(Looper.getMainLooper()).post { callback(errorResult) }
            return
        }

        val options = GacsGetSettingOptions()

        AppLogger.info(TAG, "Calling getAllSettingsAsJsonAsync with handle for userInput: $userInput")

        // Default options are passed, and the GACS result is posted to the main thread unchanged.
        gacsClient.getAllSettingsAsJsonAsync(
            activeHandle,
            options,
            object : GacsGetSettingCallback {
                override fun onComplete(result: GacsGetSettingResult) {
                    Handler(Looper.getMainLooper()).post { callback(result) }
                }
            }
        )
    }

    /**
     * Build HTTP headers for the GACS request.
     */
    private fun buildGacsHeaders(storeUrl: String? = null, includeCustomerId: Boolean = false): Map<String, String> {
        // Builds a new map on each call, so each request gets its own freshly generated
        // transaction ID.
        val headers = mutableMapOf<String, String>()
        val preferenceStore = PreferenceStore.getInstance()
        headers["Accept-Language"] = LanguageProvider.getLanguage()
        val deviceId = DeviceUtils.deviceId()
        headers["X-Citrix-Device-ID"] = deviceId
        headers["Citrix-TransactionId"] = DeviceUtils.generateTransactionId()
        headers["X-Citrix-IsUsingHTTPS"] = if (storeUrl?.let { URLUtil.isHttpsUrl(it) } ?: true) "Yes" else "No"
        headers["Citrix-Client-OSVersion"] = "Android/${Build.VERSION.RELEASE}"
        headers["Citrix-Client-CWAVersion"] = "26.3.0"

        // Each of these two headers is added only while its feature flag is enabled, checked on
        // every call.
        if (FeatureFlags.getInstance().isEnabled(FeatureKeys.APP_PROTECTION_CAPABLE))
            headers["X-Citrix-AppProtection-Capable"] = "YES"

        if (FeatureFlags.getInstance().isEnabled(FeatureKeys.RESPONSE_SIGNATURE_JWT_RSA))
            headers["Citrix-Client-ResponseAndSignatureAcceptType"] = "JWTWithRSAAndSHA384"

        headers["Accept"] = "application/json"
        // The same device ID value is sent under two different header names.
        headers["Citrix-Client-DeviceId"] = deviceId

        // CustomerId is sent only when the caller asks for it and a non-empty value is saved; an
        // empty saved value is treated as absent.
        if (includeCustomerId && preferenceStore.hasKey("customerId")) {
            preferenceStore.getString("customerId", "")!!.let {
                if (it.isNotEmpty()) {
                    headers["CustomerId"] = it
                    AppLogger.info(TAG, "Added CustomerId header: $it")
                }
            }
        }
        AppLogger.info(TAG, "Built GACS headers (includeCustomerId=$includeCustomerId): ${headers.keys}")
        return headers
    }

    private fun buildAuthenticatedGacsHeaders(storeUrl: String? = null, storeId: String? = null): Map<String, String> {
        AppLogger.info(TAG, "Building authenticated GACS headers for storeUrl: $storeUrl, storeId: $storeId")

        // Starts from the plain header set without CustomerId, then layers the user and
        // authentication headers on top.
        val headers = buildGacsHeaders(storeUrl, includeCustomerId = false).toMutableMap()

        // Add UserId for authenticated calls
        PreferenceStore.getInstance().apply {
            // The UserId header is added only when the preference exists and is non-empty.
            if (hasKey("userId")) {
                val userId = getString("userId", "")!!
                if (userId.isNotEmpty()) {
                    headers["UserId"] = userId
                    AppLogger.info(TAG, "Added UserId header for authenticated call: $userId")
                }
            }
        }

        // With a null storeId, neither the auth-domain header nor the Authorization header is
        // added.
        storeId?.let {
            // Add Citrix-Authdomain during post-auth calls
            AppLogger.info(TAG, "Retrieving auth domain and authorization token for storeId: $storeId")
            // An empty or null auth domain leaves the header out instead of sending an empty
            // value.
            val authDomain = authManager.getAuthDomain(storeId)

            if (!authDomain.isNullOrEmpty()) {
                headers["Citrix-Authdomain"] = authDomain
                AppLogger.info(TAG, "Added Citrix-Authdomain header for authenticated call: $authDomain")
            }

            // Retrieve authorization token and add as header
            if (storeUrl != null && storeUrl.isNotEmpty()) {
                // The token is requested only when a non-empty store URL is known, since
                // AuthManager takes both the store ID and the URL.
                AppLogger.info(TAG, "Retrieving authorization token for storeId: $storeId, storeUrl: $storeUrl")
                try {
                    // A failure to get a token is logged and swallowed, so the headers are
                    // returned without Authorization and the request still goes out.
                    val authToken = authManager.getAuthorizationToken(storeId, storeUrl)
                    if (!authToken.isNullOrEmpty()) {
                        headers["Authorization"] = authToken
                        AppLogger.info(TAG, "Added Authorization header for authenticated call")
                    }
                } catch (e: Exception) {
                    AppLogger.error(
                        TAG,
                        "Failed to get authorization token: ${e.message}"
                    )
                }
            }
        }

        return headers
    }

    private fun createAuthenticatedHeaderProvider(storeUrl: String?, storeId: String?): ICtxHttpHeaderProviderService {
        return object : ICtxHttpHeaderProviderService {
            override fun httpMonitoringHeaders(): Map<String, String> {
                // Called by GACS each time it needs headers, so the authenticated headers reflect
                // the current token state at request time.
                return buildAuthenticatedGacsHeaders(storeUrl, storeId)
            }

            override fun uniqueTransactionIdHeader(): String {
                // Returns a new transaction ID on each call, separate from the one inside the
                // header map.
                return DeviceUtils.generateTransactionId()
            }
        }
    }
}
