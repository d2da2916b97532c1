/*
 * Wraps Koin's GlobalContext; requireApplication throws IllegalStateException when nothing has
 * been started, while getApplication returns null.
 */
package koin.context

import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.error.KoinAppAlreadyStartedException

object KoinHolder {
    @JvmStatic
    fun requireApplication() =
        GlobalContext.getOrNull()
            ?: error("KoinApplication has not been started")

    @JvmStatic
    fun getApplication() = GlobalContext.getOrNull()

    @JvmStatic
    fun setApplication(koinApplication: KoinApplication) {
        // Only one global application may run, so a second call throws instead of replacing the
        // first.
        if (GlobalContext.getOrNull() != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }
        GlobalContext.start(koinApplication)
    }
}
