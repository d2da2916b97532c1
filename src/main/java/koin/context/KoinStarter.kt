/*
 * Starts the global Koin application and adds modules to it later.
 */
package koin.context

import org.koin.core.KoinApplication
import org.koin.core.module.Module

object KoinStarter {
    fun startKoin(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
        val koinApplication = KoinApplication.create()

        // Registered before the declaration runs, so its modules load into the global instance;
        // eager instances are built only after all modules are declared.
        KoinHolder.setApplication(koinApplication)
        appDeclaration(koinApplication)
        koinApplication.createEagerInstances()
        return koinApplication
    }

    fun loadModules(modules: List<Module>) {
        KoinHolder.requireApplication().modules(modules)
    }
}
