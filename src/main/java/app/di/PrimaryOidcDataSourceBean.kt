package app.di

import auth.datasource.PrimaryOidcDataSource
import org.koin.core.scope.Scope
import parameters.ParametersHolder

/*
 * Factory definition creating the primary OIDC data source.
 */
internal val PrimaryOidcDataSourceBean: Function2<Scope, ParametersHolder, PrimaryOidcDataSource> = {
    _: Scope, _: ParametersHolder ->
    PrimaryOidcDataSource()
}
