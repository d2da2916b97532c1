/*
 * Plain data holders for the structures that carry media properties and formats for multimedia
 * contexts. They cover media type descriptors with 16-byte type identifiers, buffer allocator and
 * device properties, sample buffers, and audio and video format headers. The video headers create
 * their nested RECT and BITMAPINFOHEADER objects along with the outer object, so callers fill
 * fields in place rather than allocate them. Only some of these types override toString, for
 * logging.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.util.Arrays;

public interface ProtocolTypes {

  /**
   * Audio configuration values next to a raw configBytes array that stays null until it is set.
   */
  final class AudioSpecificConfig {
    int audioObjectType;
    int samplingFrequencyIndex;
    int samplingFrequency;
    int channelConfiguration;
    byte[] configBytes;
  }

  /**
   * Bitmap header nested in both video info headers. Its fields are public and default to zero,
   * and toString prints all eleven for logging.
   */
  final class BITMAPINFOHEADER {
    public int biSizeImage;
    public int biWidth;
    public int biHeight;
    public int biYPelsPerMeter;
    public int biXPelsPerMeter;
    public int biClrUsed;
    public int biClrImportant;
    public int biCompression;
    public int biSize;
    public short biPlanes;
    public short biBitCount;

    @Override
    public String toString() {
      return "BITMAPINFOHEADER{"
          + "biSize="
          + biSize
          + ", biWidth="
          + biWidth
          + ", biHeight="
          + biHeight
          + ", biPlanes="
          + biPlanes
          + ", biBitCount="
          + biBitCount
          + ", biCompression="
          + biCompression
          + ", biSizeImage="
          + biSizeImage
          + ", biXPelsPerMeter="
          + biXPelsPerMeter
          + ", biYPelsPerMeter="
          + biYPelsPerMeter
          + ", biClrUsed="
          + biClrUsed
          + ", biClrImportant="
          + biClrImportant
          + '}';
    }
  }

  /**
   * Buffer allocation values: buffer count, bytes per buffer, alignment and prefix byte counts.
   * toString labels each with its capitalised protocol name.
   */
  final class CTXMM_MEDIA_PROPERTY_ALLOCATOR {
    long bufferCount;
    long bufferByteCount;
    long alignmentByteCount;
    long prefixByteCount;

    @Override
    public String toString() {
      return "CTXMM_MEDIA_PROPERTY_ALLOCATOR{"
          + "BufferCount="
          + bufferCount
          + ", BufferByteCount="
          + bufferByteCount
          + ", AlignmentByteCount="
          + alignmentByteCount
          + ", PrefixByteCount="
          + prefixByteCount
          + '}';
    }
  }

  /**
   * deviceName and friendlyName are int fields, each paired with a byte count. toString labels
   * them with an o prefix.
   */
  final class CTXMM_MEDIA_PROPERTY_DEVICE {
    int deviceName;
    int friendlyName;
    long deviceNameByteCount;
    long friendlyNameByteCount;

    @Override
    public String toString() {
      return "CTXMM_MEDIA_PROPERTY_DEVICE{"
          + "oDeviceName="
          + deviceName
          + ", oFriendlyName="
          + friendlyName
          + ", DeviceNameByteCount="
          + deviceNameByteCount
          + ", FriendlyNameByteCount="
          + friendlyNameByteCount
          + '}';
    }
  }

  final class CTXMM_MEDIA_PROPERTY_TYPE {
    /**
     * Each type identifier is a fixed 16-byte array allocated here. StreamContext maps
     * minorMediaType to a MIME type and passes it, with mediaFormatType, to MediaFormatMap.
     */
    byte[] majorMediaType = new byte[16];
    byte[] minorMediaType = new byte[16];
    byte[] mediaFormatType = new byte[16];
    long mediaFormatByteCount;
    boolean fixedSizeSamples;
    boolean temporalCompression;
    long sampleByteCount;

    @Override
    public String toString() {
      return "CTXMM_MEDIA_PROPERTY_TYPE{"
          + "MajorMediaType="
          + Arrays.toString(majorMediaType)
          + ", MinorMediaType="
          + Arrays.toString(minorMediaType)
          + ", MediaFormatType="
          + Arrays.toString(mediaFormatType)
          + ", MediaFormatByteCount="
          + mediaFormatByteCount
          + ", FixedSizeSamples="
          + fixedSizeSamples
          + ", TemporalCompression="
          + temporalCompression
          + ", SampleByteCount="
          + sampleByteCount
          + '}';
    }
  }

  /**
   * One media sample. Its timing and length fields start at zero and data starts at null until a
   * sample is filled.
   */
  final class CTXMM_MEDIA_SAMPLE {
    long sampleFlags = 0;
    long startTime = 0;
    long endTime = 0;
    long mediaStartTime = 0;
    long mediaEndTime = 0;
    long sampleLength = 0;
    byte[] data = null;
    long discontinuityTime = 0;
  }

  /**
   * extra is an untyped Object, as in WAVEFORMATEX.
   */
  final class HEAACWAVEINFO {
    short waveFormatTag;
    short channels;
    short samplesPerSecond;
    short bitsPerSample;
    int averageBytesPerSecond;
    Object extra;
  }

  /**
   * The embedded videoInfoHeader is created up front, so its nested rectangles and bitmap header are never
   * null.
   */
  final class MPEG1VIDEOINFO {
    VIDEOINFOHEADER videoInfoHeader = new VIDEOINFOHEADER();
    int flags;
    int sequenceHeaderLength;
  }

  /**
   * dwSequenceHeader is null until it is filled. sequenceHeaderLength holds its length.
   */
  final class MPEG2VIDEOINFO {
    VIDEOINFOHEADER2 videoInfoHeader = new VIDEOINFOHEADER2();
    int bitRate;
    int sequenceHeaderLength;
    int profile;
    int level;
    int flags;
    byte[] dwSequenceHeader = null;
  }

  /**
   * Integer rectangle given by its four edges. Players receive lists of these in
   * setClippingRegion, and each video header holds two of them.
   */
  final class RECT {
    int left;
    int top;
    int right;
    int bottom;
  }

  final class VIDEOINFOHEADER {
    RECT sourceRect = new RECT();
    RECT targetRect = new RECT();
    int bitRate;
    int errorRate;
    long avgTimePerFrame;
    BITMAPINFOHEADER bitmapHeader = new BITMAPINFOHEADER();
  }

  /**
   * Extends the VIDEOINFOHEADER layout with interlace, copy protection, picture aspect ratio and
   * control fields. MPEG2VIDEOINFO embeds this one.
   */
  final class VIDEOINFOHEADER2 {
    RECT sourceRect = new RECT();
    RECT targetRect = new RECT();
    int bitRate;
    int errorRate;
    long avgTimePerFrame;
    int interlaceFlags;
    int copyProtectFlags;
    int pictAspectRatioX;
    int pictAspectRatioY;
    int controlFlags;
    int reserved;
    BITMAPINFOHEADER bitmapHeader = new BITMAPINFOHEADER();
  }

  /**
   * Audio format header. extra holds the extraSize trailing bytes in whatever form the parser
   * produces.
   */
  final class WAVEFORMATEX {
    int formatTag;
    short channels;
    int samplesPerSecond;
    int averageBytesPerSecond;
    short blockAlign;
    short bitsPerSample;
    short extraSize;
    Object extra;
  }

  /**
   * subFormat is a 16-byte identifier allocated up front, like the media type arrays.
   */
  final class WAVEFORMATEXTENSIBLE {
    short formatTag;
    int validBitsPerSample;
    byte[] subFormat = new byte[16];
  }

  final class WAVEFORMAT {}
}
