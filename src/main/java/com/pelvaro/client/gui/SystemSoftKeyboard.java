/*
 * Drives the Android system soft keyboard through InputMethodManager and tracks its state for
 * callers waiting on a show or hide. show2 and hide2 queue a listener, ask the input method to
 * change visibility, and then either deliver callbacks at once or leave the result to a
 * ResultReceiver that runs on the main-thread handler. When the input method reports an actual
 * change, the state becomes COMING_UP or GOING_DOWN. amendState infers these middle states from
 * view height changes and uses the shared OrientationState to skip the extra resize that follows a
 * rotation.
 */
package com.pelvaro.client.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemSoftKeyboard extends IAsyncSoftKeyboard.StatefulSoftKeyboard
{interface IInputMethodServiceFactory
 {     InputMethodManager get();
  boolean isPhysicalKeyboardAvailable();
 }

 public static class OrientationState
 {public boolean m_orientationChangeInProgress;
  public boolean m_orientationChanged;
 };

 // Must run in main thread
 public SystemSoftKeyboard(Handler handler, View view, IInputMethodServiceFactory inputMethodServiceFactory, OrientationState orientationState, boolean goesImmersiveWhenPhysicalKeyboardPresent)
 {
  // Result callbacks are posted to this handler, so requiring the main looper keeps them on the UI
  // thread.
  if (handler.getLooper() != Looper.getMainLooper())
  {
   throw new RuntimeException("Invalid handler passed to SystemSoftKeyboard - must be a handler for main thread");
  }

  m_view = view;
  m_inputMethodServiceFactory = inputMethodServiceFactory;
  m_orientationState = orientationState;
  m_goesImmersiveWhenPhysicalKeyboardPresent = goesImmersiveWhenPhysicalKeyboardPresent;

  // Each direction gets its own receiver, which carries the state to adopt when the keyboard was
  // already in place.
  m_showKeyboardResultReceiver = getResultReceiver(handler, State.UP);
  m_hideKeyboardResultReceiver = getResultReceiver(handler, State.DOWN);
 }

 private ResultReceiver getResultReceiver(Handler handler, final State targetState)
 {return new ResultReceiver(handler)
  {@Override
   protected void onReceiveResult(int resultCode, Bundle resultData)
   {switch (resultCode)
    {case InputMethodManager.RESULT_UNCHANGED_SHOWN:
      {m_state = targetState;
       // An unchanged result means no resize will follow, so waiting listeners are released now.
       // Either unchanged code sets the receiver's target state.
       deliverCallbacks();
      }
     break;

     case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
      {m_state = targetState;
       deliverCallbacks();
      }
     break;

     // A real hide or show only sets the transitional state here; this receiver does not deliver
     // callbacks in that case.
     case InputMethodManager.RESULT_HIDDEN:
      {m_state = State.GOING_DOWN;
      }
     break;

     case InputMethodManager.RESULT_SHOWN:
      {m_state = State.COMING_UP;
      }
     break;
    }
   }
  };
 }

 @Override 
 synchronized public void show2(StateListener onStateChange)
 {queueCallback(onStateChange);

  InputMethodManager im = m_inputMethodServiceFactory.get();
  // If there is no input method manager or the view is not active, listeners get their callbacks
  // with the state left unchanged.
  if (im != null && im.isActive(m_view))
  {if (m_inputMethodServiceFactory.isPhysicalKeyboardAvailable() || !im.showSoftInput(m_view, 0, m_showKeyboardResultReceiver))
   {m_state = State.UP;
    // Reached when a physical keyboard is present or showSoftInput returned false. The state is
    // set to UP and listeners run without waiting for the receiver.
    deliverCallbacks();
   }
  }
  else
  {deliverCallbacks();
  }
 }

 @Override
 synchronized public void hide2(StateListener onStateChange)
 {queueCallback(onStateChange);

  InputMethodManager im = m_inputMethodServiceFactory.get();
  if (im != null && im.isActive(m_view))
  {if (!im.hideSoftInputFromWindow(m_view.getWindowToken(), 0, m_hideKeyboardResultReceiver))
   {m_state = State.DOWN;
    // Reached when hideSoftInputFromWindow returns false; the keyboard is then taken as down at
    // once.
    deliverCallbacks();
   }
  }
  else
  {deliverCallbacks();
  }
 }

 private final View m_view;
 private final IInputMethodServiceFactory m_inputMethodServiceFactory;
 private final OrientationState m_orientationState;
 private final boolean m_goesImmersiveWhenPhysicalKeyboardPresent;

 /**
  * Physical keyboard availability seen at the previous amendState call; it starts as false.
  */
 private boolean m_isPhysicalKeyboardAvailable;
 private final ResultReceiver m_showKeyboardResultReceiver;
 private final ResultReceiver m_hideKeyboardResultReceiver;

 @Override
 public State amendState(State state, int width, int height, int oldWidth, int oldHeight)
 {boolean isPhysicalKeyboardAvailable = m_inputMethodServiceFactory.isPhysicalKeyboardAvailable();
  // When m_goesImmersiveWhenPhysicalKeyboardPresent is false, the current availability is passed
  // for both flags. That makes the physical-keyboard test in the static amendState always true.
  final State amendedState = amendState(state, height, oldHeight, m_orientationState, isPhysicalKeyboardAvailable, m_goesImmersiveWhenPhysicalKeyboardPresent ? m_isPhysicalKeyboardAvailable : isPhysicalKeyboardAvailable);
  m_isPhysicalKeyboardAvailable = isPhysicalKeyboardAvailable;
  return amendedState; 
 }

 // Fakes the middle states GOING_DOWN and COMING_UP for the system soft keyboard from view height changes.
 // Only an UP state is degraded to GOING_DOWN, and any other state to COMING_UP.
 static public State amendState(State state, int height, int oldHeight, OrientationState orientationState, boolean isPhysicalKeyboardAvailable, boolean physicalKeyboardWasAvailable)
 {
  // A rotation seen with the keyboard up sets the in-progress flag. The next call then returns its
  // state unchanged and clears the flag.
  if (orientationState.m_orientationChangeInProgress)
  {
   // This is the second state call. Clear the flag.
   orientationState.m_orientationChangeInProgress = false;
  }
  else
  {
   // For UP, a growing height, for example 500 to 800, is read as GOING_DOWN.
   switch (state)
   {case UP:
     {                 if (orientationState.m_orientationChanged)
                       {// Skip the next call unless a physical keyboard is present
                        orientationState.m_orientationChangeInProgress = !isPhysicalKeyboardAvailable;
                        // Return state as is.
                       }
      else if (height > oldHeight)
             {state = State.GOING_DOWN;
             }
     }
    break;

    // A shrinking height, for example 800 to 500, is read as COMING_UP. This does not happen if
    // the orientation changed or if a physical keyboard has just become unavailable.
    case DOWN:
    default:
     {                 if (!orientationState.m_orientationChanged && height < oldHeight && (!physicalKeyboardWasAvailable || isPhysicalKeyboardAvailable))
                       {state = State.COMING_UP;
                       }
     }
    break;
   }
  }
  return state;
 }
}
