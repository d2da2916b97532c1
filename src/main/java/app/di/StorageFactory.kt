/*
 * A Koin definition function that ignores its scope and parameters and builds a new
 * PrimaryTokenRepository per call, typed as OidcTokenSource.
 */
package app.di

import auth.datasource.PrimaryTokenRepository
import auth.token.OidcTokenSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StorageFactory : (Scope, DefinitionParameters) -> OidcTokenSource {

    fun create(scope: Scope, parametersHolder: DefinitionParameters): OidcTokenSource =
        PrimaryTokenRepository()

    override fun invoke(p1: Scope, p2: DefinitionParameters): OidcTokenSource = create(p1, p2)
}
