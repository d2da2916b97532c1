/*
 * Concurrent in-memory flag table; any key that was never set reads as false.
 */
package app.guard

import com.pelvaro.appprotection.FeatureFlagKeys
import java.util.concurrent.ConcurrentHashMap

object FeatureFlags {

    val flagMap = ConcurrentHashMap<FeatureFlagKeys, Boolean>()
    fun isFlagEnabled(key: FeatureFlagKeys): Boolean = flagMap.getOrDefault(key, false)
}
