package lock

import com.pelvaro.hdx.client.util.LockState

/**
 * Guard of the locked session (the Workspace Hub session of the wfica process, see LockState):
 * while it is locked, closing, logging off or disconnecting the session is refused with an
 * exception.
 */
class LockManager {
    companion object {
        fun shouldThrow(): Boolean = LockState.isLocked()

        fun throwError(): Nothing = throw IllegalStateException("The session is locked")
    }
}
