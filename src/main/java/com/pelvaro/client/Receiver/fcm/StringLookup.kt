/*
 * Defers getting a String from Koin until invoked; since many strings can be registered, the
 * qualifier picks which one.
 */
package com.pelvaro.client.Receiver.fcm

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a String from the given Koin scope
class StringLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> String {
    /**
     * Queried anew on each call.
     */
    override fun invoke(): String =
        scope.get(String::class, qualifier, parameters)
}
