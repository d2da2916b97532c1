/*
 * Loads the bainative library when the class loads and exposes its native calls: a function-table
 * pointer that is rejected when zero, and a static condition variable that the dialog runnables
 * open after an answer.
 */
package com.pelvaro.client.smartcard.ndk;

import com.galrinex.android.middleware.JniMiddleware;

public class BaiNative
{

   protected JniMiddleware middleware = null;

   static
   {
      System.loadLibrary("bainative");
   }

   public BaiNative(JniMiddleware mw)
   {
      middleware = mw;
   }

   public int getBaiFunctionTable()
   {
      int ptr = getFunctionTablePointer();
      if (ptr == 0)
         throw new RuntimeException("BAI did not return a usable table");
      return ptr;
   }

   private native int getFunctionTablePointer();

   public static native void openConditionVariable();

   public static native void blockConditionVariable();
}
