/*
 * Carries one required id string from a registration result.
 */
package com.pelvaro.client.Receiver.fcm.model

data class RegistrationResponse(
    val id: String
)
