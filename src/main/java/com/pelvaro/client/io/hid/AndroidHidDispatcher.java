/*
 * Turns Android touch, trackball and key callbacks into work items on an asynchronous protocol
 * generator, which later deliver them to an input filter chain. Pointer positions are first mapped
 * from display to session pixels through the canvas viewport on the calling thread. The wrapper
 * built by addInputDriverFilter then rescales them to 0..65535 before the wrapped filter sees
 * them. Each work item delivers its event to whatever m_chainHead holds when the item runs:
 * startDispatching points it at the wrapper, while stopDispatching and unlinkChain point it at the
 * do-nothing filter. addInputDriverFilter has to run before startDispatching for events to reach a
 * filter.
 */
package com.pelvaro.client.io.hid;

import android.support.annotation.NonNull;

import com.pelvaro.client.FeatureFlag.HdxFeatureFlagManager;
import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.gui.ReceiverICACanvas;
import com.pelvaro.client.hdxcast.IHubScreen;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public class AndroidHidDispatcher implements HIDDispatcher, IAndroidHidDispatcher
{

   @NonNull
   private final IAsyncProtocolGenerator m_asyncGenerator;
   @NonNull
   private final ReceiverICACanvas m_canvas;
   /**
    * Queued work items read this field when they are processed, not when they are enqueued, so
    * events still in the queue after stopDispatching are discarded. volatile makes a swap done on
    * one thread visible to the thread that runs the work items.
    */
   private volatile InputDriverFilter m_chainHead = InputDriverFilter.NullInputDriverFilter;
   /**
    * Holds the wrapper built by the latest addInputDriverFilter call and is null until then. It
    * only takes effect once startDispatching copies it into m_chainHead.
    */
   private volatile InputDriverFilter m_activeChain;

   public AndroidHidDispatcher(@NonNull final IAsyncProtocolGenerator asyncGenerator,
                               @NonNull final ReceiverICACanvas canvas)
   {
      m_asyncGenerator = asyncGenerator;
      m_canvas = canvas;
   }

   @Override
   public void startDispatching()
   {
      // A filter added after this call stays inactive until startDispatching is called again.
      m_chainHead = m_activeChain;
   }

   @Override
   public void stopDispatching()
   {
      m_chainHead = InputDriverFilter.NullInputDriverFilter;
   }

   @Override
   public void keyDown(final long eventTime, final int keyCode, final int modifiers,
                       final int unicodeChar, final int keyLocation)
   {
      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
      {
         @Override
         public boolean processWorkItem()
         {
            // The (char) cast keeps only the low 16 bits of unicodeChar.
            m_chainHead.keyboardPressed(eventTime, 0, keyCode, (char)unicodeChar, keyLocation);
            return true;
         }
      });
   }

   @Override
   public void keyUp(final long eventTime, final int keyCode, final int modifiers,
                     final int unicodeChar, final int keyLocation)
   {
      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
      {
         @Override
         public boolean processWorkItem()
         {
            m_chainHead.keyboardReleased(eventTime, 0, keyCode, (char)unicodeChar, keyLocation);
            return true;
         }
      });
   }

   @Override
   public void keyPress(final long eventTime, final int modifiers,
                        final int unicodeChar, final int keyLocation)
   {
      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
      {
         @Override
         public boolean processWorkItem()
         {
            // Unlike keyDown and keyUp, a typed character carries the caller's modifiers and no
            // key code.
            m_chainHead.keyboardTyped(eventTime, modifiers, (char)unicodeChar, keyLocation);
            return true;
         }
      });
   }

   @Override
   public boolean mouseDown(final long eventTime, final int modifiers, float x, float y,
                            final int buttonNumber)
   {
      // Convert from Display coordinates to virtual session coordinates
      final int sessionX = m_canvas.m_viewportInfo.convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
      final int sessionY =  m_canvas.m_viewportInfo.convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);

      // The conversion above runs now, against the viewport as it is when the touch arrives, so a
      // later pan or zoom does not shift an event that is already queued.
      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
      {
         @Override
         public boolean processWorkItem()
         {
            // Each press is reported as a single click with no modifiers and no popup trigger.
            m_chainHead.mouseButtonPressed(eventTime, buttonNumber, 0, 1, sessionX, sessionY, false);
            return true;
         }
      });
      // Returns true whether or not dispatching is active, because the event is only queued here.
      return true;
   }


   @Override
   public boolean mouseUp(final long eventTime, final int modifiers, float x, float y, final int buttonNumber)
   {
      // Uses the same display-to-session mapping as mouseDown.
      final int sessionX = m_canvas.m_viewportInfo.convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
      final int sessionY =  m_canvas.m_viewportInfo.convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);

      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
         {
            @Override
            public boolean processWorkItem()
            {
               m_chainHead.mouseButtonReleased(eventTime, buttonNumber, 0, 1, sessionX, sessionY, false);
               return true;
            }
         }
      );
      return true;
   }

   @Override
   public boolean mouseMoved(final long eventTime, float x, float y)
   {
      // Convert from Display coordinates to virtual session coordinates
      final int sessionX = m_canvas.m_viewportInfo.convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
      final int sessionY = m_canvas.m_viewportInfo.convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);


      m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
         {
            @Override
            public boolean processWorkItem()
            {
               // Moves are sent with button 0 and modifiers 0, and the wrapper also passes these
               // session pixels to a connected hub.
               m_chainHead.mouseMotionMoved(eventTime, 0, 0, sessionX, sessionY, false);
               return true;
            }
         }
      );
      return true;
   }

   @Override
   public void trackballMoved(final long eventTime, float x, float y, final float distance)
   {
      // A zero distance produces no event, and below only the sign of a nonzero distance is used.
      if (distance != 0)
      {
         // Convert from Display coordinates to virtual session coordinates
         final int sessionX = m_canvas.m_viewportInfo.convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
         final int sessionY =  m_canvas.m_viewportInfo.convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);

         m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
         {
            @Override
            public boolean processWorkItem()
            {
               // Any positive distance becomes a wheel amount of -60 and any negative one becomes
               // +60, so for example 0.3 and 5.0 both yield -60.
               m_chainHead.mouseWheelMoved(eventTime, sessionX, sessionY, distance > 0 ? -60 : 60);
               return true;
            }
         });
      }
   }

   @Override
   public void mouseWheelMoved(final long eventTime, float x, float y, final float distanceY)
   {
      // Zero scrolls are dropped before any conversion or queuing.
      if (distanceY != 0)
      {
         // Convert from Display coordinates to virtual session coordinates
         final int sessionX = m_canvas.m_viewportInfo.convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
         final int sessionY =  m_canvas.m_viewportInfo.convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);

         // The display length is converted to session units and the cast truncates toward zero, so
         // 2.7 session units becomes 2 and -0.4 becomes 0.
         final int yDelta = (int)m_canvas.m_viewportInfo.convertDisplayLengthToSession(distanceY);

         m_asyncGenerator.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem()
         {
            @Override
            public boolean processWorkItem()
            {
               m_chainHead.mouseWheelMoved(eventTime, sessionX, sessionY, yDelta);
               return true;
            }
         });
      }
   }

   @Override
   public void addInputDriverFilter(final InputDriverFilter filter)
   {
      // Each call replaces the previous wrapper rather than appending to it, so only the most
      // recent filter is reached. The anonymous filter closes over the argument and the canvas.
      m_activeChain = new InputDriverFilter()
      {
         /**
          * Converts a coordinate value from the range [0,vres) to [0,64K) (WD)
          * @param location the input value
          * @param vres in horizontal or vertical units
          * @return the scaled value on the new range
          */
         private int convertLocationToWDRatio(int location, int vres)
         {
            // Non-positive sizes and locations map to 0. The last pixel vres-1 and anything beyond
            // it map to 65535. Values in between scale linearly with integer division: for vres
            // 1920, location 960 gives 960*65535/1919 = 32784.
            if (vres > 0 && location > 0)
            {
               return location >= (vres-1)
                     ? 65535
                     : (int)((location * 65535) / (vres - 1) );
            }
            else
            {
               return 0;
            }
         }


         // The session size is read again on every event, so a resize between events changes the
         // scale applied to later ones.
         @Override
         public void mouseButtonPressed(long when, int buttonNo, int modifiers, int clickCount,
                                        int x, int y, boolean isPopupTrigger)
         {
            // The X, Y arguments are given in as X,Y in the session frame buffer coordinates.
            // But we want to send all positions as positions on the range [0..64k)
            filter.mouseButtonPressed(when, buttonNo, modifiers, clickCount,
                  convertLocationToWDRatio(x, m_canvas.m_viewportInfo.getSessionSize().width()),
                  convertLocationToWDRatio(y, m_canvas.m_viewportInfo.getSessionSize().height()),
                  isPopupTrigger);
         }

         @Override
         public void mouseButtonReleased(long when, int buttonNo, int modifiers, int clickCount,
                                         int x, int y, boolean isPopupTrigger)
         {
            // The X, Y arguments are given in as X,Y in the session frame buffer coordinates.
            // But we want to send all positions as positions on the range [0..64k)
            filter.mouseButtonReleased(when, buttonNo, modifiers, clickCount,
                  convertLocationToWDRatio(x, m_canvas.m_viewportInfo.getSessionSize().width()),
                  convertLocationToWDRatio(y, m_canvas.m_viewportInfo.getSessionSize().height()),
                  isPopupTrigger);
         }

         @Override
         public void mouseMotionMoved(long when, int buttonNo, int modifiers, int x, int y, boolean isPopupTrigger)
         {
            // The X, Y arguments are given in as X,Y in the session frame buffer coordinates.
            // But we want to send all positions as positions on the range [0..64k)
            filter.mouseMotionMoved(when, buttonNo, modifiers,
                  convertLocationToWDRatio(x, m_canvas.m_viewportInfo.getSessionSize().width()),
                  convertLocationToWDRatio(y, m_canvas.m_viewportInfo.getSessionSize().height()),
                  isPopupTrigger);

            // The feature flag and the hub connection are checked on each motion event. The hub
            // gets the raw session pixels after the filter has received the scaled ones.
            if (HdxFeatureFlagManager.getInstance().IsFeatureEnabled("rfandroid_workspace_hub", true) && IHubScreen.Factory.hubConnected()) {
               // We don't normalize the x, y here since we want the values in pixels to send to the hub
               IHubScreen.Factory.getInstance().mousePositionToHub(x, y, 0);
            }
         }

         // Only the position is rescaled. amount passes through unchanged, so the wrapped filter
         // sees ±60 from the trackball or session-length units from the wheel.
         @Override
         public void mouseWheelMoved(long when, int x, int y, int amount)
         {
            // The X, Y arguments are given in as X,Y in the session frame buffer coordinates.
            // But we want to send all positions as positions on the range [0..64k)
            filter.mouseWheelMoved(when,
                  convertLocationToWDRatio(x, m_canvas.m_viewportInfo.getSessionSize().width()),
                  convertLocationToWDRatio(y, m_canvas.m_viewportInfo.getSessionSize().height()),
                  amount);
         }

         // Key events pass through to the wrapped filter untouched.
         @Override
         public void keyboardPressed(long when, int modifiers, int keyCode, char keyChar, int keyLocation)
         {
            filter.keyboardPressed(when, modifiers, keyCode, keyChar, keyLocation);
         }

         @Override
         public void keyboardTyped(long when, int modifiers, char keyChar, int keyLocation)
         {
            filter.keyboardTyped(when, modifiers, keyChar, keyLocation);
         }

         @Override
         public void keyboardReleased(long when, int modifiers, int keyCode, char keyChar, int keyLocation)
         {
            filter.keyboardReleased(when, modifiers, keyCode, keyChar, keyLocation);
         }
      };
   }

   @Override
   public void unlinkChain()
   {
      // Because both fields are cleared, a later startDispatching also yields the do-nothing
      // filter until a new filter is added.
      m_activeChain = m_chainHead = InputDriverFilter.NullInputDriverFilter;
   }
}
