/*
 * Adapts the AnalyticsHandler calls to Firebase Analytics through one process-wide instance, built
 * lazily from the first context given. Dimensions and attributes become string parameters in a
 * Bundle, and each bundle entry becomes a user property.
 */
package app.analytics

import analytics.AnalyticsHandler
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends the app's analytics events and user properties to Firebase Analytics.
 */
class FirebaseEventHandler private constructor(private val firebase: FirebaseAnalytics) : AnalyticsHandler() {

    override fun logEventWithDimension(eventName: String, dimensionName: String, value: String) {
        firebase.logEvent(eventName, Bundle().apply { putString(dimensionName, value) })
    }

    override fun trackAction(eventName: String, attributes: MutableMap<String, Any>?) {
        val params = Bundle()
        // Each value is turned into text with toString; a null map logs the event with no
        // parameters.
        attributes?.forEach { (key, value) -> params.putString(key, value.toString()) }
        firebase.logEvent(eventName, params)
    }

    override fun saveAttributes(attributes: Bundle?) {
        // A null bundle sets nothing, and a null value clears that property, since Firebase
        // removes a user property set to null.
        attributes?.keySet()?.forEach { key -> firebase.setUserProperty(key, attributes.get(key)?.toString()) }
    }

    override fun setUserProperty(userPropertyName: String, value: String) {
        firebase.setUserProperty(userPropertyName, value)
    }

    companion object {
        @Volatile
        private var instance: FirebaseEventHandler? = null

        /**
         * Double-checked locking on the volatile field: the second check inside the lock keeps two
         * threads from building two handlers, and initialize runs before the instance is
         * published.
         */
        fun getInstance(context: Context): FirebaseEventHandler =
            instance ?: synchronized(this) {
                instance ?: FirebaseEventHandler(FirebaseAnalytics.getInstance(context)).also {
                    it.initialize()
                    instance = it
                }
            }
    }
}
