/*
 * Chooses a renderer for the extended screen layout using the same type numbers as the HID
 * factory: 2 right-clipped, 3 top-clipped, anything else left-clipped. Each renderer filters
 * region bounds against scaling.ScaleUtils.getScreenRect() and may translate them, then
 * BaseRenderer passes them to ExtendedScreenService.updateBounds. A render call without bounds
 * finishes resizing instead.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas

class ExtendedScreenVirtualRendererFactory {
   companion object {
      internal fun createRenderer(layoutType: Int):
              BaseRenderer
      {
         com.pelvaro.util.LogFacade.logVerbose(
            "ExtendedScreenVirtualRendererFactory",
            "createSessionRenderer: layoutType = $layoutType")
         return when (layoutType) {
            2 -> RightClippedRenderer()
            3 -> TopClippedRenderer()
            else -> LeftClippedRenderer()
         }
      }
   }

   open class BaseRenderer: MobileSessionCanvas.SessionRenderer
   {
      // Starts as an empty action, so detach before attach does nothing.
      private var detachAction = Runnable {}

      override fun render() { ExtendedScreenService.finishResizeSafely() }

      override fun render(left: Int, top: Int, right: Int, bottom: Int)
      { ExtendedScreenService.updateBounds(left, top, right, bottom) }

      // Start and stop do nothing for these renderers.
      override fun start()
      {
   }

      override fun stop()
      {
      }

      fun detach() { this.detachAction.run() }

      fun attach(icaCanvas: com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer)
      {
         // The current detach action is passed in and the returned action replaces it, so detach
         // runs whatever the last attach returned.
         this.detachAction = icaCanvas.runAndAttach(
            this.detachAction,
            mapOf<String, Any>("ExtendedScreenVirtualRenderer" to this))
      }
   }

   class RightClippedRenderer: BaseRenderer() { override fun render(
      left: Int,
      top: Int,
      right: Int,
      bottom: Int
   )
   {
      val rect =
         scaling.ScaleUtils.getScreenRect()!!
      // Bounds starting at or left of the rect's right edge are forwarded unchanged; regions
      // beginning beyond it are dropped.
      if (left <= rect.right)
      {
         super.render(
            left,
            top,
            right,
            bottom
         )
      }
   } }

   class LeftClippedRenderer: BaseRenderer() { override fun render(
      left: Int,
      top: Int,
      right: Int,
      bottom: Int
   )
   {
      val rect: android.graphics.Rect =
         scaling.ScaleUtils.getScreenRect()!!
      // Regions ending left of the rect's left edge are dropped; others are shifted by -rect.left,
      // so with left = 1080 the span 1000..1500 becomes -80..420.
      if (right < rect.left) {}
      else
      {
         val rect2 =
            scaling.ScaleUtils.getScreenRect()!!
         val left2 = left - rect2.left
         val rect4 =
            scaling.ScaleUtils.getScreenRect()!!
         val right2 = right - rect4.left
         super.render(
            left2,
            top,
            right2,
            bottom
         )
      }
   } }

   class TopClippedRenderer: BaseRenderer() { override fun render(
      left: Int,
      top: Int,
      right: Int,
      bottom: Int
   )
   {
      val rect: android.graphics.Rect =
         scaling.ScaleUtils.getScreenRect()!!
      // Regions ending above the rect's top are dropped; others are shifted by -rect.top, so with
      // top = 600 the span 500..900 becomes -100..300.
      if (bottom < rect.top) {}
      else
      {
         val rect2 =
            scaling.ScaleUtils.getScreenRect()!!
         val top2 = top - rect2.top
         val rect4 =
            scaling.ScaleUtils.getScreenRect()!!
         val bottom2 = bottom - rect4.top
         super.render(left, top2, right, bottom2)
      }
   } } }
