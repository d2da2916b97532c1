package canvas

import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenServiceClient
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer
import unnamed.ExtendedScreenFrameSource

/**
 * The session canvas of the extended screen process: it has no session engine, so its views draw
 * the frames the host service sends to the client instead of a local frame buffer. The host draws
 * the cursor into those frames, so cursor changes are not tracked here.
 */
class ExtendedBitmapReaderHost(client: ExtendedScreenServiceClient) :
    ViewportRenderer(SessionUi.CursorListener { }) {
    private val frameSource = ExtendedScreenFrameSource(client)

    override fun getIcaBitmapReader(): IcaBitmapReader = frameSource
}
