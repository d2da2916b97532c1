package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.os.Handler;

import com.pelvaro.hdx.client.LogHelper.LogSink;
import com.pelvaro.hdx.client.util.BooleanSource;

import input.InputEventQueue;

public interface SessionSizeChangeListener {

  /**
   * Request a change of session size.
   *
   * @param width desired width of session
   * @param height desired height of session
   * @param immediate if {@code true}, a change request should be issued immediately.
   * @param displayWidth width of the display
   * @param displayHeight height of the display
   * @param forceResize force a change of session size.
   */
  void requestSizeChange(int width, int height, boolean immediate, int displayWidth, int displayHeight, boolean forceResize);

  class SessionSizeChangeListeners {
    private static void logAndForward(LogSink logger, SessionSizeChangeListener listener, int width, int height, boolean immediate, int displayWidth, int displayHeight, boolean forceResize) {
      logger.log("requestSessionSizeChange(" + width + ", " + height + ", " + immediate + ", " + forceResize);
      listener.requestSizeChange(width, height, immediate, displayWidth, displayHeight, forceResize);
    }

    public static SessionSizeChangeListener withLogging(SessionSizeChangeListener target, LogSink logger) {
      if (logger == null) {
        return target;
      }

      // The display sizes are forwarded to the target but left out of the log line.
      return (w, h, imm, dwid, dHeight, force) -> logAndForward(logger, target, w, h, imm, dwid, dHeight, force);
    }

    /**
     * The queue argument receives the delayed tasks. The predicate and the delay are passed on to
     * the debounced listener's DelayedInputQueue.
     */
    public static SessionSizeChangeListener debounced(SessionSizeChangeListener target, InputEventQueue queue, Handler handler, BooleanSource predicate, long delayMs) {
      return new DebouncedSizeChangeListener(queue, handler, delayMs, predicate, target);
    }

  }
}
