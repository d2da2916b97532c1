/*
 * Performs the workspace discovery lookup. The user's input is Base64-encoded into a discovery URL
 * path and fetched with a GET through the data store's auth client, with no UI and no forced
 * refresh. When the signed-response feature flag is on, the request asks for a signed reply, and
 * the body is kept only if its JWT passes GacsPolicyHelper.validate with the two settings
 * certificates; the decoded payload is then returned. getGacsDiscoveryEndpoint wraps that string
 * in a MessageResponse and marks success only when it is non-empty. Failures inside the request
 * come back as an empty string, not as exceptions.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import android.net.Uri
import android.util.Base64
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.api.ApiService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.GacsPolicyHelper
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import com.pelvaro.client.Receiver.util.JwtUtil
import com.pelvaro.client.Receiver.util.UrlUtil
import com.pelvaro.client.Receiver.util.autoconfig.utils.GACSUtil
import app.factory.ServiceLocator
import flags.FeatureFlags
import app.params2.MessageResponse
import app.params2.ResourceStoreRequest
import okhttp3.Request
import okhttp3.ResponseBody
import org.koin.core.KoinComponent
import org.koin.core.inject
import resources.ResourceIds
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URISyntaxException

class GacsEndpointDiscoveryServiceV2 : ApiService(), KoinComponent {
    private val logTag = "GACSV2:GacsEndpointDiscoveryService"

    /**
     * Resolved through Koin only when first used, which is during the signature check.
     */
    private val securityUtilsLazy = inject<SecurityUtils>()

    private fun getSecurityUtils(): SecurityUtils {
        return securityUtilsLazy.value
    }

    /**
     * Names the signed response and signature format the client accepts; it is added only when the
     * feature flag is on.
     */
    private fun addAcceptTypeHeader(requestBuilder: Request.Builder) {
        requestBuilder.addHeader("Citrix-Client-ResponseAndSignatureAcceptType", "JWTWithRSAAndSHA384")
    }

    fun getGacsDiscoveryEndpoint(
        request: ResourceStoreRequest
    ): MessageResponse {

        AppLogger.verbose(logTag, "getGacsDiscoveryEndpoint from service  execute  called ")
        var result: String
        // Both paths below use the same order: setRequest, then setResult, then
        // buildResourceResult.
        setRequest(request)
        try {
            result = requestGacsDiscovery(Uri.parse(UrlUtil.getGacsDiscoveryUrl()), request.userInput)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            result = ""
        }
        // An empty string covers a URI parse failure, a non-200 reply, a failed signature check
        // and any exception in the request; all of these are reported with setResult(false).
        if (result == null || result.length == 0) {
            setResult(false, null)
            return buildResourceResult(request)
        }
        setResult(true, null)
        val response: MessageResponse = buildResourceResult(request)
        response.setMessage(result)
        return response
    }

    /**
     * Maps the success flag to the configuration found or not found response type.
     */
    override fun responseTypeFor(z: Boolean): ResponseType {
        return if (z) ResponseType.GACS_V2_CONFIGURATION_FOUND else ResponseType.GACS_V2_CONFIGURATION_NOT_FOUND
    }

    /**
     * Every service error type maps to the same error.
     */
    override fun mapServiceError(type: ApiService.ServiceErrorType): ErrorType {
        return ErrorType.ERROR_SF_STORE_NULL
    }

    fun requestGacsDiscovery(uri: Uri, userInput: String): String {
        var response = ""
        AppLogger.verbose(logTag, "getGacsDiscoveryEndpoint from service  called uri with userinput = $uri $userInput")
        val httpRequestBuilder = HttpRequestBuilder()
        val authClient = ServiceLocator.getDataStore()
        val flags = AMParams.AMAuthFlags()
        flags.setForceRefresh(false)
        flags.setShowUi(false)
        // Authentication is tied to the discovery store id read from app resources, not to a user
        // store.
        flags.setStoreId(CitrixApplication.getAppContext().getString(ResourceIds.discoveryStoreId))
        // Example: input abc becomes the UTF-8 bytes encoded as YWJj, giving
        // .../discovery/YWJj/product/workspace. NO_WRAP keeps line breaks out of the path segment,
        // and appendPath percent-encodes any / + or = in the Base64 text.
        val bytesOfMessage = userInput.toByteArray(Charsets.UTF_8)
        var buildUpon = uri.buildUpon()
        buildUpon = buildUpon?.appendPath("discovery")?.appendPath(Base64.encodeToString(bytesOfMessage, Base64.NO_WRAP))?.appendPath("product")?.appendPath("workspace")
        // Create Uri with the final result
        val gacsDiscoveryUri: Uri? = buildUpon?.build()
        val requestBuilder =
            httpRequestBuilder.addCommonHeaders(
                gacsDiscoveryUri.toString(),
                null,
                httpRequestBuilder.createRequestBuilder(RequestMethod.GET, gacsDiscoveryUri.toString())
            )

        // Read once, because the same flag decides both the extra header and whether the body must
        // be verified.
        val isGacsFeatureEnabled =
            FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.gacsSignedResponseFlag)
        if (isGacsFeatureEnabled)
            addAcceptTypeHeader(requestBuilder)

        val request: Request = requestBuilder.addHeader("Accept", "application/json").build()

        try {
            val gacsDiscoveryResponse = authClient.buildHttpRequest(flags, request)
            val body: ResponseBody? = gacsDiscoveryResponse.body()
            val ins: InputStream? = body?.byteStream()
            // A body is read only for HTTP 200 with a stream; any other code is only logged, and
            // response stays empty.
            if (gacsDiscoveryResponse.code() == HttpURLConnection.HTTP_OK && ins != null) {
                response = AMUtils.readStreamAsString(ins)
                if (isGacsFeatureEnabled) {
                    // With the flag on, the raw body is treated as carrying a JWT, and the value
                    // returned becomes the decoded payload rather than the raw body.
                    val jwtToken = GACSUtil.INSTANCE.getJWTTokenFromResponse(response)
                    // Only a response whose JWT passes the GACS signature policy is accepted
                    response = if (GacsPolicyHelper.validate(
                            jwtToken,
                            GacsPrePostAuthSettingsService.secondCertificate,
                            GacsPrePostAuthSettingsService.firstCertificate,
                            getSecurityUtils()
                        )
                    ) {
                        JwtUtil.decodeJwtPayload(jwtToken)
                    } else {
                        ""
                    }
                }

                AppLogger.verbose(logTag, "Success gacsdiscovery  response = $response")

            } else {
                AppLogger.info(logTag, "Error came in  gacs discovery response " + gacsDiscoveryResponse.code() + " " + gacsDiscoveryResponse.message())
            }

        } catch (gacsError: GacsPolicyHelper.GacsError) {
            // A GacsError from the signature check is caught apart from other exceptions only to
            // log its message; both cases return an empty string.
            val str = gacsError.message
            gacsError.printStackTrace()
            AppLogger.info(logTag, "Error came in gacs signature verification $str")
            return ""
        } catch (e2: Exception) {
            AppLogger.info(logTag, "Error came in  gacs discovery response " + e2.message)
            return ""
        }
        return response
    }

}
