package app.guard

import android.app.Activity

/**
 * One protection's handler: applied to an activity while the protection is in force, removed
 * when it is not.
 */
interface NetworkBlocker {
    fun applyProtection(activity: Activity)

    fun removeProtection(activity: Activity)
}
