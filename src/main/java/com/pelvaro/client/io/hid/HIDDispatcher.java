/*
 * Declares the lifecycle of the input filter chain (start, stop, add and unlink) and offers a
 * logging decorator for it. wrapWithLogging returns the dispatcher itself when no logger is given.
 * Otherwise it logs each call by name and then forwards it to the wrapped dispatcher.
 */
package com.pelvaro.client.io.hid;

import com.pelvaro.client.LogHelper;

public interface HIDDispatcher
{
   void startDispatching();

   void stopDispatching();

   void addInputDriverFilter(InputDriverFilter filter);

   void unlinkChain();

   class Impl
   {

      public static HIDDispatcher wrapWithLogging(final HIDDispatcher hidDispatcher, final LogHelper.ILogger logger)
      {
         if (logger != null)
         {
            return new HIDDispatcher()
            {
               @Override
               public void addInputDriverFilter(InputDriverFilter filter)
               {
                  // The filter is logged through its toString, and the entry is written before
                  // delegation, so it appears even if the call throws.
                  logger.log("addInputDriverFilter(" + filter + ")");
                  hidDispatcher.addInputDriverFilter(filter);
               }

               @Override
               public void startDispatching()
               {
                  logger.log("startDispatching()");
                  hidDispatcher.startDispatching();
               }

               @Override
               public void stopDispatching()
               {
                  logger.log("stopDispatching()");
                  hidDispatcher.stopDispatching();
               }

               @Override
               public void unlinkChain()
               {
                  logger.log("unlinkChain()");
                  hidDispatcher.unlinkChain();
               }
            };
         }
         else
         {
            return hidDispatcher;
         }
      }
   }
}
