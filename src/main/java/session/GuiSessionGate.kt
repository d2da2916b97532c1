package session

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.function.Consumer

/**
 * Holds the session GUI while a permission prompt, the second display or the floating window
 * (picture-in-picture) takes over from the session view.
 */
object GuiSessionGate {
    @JvmField
    val CONTROLLER = Controller()

    /** A USB permission prompt is up; resizing is skipped meanwhile. */
    @Volatile
    var isBlocked = false

    @Volatile
    private var permissionRequestInProgress = false

    @Volatile
    private var secondDisplayActive = false

    @Volatile
    private var lastInteraction = 0L

    fun setPermissionRequestInProgress(inProgress: Boolean) {
        permissionRequestInProgress = inProgress
        CONTROLLER.autoEnterListener?.accept(!inProgress)
    }

    /** A settings screen opened while a permission prompt runs was not asked for by the user. */
    fun shouldLaunchWithoutUserAction(): Boolean = permissionRequestInProgress

    fun setSecondDisplayActive(active: Boolean) {
        secondDisplayActive = active
    }

    fun updateTimestamp(time: Long) {
        lastInteraction = time
    }

    /** Something holds the session view: a permission prompt or the second display. */
    fun isEnabled(): Boolean = isBlocked || permissionRequestInProgress || secondDisplayActive

    /** The session is shown somewhere else than its own window: second display or floating window. */
    fun isActive(): Boolean = secondDisplayActive || CONTROLLER.isActive()

    fun isVisible(): Boolean = !isBlocked

    fun isFocused(): Boolean = !isBlocked && !permissionRequestInProgress

    fun isFloatingWindowEnabled(): Boolean = CONTROLLER.isFloatingWindowEnabled()

    fun isFloatingWindowLaunched(): Boolean = CONTROLLER.launched

    class Controller {
        @Volatile
        private var floatingWindowEnabled = false

        @Volatile
        private var inPip = false

        @Volatile
        internal var launched = false

        @Volatile
        private var lastExitTime = 0L

        internal var autoEnterListener: Consumer<Boolean>? = null

        fun isFloatingWindowEnabled(): Boolean = floatingWindowEnabled

        fun setFloatingWindowEnabled(enabled: Boolean) {
            floatingWindowEnabled = enabled
        }

        fun setInPip(active: Boolean) {
            inPip = active
        }

        fun isActive(): Boolean = inPip

        fun isEligible(): Boolean = floatingWindowEnabled && !permissionRequestInProgress

        fun isDisabled(): Boolean = isBlocked || secondDisplayActive

        fun isSupported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

        fun getLastExitTime(): Long = lastExitTime

        fun markLaunched() {
            launched = true
        }

        fun onPipModeChanged(active: Boolean) {
            if (!active) {
                launched = false
                lastExitTime = System.currentTimeMillis()
            }
        }

        fun setPermissionRequestPending(pending: Boolean) {
            setPermissionRequestInProgress(pending)
        }

        fun setAutoEnterListener(listener: Consumer<Boolean>) {
            autoEnterListener = listener
        }

        /** Starts the app again in a new task, as the floating window closes with its activity. */
        fun relaunch(context: Context) {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
