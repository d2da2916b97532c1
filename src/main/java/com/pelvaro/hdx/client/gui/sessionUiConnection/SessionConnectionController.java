package com.pelvaro.hdx.client.gui.sessionUiConnection;

import input.InputEventQueue;

/**
 * Holds an input queue together with start and stop actions
 */
public class SessionConnectionController {

  private InputEventQueue queue;
  private boolean active = false;
  private Runnable onStart;
  private Runnable onStop;

  public SessionConnectionController(InputEventQueue queue, Runnable onStart, Runnable onStop) {
    this.queue = queue;
    this.onStart = onStart;
    this.onStop = onStop;
  }

  public void post(InputEventQueue.Task task) {
    queue.post(task);
  }

  public InputEventQueue getQueue() {
    return queue;
  }

  /**
   * Runs the start action once until stopped
   */
  public void start() {
    // Repeated start() calls have no effect until stop() has run, and the reverse holds for
    // stop().
    if (!active) {
      active = true;
      onStart.run();
    }
  }

  /**
   * Runs the stop action once if started
   */
  public void stop() {
    if (active) {
      active = false;
      onStop.run();
    }
  }
}
