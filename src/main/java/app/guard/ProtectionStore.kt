package app.guard

import android.app.Activity
import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType
import java.util.concurrent.ConcurrentHashMap

/**
 * The protections asked for: global ones for every activity, the others for the activities of
 * one module.
 */
object ProtectionStore {
    private val global: MutableSet<ProtectionType> = ConcurrentHashMap.newKeySet()
    private val byModule = ConcurrentHashMap<ProtectionModule, MutableSet<ProtectionType>>()

    fun addProtection(type: ProtectionType) {
        global.add(type)
    }

    fun addProtectionForType(feature: ProtectionModule, protection: ProtectionType) {
        byModule.getOrPut(feature) { ConcurrentHashMap.newKeySet() }.add(protection)
    }

    fun protectionsFor(activity: Activity): Set<ProtectionType> =
        global + CallScope.modulesOf(activity).flatMap { byModule[it].orEmpty() }
}
