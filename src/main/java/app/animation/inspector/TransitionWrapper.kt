/*
 * Fixes a Start or End state name once, from a Boolean read off the wrapped object when
 * constructed, and uses it to seek the transition or report its converted duration.
 */
package app.animation.inspector

import androidx.compose.ui.tooling.animation.c_2
import states.AnimationStates

class TransitionWrapper(private val animation: c_2) : AnimationWrapper {

    private var stateName = if(animation.a().g() as Boolean) AnimationStates.Start else AnimationStates.End

    /**
     * End maps to the pair (false, true) and Start to (true, false); seekTo passes the pair as
     * current and target states.
     */
    private fun resolveStates(resolveTo: AnimationStates): Pair<Boolean, Boolean> {
        val currentState: Boolean
        val targetState: Boolean
        if (resolveTo == AnimationStates.End) {
            currentState = false
            targetState = true
        } else {
            currentState = true
            targetState = false
        }
        return Pair(currentState, targetState)
    }

    override fun getDuration(): Long {
        animation.b()?.let { transition ->
            return AppStateManager.convertDuration(transition.n())
        }
        // When the wrapped object yields no transition, the duration is reported as 0.
        return 0
    }

    fun getAnimation() = animation

    fun getStateName() = stateName

    /**
     * The state pair follows getStateName(), so every seek moves toward the state chosen when the
     * wrapper was constructed.
     */
    fun seekTo(playTimeNanos: Long) {
        animation.a().let { transition ->
            val (currentState, targetState) = resolveStates(getStateName())
            transition.z(currentState, targetState, playTimeNanos)
        }
    }


}
