/*
 * Interface through which an H.264 decoder is started for a given frame size, linked to a colour
 * space converter, and fed frames to decode either to YUV bytes or straight to ARGB ints, into an
 * array or an NIO buffer. H264ToArgbDecoder drives it in a fixed order: StartH264Decoding, then
 * SetCsc with an already started converter, then H264ToArgb once per frame, and StopH264Decoding
 * at the end.
 */
package com.pelvaro.graphics;

import com.pelvaro.hdx.client.util.ObjectHolder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * Decodes H.264 frames into YUV (or ARGB) pixels.
 */
public interface IH264ToYuvDecoder {
    boolean CanDumpImagesToFile();

    boolean SetCsc(IYuvToArgbColorSpaceConverter csc);

    int GetStride(int width);

    int GetYuvHeightAllignment();

    /**
     * H264ToArgbDecoder.RenderFrame calls this array form and maps true to RENDERED and false to
     * ERROR.
     */
    boolean H264ToArgb(byte[] frame, int frameLength, int[] argbOut, Region dirtyRects, String dumpYuvFile, String dumpArgbFile);

    boolean H264ToArgb(byte[] frame, int frameLength, IntBuffer argbOut, Region dirtyRects, String dumpYuvFile, String dumpArgbFile);

    /**
     * The YUV forms return a RenderResult rather than a boolean, so a decoder can also report
     * BUFFERED.
     */
    H264ToArgbDecoder.RenderResult H264ToYuv(byte[] frame, int frameLength, byte[] yuvImage, Region dirtyRects, ObjectHolder resultDetails, String dumpYuvFile, DecodingDetails decodingDetails);

    H264ToArgbDecoder.RenderResult H264ToYuv(byte[] frame, int frameLength, ByteBuffer yuvPixels, Region dirtyRects, ObjectHolder resultDetails, String dumpYuvFile, DecodingDetails decodingDetails);

    H264ToArgbDecoder.H264DecoderType GetH264DecoderType();

    boolean StartH264Decoding(int width, int height);

    void StopH264Decoding();

    boolean SupportsH264DecodingOnThisDevice(int h264Profile, int width, int height, List<String> details);

    /**
     * Filled by the decoder: the stride of the decoded rows and how the pixels are arranged.
     */
    class DecodingDetails {
        private int iStride;
        private int iePixelArrangement;

        public int getiStride() {
            return iStride;
        }

        public int getIePixelArrangement() {
            return iePixelArrangement;
        }
    }
}
