/*
 * Holds a scope, qualifier and parameters to get a UserDetailsService on demand rather than at
 * construction.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves UserDetailsService from the given Koin scope
class UserDetailsServiceLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> UserDetailsService {
    /**
     * Parameters, if given, are passed to the definition on every call.
     */
    override fun invoke(): UserDetailsService =
        scope.get(UserDetailsService::class, qualifier, parameters)
}
