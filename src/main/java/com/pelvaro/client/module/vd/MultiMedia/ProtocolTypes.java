package com.pelvaro.client.module.vd.MultiMedia;

import java.util.Arrays;

/**
 * Java mirrors of the structures carried by the multimedia protocol. Field names follow the wire
 * structures, and the classes only hold values.
 */
public interface ProtocolTypes {

  /**
   * Holds the values describing an audio stream's configuration, together with its raw bytes in
   * configBytes.
   */
  final class AudioSpecificConfig {
    int audioObjectType;
    int samplingFrequencyIndex;
    int samplingFrequency;
    int channelConfiguration;
    byte[] configBytes;
  }

  /**
   * Bitmap header describing video frames: dimensions, bit depth, compression and the image size
   * in bytes. toString lists every field for logging.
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
   * Buffer allocation properties: how many buffers, the size of each, the alignment, and the
   * prefix bytes reserved ahead of the data.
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
   * Device property. The name fields are offsets paired with byte counts, so each name is located
   * by its offset and length rather than carried as a string.
   */
  final class CTXMM_MEDIA_PROPERTY_DEVICE {
    int deviceNameOffset;
    int friendlyNameOffset;
    long deviceNameByteCount;
    long friendlyNameByteCount;

    @Override
    public String toString() {
      return "CTXMM_MEDIA_PROPERTY_DEVICE{"
          + "oDeviceName="
          + deviceNameOffset
          + ", oFriendlyName="
          + friendlyNameOffset
          + ", DeviceNameByteCount="
          + deviceNameByteCount
          + ", FriendlyNameByteCount="
          + friendlyNameByteCount
          + '}';
    }
  }

  /**
   * Media type property. Each of the three type identifiers is a fixed 16-byte array. The minor
   * and format types are passed on to MimeTypeMap and MediaFormatMap.
   */
  final class CTXMM_MEDIA_PROPERTY_TYPE {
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
   * One media sample. startTime and stopTime use the same time unit as seekTo, which UrlPlayer
   * divides by 10000 to get milliseconds. data is read starting at dataOffset for dataByteCount
   * bytes.
   */
  final class CTXMM_MEDIA_SAMPLE {
    long flags = 0;
    long startTime = 0;
    long stopTime = 0;
    long mediaStartTime = 0;
    long mediaStopTime = 0;
    long dataByteCount = 0;
    byte[] data = null;
    long dataOffset = 0;
  }

  final class HEAACWAVEINFO {
    short wPayloadType;
    short wAudioProfileLevelIndication;
    short wStructType;
    short wReserved1;
    int dwReserved2;
    Object extraData;
  }

  /**
   * The embedded hdr is created up front, so its nested rectangles and bitmap header are never
   * null.
   */
  final class MPEG1VIDEOINFO {
    VIDEOINFOHEADER hdr = new VIDEOINFOHEADER();
    int dwStartTimeCode;
    int cbSequenceHeader;
  }

  /**
   * dwSequenceHeader is null until it is filled. cbSequenceHeader holds its length.
   */
  final class MPEG2VIDEOINFO {
    VIDEOINFOHEADER2 hdr = new VIDEOINFOHEADER2();
    int dwStartTimeCode;
    int cbSequenceHeader;
    int dwProfile;
    int dwLevel;
    int dwFlags;
    byte[] dwSequenceHeader = null;
  }

  /**
   * Edges are stored as coordinates, not as width and height.
   */
  final class RECT {
    int left;
    int top;
    int right;
    int bottom;
  }

  final class VIDEOINFOHEADER {
    RECT rcSource = new RECT();
    RECT rcTarget = new RECT();
    int dwBitRate;
    int dwBitErrorRate;
    long avgTimePerFrame;
    BITMAPINFOHEADER bmiHeader = new BITMAPINFOHEADER();
  }

  final class VIDEOINFOHEADER2 {
    RECT rcSource = new RECT();
    RECT rcTarget = new RECT();
    int dwBitRate;
    int dwBitErrorRate;
    long avgTimePerFrame;
    int dwInterlaceFlags;
    int dwCopyProtectFlags;
    int dwPictAspectRatioX;
    int dwPictAspectRatioY;
    int dwControlFlags;
    int dwReserved2;
    BITMAPINFOHEADER bmiHeader = new BITMAPINFOHEADER();
  }

  /**
   * Audio format header. extraData holds the cbSize trailing bytes in whatever form the parser
   * produces.
   */
  final class WAVEFORMATEX {
    int wFormatTag;
    short nChannels;
    int nSamplesPerSec;
    int nAvgBytesPerSec;
    short nBlockAlign;
    short wBitsPerSample;
    short cbSize;
    Object extraData;
  }

  final class WAVEFORMATEXTENSIBLE {
    short wValidBitsPerSample;
    int dwChannelMask;
    byte[] subFormat;
  }

  final class WAVEFORMAT {}
}
