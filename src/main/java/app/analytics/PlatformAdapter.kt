/*
 * Each nested subclass tags itself with a fixed platform label and turns an Android Context into
 * an AnalyticsHandler. TAP builds its handler from its settings; Firebase uses only the context.
 */
package app.analytics

import analytics.AnalyticsHandler
import android.content.Context
import com.pelvaro.common.uihdx.analytics.tap.TAPEventHandler
import com.pelvaro.validator.AnalyticsValidatorJNIImpl

abstract class PlatformAdapter(val platformName: String) {

    abstract fun createEventHandler(context: Context): AnalyticsHandler

    class TapPlatform(private val settings: TapAnalyticalConfiguration) :
        PlatformAdapter("TAP") {
        /**
         * Constructs a new AnalyticsValidatorJNIImpl on every call and hands it over with the
         * settings.
         */
        override fun createEventHandler(context: Context): AnalyticsHandler =
            TAPEventHandler.getOrCreate(context, settings, AnalyticsValidatorJNIImpl())

        companion object
    }

    class FirebasePlatform : PlatformAdapter("Firebase") {
        override fun createEventHandler(context: Context): AnalyticsHandler =
            FirebaseEventHandler.getInstance(context)

        companion object
    }

}
