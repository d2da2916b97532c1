/*
 * Wires the primary token stack into a Koin module: one shared TokenStore and cookie jar wrapper,
 * plus per-lookup factories for three verifiers, the authorize URI parser and the token listener.
 * All three verifiers bind to TokenVerifier, so only the named qualifier tells them apart.
 */
package app.di

import auth.token.TokenListener
import auth.token.TokenVerifier
import authmanager.parse.OidcAuthorizeUriParser
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import tokens.TokenStore
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object PrimaryTokenModule : (Module) -> Unit {
    override operator fun invoke(module: Module): Unit = defineModule(module)

    fun defineModule(module: Module) {
        module.single<TokenStore> { TokenStoreImpl() }
        module.factory(qualifier = named("primaryTokenAthenaNwkDataSourceName")) {
            AthenaTokenNetworkDataSource() as TokenVerifier
        }
        module.factory(qualifier = named("primaryTokenOidcNwkDataSourceName")) {
            OidcTokenNetworkDataSource() as TokenVerifier
        }
        module.factory(qualifier = named("primaryTokenIPCDataSourceName")) {
            TokenIPCDataSource() as TokenVerifier
        }
        // Bound by interface, so lookups ask for OidcAuthorizeUriParser rather than its
        // implementation.
        module.factory<OidcAuthorizeUriParser> { OidcAuthorizeUriParserImpl() }
        module.single<ICookieJarProviderWrapper> { CookieJarProviderWrapper() }
        module.factory<TokenListener> { TokenListenerImpl() }
    }
}
