package preferences

import settings.PositionStore

/**
 * Read view of the saved toolbar place; mirrored means the notch was left on the left side.
 */
class BitmapInfo(private val store: PositionStore = PositionStore()) {
    fun x(): Int = store.getX()

    fun y(): Int = store.getY()

    fun percent(): Float = store.getXPercent()

    fun isMirrored(): Boolean = store.isOnLeftSide()

    fun isSingleColumn(): Boolean = store.isSingleColumn()
}
