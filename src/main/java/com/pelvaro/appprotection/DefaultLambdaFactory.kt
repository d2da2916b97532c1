package com.pelvaro.appprotection

import app.guard.ProtectionRegistry

/**
 * Default factory to instantiate `ProtectionRegistry` instances.
 */
object DefaultLambdaFactory : () -> ProtectionRegistry {
    override fun invoke(): ProtectionRegistry {
        // The registry's constructor is private: each call hands out the single instance.
        return ProtectionRegistry.instance
    }
}
