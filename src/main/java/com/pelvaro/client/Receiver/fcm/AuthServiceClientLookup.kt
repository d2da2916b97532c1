/*
 * A callable that postpones getting an AuthServiceClient until it is invoked, keeping the scope,
 * optional qualifier and optional parameters for that call.
 */
package com.pelvaro.client.Receiver.fcm

import app.auth2.AuthServiceClient
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves AuthServiceClient from the given Koin scope
class AuthServiceClientLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AuthServiceClient {
    /**
     * Each call queries the scope again rather than caching a result.
     */
    override fun invoke(): AuthServiceClient = scope
        .get(AuthServiceClient::class, qualifier, parameters)
}
