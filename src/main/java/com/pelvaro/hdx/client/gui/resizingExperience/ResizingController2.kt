/*
 * Stores resizing state in fields: an enabled flag reported by isActive, the current ResizingType,
 * and an expected Size exposed through the listener accessors. setResizingType records the type,
 * clears the size and calls resetResizing, whose default chain through applyFlag sets the type
 * back to None.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import app.geometry.Size

open class ResizingController2 : ResizingController {
    private var surfaceReady: Boolean = false
    private var type: ResizingType = ResizingType.None
    private var expectedSize: Size = Size()

    override fun isActive(): Boolean = surfaceReady

    override fun setResizeEnabled(flag: Boolean) {
        surfaceReady = flag
    }

    override fun getResizingType(): ResizingType = type

    override fun isResizing(): Boolean = getResizingType() != ResizingType.None

    override fun getListener(): Size = expectedSize

    override fun setListener(listener: Size) {
        expectedSize = listener
    }

    override fun setResizingType(resizingType: ResizingType) {
        changeResizingType(resizingType)
        setListener(Size())
        resetResizing()
    }

    override fun canResize(width: Int, height: Int): Boolean {
        // Integer halving lets sizes in the same pair match: 1001 against 1000 both give 500,
        // while 1002 against 1001 give 501 and 500.
        return width / 2 == getListener().width / 2 && height / 2 == getListener().height / 2
    }

    override fun applyFlag(resizingSurfaceKey: String, flag: Boolean) {
        changeResizingType(ResizingType.None)
    }

    open fun resetResizing() {
        applyFlag("None", true)
    }

    open fun changeResizingType(value: ResizingType) {
        type = value
    }
}
