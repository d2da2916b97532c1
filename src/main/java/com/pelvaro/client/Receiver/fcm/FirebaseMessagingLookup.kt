/*
 * Holds what is needed to get FirebaseMessaging from Koin on demand instead of at construction.
 */
package com.pelvaro.client.Receiver.fcm

import com.google.firebase.messaging.FirebaseMessaging
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves FirebaseMessaging from the given Koin scope
class FirebaseMessagingLookup(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FirebaseMessaging {
    /**
     * A missing or failing definition surfaces here, at invoke time, not when the lookup object is
     * created.
     */
    override fun invoke(): FirebaseMessaging =
        scope.get(FirebaseMessaging::class, qualifier, parameters)
}
