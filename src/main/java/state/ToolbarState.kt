package state

import settings.PositionStore

/**
 * Layout state of the toolbar dialog, kept in the saved toolbar place: compact is the single-column
 * layout, and a toolbar left on the left side aligns to the start edge.
 */
class ToolbarState(private val store: PositionStore = PositionStore()) {
    fun isCompact(): Boolean = store.isSingleColumn()

    fun setCompact(compact: Boolean) = store.setSingleColumn(compact)

    fun isStartAligned(): Boolean = store.isOnLeftSide()
}
