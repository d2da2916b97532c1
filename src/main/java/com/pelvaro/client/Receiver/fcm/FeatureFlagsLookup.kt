/*
 * A function object that postpones FeatureFlags resolution until invoked, reusing the stored
 * qualifier and parameters on every call.
 */
package com.pelvaro.client.Receiver.fcm

import flags.FeatureFlags
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves FeatureFlags from the given Koin scope
class FeatureFlagsLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FeatureFlags {
    /**
     * Koin's definition decides whether repeated calls share an instance.
     */
    override fun invoke(): FeatureFlags = scope.get(FeatureFlags::class, qualifier, parameters)
}
