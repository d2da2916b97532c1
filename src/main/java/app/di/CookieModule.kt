/*
 * Registers one lazily created, shared DateTimeUtil in the Koin module it is invoked with.
 */
package app.di

import authmanager.parse.DateTimeUtil
import org.koin.core.module.Module

object CookieModule : (Module) -> Unit {
    override operator fun invoke(module: Module) {
        defineModule(module)
    }
    private fun defineModule(module: Module) {
        module.single { DateTimeUtil() }
    }
}
