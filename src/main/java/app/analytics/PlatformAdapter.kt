package app.analytics

import android.content.Context
import com.pelvaro.common.uihdx.analytics.tap.TAPEventHandler
import options.TapOptions

abstract class PlatformAdapter(val platformName: String) {

    abstract fun createEventHandler(context: Context): ConfigUtils

    class TapPlatform(private val settings: TapAnalyticalConfiguration) :
        PlatformAdapter("TAP") {
        override fun createEventHandler(context: Context): ConfigUtils =
            TAPEventHandler.create(context, settings, TapOptions())

        companion object
    }

    class FirebasePlatform : PlatformAdapter("Firebase") {
        override fun createEventHandler(context: Context): ConfigUtils =
            BitmapReader.getInstance(context)

        companion object
    }

}
