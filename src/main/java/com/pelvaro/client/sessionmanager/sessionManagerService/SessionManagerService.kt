/*
 * Bound service whose binder lets other components query the current session and request its
 * termination. Queries read shared state from the session gate, the TWI window manager or the
 * session manager client. terminateSession schedules a process exit, then runs registered
 * termination handlers on the calling thread.
 */
package com.pelvaro.client.sessionmanager.sessionManagerService

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.hdx.client.gui.TerminationList
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.util.LogFacade
import session.GuiSessionGate
import ipc.HubStore
import app.session.SessionManagerClient
import kotlin.system.exitProcess

class SessionManagerService : Service() {
    val tag = "SessionManagerService"

    /**
     * One binder per service instance, returned to every bind.
     */
    private val binder: IBinder = SessionBinder()

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    inner class SessionBinder : HubStore.Stub() {
        override fun terminateSession() {
            LogFacade.logger.logInfo(tag, "Terminate session")
            // The process exits one second after the request.
            Handler(Looper.getMainLooper()).postDelayed({
                exitProcess()
            }, 1000)
            // The exit is queued before awaitCode is called, so it stays scheduled however long
            // awaitCode takes on the calling thread.
            if (TerminationList.getHandlerCount() > 0) {
                LogFacade.logger.logInfo(tag, "Call terminatables")
                TerminationList.getInstance().awaitCode()
            }
        }

        override fun hasSessionWithKey(sessionKey: String?): Boolean {
            // Returns false without calling getInstance when the client has not been created.
            if (!SessionManagerClient.isInstantiated()) {
                return false
            }
            return SessionManagerClient.getInstance().hasSessionWithKey(sessionKey)
        }

        override fun isSessionSharingAppMultiWindowActive(): Boolean {
            return TwiWindowManager.isSessionSharingAppMultiWindowActive()
        }

        override fun isSessionActive(): Boolean {
            return GuiSessionGate.isActive()
        }

        override fun isSessionVisible(): Boolean {
            // Visible and focused both also require an active session, so a visible but inactive
            // gate reports false.
            return GuiSessionGate.isVisible() && isSessionActive()
        }

        override fun isSessionFocused(): Boolean {
            return GuiSessionGate.isFocused() && isSessionActive()
        }

        override fun isDexSession(): Boolean = TwiWindowManager.getIsDexModeEnabled()

        override fun isFloatingWindowSession(): Boolean = GuiSessionGate.isFloatingWindowLaunched()

        // Shortcuts open the store screen, which launches as any other launch does.
        override fun isShortcutSession(): Boolean = false

        private fun exitProcess() {
            LogFacade.logger.logVerbose(tag, "Terminate session if required")
            SessionUiController.disconnectSessions()
            LogFacade.logger.logVerbose(tag, "Exit process")
            // With an Int argument this resolves to kotlin.system.exitProcess, not to the
            // no-argument private method of the same name. disconnectSessions has already run
            // before it.
            exitProcess(0)
        }
    }
}
