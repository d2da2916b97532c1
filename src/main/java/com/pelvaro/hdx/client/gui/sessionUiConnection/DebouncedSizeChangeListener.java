/*
 * Turns each size-change request into a PendingSizeChange task and sends it through a
 * DelayedInputQueue built from the handler, delay and condition. Tasks that queue hands on go to
 * outputQueue, and when they run they call the wrapped listener. forceNext is shared state:
 * requestSizeChange raises it when a request is immediate, each task copies it when created, and
 * it is cleared as a task passes to outputQueue. The static accessors let PendingSizeChange read
 * and write forceNext and the last width and height it sent.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.os.Handler;

import com.pelvaro.hdx.client.util.BooleanSource;

import input.DelayedInputQueue;
import input.InputEventQueue;

class DebouncedSizeChangeListener implements SessionSizeChangeListener {
  private final InputEventQueue queue;
  final BooleanSource condition;
  final Handler handler;
  final long delayMillis;
  final SessionSizeChangeListener listener;
  final InputEventQueue outputQueue;
  private int lastWidth;
  private int lastHeight;
  private boolean forceNext;

  DebouncedSizeChangeListener(InputEventQueue outputQueue, Handler handler, long delayMillis, BooleanSource condition, SessionSizeChangeListener listener) {
    this.outputQueue = outputQueue;
    this.handler = handler;
    this.delayMillis = delayMillis;
    this.condition = condition;
    this.listener = listener;
    // The wrapper clears forceNext as a task leaves the delaying queue, so only a new immediate
    // request forces later tasks; tasks already built keep their own copy.
    queue = new DelayedInputQueue(new InputEventQueue() {
      @Override
      public void post(Task task) {
        forceNext = false;
        DebouncedSizeChangeListener.this.outputQueue.post(task);
      }
    }, handler, delayMillis, condition);
  }

  static boolean isForceNext(DebouncedSizeChangeListener owner) {
    return owner.forceNext;
  }

  static int getLastHeight(DebouncedSizeChangeListener owner) {
    return owner.lastHeight;
  }

  static int getLastWidth(DebouncedSizeChangeListener owner) {
    return owner.lastWidth;
  }

  static void setForceNext(DebouncedSizeChangeListener owner, boolean forceNext) {
    owner.forceNext = forceNext;
  }

  static void setLastHeight(DebouncedSizeChangeListener owner, int lastHeight) {
    owner.lastHeight = lastHeight;
  }

  static void setLastWidth(DebouncedSizeChangeListener owner, int lastWidth) {
    owner.lastWidth = lastWidth;
  }

  @Override
  public void requestSizeChange(final int width, final int height, boolean immediate, final int displayWidth, final int displayHeight, final boolean forceResize) {
    // OR keeps an earlier immediate flag raised, so one immediate request forces every task
    // created until a task is handed to outputQueue.
    forceNext = forceNext || immediate;
    queue.post(new PendingSizeChange(this, width, height, displayWidth, displayHeight, forceResize));
  }
}
