/*
 * Minor context for a webcam stream. initialize creates a WebcamPlayer with the driver's Android
 * context, hands it to the driver as its webcam player, then sends the video allocator response.
 * An end-of-stream event reports a status and stops the player; an error event is only logged.
 * release frees the player before the base release runs.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;

import com.pelvaro.util.LogFacade;

import java.util.Locale;
import java.util.Map;

class WebcamContext extends MinorContext implements ProtocolConstants {
  private static final String TAG = "MMA: WebcamContext";

  Context androidContext = null;

  public WebcamContext(final MajorContext major, final long minor, final Map<String, Object> props) {
    super(major, minor, props);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Commands are compared by reference to the Player constants; other commands are ignored.
    if (event.getActionCommand() == Player.EVENT_ENDOFSTREAM) {
      MultiMediaVirtualDriver.getInstance()
          .sendContextStatus(majorContext.getMajorId(), minorId, 262146L);

      if (player != null) {
        player.stop();
      }
    } else if (event.getActionCommand() == Player.EVENT_ERROR) {
      // Logs the command together with its parameters.
      LogFacade.logError(
          TAG, "webcam context event error:", event.getActionCommand() + event.getParams());
    }
  }

  @Override
  public void initialize() throws DriverException {
    LogFacade.logInfo(
        TAG,
        String.format(
            Locale.US,
            "Initializing WebcamContext. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    MultiMediaVirtualDriver multiMediaVirtualDriver = MultiMediaVirtualDriver.getInstance();
    androidContext = multiMediaVirtualDriver.getAndroidContext();

    // Create the WebcamPlayer
    WebcamPlayer player = new WebcamPlayer(majorContext.getMajorId(), minorId);
    this.player = player;
    player.initialize(androidContext);

    // Give the WebcamPlayer to the MultiMediaVirtualDriver
    multiMediaVirtualDriver.setWebcamPlayer(player);

    // Sent only after the player is initialized and handed to the driver. A DriverException from
    // initialize skips both steps.
    multiMediaVirtualDriver.sendVideoAllocatorResponse(majorContext.getMajorId(), minorId);
  }

  @Override
  public void release() {
    LogFacade.logInfo(
        TAG,
        String.format(
            Locale.US,
            "Releasing WebcamContext resources. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    // Logs before the base release clears majorContext. player must already be set, so initialize
    // must have run first.
    player.release();

    super.release();
  }
}
