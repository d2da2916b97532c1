/*
 * Base class for the per-stream contexts that belong to a MajorContext. The constructor stores the
 * major context, the minor id and a property map. Subclasses create and configure a Player in
 * initialize and act on its events. release tears down the player and the properties.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.util.LogFacade;

import java.util.Locale;
import java.util.Map;

public abstract class MinorContext implements ActionEvent.OnActionListener {
  private static final String LOG_CAT = "MMA: MinorContext";

  MajorContext majorContext = null;

  Player player = null;

  long minorId;

  Map properties = null;

  MinorContext(final MajorContext major, final long minor, final Map props) {
    majorContext = major;
    minorId = minor;
    properties = props;
  }

  long getMinorId() {
    return minorId;
  }

  public Player getPlayer() {
    return player;
  }

  public abstract void initialize() throws DriverException;

  /**
   * Logs before clearing majorContext because the message reads the major id. Call it once only: a
   * second call would read the cleared majorContext.
   */
  public void release() {
    LogFacade.logInfo(
        LOG_CAT,
        String.format(
            Locale.US,
            "Releasing MinorContext resources. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    majorContext = null;
    if (player != null) {
      player.release();
      player = null;
    }
    if (properties != null) {
      properties.clear();
      properties = null;
    }
  }
}
