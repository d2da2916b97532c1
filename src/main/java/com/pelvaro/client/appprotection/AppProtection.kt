/*
 * A lazily created singleton, reached from Java as getInstance(), that forwards protection
 * requests to ProtectionSetup.flagsApi. isProtectionDisabled returns true whenever
 * anti-key-logging is inactive, whatever other protections were added.
 */
package com.pelvaro.client.appprotection

import app.guard.ProtectionRegistry
import app.guard.ProtectionSetup

import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType

class AppProtection private constructor() {
    private val appProtectionHelper by lazy { ProtectionRegistry.instance }

    fun applyProtection(feature: ProtectionModule, protection: ProtectionType) {
        ProtectionSetup.flagsApi.addProtection(feature, protection)
    }

    fun isProtectionDisabled(): Boolean {
        return !ProtectionSetup.flagsApi.isAntiKeyLoggingActive()
    }

    companion object {
        private val appProtectionInstance by lazy { AppProtection() }

        @get:JvmName("getInstance")
        val instance: AppProtection
            get() = appProtectionInstance
    }
}
