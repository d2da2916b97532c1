/*
 * Lazily created single instance holding the policy and flag stores from ProtectionSetup.
 */
package app.guard

class ProtectionRegistry private constructor() {
    private val policyStore = ProtectionSetup.policyApi
    private val flagStore = ProtectionSetup.flagsApi

    companion object {
        /**
         * lazy's default synchronized mode creates the instance once, on the first read of
         * instance.
         */
        private val instanceLazy = lazy { ProtectionRegistry() }
        val instance: ProtectionRegistry
            get() = instanceLazy.value
    }
}
