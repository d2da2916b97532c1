package com.pelvaro.client.session;

import com.pelvaro.client.LogHelper;

/**
 * Called whenever the size of the viewport changes.
 */
public interface SessionSizeListener {

   /**
    * Called when the size of the viewport of the session changes
    * @param screenWidthPx the width in pixels of the viewport
    * @param screenHeightPx the height in pixels of the viewport
    */
   void sessionSizeChanged(int screenWidthPx, int screenHeightPx);

   public static final SessionSizeListener NullSessionSizeListener = new SessionSizeListener() {

      @Override
      public void sessionSizeChanged(int screenWidthPx, int screenHeightPx) {
         // Do nothing
      }
   };

   public class Impl {

      /**
       * Wraps the sessionSizeListener with logging
       * @param logger if null then listener will be returned
       * @return a wrapped listener, or the original listener
       */
      public static SessionSizeListener wrapWithLogging(final SessionSizeListener sessionSizeListener, final LogHelper.ILogger logger) {
         if (logger != null) {
            return new SessionSizeListener() {

               public void sessionSizeChanged(int screenWidthPx, int screenHeightPx) {
                  logger.log("sessionSizeChanged(" + screenWidthPx + ", " + screenHeightPx + ")");
                  sessionSizeListener.sessionSizeChanged(screenWidthPx, screenHeightPx);
               }
            };
         } else {
            return sessionSizeListener;
         }
      }
   }

}
