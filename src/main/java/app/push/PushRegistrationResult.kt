package app.push

/**
 * What the push service answers to a device registration: the id the device is registered under.
 */
data class PushRegistrationResult(val deviceRegistrationId: String)
