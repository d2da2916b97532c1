package com.pelvaro.hdx.client.gui.sessionUiConnection;

import com.pelvaro.hdx.client.session.IcaSessionManager;

import input.InputEventQueue;

/**
 * Disconnects a session on the protocol worker; with stopWorker set, the worker stops afterwards.
 */
public class DisconnectWorkItem implements InputEventQueue.Task {

  private final IcaSessionManager session;
  private final boolean stopWorker;

  public DisconnectWorkItem(IcaSessionManager session, boolean stopWorker) {
    this.session = session;
    this.stopWorker = stopWorker;
  }

  @Override
  public boolean run() {
    session.disconnect();
    if (stopWorker) {
      SessionUiController.getInstance().stopWorker();
    }
    return true;
  }
}
