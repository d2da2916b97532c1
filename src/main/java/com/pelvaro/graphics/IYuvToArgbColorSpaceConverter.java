/*
 * The converter is started at a fixed size before use; H264ToArgbDecoder.Start starts it after the
 * decoder, and Stop stops it first.
 */
package com.pelvaro.graphics;

/**
 * Converts decoded YUV pixels to ARGB.
 */
public interface IYuvToArgbColorSpaceConverter {
    boolean StartCsc(int width, int height);

    void StopCsc();

    boolean YuvToArgb(byte[] yuvImage, int[] argbImage, Region dirtyRects, String dumpArgbFile);

    boolean SupportsCscOnThisDevice(H264ToArgbDecoder.H264DecoderType decoderType, int width, int height);

    H264ToArgbDecoder.H264Csc GetH264CscType();
}
