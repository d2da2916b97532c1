package com.pelvaro.client.Receiver.fcm

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf
import app.push.PushRegistrationParams

// Parameters for the user API: deregistration endpoint and store id
internal class UnregisterDeviceUserApiParameters(private val params: PushRegistrationParams) :
    () -> DefinitionParameters {
    override fun invoke(): DefinitionParameters = params.run {
        // Both values must be non-null when invoked; the double-bang throws otherwise, and the
        // order must match the consuming definition.
        parametersOf(deviceDeRegistrationEndpoint!!, storeId!!)
    }
}
