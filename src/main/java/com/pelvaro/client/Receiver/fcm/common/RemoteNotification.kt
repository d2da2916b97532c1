/*
 * Holds the fields of one received notification and builds a JSON string for the UI that carries
 * the event id alongside a fresh random id.
 */
package com.pelvaro.client.Receiver.fcm.common

import java.util.UUID

data class RemoteNotification(
    val title: String? = null,
    val messageBody: String? = null,
    val eventId: String,
    val serviceId: String,
    val category: String,
    val silent: String,
    val approveUrl: String? = null,
    val declineUrl: String? = null,
    val device: String? = null,
    val dateTimeOfAccess: String? = null,
    val notificationType: String? = null,
    val actionId: String? = null
){
    companion object {
        const val CATEGORY_APPROVE = "APPROVE"

    }
    /**
     * The first %s takes the random UUID and the second takes eventId, in that order.
     */
    private val DEFAULT_NOTIFICATION_UI_PAYLOAD_TEMPLATE: String
        get() = "{\"id\":\"%s\",\"type\":\"action/view\",\"payload\":{\"urn\":\"urn:citrix:workspace:feedCard:%s\"}}"

    /**
     * Computed again on every read, so each access puts a new random UUID in the "id" field.
     */
    val dataForUI: String
        get() = String.format(
            DEFAULT_NOTIFICATION_UI_PAYLOAD_TEMPLATE,
            UUID.randomUUID().toString(),
            eventId
        )
}
