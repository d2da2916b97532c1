/*
 * Entry points through which the host app configures protection. policyApi replaces the policy map
 * in CookieStore2 and notifies its subscribers only on change. flagsApi merges flags into
 * FeatureFlags and records activities and protection types per module. configure runs a builder
 * block that adds protection types to ProtectionStore.
 */
package app.guard

import android.app.Activity
import com.pelvaro.appprotection.FeatureFlagKeys
import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType
import kotlin.reflect.KClass

object ProtectionSetup {
    val policyApi: HubStore = object : HubStore {
        override fun setPolicies(policies: Map<String, Any>) {
            val currentPolicies = CookieStore2.policies
            // Map equality compares entries, so resending identical contents neither clears the
            // store nor fires callbacks.
            if (currentPolicies != policies) {
                // Clearing before putAll replaces rather than merges, so keys missing from the new
                // map are dropped.
                currentPolicies.clear()
                currentPolicies.putAll(policies)
                notifySubscribers()
            }
        }
    }

    private fun notifySubscribers() {
        CookieStore2.subscribers.forEach { callback -> callback.invoke() }
    }

    val flagsApi: FeatureManager = object : FeatureManager {
        override fun setFlags(values: Map<FeatureFlagKeys, Boolean>) {
            val existing = FeatureFlags.flagMap
            // putAll merges, so keys absent from values keep their earlier setting.
            existing.putAll(values)
        }

        override fun addActivities(
            feature: ProtectionModule, vararg activities: KClass<out Activity>
        ) {
            CallScope.addActivities(feature, activities.toSet())
        }

        override fun addProtection(feature: ProtectionModule, protection: ProtectionType) {
            ProtectionStore.addProtectionForType(feature, protection)
        }

        override fun isAntiKeyLoggingActive(): Boolean {
            return AntiKeyLoggingHandler.isAntiKeyLoggingActive()
        }

    }

    class ProtectionBuilder() : ProtectionConfig {
        override fun addProtections(protections: Set<ProtectionType>) {
            protections.forEach { type ->
                ProtectionStore.addProtection(type)
            }
        }
    }


    fun configure(config: ProtectionBuilder.() -> Unit) {
        val builder = ProtectionBuilder()
        // The block runs with the fresh builder as its receiver; the builder is not kept
        // afterwards.
        builder.config()
    }
}
