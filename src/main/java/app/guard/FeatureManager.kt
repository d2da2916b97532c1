package app.guard

import android.app.Activity
import com.pelvaro.appprotection.FeatureFlagKeys
import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType
import kotlin.reflect.KClass

/**
 * Flag side of the protection setup: feature flags, the activities of each module and the
 * protections each module asks for.
 */
interface FeatureManager {
    fun setFlags(values: Map<FeatureFlagKeys, Boolean>)

    fun addActivities(feature: ProtectionModule, vararg activities: KClass<out Activity>)

    fun addProtection(feature: ProtectionModule, protection: ProtectionType)

    fun isAntiKeyLoggingActive(): Boolean
}
