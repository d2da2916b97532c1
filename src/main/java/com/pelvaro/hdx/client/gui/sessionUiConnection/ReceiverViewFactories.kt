/*
 * Builds handles that expose a receiver view, its layout, its input connection and a renderer. The
 * renderer clips a dirty rectangle to the current renderer viewport, moves it to the viewport
 * origin and scales it by the zoom factor before passing it to ViewSessionRenderer.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.graphics.Rect
import android.view.View
import android.widget.RelativeLayout
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.gui.ReceiverViewBase
import app.input2.BaseSessionConnection

class ReceiverViewFactories {

    interface ReceiverViewSource {
        val view: View
        val rendererViewport: ViewportInfo
    }

    companion object Factory {

        /**
         * The handle reads through to receiverView on every access, and each read of renderer
         * builds a new renderer object, so callers that need a single renderer should keep the one
         * they get.
         */
        fun createHandle(receiverView: ReceiverViewBase): ReceiverViewHandle = object : ReceiverViewHandle {
            override val view: ReceiverViewBase
                get() = receiverView

            override val layout: RelativeLayout
                get() = receiverView.receiverLayout

            override val inputConnection: BaseSessionConnection?
                get() = receiverView.baseReceiverInputConnection

            override val renderer: MobileSessionCanvas.SessionRenderer
                get() = createHandleForSource(receiverView)
        }

        fun createHandleForSource(receiverView: ReceiverViewSource): MobileSessionCanvas.SessionRenderer = object : ViewSessionRenderer(
            receiverView.view) {
            // Worked example: dirty (100,50,300,250) with viewport (200,0,800,600) and zoom 2
            // intersects to (200,50,300,250), is offset to (0,50,100,250) and is scaled and
            // rounded to (0,100,200,500).
            override fun render(left: Int, top: Int, right: Int, bottom: Int) {
                val viewport = receiverView.rendererViewport
                val rect = viewport.viewportRect
                val x1 = rect.left
                val x2 = rect.right
                val y1 = rect.top
                val y2 = rect.bottom
                val renderRect = Rect(left, top, right, bottom)
                // intersect also narrows renderRect in place, and a dirty area wholly outside the
                // viewport draws nothing.
                if (!renderRect.intersect(Rect(x1, y1, x2, y2))) return
                val zoom = viewport.zoomFactor
                renderRect.offset(-x1, -y1)
                super.render((renderRect.left * zoom + 0.5f).toInt(),
                    (renderRect.top * zoom + 0.5f).toInt(),
                    (renderRect.right * zoom + 0.5f).toInt(),
                    (renderRect.bottom * zoom + 0.5f).toInt())
            }
        }
    }

    interface ReceiverViewHandle {
        val view: ReceiverViewBase
        val layout: RelativeLayout
        val inputConnection: BaseSessionConnection?
        val renderer: MobileSessionCanvas.SessionRenderer
    }
}
