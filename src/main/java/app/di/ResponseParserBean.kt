package app.di

import datasource.ResponseParser
import org.koin.core.scope.Scope
import parameters.ParametersHolder
import store.TokenResponseParser

/*
 * Factory definition creating the response parser.
 */
internal val ResponseParserBean: Function2<Scope, ParametersHolder, TokenResponseParser> = {
    _: Scope, _: ParametersHolder ->
    ResponseParser()
}
