/*
 * Registers three token data sources as factories, so each lookup builds a new instance. Each is
 * cast to TokenDataSource, so all three share that type. Callers must pass the matching named
 * qualifier to pick network, database or IPC.
 */
package app.di

import app.auth.AccessTokenDbDataSource
import app.auth.OAuthTokenNetworkDataSource
import app.auth.OIDCPrimaryIPCDataSource
import app.tokenstore.TokenDataSource
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object OAuthTokenModule : (Module) -> Unit {
    override operator fun invoke(module: Module) {
        defineModule(module)
    }

    private fun defineModule(module: Module) {
        module.factory(qualifier = named("oAuthTokenNetworkDataSourceName")) {
            OAuthTokenNetworkDataSource() as TokenDataSource
        }
        module.factory(qualifier = named("oAuthTokenDbDataSourceName")) {
            AccessTokenDbDataSource() as TokenDataSource
        }
        module.factory(qualifier = named("oAuthTokenIPCDataSourceName")) {
            OIDCPrimaryIPCDataSource() as TokenDataSource
        }
    }
}
