/*
 * Decides, before a new launch, whether an existing session in the wfica process must be ended
 * first, and whether to ask the user. The companion entry point first checks that the wfica
 * process is running, then binds SessionManagerService. Once connected, the client reads the
 * service's state through the HubStore interface and then unbinds. resolveSession weighs the
 * current desktop mode, the floating-window, shortcut and picture-in-picture state, and the
 * session sharing key parsed from the ICA file. It then launches at once, shows
 * ConfirmTerminateSessionDialog, or terminates and launches through the caller's launch, restart
 * and done Runnables.
 */
package com.pelvaro.client.sessionmanager.sessionManagerService

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.display.DisplayManager
import android.os.DeadObjectException
import android.os.IBinder
import com.pelvaro.common.uihdx.util.PlatformUtils as ConfigUtils
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.sdk.logging.api.Log
import ipc.HubStore
import java.util.Enumeration
import java.util.Properties

/**
 * Holds one launch request: sessionSharingKey is parsed once at construction, while switching is
 * recomputed on each resolveSession call and later read by the terminate-and-launch task and by
 * launchAfterTerminate.
 */
open class SessionManagerServiceClient(
    private var context: Context,
    icaFile: String,
    private var forceLaunch: Boolean, 
    private var launchAction: Runnable,
    private var restartAction: Runnable?,
    private var doneAction: Runnable?
) {
    private var sessionSharingKey = ""
    private var switching: Boolean = false

    init {
        sessionSharingKey = getSessionSharingKey(icaFile)
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            onServiceBound(binder)
            // The binding lasts only for this single resolution; onServiceBound runs to completion
            // first, including any dialog display or termination wait, and then the client
            // unbinds.
            context.unbindService(this)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }

    open fun bindService(context: Context): Boolean {
        return context.bindService(
            Intent(context, SessionManagerService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Returns false and does nothing more when the binder cannot be converted to a HubStore;
     * otherwise it resolves the session and returns true.
     */
    fun onServiceBound(binder: IBinder): Boolean {
        Log.d(LOG_TAG, "SessionManagerService connected")
        val service = toServiceInterface(binder) ?: return false

        resolveSession(service)
        return true
    }

    fun resolveSession(service: HubStore) {
        val config = context.resources.configuration
        val isDexModeEnabled = ConfigUtils.isSemDesktopMode(config)
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val isSamsungDexEnabled = ConfigUtils.hasSamsungDesktopDisplay(displayManager)
        try {
            // Switching means the existing session is a desktop-mode session while the device is
            // not in desktop mode now; if the remote check throws, the session is treated as not
            // switching.
            switching = !isDexModeEnabled && service.isDexSession()
        } catch (e: Exception) {
            Log.traceError(
                LOG_TAG,
                "MultiWindow",
                "Failed to check if session is switching from Dex to Device: ${e.message}"
            )
            switching = false
        }
        // Taken before any prompt, so time the user spends on the dialog counts toward the
        // 10-second window checked in launchAfterTerminate.
        val launchStartTime = System.currentTimeMillis()

        // When switching, the old session is always terminated and a further 1 s pause follows;
        // otherwise the old session is ended only when its key differs from this file's key.
        val runTerminateAndLaunch = Runnable {
            if (switching) {
                terminateExistingSession(service)
                Log.d(LOG_TAG, "Session is switching between Device screen and DeX screen")
                Thread.sleep(1000)
            } else {
                terminateIfUnshared(service)
            } 
            launchAfterTerminate(launchStartTime)

            doneAction?.run()
        }

        val runDoneAction = Runnable { doneAction?.run() }

        if (!needsTerminationPrompt(service, isDexModeEnabled, isSamsungDexEnabled)) {
            launchAction.run()
            doneAction?.run()
            return
        }

        // Example: not switching, and the running session already carries this key, so no prompt
        // is shown and terminateIfUnshared leaves that session running before the launch. With a
        // different key, or when switching, the user must confirm first.
        if (!service.hasSessionWithKey(sessionSharingKey) || switching) {
            Log.d(LOG_TAG, "Prompt confirm terminating session dialog to user")
            val dialog = ConfirmTerminateSessionDialog(
                context,
                runTerminateAndLaunch,
                runDoneAction
            )
            showDialog(dialog)
        } else {
            runTerminateAndLaunch.run()
        }
    }

    /**
     * Open so that a subclass can supply a HubStore other than the standard binder conversion.
     */
    open fun toServiceInterface(binder: IBinder): HubStore? {
        return HubStore.Stub.asInterface(binder)
    }

    /**
     * Matches the property name case-insensitively and returns the value of the first match; an
     * empty string is returned when the ICA file has no such property.
     */
    fun getSessionSharingKey(icaFile: String): String {
        val propts: Properties = ICAProfile.parseProperties(icaFile)
        val names: Enumeration<*> = propts.propertyNames()
        while (names.hasMoreElements()) {
            val property = names.nextElement()
            if ("SessionSharingKey".equals(property.toString(), true)) {
                val key = propts.getProperty(property.toString())
                Log.d(LOG_TAG, "Ica file session sharing key: $key")
                return key
            }
        }
        return ""
    }

    open fun showDialog(dialog: ConfirmTerminateSessionDialog) {
        dialog.show()
    }

    fun terminateIfUnshared(service: HubStore) {
        try {
            if (!service.hasSessionWithKey(sessionSharingKey)) {
                terminateExistingSession(service)
            }
        } catch (e: DeadObjectException) {
            Log.d(LOG_TAG, "The wfica process is dead, no need to terminate the session")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to check session sharing before terminating existing session: ${e.message}")
        }
    }

    fun launchAfterTerminate(launchStartTime: Long) {
        // Example: 12000 ms after launchStartTime (the dialog was left open), 12000 < 10000 fails
        // and restartAction runs. When restartAction is null, launchAction runs in every case.
        if ((!isWithinTimeout(launchStartTime) || switching) && restartAction != null) {
            Log.d(LOG_TAG, "Restart launch action")
            restartAction!!.run()
        } else {
            Log.d(LOG_TAG, "Continue launch action")
            launchAction.run()
        }
    }

    private fun needsTerminationPrompt(
        service: HubStore,
        isDexModeEnabled: Boolean,
        isSamsungDexEnabled: Boolean
    ): Boolean {
        val isFloatingWindowSession = service.isFloatingWindowSession()

        // With no desktop mode, no desktop display and no floating window, the launch goes ahead
        // without a prompt.
        if (!isDexModeEnabled && !isSamsungDexEnabled && !isFloatingWindowSession) {
            return false
        }

        // Launches from the shortcut activity proceed without a prompt
        if (service.isShortcutSession() && context::class.java.name == "com.pelvaro.client.Receiver.ui.activities.ShortcutAppsLaunchActivity")
            return false

        // An activity in picture-in-picture mode also skips the prompt.
        if (context is Activity && (context as Activity).isInPictureInPictureMode) {
            return false
        }

        if (isFloatingWindowSession) {
            Log.d(LOG_TAG, "Session exists in floating window mode")
        }
        return true
    }

    private fun isWithinTimeout(startTime: Long): Boolean {
        val timeoutMs : Int = 10000
        return System.currentTimeMillis() - startTime < timeoutMs
    }

    fun terminateExistingSession(service: HubStore) {
        try {
            Log.d(LOG_TAG, "Terminate existing session")
            service.terminateSession()
      
        } catch (e: Exception) {
            // no-op
        }

        // A failed terminate call is ignored; the polling below still waits for the process to go
        // away.
        var retry = 0
        val maxRetry = 30
        // Checks the wfica process every 100 ms, sleeping at most 30 times (about 3 s), and then
        // continues whether or not the process exited; the log line below records which.
        while (ClientUtil.isWficaRunning(context) && retry++ < maxRetry) {
            Thread.sleep(100)
        }
        Log.d(LOG_TAG, "Existing session was terminated successfully: ${!ClientUtil.isWficaRunning(context)}")
    }

    companion object {
        private const val LOG_TAG = "SessionManagerServiceClient"

        /**
         * The result is whatever bindService reports; false means the service could not be bound.
         */
        fun bindClient(context: Context, client: SessionManagerServiceClient): Boolean {
            Log.d(LOG_TAG, "Bind SessionManagerService")
            if (client.bindService(context))
                return true

            Log.d(LOG_TAG, "No SessionManagerService exist")
            return false
        }

        @JvmStatic
        fun launchSession(
            context: Context,
            icaFile: String,
            forceLaunch: Boolean,
            launchAction: Runnable,
            restartAction: Runnable?,
            doneAction: Runnable?
        ): Boolean {
            // Same as launchSessionWithFlag, with doneAction run when no wfica process exists.
            return launchSessionWithFlag(context, icaFile, forceLaunch, launchAction, restartAction, doneAction, true)
        }

        @JvmStatic
        fun launchSessionWithFlag(
            context: Context,
            icaFile: String,
            forceLaunch: Boolean,
            launchAction: Runnable,
            restartAction: Runnable?,
            doneAction: Runnable?,
            runDoneIfNoWfica: Boolean
        ): Boolean {
            Log.d(LOG_TAG, "Check if there is terminatable session")
            // No wfica process means there is nothing to terminate. doneAction runs only if
            // runDoneIfNoWfica is set, and false tells the caller that nothing was bound.
            if (!ClientUtil.isWficaRunning(context)) {
                Log.d(LOG_TAG, "Wfica process not exist")
                if (runDoneIfNoWfica) doneAction?.run()
                return false
            }

            Log.d(LOG_TAG, "Wfica process exist")
            return bindClient(
                context,
                SessionManagerServiceClient(context, icaFile, forceLaunch, launchAction, restartAction, doneAction)
            )
        }
    }
}
