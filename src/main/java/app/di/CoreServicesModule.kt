/*
 * Adds the core security, crypto, settings and logging services to a Koin module as shared single
 * instances. Each is marked to override any earlier definition of the same type. Logger2Impl is
 * bound as Logger2, so callers resolve it by that interface.
 */
package app.di

import app.security2.DbUtils
import app.security2.SecurityStore
import app.security2.TrustedPackageChecker
import logging.Logger2Impl
import crypto.CryptoProvider
import org.koin.core.module.Module
import settings.KeyStoreSettings
import log.Logger2

object CoreServicesModule : (Module) -> Unit {
    override operator fun invoke(module: Module) {
        defineModule(module)
    }
    private fun defineModule(module: Module) {
        // Only DbUtils is built eagerly when the container starts; the other singles here are
        // created on first lookup.
        module.single(createdAtStart = true, override = true) {
            DbUtils()
        }

        module.single(override = true) {
            CryptoProvider()
        }

        module.single(override = true) {
            TrustedPackageChecker()
        }

        module.single(override = true) {
            KeyStoreSettings()
        }

        module.single<Logger2>(override = true) {
            Logger2Impl()
        }
        module.single(override = true) {
            SecurityStore()
        }
    }
}
