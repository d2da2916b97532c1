/*
 * Minor context that plays a named file or URL. initialize builds a UrlPlayer from the
 * Property.Filename property and blocks inside the player's initialize until the media is
 * prepared. It then reports duration, seek capability, audio and video flags and the video size to
 * the driver. On end of stream it only reports a status; it does not stop the player as the stream
 * and webcam contexts do.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;

import com.pelvaro.util.LogFacade;

import java.util.Locale;
import java.util.Map;

class UrlContext extends MinorContext implements ProtocolConstants {
  private static final String LOG_CAT = "MMA: UrlContext";

  public UrlContext(final MajorContext major, final long minor, final Map<String, Object> props) {
    super(major, minor, props);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    if (Player.EVENT_ENDOFSTREAM.equals(event.getActionCommand())) {
      MultiMediaVirtualDriver.getInstance()
          .sendContextStatus(majorContext.getMajorId(), minorId, 262146L);
    }
  }

  @Override
  public void initialize() throws DriverException {
    LogFacade.logInfo(
        LOG_CAT,
        String.format(
            Locale.US,
            "Initializing UrlContext. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    MultiMediaVirtualDriver multiMediaVirtualDriver = MultiMediaVirtualDriver.getInstance();
    // UrlPlayer casts this context to Activity, so getAndroidContext must return an Activity.
    Context androidContext = multiMediaVirtualDriver.getAndroidContext();

    UrlPlayer player = new UrlPlayer(majorContext.getMajorId(), minorId);
    this.player = player;
    player.setDataSource((String) properties.get("Property.Filename"));
    player.setMode(Player.PlayerMode.NORMAL);
    player.addActionListener(this);
    player.initialize(androidContext);

    // These are read only after player.initialize returns, which blocks until the media is
    // prepared. Duration is in 100-nanosecond units. Capabilities is 1 when the view can seek both
    // ways and 0 otherwise.
    long streamDuration = player.getDuration();
    long capabilities = player.getCharacteristics();
    boolean hasVideo = player.isVideo();
    boolean hasAudio = player.isAudio();

    // The size is sent as 0 when there is no video. UrlPlayer reports video for every file, so the
    // prepared dimensions are sent.
    int imageWidth = hasVideo ? player.getVideoWidth() : 0;
    int imageHeight = hasVideo ? player.getVideoHeight() : 0;
    multiMediaVirtualDriver.sendStreamInfoResponse(
        majorContext.getMajorId(),
        minorId,
        streamDuration,
        capabilities,
        hasVideo,
        hasAudio,
        imageWidth,
        imageHeight);
  }

  @Override
  public void release() {
    super.release();
  }
}
