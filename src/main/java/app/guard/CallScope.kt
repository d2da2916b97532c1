/*
 * Maps each protection module to the activity classes registered for it, joining repeated
 * registrations into one set.
 */
package app.guard

import android.app.Activity
import com.pelvaro.appprotection.ProtectionModule
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The activities that belong to each protection module.
 */
object CallScope {
    private val activities = ConcurrentHashMap<ProtectionModule, Set<KClass<out Activity>>>()

    fun addActivities(feature: ProtectionModule, added: Set<KClass<out Activity>>) {
        activities.merge(feature, added) { old, new -> old + new }
    }

    /**
     * Matches on the activity's exact runtime class, so a subclass of a registered class does not
     * match.
     */
    fun modulesOf(activity: Activity): List<ProtectionModule> =
        activities.filterValues { activity::class in it }.keys.toList()
}
