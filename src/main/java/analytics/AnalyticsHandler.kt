package analytics

import android.os.Bundle

/**
 * One analytics platform's event handler (TAP, Firebase): events, their dimensions and the user
 * properties sent with them.
 */
abstract class AnalyticsHandler {
    /**
     * Runs once, right after the handler is built; a handler that needs setup overrides it.
     */
    open fun initialize() {
    }

    abstract fun logEventWithDimension(eventName: String, dimensionName: String, value: String)

    abstract fun trackAction(eventName: String, attributes: MutableMap<String, Any>?)

    abstract fun saveAttributes(attributes: Bundle?)

    abstract fun setUserProperty(userPropertyName: String, value: String)
}
