package app.auth2

import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import com.pelvaro.sdk.auth.model.AuthResult
import org.apache.http.client.methods.HttpRequestBase

/**
 * Auth handler that fetches tokens through [AuthSDK].
 */
class SdkAuthHandler(
    okApacheClient1: ApacheHttpClient,
    httpRequest1: HttpRequestBase,
    amlParams: AMParams.AMAuthFlags,
    executeError1: ErrorType,
    amlInteractor: AppDependencies
) : ApacheAuthHandler(okApacheClient1, httpRequest1, amlParams, executeError1, amlInteractor) {

    /**
     * Fetches an authentication token for the given request.
     * @param authRequest The authentication request containing the necessary information.
     * @return The authentication result containing the fetched token.
     * @throws AMException if an error occurs during token fetching.
     */
    @Throws(AMException::class)
    override fun authenticate(authRequest: AuthRequest): AuthResult {
        // Any exception from the SDK is wrapped three levels deep: AMLException inside an
        // AMException carrying the handler's execute error, inside an outer AMException of
        // ERROR_AUTHMANLITE.
        try {
            // Call the AuthSDK to fetch the token synchronously
            return AuthSDK.getTokenSyncWithSanitizedAuthChallenge(authRequest)
        } catch (e: Exception) {
            // Callers see ERROR_AUTHMANLITE first and must unwrap the cause to reach the specific
            // execute error.
            throw AMException(ErrorType.ERROR_AUTHMANLITE, AMException(executeError1, AMLException(e)))
        }
    }

}
