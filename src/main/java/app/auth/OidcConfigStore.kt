/*
 * Implements TokenStore by writing OIDC parameters to the injected database data source and then
 * passing the same parameters to the job scheduler. Deletion only touches the database source.
 */
package app.auth

import app.security2.TokenJobScheduler
import app.tokenstore.TokenDataSource
import app.tokenstore.TokenStore
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import org.koin.core.inject
import org.koin.core.qualifier.named

class OidcConfigStore: TokenStore, AMLKoinComponent {

    private val dbSource by inject<TokenDataSource>(named("oAuthTokenDbDataSourceName"))
    private val oidcCache by inject<TokenJobScheduler>()

    override fun saveOidcParams(oidcDbParam: OIDCDbDataParams) {
        dbSource.saveToken(oidcDbParam)
        // The copy job is scheduled after saveToken returns, so if saveToken throws, nothing is
        // scheduled.
        oidcCache.scheduleOAuthCopy(oidcDbParam)
    }

    override fun deleteOidcConfig(storeUrl: String) {
        dbSource.deleteTokens(storeUrl)
    }
}
