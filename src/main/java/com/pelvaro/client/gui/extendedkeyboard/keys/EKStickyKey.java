/*
 * Sticky modifier keys, each wrapping one ICA id, toggle membership in a list of latched keys that
 * the caller owns. execute adds a key that is absent; when the key is present, it sends the
 * release through executeUp and removes it. executeDown and executeUp send the stored down and up
 * events. isStickyKey reports whether a view id belongs to one of the four constants.
 */
package com.pelvaro.client.gui.extendedkeyboard.keys;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

import java.util.ArrayList;

public class EKStickyKey extends EKICAKey implements IEKStickyAction, IEKAction
{
   private EKStickyKey(final int viewid, final long keyid, final short icaid)
   {
      super(viewid, keyid, icaid);
   }

   public static final EKKey CtrlKey = new EKStickyKey(R.id.btnCtrl, 16, (short) 4);
   public static final EKKey AltKey = new EKStickyKey(R.id.btnAlt, 1, (short) 8);
   public static final EKKey WinKey = new EKStickyKey(R.id.btnWin, 34359738368l, (short) 64);
   public static final EKKey ShiftKey = new EKStickyKey(R.id.btnShift, 1073741824, (short) 5);

   @Override
   public boolean executeDown(IAndroidHidDispatcher hid)
   {
      hid.keyDown(m_kd.getDownTime(), m_kd.getKeyCode(), m_kd.getUnicodeChar(), -1);
      return true;
   }

   @Override
   public boolean executeUp(IAndroidHidDispatcher hid)
   {
      hid.keyUp(m_ku.getDownTime(), m_ku.getKeyCode(), m_ku.getUnicodeChar(), -1);
      return true;
   }

   @Override
   public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sticky_keys)
   {
      boolean success = false;

      // Matching uses equals. The break after remove stops the for-each at once, since continuing
      // over a modified ArrayList would throw ConcurrentModificationException.
      for (EKStickyKey key : sticky_keys)
      {
         if (this.equals(key))
         {
            executeUp(hid);
            sticky_keys.remove(this);
            success = true;
            break;
         }
      }

      if (!success)
      {
         // Adding sends no event, and ArrayList.add always returns true, so execute returns true
         // on both paths.
         success = sticky_keys.add(this);
      }

      return success;
   }

   public static boolean isStickyKey(final int id)
   {
      return id == R.id.btnCtrl ||
            id == R.id.btnAlt ||
            id == R.id.btnWin ||
            id == R.id.btnShift;
   }
}
