/*
 * Carries push registration data: endpoints, customer and store ids, plus mutable device and user
 * ids; registration defaults to false.
 */
package app.push

data class PushRegistrationParams(
    var deviceRegistrationId: String? = null,
    var userId: String? = null,
    val deviceRegistrationEndpoint: String?,
    val deviceDeRegistrationEndpoint: String?,
    val customerId: String?,
    val storeInstanceId: String?,
    val storeGuid: String?,
    val storeId: String?,
    val isDeviceRegistered: Boolean = false
)
