package com.pelvaro.appprotection

import app.guard.ProtectionRegistry

/**
 * Default factory to instantiate `ProtectionRegistry` instances.
 */
object DefaultLambdaFactory : () -> ProtectionRegistry {
    override fun invoke(): ProtectionRegistry {
        // Each call builds a new registry with a null argument; nothing is cached.
        return ProtectionRegistry(null)
    }
}
