package launch

import app.resources.ResourceIds

/**
 * The launch of the current session: the text its progress dialog shows, whether that progress is
 * up, and whether the first frame has been drawn.
 */
class LaunchController private constructor() {

    fun setForegroundText(resId: Int) {
        progressMessageId = resId
    }

    fun reportStage(stageResId: Int) {
        progressMessageId = stageResId
    }

    /** A launch is active while its progress is up and no frame has been drawn yet. */
    fun isActive(): Boolean = progressShown && !launchState.isFrameStarted

    fun resumeLaunch() {
        progressShown = true
    }

    class LaunchState {
        @Volatile
        var isFrameStarted = false
            private set

        fun onFrameStarted() {
            isFrameStarted = true
        }
    }

    companion object {
        @JvmField
        val INSTANCE = LaunchController()

        @JvmField
        val instance = INSTANCE

        @JvmField
        val launchState = LaunchState()

        @Volatile
        var progressMessageId: Int = ResourceIds.cxmEstablishing
            private set

        @Volatile
        private var progressShown = false

        @Volatile
        var frameWidth = 0
            private set

        @Volatile
        var frameHeight = 0
            private set

        fun setProgressShown(shown: Boolean) {
            progressShown = shown
        }

        @JvmStatic
        fun updateFrameSize(width: Int, height: Int) {
            frameWidth = width
            frameHeight = height
        }
    }
}
