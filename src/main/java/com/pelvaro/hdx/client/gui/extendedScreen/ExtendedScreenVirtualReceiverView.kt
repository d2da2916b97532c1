/*
 * Acts as the virtual extended screen for a session. It owns a frame source and viewport tracker,
 * takes its input listener from the session connector, and at construction attaches a
 * layout-specific renderer to the connector's viewport handler. Lifecycle calls from the canvas
 * side (redraw, resize start, resize message, destroy) are forwarded to ExtendedScreenService
 * static functions.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2
import app.session.input.InputEventListener

class ExtendedScreenVirtualReceiverView(
   private val sessionUIConnector: SessionUiConnector2
) : canvas.ExtendedScreen
   {
   private val frameSource = canvas.FrameSource()
   private val viewport = canvas.ViewportTracker(frameSource)
   private val hidDispatcher: InputEventListener.ForwardingInputListener =  this.sessionUIConnector.createInputListener()
   // The layout mode is read once here; later mode changes do not replace the renderer.
   private val renderer: ExtendedScreenVirtualRendererFactory.BaseRenderer =
      ExtendedScreenVirtualRendererFactory.createRenderer(com.pelvaro.util.DisplayScreenHelper.getLayoutMode())

   init {
      com.pelvaro.util.LogFacade.logInfo("ExtendedScreenVirtualReceiverView", "init")
      renderer.attach(sessionUIConnector.viewportHandler)
   }

   override fun getScaleFactor(): Int
   {
      // Returns ExtendedScreenService.windowId, or 100 when it is null.
      return ExtendedScreenService.windowId ?: 100
   }

   override fun getSessionRenderer(): InputEventListener.ForwardingInputListener
   { return this.hidDispatcher }

   fun getViewport(): canvas.ViewportTracker
   { return this.viewport }

   // The bitmap is produced by renderFrame from this view's own frame source and viewport tracker.
   fun captureBitmap(): android.graphics.Bitmap?
   { return this.sessionUIConnector.viewportHandler.getBitmapSync { renderFrame(this) } }

   override fun redraw()
   {
      com.pelvaro.util.LogFacade.logVerbose("ExtendedScreenVirtualReceiverView", "refreshViewport")
      scaling.ScaleUtils.refreshViewport(this.viewport)
   }

   override fun onResizeStarted()
   {
      ExtendedScreenService.invalidate()
   }

   override fun destroy(flag: Boolean)
   {
      // Detaches the renderer from the viewport handler before the service exit call.
      this.renderer.detach()
      ExtendedScreenService.exitWithCallback(flag)
   }

   override fun onResizeMessage(serfaceKey: String)
   {
      ExtendedScreenService.detach()
   }

   companion object {
      private fun renderFrame(fView: ExtendedScreenVirtualReceiverView): android.graphics.Bitmap?
      {
         return fView.frameSource.bitmapReader.renderBitmap(fView.sessionUIConnector.viewportHandler, fView.getViewport())
      }
   }
}
