/*
 * Hands state to the current state handler if it is a StateReceiver; otherwise the state is
 * dropped.
 */
package sdk.pendo.io.compose

import sdk.pendo.io.PendoInternal

object StateForwarder {
    fun forwardState(state: Any) {
        (PendoInternal.getStateHandler() as? StateReceiver)?.receiveState(state)
    }
}
