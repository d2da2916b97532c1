/*
 * Holds a scope, qualifier and parameters so IStoreRepository is obtained only when this callable
 * is invoked.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves IStoreRepository from the given Koin scope
class StoreRepositoryLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IStoreRepository {
    /**
     * A missing definition fails only when this runs, not when the lookup is built.
     */
    override fun invoke(): IStoreRepository =
        scope.get(IStoreRepository::class, qualifier, parameters)
}
