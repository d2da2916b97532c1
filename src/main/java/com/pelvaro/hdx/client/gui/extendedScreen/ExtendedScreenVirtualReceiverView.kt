package com.pelvaro.hdx.client.gui.extendedScreen

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import app.session.input.InputEventListener

/**
 * Virtual surface that renders the session canvas into the extended screen and routes its input
 * back through the session connector.
 */
class ExtendedScreenVirtualReceiverView(
   private val sessionUIConnector: SessionUiConnector2
) : canvas.VirtualSurface
   {
   private val frameSource = canvas.FrameSource()
   private val viewport = canvas.ViewportTracker(frameSource)
   private val hidDispatcher: InputEventListener.ForwardingInputListener =  this.sessionUIConnector.createExtendedScreenHidDispatcher()
   // Uses the same layout mode that selects the matching HID dispatcher, so drawing and input
   // shifts stay aligned.
   private val renderer: ExtendedScreenVirtualRendererFactory.BaseRenderer =
      ExtendedScreenVirtualRendererFactory.createRenderer(com.pelvaro.util.DisplayScreenHelper.getLayoutMode())

   init {
      com.pelvaro.util.LogFacade.logInfo("ExtendedScreenVirtualReceiverView", "init")
      renderer.attach(SessionUiController.getInstance().canvas)
   }

   override fun getScaleFactor(): Int
   {
      // Falls back to 100 when the service has no scale factor yet.
      return ExtendedScreenService.getScaleFactor() ?: 100
   }

   override fun getHidDispatcher(): InputEventListener.ForwardingInputListener
   { return this.hidDispatcher }

   override fun getViewport(): canvas.ViewportTracker
   { return this.viewport }

   // Rendering runs while holding the canvas lock so the frame is not read mid-update.
   fun captureBitmap(): android.graphics.Bitmap?
   { return this.sessionUIConnector.canvas.runLocked { renderFrame(this) } }

   override fun refreshViewport()
   {
      com.pelvaro.util.LogFacade.logVerbose("ExtendedScreenVirtualReceiverView", "refreshViewport")
      scaling.ScaleUtils.refreshViewport(this.viewport)
   }

   override fun hide()
   {
      ExtendedScreenService.hide()
   }

   override fun finish(flag: Boolean)
   {
      // Detaches the renderer before finishing so the canvas stops calling into the service.
      this.renderer.detach()
      ExtendedScreenService.finish(flag)
   }

   override fun onSurfaceChanged(serfaceKey: String)
   {
      ExtendedScreenService.refreshSurface()
   }

   companion object {
      private fun renderFrame(fView: ExtendedScreenVirtualReceiverView): android.graphics.Bitmap?
      {
         return fView.frameSource.bitmapReader.renderBitmap(fView.sessionUIConnector.canvas, fView.getViewport())
      }
   }
}
