/*
 * Builds a value holder and an animation spec from the wrapped object when constructed, and
 * reports the spec's duration converted through AppStateManager.
 */
package app.animation.inspector

import androidx.compose.animation.core.S_2
import androidx.compose.animation.core.c_2
import androidx.compose.ui.tooling.animation.a_2
import states.AnimationValueHolder

class AnimationSpecWrapper(val animation: a_2) : AnimationWrapper {
    var valueHolder: AnimationValueHolder =
        AnimationValueHolder(animation.b().o(), animation.b().o())
        private set
    private var currentValue: Any = animation.d().value
    /**
     * Declared after valueHolder because Kotlin initializes properties in declaration order and
     * createAnimationSpec reads valueHolder's initial and target values.
     */
    private var animationSpec = createAnimationSpec()

    private fun createAnimationSpec(): S_2<Any> {
        val converter = animation.c()
        return c_2.a(converter, animation.b().n(),
            valueHolder.initial, valueHolder.target, animation.b().p())
    }

    override fun getDuration(): Long {
        return AppStateManager.convertDuration(animationSpec.d())
    }
}
