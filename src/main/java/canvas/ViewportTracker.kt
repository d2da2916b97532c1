package canvas

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess

/**
 * The extended screen's viewport; each change (ScaleUtils.refreshViewport included) has the frame
 * source send a new frame.
 */
class ViewportTracker(private val frameSource: FrameSource) : ViewportAccess {
    private var viewportInfo: ViewportInfo? = null

    override fun getViewportInfo(): ViewportInfo? = viewportInfo

    override fun setViewportInfo(viewportInfo: ViewportInfo?) {
        this.viewportInfo = viewportInfo
        frameSource.invalidate()
    }
}
