/*
 * Publishes session launch outcomes to the SESSION channel of the shared event bus, wrapping each
 * outcome in a LaunchResult variant and logging it first. Each method gets the bus singleton on
 * every call and keeps no state, so callers can publish from anywhere and in any order.
 * Subscribers tell outcomes apart by LaunchResult subtype.
 */
package com.pelvaro.client.Receiver.ui

import event.bus.EventBus
import event.bus.EventChannel
import app.result.LaunchResult
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.util.AppLogger

object SessionLaunchEventPublisher {

    fun publishSuccessEvent(resource: Resource) {
        AppLogger.e("SessionLaunchEventPublisher", "Publishing success event for resource: $resource")
        EventBus.getInstance().publish(EventChannel.SESSION, LaunchResult.Success(resource))
    }

    fun publishErrorEvent(transactionId: String, errorNumber: Int) {
        AppLogger.e("SessionLaunchEventPublisher", "Publishing error event: transactionId=$transactionId, errorNumber=$errorNumber")
        EventBus.getInstance().publish(EventChannel.SESSION, LaunchResult.SessionLaunchError(transactionId, errorNumber))
    }

    fun publishGeneralError(errorType: ErrorType) {
        AppLogger.e("SessionLaunchEventPublisher", "Publishing general error: $errorType")
        EventBus.getInstance().publish(EventChannel.SESSION, LaunchResult.GeneralError(errorType))
    }

    fun publishLoadingEvent() {
        AppLogger.e("SessionLaunchEventPublisher", "Publishing loading event")
        // Loading is signalled with LaunchResult.Empty, so subscribers must read Empty as "launch
        // in progress".
        EventBus.getInstance().publish(EventChannel.SESSION, LaunchResult.Empty)
    }

    fun publishLaunchEngineFailure(errorType: ErrorType){
        AppLogger.e("SessionLaunchEventPublisher", "Publishing launch engine failure: $errorType")
        // Publishes the same GeneralError type as publishGeneralError, so subscribers can tell an
        // engine failure apart only by its errorType.
        EventBus.getInstance().publish(EventChannel.SESSION, LaunchResult.GeneralError(errorType))
    }
}
