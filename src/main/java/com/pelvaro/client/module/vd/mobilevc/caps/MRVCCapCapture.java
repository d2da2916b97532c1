/*
 * Capability describing capture support: a capture flag word plus a flags value and an encoding
 * mask for each of audio, picture and video. createFromStream reads the seven fields in a fixed
 * order, and serialize writes them in that same order after the capability head with id 19 and
 * length CAP_SIZE. A serialized body can therefore be read back field for field. toString decodes
 * each mask into names, one group at a time.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapCapture extends WireCap {

   /** CAPID (2 bytes) + CAPLEN(2 bytes) + captureFlags (2 bytes) + pictureFlags (2 bytes) + pictureEncoding (4 bytes) + videoFlags (2 bytes) + videoEncoding (4 bytes) + audioFlags (2 bytes) + audioEncoding (4 bytes)*/
   private static final int CAP_SIZE = 24;

   /**
    * Every field starts at 0, so a new instance with no setters called serializes all masks as
    * zero.
    */
   private int  m_captureFlags = 0;
   private int m_audioFlags = 0;
   private int m_audioEncoding = 0;
   private int m_pictureFlags = 0;
   private int m_pictureEncoding = 0;
   private int m_videoFlags = 0;
   private int m_videoEncoding = 0;
   
   /**
    * Reads the fields in the order capture, audio, picture, video, alternating 2-byte flags with
    * 4-byte encodings, for 20 bytes in all. If the stream ends partway, the EOFException
    * propagates and no instance is returned.
    */
   public static MRVCCapCapture createFromStream(VirtualStream stream) throws EOFException {
      MRVCCapCapture capcapture = new MRVCCapCapture();
      capcapture.setCaptureFlags(stream.readInt2());
      capcapture.setAudioFlags(stream.readInt2());
      capcapture.setAudioEncoding(stream.readInt4());
      capcapture.setPictureFlags(stream.readInt2());
      capcapture.setPictureEncoding(stream.readInt4());
      capcapture.setVideoFlags(stream.readInt2());
      capcapture.setVideoEncoding(stream.readInt4());
      return capcapture;
   }

   public int getAudioEncoding() {
      return m_audioEncoding;
   }

   public int getAudioFlags() {
      return m_audioFlags;
   }

   public int getCaptureFlags() {
      return m_captureFlags;
   }

   public int getPictureEncoding() {
      return m_pictureEncoding;
   }

   public int getPictureFlags() {
      return m_pictureFlags;
   }

   @Override
   public int getSize() {
      return CAP_SIZE;
   }

   public int getVideoEncoding() {
      return m_videoEncoding;
   }

   public int getVideoFlags() {
      return m_videoFlags;
   }
   
   /**
    * The field order here must stay the same as in createFromStream, or a round trip would swap
    * values. The return value is the offset just past the video encoding.
    */
   @Override
   public int serialize(byte[] buffer, int offset) {
      offset = VDCapHead.serialize(buffer, offset, 19, CAP_SIZE);
      offset = ArrayWriter.writeInt2(buffer, offset, m_captureFlags);
      offset = ArrayWriter.writeInt2(buffer, offset, m_audioFlags);
      offset = ArrayWriter.writeInt4(buffer, offset, m_audioEncoding);
      offset = ArrayWriter.writeInt2(buffer, offset, m_pictureFlags);
      offset = ArrayWriter.writeInt4(buffer, offset, m_pictureEncoding);
      offset = ArrayWriter.writeInt2(buffer, offset, m_videoFlags);
      offset = ArrayWriter.writeInt4(buffer, offset, m_videoEncoding);
      return offset;
   }
   
   public void setAudioEncoding(int audioEncoding) {
      m_audioEncoding = audioEncoding;
   }

   public void setAudioFlags(int audioFlags) {
      m_audioFlags = audioFlags;
   }

   public void setCaptureFlags(int captureFlags2) {
      m_captureFlags = captureFlags2;
   }

   public void setPictureEncoding(int pictureEncoding) {
      m_pictureEncoding = pictureEncoding;
   }

   public void setPictureFlags(int pictureFlags) {
      m_pictureFlags = pictureFlags;
   }

   public void setVideoEncoding(int videoEncoding) {
      m_videoEncoding = videoEncoding;
   }

   public void setVideoFlags(int videoFlags) {
      m_videoFlags = videoFlags;
   }

   /**
    * Prints the groups in the order capture, audio flags, audio encoding, video flags, video
    * encoding, picture flags, picture encoding. Bits that are not tested are left out without
    * notice.
    */
   @Override
   public String toString() {
      String out = "CAPID_CAPTURE Capture Flags = ";
      if ((m_captureFlags & 1) != 0) {
         out += "CMP_CAPTURE_PICTURE_SUPPORT ";
      }
      if ((m_captureFlags & 2) != 0) {
         out += "CMP_CAPTURE_VIDEO_SUPPORT ";
      }
      if ((m_captureFlags & 4) != 0) {
         out += "CMP_CAPTURE_AUDIO_SUPPORT ";
      }
      out += "Audio Flags = ";
      // Tests bit 2 before bit 1, so the names follow test order rather than bit value.
      if ((m_audioFlags & 2) != 0) {
         out += "CAPTURE_AUDIO_SET_DURATION ";
      }
      if ((m_audioFlags & 1) != 0) {
         out += "CAPTURE_AUDIO_SET_QUALITY ";
      }
      out += "Audio Encoding = ";
      // Tests seven bits, 0x01 through 0x40, out of value order. For example, 0x13 prints
      // AAC_ADTS, MP3, MPEG4.
      if ((m_audioEncoding & 4) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_3GPP ";
      }
      if ((m_audioEncoding & 0x10) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_AAC_ADTS ";
      }
      if ((m_audioEncoding & 0x20) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_AMR_NB ";
      }
      if ((m_audioEncoding & 0x40) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_AMR_WB ";
      }
      if ((m_audioEncoding & 2) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_MP3 ";
      }
      if ((m_audioEncoding & 1) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_MPEG4 ";
      }
      if ((m_audioEncoding & 8) != 0) {
         out += "CAPTURE_AUDIO_ENCODING_WAV ";
      }
      out += "Video Flags = ";
      // For example, a value of 5 prints DEFAULT_CAMERA, then QUALITY.
      if ((m_videoFlags & 4) != 0) {
         out += "CAPTURE_VIDEO_SET_DEFAULT_CAMERA ";
      }
      if ((m_videoFlags & 8) != 0) {
         out += "CAPTURE_VIDEO_SET_DURATION ";
      }
      if ((m_videoFlags & 1) != 0) {
         out += "CAPTURE_VIDEO_SET_QUALITY ";
      }
      if ((m_videoFlags & 2) != 0) {
         out += "CAPTURE_VIDEO_SET_RESOLUTION ";
      }
      out += "Video Encoding = ";
      if ((m_videoEncoding & 8) != 0) {
         out += "CAPTURE_VIDEO_ENCODING_3GPP ";
      }
      if ((m_videoEncoding & 4) != 0) {
         out += "CAPTURE_VIDEO_ENCODING_H263 ";
      }
      if ((m_videoEncoding & 2) != 0) {
         out += "CAPTURE_VIDEO_ENCODING_H264 ";
      }
      if ((m_videoEncoding & 1) != 0) {
         out += "CAPTURE_VIDEO_ENCODING_MPEG4 ";
      }
      out += "Picture Flags = ";
      // Tests five bits, 0x01 through 0x10. Only the default-camera name comes before the
      // bit-value order.
      if ((m_pictureFlags & 4) != 0) {
         out += "CAPTURE_PICTURE_SET_DEFAULT_CAMERA ";
      }
      if ((m_pictureFlags & 1) != 0) {
         out += "CAPTURE_PICTURE_SET_QUALITY ";
      }
      if ((m_pictureFlags & 2) != 0) {
         out += "CAPTURE_PICTURE_SET_RESOLUTION ";
      }
      if ((m_pictureFlags & 8) != 0) {
         out += "CAPTURE_PICTURE_CREATE_THUMBNAIL ";
      }
      if ((m_pictureFlags & 0x10) != 0) {
         out += "CAPTURE_PICTURE_CUSTOM_THUMBNAIL ";
      }
      out += "Picture Encoding = ";
      // Only two encoding bits are named; any other bits are left out.
      if ((m_pictureEncoding & 1) != 0) {
         out += "CAPTURE_PICTURE_FORMAT_JPEG ";
      }
      if ((m_pictureEncoding & 2) != 0) {
         out += "CAPTURE_PICTURE_FORMAT_PNG ";
      }
      return out;
   }
}
