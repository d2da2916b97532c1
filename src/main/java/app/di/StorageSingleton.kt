/*
 * A Koin definition function that ignores its scope and parameters and builds a new
 * DSAuthTokenRepository per call, typed as TokenRequestSource.
 */
package app.di

import auth.datasource.DSAuthTokenRepository
import auth.token.TokenRequestSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StorageSingleton : (Scope, DefinitionParameters) -> TokenRequestSource {

    fun create(scope: Scope, parametersHolder: DefinitionParameters): TokenRequestSource =
        DSAuthTokenRepository()

    override fun invoke(p1: Scope, p2: DefinitionParameters): TokenRequestSource = create(p1, p2)
}
