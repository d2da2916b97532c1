package app.guard

import android.app.Activity
import com.pelvaro.appprotection.ProtectionType

/**
 * Holds the started activity and applies to it each protection asked for it whose policy is on.
 * A policy change removes from the current activity the protections no longer in force, then
 * applies the rest.
 */
object ActivityMonitor {
    @Volatile
    var currentActivity: Activity? = null

    init {
        CookieStore2.subscribers.add {
            currentActivity?.let { activity ->
                val inForce = inForce(activity)
                ProtectionType.values().filter { it !in inForce }
                    .forEach { handlerOf(it).removeProtection(activity) }
                inForce.forEach { handlerOf(it).applyProtection(activity) }
            }
        }
    }

    private fun handlerOf(type: ProtectionType): NetworkBlocker = when (type) {
        ProtectionType.ANTI_SCREEN_CAPTURE -> ScreenSecureHandler
        ProtectionType.ANTI_KEY_LOGGING -> AntiKeyLoggingHandler
        ProtectionType.ACCESSIBILITY -> AccessibilityHandler
        ProtectionType.DEVELOPER_OPTIONS -> DeveloperOptionHandler
    }

    private fun inForce(activity: Activity): List<ProtectionType> =
        ProtectionStore.protectionsFor(activity)
            .filter { CookieStore2.policies[it.policyKey] == true }

    fun onStarted(activity: Activity) {
        inForce(activity).forEach { handlerOf(it).applyProtection(activity) }
    }

    fun onStopped(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    fun dismiss(activity: Activity) {
        activity.finish()
    }
}
