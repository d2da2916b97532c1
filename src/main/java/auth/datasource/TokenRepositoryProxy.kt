/*
 * Implements TokenStore by passing every call unchanged to the TokenService registered under the
 * "secondaryDbDataSourceName" qualifier. Neither results nor errors are transformed, so callers
 * get the db service's own streams and failures.
 */
package auth.datasource

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import org.koin.core.inject
import org.koin.core.qualifier.named
import auth.token.TokenService
import auth.token.TokenStore

/**
 * Declared open so that subclasses can override single store operations while the rest keep
 * forwarding.
 */
open class TokenRepositoryProxy : TokenStore, AMLKoinComponent {
    /**
     * Resolved lazily on first use, so the named binding must be registered in Koin before any
     * method here is called.
     */
    private val dataSource: TokenService by inject(named("secondaryDbDataSourceName"))

    override fun requestToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dataSource.requestServiceToken(requestParamInternal)
    }

    override fun loadConfig(serviceUrl: String): Observable<AuthChallenge> {
        return dataSource.loadServiceConfig(serviceUrl)
    }

    override fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dataSource.saveServiceToken(requestParamInternal, requestTokenResponse)
    }

    /**
     * Clears only the stored token for these params; the service config stays in place.
     */
    override fun clearToken(
        requestParamInternal: RequestParamInternal
    ) {
        dataSource.clearServiceToken(
            requestParamInternal
        )
    }

    override fun handleChallenge(urlChallengeParamInternal: UrlChallengeParamInternal) {
        dataSource.handleServiceChallenge(urlChallengeParamInternal)
    }
}
