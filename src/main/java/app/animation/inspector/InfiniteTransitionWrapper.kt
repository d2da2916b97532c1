/*
 * Reports the wrapped object's duration, converted through AppStateManager, and keeps a value
 * holder built when constructed.
 */
package app.animation.inspector

import androidx.compose.ui.tooling.animation.g_2
import states.AnimationValueHolder

class InfiniteTransitionWrapper(val animation: g_2) : AnimationWrapper {
    private var valueHolder: AnimationValueHolder = AnimationValueHolder(animation.a().g(), animation.a().m())

    override fun getDuration(): Long {
        return AppStateManager.convertDuration(animation.a().n())
    }
}
