/*
 * One queued size change: when run, it forwards its size to the owner's listener as an immediate
 * request and records it as the last size sent, unless the size is redundant and not forced; run
 * always returns true.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import input.InputEventQueue;

class PendingSizeChange implements InputEventQueue.Task {

  final DebouncedSizeChangeListener owner;
  final int width;
  final int height;
  final int displayWidth;
  final int displayHeight;
  private final boolean forceNext;
  final boolean forceResize;

  PendingSizeChange(DebouncedSizeChangeListener owner, int width, int height, int displayWidth, int displayHeight, boolean forceResize) {
    this.owner = owner;
    this.width = width;
    this.height = height;
    this.displayWidth = displayWidth;
    this.displayHeight = displayHeight;
    this.forceResize = forceResize;
    // Snapshot taken at construction, so clearing the owner's flag later does not unforce this
    // task.
    forceNext = DebouncedSizeChangeListener.isForceNext(owner);
  }

  @Override
  public boolean run() {
    // A size equal to the last one sent is dropped unless forced.
    if (forceNext || (DebouncedSizeChangeListener.getLastWidth(owner) != width || DebouncedSizeChangeListener.getLastHeight(owner) != height)) {
      // While nothing has been sent (last 0x0), a size equal to the display is dropped unless
      // forced: on a 1080x1920 display, 1080x1920 sends nothing while 1080x1800 is sent.
      if (forceNext || (DebouncedSizeChangeListener.getLastWidth(owner) != 0 || DebouncedSizeChangeListener.getLastHeight(owner) != 0 || width != displayWidth || height != displayHeight)) {
        DebouncedSizeChangeListener.setLastHeight(owner, height);
        DebouncedSizeChangeListener.setLastWidth(owner, width);
        owner.listener.requestSizeChange(width, height, true, displayWidth, displayHeight, forceResize);
      }
    }
    return true;
  }
}
