/*
 * Defines the sink for decoded mouse and keyboard events, along with key-location codes and a
 * shared filter that ignores everything. NullInputDriverFilter has an empty body for each of the
 * seven methods, so routing events to it discards them. AndroidHidDispatcher uses it as the target
 * when dispatching is stopped or the chain is unlinked.
 */
package com.pelvaro.client.io.hid;

/**
 * This interface wraps up the mouse and keyboard actions received on the client subsystem.
 */
public interface InputDriverFilter
{
   /**
    * Interface fields are implicitly public, static and final, so these codes cannot be
    * reassigned.
    */
   public static int KEY_LOCATION_UNKNOWN = -1;
   public static int KEY_LOCATION_RIGHT = 2;
   public static int KEY_LOCATION_NUMPAD = 3;
   public static int KEY_LOCATION_IME = 100;

   public static final InputDriverFilter NullInputDriverFilter = new InputDriverFilter()
   {
      @Override
      public void mouseButtonPressed(long when, int buttonNo, int modifiers, int clickCount, int x, int y, boolean isPopupTrigger)
      {

      }

      @Override
      public void mouseButtonReleased(long when, int buttonNo, int modifiers, int clickCount, int x, int y, boolean isPopupTrigger)
      {

      }

      @Override
      public void mouseMotionMoved(long when, int buttonNo, int modifiers, int x, int y, boolean isPopupTrigger)
      {

      }

      @Override
      public void mouseWheelMoved(long when, int x, int y, int amount)
      {

      }

      @Override
      public void keyboardPressed(long when, int modifiers, int keyCode, char keyChar, int keyLocation)
      {

      }

      @Override
      public void keyboardTyped(long when, int modifiers, char keyChar, int keyLocation)
      {

      }

      @Override
      public void keyboardReleased(long when, int modifiers, int keyCode, char keyChar, int keyLocation)
      {

      }
   };

   /**
    * Filters passed to AndroidHidDispatcher.addInputDriverFilter receive x and y already scaled to
    * 0..65535, not pixels.
    */
   void mouseButtonPressed(long when, int buttonNo, int modifiers, int clickCount, int x, int y, boolean isPopupTrigger);

   void mouseButtonReleased(long when, int buttonNo, int modifiers, int clickCount, int x, int y, boolean isPopupTrigger);

   void mouseMotionMoved(long when, int buttonNo, int modifiers, int x, int y, boolean isPopupTrigger);

   /**
    * Through AndroidHidDispatcher, amount is ±60 for trackball moves and a session length for
    * wheel scrolls.
    */
   void mouseWheelMoved(long when, int x, int y, int amount);

   void keyboardPressed(long when, int modifiers, int keyCode, char keyChar, int keyLocation);

   void keyboardTyped(long when, int modifiers, char keyChar, int keyLocation);

   void keyboardReleased(long when, int modifiers, int keyCode, char keyChar, int keyLocation);
}
