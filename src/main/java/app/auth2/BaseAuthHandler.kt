/*
 * Runs one request through an authentication step before executing it, leaving the request and
 * response types to subclasses. execute() builds an AuthRequest from the request data and the
 * store URL, asks AuthSDK for a token, and maps each result status to a response, a converted
 * failure response or an AMException. After a successful token, resolveAuthChallenge attaches the
 * token as an Authorization header, executes the request, and repeats authentication on each 401
 * using the server's WWW-Authenticate challenge. The requestData field is replaced each time a
 * header is added, so later steps always see the latest request.
 */
package app.auth2

import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.util.LogFacade
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import com.pelvaro.sdk.auth.model.AuthResult
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.apache.http.HttpStatus

abstract class BaseAuthHandler<C, Req, Resp>(
    private val requestContext: C,
    private var requestData: Req,
    private val amlParams: AMParams.AMAuthFlags,
    private val executeError: ErrorType,
    private val interactor: AppDependencies
) : ResultAction {

    private val logTag = "AMLWrapperRequestBase"
    private val logger = interactor.commonSettings
    private val authChallengeHeader = "WWW-Authenticate"

    // Store URLs that carry a path are cached per original store URL
    @Suppress("SENSELESS_COMPARISON")
    private fun getStoreUrl(storeUrl: String): String? {
        var url: String? = null
        if (storeUrlCache.containsKey(storeUrl)) {
            url = storeUrlCache[storeUrl]
        } else {
            try {
                val store = interactor.storeRepository2.findStore(storeUrl)
                if (null != store) {
                    url = store.getStore().getUrl().toString()
                    val parsedUrl = URL(url)
                    if (null != parsedUrl.path && 0 != parsedUrl.path.length && "/" != parsedUrl.path) {
                        storeUrlCache[storeUrl] = url
                    }
                }
            } catch (e: Exception) {
                logger.logWarning(logTag, "!@ exception in getStoreUrl " + e)
            }
        }
        return url
    }

    @Throws(AMException::class)
    private fun resolveAuthChallenge(
        authManResult: AuthResult,
        authRequest: AuthRequest,
        loopCount: Int
    ): Resp? {
        // Each call first replaces requestData with a copy carrying the token as a CitrixAuth
        // header. If withHeader returns null, the previous request is kept.
        val token = authManResult.token
        //addHeader to request
        requestData = withHeader(requestData, "Authorization", "CitrixAuth $token") ?: requestData
        //execute initial request
        val response = try {
            execute(requestContext, requestData)
        } catch (e: IOException) {
            throw AMException(ErrorType.ERROR_UNKNOWN, AMException(executeError, AMLException(e)))
        }

        // The limit is checked after the request has run, so calls with loopCount 0 through 4 each
        // execute once and the fifth response is returned whatever its status.
        if (loopCount > MAX_LOOP_COUNT) {
            return response
        }

        when (response?.let { statusCode(it) }) {
            // On a 401 the challenge header drives a fresh authentication with useLikelyToken off.
            // If reading the header or authenticating throws, control falls through and the 401
            // response is returned unchanged.
            HttpStatus.SC_UNAUTHORIZED -> {
                var responseAuthHeader: String?
                var requestAuthResult: AuthResult?
                try {
                    logger.logInfo(logTag, "!@ cannot resolve request, loopCount $loopCount ")
                    //extract auth header

                    responseAuthHeader = readHeader(response!!, authChallengeHeader)
                    val newAuthRequest = AuthRequest.builder()
                        .endpointURL(authRequest.endpointURL)
                        .requestType(authRequest.requestType)
                        .storeURLString(authRequest.storeURLString)
                        .headersMap(authRequest.headersMap)
                        .authChallengeHeaderString(responseAuthHeader)
                        .body(requestBody(requestData))
                        .useLikelyToken(false)
                        .userID("")
                        .showAuthPrompt(authRequest.isShowAuthPrompt)
                        .build()
                    requestAuthResult = authenticate(newAuthRequest)

                    //recursively authenticate
                    return resolveAuthChallenge(requestAuthResult!!, newAuthRequest, loopCount + 1)
                } catch (e: Exception) {
                }
            }
            // Statuses other than 401 or 200, and a null response, need no extra handling and are
            // returned as they are.
            HttpStatus.SC_OK -> {
                logger.logInfo(logTag, "!@ Resolved request, loopCount $loopCount ")
            }
        }
        return response
    }

    companion object {
        /**
         * storeUrlCache lives in the companion object, so it is shared by every handler instance
         * and subclass for the life of the process.
         */
        private const val MAX_LOOP_COUNT = 3
        private val storeUrlCache = ConcurrentHashMap<String, String>()
    }

    override fun execute(): Any? {
        val headers = requestHeaders(requestData)
        val requestType = requestType(requestData)
        // The store is found by its id, and its URL may be swapped for the cached or configured
        // form from getStoreUrl.
        var orgStoreUrl = interactor.storeRepository2.findStore(amlParams.storeId)!!.getStore().getUrl().toString()
        val redirectFlag = amlParams.isFollowRedirects()

        val storeUrl = getStoreUrl(orgStoreUrl)
        if (null != storeUrl) {
            orgStoreUrl = storeUrl
        }

        var authRequest = AuthRequest.builder()
            .endpointURL(requestUrl(requestData))
            .requestType(requestType)
            .storeURLString(orgStoreUrl)
            .headersMap(headers)
            .authChallengeHeaderString(null)
            .body(requestBody(requestData))
            .useLikelyToken(true)
            .userID("")
            .showAuthPrompt(redirectFlag)
            .build()

        // Only requests flagged for certificate validation go through AuthSDK. All others are
        // executed directly, with an IOException wrapped in the execute error.
        if (amlParams.isValidateCertificate()) {
            val authMan1Result: AuthResult?
            authMan1Result = authenticate(authRequest)
            // A null AuthResult is reported as an AuthManLite error rather than being matched
            // against any status.
            when (authMan1Result?.status ?: throw AMException(
                ErrorType.ERROR_AUTHMANLITE,
                NullPointerException()
            )) {
                AuthResult.AuthResultStatus.SUCCESS -> {
                    //get response
                    logger.logVerbose(logTag, "!@ got valid data from aml, executing to get response...")
                    return resolveAuthChallenge(authMan1Result, authRequest, 0)
                }
                // The server's failure response and its separately held body are converted by the
                // subclass instead of raising an error.
                AuthResult.AuthResultStatus.FAILURE_RESPONSE -> {
                    //return failure response
                    logger.logVerbose(
                        logTag,
                        "!@ got failure response with code ${authMan1Result.failureResponse?.code()} transforming response..."
                    )
                    return processResponse(
                        requestContext,
                        authMan1Result.failureResponse!!,
                        authMan1Result.failureResponseBody
                    )
                }
                AuthResult.AuthResultStatus.FAILURE -> {
                    val errorMessage = authMan1Result.exception?.cause?.localizedMessage
                    LogFacade.logFatalFeature(
                        logTag,
                        "Login",
                        "Authentication failed with error message: $errorMessage"
                    )
                    val message = authMan1Result.exception?.cause?.message
                    logger.logWarning(
                        logTag,
                        "!@ got failure from AML $message"
                    )
                    throw AMException(
                        executeError,
                        AMException(executeError, AMLException(authMan1Result.exception.cause!!))
                    )
                }
                // Both cancellation statuses are reported as cancelled by the user, with the cause
                // wrapped in LoginCancelledByUser.
                AuthResult.AuthResultStatus.CANCELLED, AuthResult.AuthResultStatus.CANCELLED_APP_IN_BACKGROUND -> {
                    val errorMessage = authMan1Result.exception?.cause?.localizedMessage
                    LogFacade.logFatalFeature(
                        logTag,
                        "Login",
                        "Authentication failed with error message: $errorMessage"
                    )
                    throw AMException(
                        ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER,
                        AMLException(LoginCancelledByUser(authMan1Result.exception.cause!!))
                    )
                }
            }
        } else {
            logger.logVerbose(
                logTag,
                "!@ Unauthenticated request, executing directly without aml response"
            )
            try {
                return execute(requestContext, requestData)
            } catch (e: IOException) {
                throw AMException(executeError, AMException(executeError, AMLException(e)))
            }
        }
    }

    @Throws(AMException::class)
    open fun authenticate(authRequest: AuthRequest): AuthResult? {
        try {
            return AuthSDK.getTokenSync(authRequest)
        } catch (ex: Exception) {
            throw AMException(ErrorType.ERROR_AUTHMANLITE, AMException(executeError, AMLException(ex)))
        }
    }

    abstract fun requestBody(request: Req): RequestBody?

    abstract fun requestType(request: Req): AuthRequest.RequestType

    /**
     * The returned code decides whether resolveAuthChallenge authenticates again (401) or stops.
     */
    abstract fun statusCode(response: Resp): Int

    abstract fun readHeader(response: Resp, header: String): String?

    abstract fun processResponse(client: C, response: Response, exchange: ResponseBody?): Resp?

    abstract fun requestUrl(request: Req): URL?

    abstract fun requestHeaders(request: Req): HashMap<String, String>

    /**
     * Performs the actual network call. An IOException from it is turned into an AMException by
     * both callers.
     */
    abstract fun execute(client: C, request: Req): Resp?

    abstract fun withHeader(request: Req, header: String, value: String): Req?
}
