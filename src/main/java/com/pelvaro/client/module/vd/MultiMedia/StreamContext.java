/*
 * Minor context for a stream of samples. initialize reads the media type, format block, clock and
 * clock-ownership properties and maps them to an Android MIME type and MediaFormat. It then builds
 * a StreamPlayer in normal mode with this context as listener and answers the create-context
 * request. When the player signals end of stream, the context reports a status to the driver and
 * stops the player. A missing property or an unsupported type throws DriverException before any
 * response is sent.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import com.pelvaro.util.LogFacade;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class StreamContext extends MinorContext implements ProtocolConstants {
  private static final String LOG_CAT = "MMA: StreamContext";

  public StreamContext(final MajorContext major, final long minor, final Map<String, Object> props) {
    super(major, minor, props);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Matches the EVENT_ENDOFSTREAM constant by reference; every other command is ignored.
    if (event.getActionCommand() == Player.EVENT_ENDOFSTREAM) {
      MultiMediaVirtualDriver.getInstance()
          .sendContextStatus(majorContext.getMajorId(), minorId, 262146L);
      if (player != null) {
        player.stop();
      }
    }
  }

  @Override
  public void initialize() throws DriverException {
    LogFacade.logInfo(
        LOG_CAT,
        String.format(
            Locale.US,
            "Initializing StreamContext. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    MultiMediaVirtualDriver multiMediaVirtualDriver = MultiMediaVirtualDriver.getInstance();
    Context androidContext = multiMediaVirtualDriver.getActivityContext();

    // Only the first entry of the type list and of the format block list is used. An empty list
    // throws IndexOutOfBoundsException from get(0), not DriverException.
    List mediaTypeList = (List) properties.get("Property.Type");
    if (mediaTypeList == null) {
      throw new DriverException("StreamContext.initialize: mediaTypeList is null");
    }

    List mediaFormatBlockList = (List) properties.get("Property.FormatBlock");
    if (mediaFormatBlockList == null) {
      throw new DriverException("StreamContext.initialize: mediaFormatBlockList is null");
    }

    ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE ObjectType =
        (ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE) mediaTypeList.get(0);
    String mimeType = MimeTypeMap.getMimeTypeFromMediaType(ObjectType.minorMediaType);

    if (mimeType == null) {
      throw new DriverException(
          "StreamContext.initialize: mimeType is null, mediaType not supported");
    }

    Object ObjectFormat = mediaFormatBlockList.get(0);
    MediaFormat mediaFormat =
        MediaFormatMap.getMediaFormat(
            ObjectType.minorMediaType, ObjectType.mediaFormatType, ObjectFormat);
    if (mediaFormat == null) {
      throw new DriverException("StreamContext.initialize: mediaFormat is null");
    }

    // Writes KEY_MIME from the MimeTypeMap result, replacing any MIME value that MediaFormatMap
    // put in the format.
    mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
    LogFacade.logInfo(
        LOG_CAT, "initialize:  mimeType=" + mimeType + " mediaFormat=" + mediaFormat.toString());

    StreamPlayer streamPlayer = new StreamPlayer(majorContext.getMajorId(), minorId);
    // player is assigned before initialize and the clock check. release can therefore free the
    // StreamPlayer even when a later step throws.
    player = streamPlayer;
    streamPlayer.setMimeType(mimeType);
    streamPlayer.setFormat(mediaFormat);
    // setMode fires EVENT_MODECHANGED before addActionListener registers this context, so the
    // context does not get that event.
    streamPlayer.setMode(Player.PlayerMode.NORMAL);
    streamPlayer.addActionListener(this);
    streamPlayer.initialize(androidContext);

    MediaClock mediaClock = (MediaClock) properties.get("Property.Clock");
    if (mediaClock == null) {
      throw new DriverException("StreamContext.initialize: mediaClock is null");
    }

    // Clock ownership defaults to false when the key is absent. If the key is present its value
    // must be a Boolean, and a null value fails on unboxing.
    boolean clockOwner = false;
    if (properties.containsKey("Property.ClockOwner")) {
      clockOwner = (Boolean) properties.get("Property.ClockOwner");
    }

    streamPlayer.setClock(mediaClock, clockOwner);

    // The success response carries zero values and goes out only after the clock is attached to
    // the player.
    multiMediaVirtualDriver.sendCreateContextResponse(
        majorContext.getMajorId(), minorId, 0L, 0);
  }

  @Override
  public void release() {
    // Logs before super.release clears majorContext, which the message reads.
    LogFacade.logInfo(
        LOG_CAT,
        String.format(
            Locale.US,
            "Releasing StreamContext resources. Major ID: %d, Minor ID: %d.",
            majorContext.getMajorId(),
            minorId));
    super.release();
  }
}
