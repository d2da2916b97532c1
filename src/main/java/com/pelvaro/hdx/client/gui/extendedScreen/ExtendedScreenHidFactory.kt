/*
 * Wraps an input listener so pointer events are shifted into the extended screen's coordinates
 * before they are forwarded; it also builds a no-op stub and a pass-through wrapper.
 * createHidDispatcher picks the shift from a layout type: 2 subtracts the screen rect's right edge
 * from x, 3 adds its top edge to y, and any other value adds its left edge to x. Each shift reads
 * scaling.ScaleUtils.getScreenRect() when the event arrives, so a changed rect applies from the
 * next event, and a null rect throws. Only wheel, down, move and up are shifted; other events are
 * left to the base ForwardingInputListener.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import android.graphics.Rect
import app.session.input.InputEventListener
import com.pelvaro.hdx.client.util.IntValue

internal class ExtendedScreenHidFactory { companion object {

   /**
    * Returns a fresh stub that ignores every event and answers false to each Boolean query.
    */
   fun createNoOpListener(): ExtendedScreenHidDispatcher.ExtendedScreenHidDispatcherStub
   { return NoOpHidListener() }

   private fun createTopOffsetDispatcher(
      androidHidDispatcher: InputEventListener
   ): InputEventListener.ForwardingInputListener
   { return TopOffsetHidDispatcher(androidHidDispatcher) }

   private fun createOffsetDispatcher(
      androidHidDispatcher: InputEventListener,
      offset: IntValue
   ): InputEventListener.ForwardingInputListener
   { return OffsetHidDispatcher(androidHidDispatcher, offset) }

   /**
    * Shifts x left by the screen rect's right edge: with right = 1920, an event at x = 2000 is
    * forwarded at x = 80.
    */
   private fun createRightAlignedDispatcher(
         androidHidDispatcher: InputEventListener
      ): InputEventListener.ForwardingInputListener
   {
      return createOffsetDispatcher(
         androidHidDispatcher,
         IntValue {
            // The lambda runs on each read of asInt, so the rect is fetched for every event rather
            // than once here; a null rect throws NullPointerException.
            val rect: Rect =
               scaling.ScaleUtils.getScreenRect()!!
            -rect.right
         })
   }

   /**
    * Shifts x right by the screen rect's left edge: with left = 1080, an event at x = 100 is
    * forwarded at x = 1180.
    */
   private fun createLeftAlignedDispatcher(
      androidHidDispatcher: InputEventListener
   ): InputEventListener.ForwardingInputListener
   {
      return createOffsetDispatcher(
         androidHidDispatcher,
         IntValue {
            val rect: Rect =
               scaling.ScaleUtils.getScreenRect()!!
            rect.left
         })
   }

   /**
    * Wraps the delegate so every overridden event passes through unchanged; createHidDispatcher
    * never returns this kind.
    */
   fun createForwardingDispatcher(
      androidHidDispatcher: InputEventListener
   ): InputEventListener.ForwardingInputListener
   { return ForwardingHidDispatcher(androidHidDispatcher) }

   // Picks the coordinate translation that matches the extended screen layout
   fun createHidDispatcher(layoutType: Int, androidHidDispatcher: InputEventListener): InputEventListener.ForwardingInputListener
   {
      com.pelvaro.util.LogFacade.logVerbose(
         "ExtendedScreenHidDispatcherFactory",
         "createHidDispatcher: layoutType = $layoutType")
      // Only 2 and 3 are special-cased; any other value, including unknown ones, gets the
      // left-edge shift.
      return when (layoutType) {
         2
         -> createRightAlignedDispatcher(androidHidDispatcher)
         3
         -> createTopOffsetDispatcher(androidHidDispatcher)
         else
         -> createLeftAlignedDispatcher(androidHidDispatcher)
      }
   }

   /**
    * Every method discards its arguments, and the three Boolean methods always return false.
    */
   private class NoOpHidListener: ExtendedScreenHidDispatcher.ExtendedScreenHidDispatcherStub() {
      override fun dispatchTouch(p0: Long, p1: Int, p2: Int, p3: Int, p4: Int, p5: Int) {}

      override fun dispatchMotion(p0: Long, p1: Float, p2: Float, p3: Float) {}

      override fun dispatchTouchPoint(p0: Long, p1: Int, p2: Float, p3: Float, p4: Int): Boolean
      { return false }

      override fun dispatchKey(p0: Long, p1: Int, p2: Int, p3: Int, p4: Int, p5: Int) {}

      override fun dispatchMouseButton(p0: Long, p1: Int, p2: Int, p3: Int) {}

      override fun isInside(p0: Long, p1: Float, p2: Float): Boolean { return false }

      override fun dispatchHover(p0: Long, p1: Int, p2: Float, p3: Float, p4: Int): Boolean
      { return false }

      override fun onWindowFocusChanged(p0: Boolean) {}

      override fun dispatchScroll(p0: Long, p1: Float, p2: Float, p3: Float) {} }


   /**
    * Adds the screen rect's top edge to y and leaves x untouched: with top = 600, y = 50 is
    * forwarded as 650.
    */
   private class TopOffsetHidDispatcher: InputEventListener.ForwardingInputListener {
      constructor(delegate: InputEventListener): super(delegate)

      override fun mouseWheel(time: Long, x: Float, y: Float, z: Float)
      {
         // Wheel events with no z movement are dropped and never reach the delegate.
         if (z == 0f) { return }
         super.mouseWheel(time, x, y + scaling.ScaleUtils.getScreenRect()!!.top, z)
      }

      override fun mouseDown2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return super.mouseDown2(time, a, x, y + scaling.ScaleUtils.getScreenRect()!!.top, b) }

      override fun mouseMove(time: Long, x: Float, y: Float): Boolean
      { return super.mouseMove(time, x, y + scaling.ScaleUtils.getScreenRect()!!.top) }

      override fun mouseUp2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return super.mouseUp2(time, a, x, y + scaling.ScaleUtils.getScreenRect()!!.top, b) } }


   /**
    * Adds a supplied integer to x on pointer events; the supplier decides the sign and is read on
    * every event.
    */
   private class OffsetHidDispatcher: InputEventListener.ForwardingInputListener {
      private val offset: IntValue
      constructor(delegate: InputEventListener, offset: IntValue): super(delegate)
      { this.offset = offset }

      override fun mouseWheel(time: Long, x: Float, y: Float, z: Float)
      {
         if (z == 0f) { return }
         // The right-aligned factory supplies a negative value here, so the same addition moves x
         // left for that layout.
         super.mouseWheel(time, x + this.offset.asInt, y, z)
      }

      override fun mouseDown2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return super.mouseDown2(time, a, x + this.offset.asInt, y, b) }

      override fun mouseMove(time: Long, x: Float, y: Float): Boolean
      { return super.mouseMove(time, x + this.offset.asInt, y) }

      override fun mouseUp2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return super.mouseUp2(time, a, x + this.offset.asInt, y, b) } }


   /**
    * Keeps its own reference to the delegate and calls it directly for each overridden method,
    * including keys, trackball and focus, without changing any argument.
    */
   private class ForwardingHidDispatcher: InputEventListener.ForwardingInputListener
      {
      private val hidDelegate: InputEventListener
      constructor(hidDelegate: InputEventListener): super(hidDelegate)
      { this.hidDelegate = hidDelegate }

      override fun keyUp2(time: Long, a: Int, b: Int, c: Int, d: Int, e: Int)
      { this.hidDelegate.keyUp2(time, a, b, c, d, e) }

      override fun mouseWheel(time: Long, x: Float, y: Float, z: Float)
      { this.hidDelegate.mouseWheel(time, x, y, z) }

      override fun mouseDown2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return this.hidDelegate.mouseDown2(time, a, x, y, b) }

      override fun keyDown2(time: Long, a: Int, b: Int, c: Int, d: Int, e: Int)
      { this.hidDelegate.keyDown2(time, a, b, c, d, e) }

      override fun keyPress2(time: Long, a: Int, b: Int, c: Int)
      { this.hidDelegate.keyPress2(time, a, b, c) }

      override fun mouseMove(time: Long, x: Float, y: Float): Boolean
      { return this.hidDelegate.mouseMove(time, x, y) }

      override fun mouseUp2(time: Long, a: Int, x: Float, y: Float, b: Int): Boolean
      { return this.hidDelegate.mouseUp2(time, a, x, y, b) }

      override fun onWindowFocusChanged(hasFocus: Boolean)
      { this.hidDelegate.onWindowFocusChanged(hasFocus) }

         override fun trackballMove(time: Long, x: Float, y: Float, z: Float)
      { this.hidDelegate.trackballMove(time, x, y, z) } } } }
