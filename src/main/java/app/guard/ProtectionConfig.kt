package app.guard

import com.pelvaro.appprotection.ProtectionType

/**
 * Receiver of the configure block: protections added here apply to every activity.
 */
interface ProtectionConfig {
    fun addProtections(protections: Set<ProtectionType>)
}
