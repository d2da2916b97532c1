/*
 * Declares the Android-side pointer and key callbacks, which take display coordinates as floats,
 * and two ways to layer behaviour over an implementation. PassThroughIAndroidHidDispatcher
 * forwards every call unchanged to a wrapped dispatcher, so a subclass overrides only the calls it
 * alters and inherits the rest. Impl.wrapWithLogging decorates a dispatcher by logging each call
 * with all its arguments, then forwarding it and passing back any boolean result. With a null
 * logger it returns the dispatcher unchanged. Both decorators hold the wrapped instance and add no
 * state of their own.
 */
package com.pelvaro.client.io.hid;

import com.pelvaro.client.LogHelper;

public interface IAndroidHidDispatcher
{
   /**
    * AndroidHidDispatcher implements this by converting x and y from display to session
    * coordinates, queuing the event and returning true.
    */
   boolean mouseDown(long eventTime, int modifiers, float x, float y, int buttonNumber);

   boolean mouseUp(long eventTime, int modifiers, float x, float y, int buttonNumber);

   boolean mouseMoved(long eventTime, float x, float y);

   /**
    * AndroidHidDispatcher ignores a distanceY of 0 and converts any other value to a session
    * length.
    */
   void mouseWheelMoved(long eventTime, float x, float y, float distanceY);

   /**
    * In AndroidHidDispatcher only the sign of distance reaches the session, and zero is ignored.
    */
   void trackballMoved(long eventTime, float x, float y, float distance);

   void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation);

   void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation);

   void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation);

   /**
    * Declares no abstract methods of its own. Being abstract, it has to be subclassed, and a
    * subclass may override any subset of the calls.
    */
   abstract class PassThroughIAndroidHidDispatcher implements IAndroidHidDispatcher
   {
      /**
       * Receives every call a subclass does not override. It is not checked for null, so a null
       * argument fails on the first forwarded call.
       */
      private final IAndroidHidDispatcher m_underlyingHid;

      protected PassThroughIAndroidHidDispatcher(IAndroidHidDispatcher hid)
      {
         m_underlyingHid = hid;
      }

      @Override
      public boolean mouseDown(long eventTime, int modifiers, float x, float y, int buttonNumber)
      {
         return m_underlyingHid.mouseDown(eventTime, modifiers, x, y, buttonNumber);
      }

      @Override
      public boolean mouseUp(long eventTime, int modifiers, float x, float y, int buttonNumber)
      {
         return m_underlyingHid.mouseUp(eventTime, modifiers, x, y, buttonNumber);
      }

      @Override
      public boolean mouseMoved(long eventTime, float x, float y)
      {
         return m_underlyingHid.mouseMoved(eventTime, x, y);
      }

      @Override
      public void mouseWheelMoved(long eventTime, float x, float y, float distanceY)
      {
         m_underlyingHid.mouseWheelMoved(eventTime, x, y, distanceY);
      }

      @Override
      public void trackballMoved(long eventTime, float x, float y, float distance)
      {
         m_underlyingHid.trackballMoved(eventTime, x, y, distance);
      }

      @Override
      public void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation)
      {
         m_underlyingHid.keyPress(eventTime, modifiers, unicodeChar, keyLocation);
      }

      @Override
      public void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
      {
         m_underlyingHid.keyDown(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
      }

      @Override
      public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
      {
         m_underlyingHid.keyUp(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
      }
   }

   class Impl
   {
      /**
       * The returned object implements only IAndroidHidDispatcher, so it cannot stand in for a
       * HIDDispatcher even when the wrapped object is both. That needs
       * HIDDispatcher.Impl.wrapWithLogging separately.
       */
      public static IAndroidHidDispatcher wrapWithLogging(final IAndroidHidDispatcher androidHidDispatcher, final LogHelper.ILogger logger)
      {
         if (logger != null)
         {
            return new IAndroidHidDispatcher()
            {
               @Override
               public boolean mouseDown(long eventTime, int modifiers, float x, float y, int buttonNumber)
               {
                  // Logging comes before delegation, so the entry is written even if the wrapped
                  // call throws, and the boolean result is returned unchanged.
                  logger.log("mouseDown(" + eventTime + ", " + modifiers + ", " + x + ", " + y + ", " + buttonNumber + ")");
                  return androidHidDispatcher.mouseDown(eventTime, modifiers, x, y, buttonNumber);
               }

               @Override
               public boolean mouseUp(long eventTime, int modifiers, float x, float y, int buttonNumber)
               {
                  logger.log("mouseUp(" + eventTime + ", " + modifiers + ", " + x + ", " + y + ", " + buttonNumber + ")");
                  return androidHidDispatcher.mouseUp(eventTime, modifiers, x, y, buttonNumber);
               }

               @Override
               public boolean mouseMoved(long eventTime, float x, float y)
               {
                  logger.log("mouseMoved(" + eventTime + ", " + x + ", " + y + ")");
                  return androidHidDispatcher.mouseMoved(eventTime, x, y);
               }

               @Override
               public void mouseWheelMoved(long eventTime, float x, float y, float distance)
               {
                  // The parameter is named distance here but carries the same distanceY value.
                  logger.log("mouseWheelMoved(" + eventTime + ", " + x + ", " + y + ", " + distance + ")");
                  androidHidDispatcher.mouseWheelMoved(eventTime, x, y, distance);
               }

               @Override
               public void trackballMoved(long eventTime, float x, float y, float distance)
               {
                  logger.log("trackballMoved(" + eventTime + ", " + x + ", " + y + ", " + distance + ")");
                  androidHidDispatcher.trackballMoved(eventTime, x, y, distance);
               }

               @Override
               public void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation)
               {
                  logger.log("keyPress(" + eventTime + ", " + modifiers + ", " + unicodeChar + ", " + keyLocation + ")");
                  androidHidDispatcher.keyPress(eventTime, modifiers, unicodeChar, keyLocation);
               }

               @Override
               public void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
               {
                  logger.log("keyDown(" + eventTime + ", " + keyCode + ", " + modifiers + ", " + unicodeChar + ", " + keyLocation + ")");
                  androidHidDispatcher.keyDown(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
               }

               @Override
               public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
               {
                  logger.log("keyUp(" + eventTime + ", " + keyCode + ", " + modifiers + ", " + unicodeChar + ", " + keyLocation + ")");
                  androidHidDispatcher.keyUp(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
               }
            };
         }
         else
         {
            return androidHidDispatcher;
         }
      }
   }

}
