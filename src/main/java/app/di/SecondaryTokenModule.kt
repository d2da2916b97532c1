/*
 * Registers one named factory that builds a new DsAuthNetworkDataSource per lookup. It is bound as
 * TokenService, so callers resolve it by that type plus the qualifier.
 */
package app.di

import auth.datasource.DsAuthNetworkDataSource
import auth.token.TokenService
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object SecondaryTokenModule : (Module) -> Unit {
    override operator fun invoke(module: Module) {
        defineModule(module)
    }

    private fun defineModule(module: Module) {
        module.factory(qualifier = named("secondaryTokenNwkDataSourceName")) {
            DsAuthNetworkDataSource() as TokenService
        }
    }
}
