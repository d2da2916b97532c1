package app.di

import auth.datasource.PrimaryAthenaNetworkDataSource
import org.koin.core.scope.Scope
import parameters.ParametersHolder
import store.TokenDataSource

/*
 * Factory definition creating the primary Athena network data source.
 */
internal val PrimaryAthenaNetworkDataSourceBean: Function2<Scope, ParametersHolder, TokenDataSource> = {
    _: Scope, _: ParametersHolder ->
    PrimaryAthenaNetworkDataSource()
}
