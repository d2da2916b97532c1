package koin.context

import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

/**
 * Holds the single KoinApplication for the process; it can be set once and is never cleared here.
 */
object KoinHolder {
    private var application: KoinApplication? = null

    @JvmStatic
    fun requireApplication() =
        application
            ?: error("KoinApplication has not been started")

    @JvmStatic
    fun getApplication() = application

    @JvmStatic
    fun setApplication(koinApplication: KoinApplication) {
        // A second start is rejected rather than replacing the running application.
        if (application != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }
        application = koinApplication
    }
}
