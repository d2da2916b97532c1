/*
 * Decodes thin-wire bitmap payloads from a TwTwoReadStream into pixel arrays or bitmaps. Paletted
 * color spaces (values below 4) decode into one byte per pixel and 16/24-bit color spaces into one
 * int per pixel. Raw data is unpacked here, RLE data goes to RleDecode, and JPEG data is sized
 * with BitmapFactory and then decoded natively. It also computes buffer sizes and maps codec ids
 * to names through static tables filled once in the static initializer.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.BitmapFactory;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;

public abstract class BitmapDecoder
{
    /**
     * Codec ids, which are also the indexes of CODEC_NAMES.
     */
    public static final int BMP_CODEC_ID_NULL = 0;
    public static final int BMP_CODEC_ID_2DRLE = 1;
    public static final int BMP_CODEC_ID_2DRLE_V2 = 2;
    public static final int BMP_CODEC_ID_JPEG_LOSSY = 3;
    public static final int BMP_CODEC_ID_PIC2_ARITHMATIC = 4;
    public static final int BMP_CODEC_ID_HDPHOTO = 5;
    public static final int BMP_CODEC_ID_H264 = 6;
    /**
     * Color-space ids, which are also the indexes of ColorSpaceToBitsPerPixel; GCS_UPPERBOUND is
     * one past the last valid id.
     */
    public static final int GCS_UNSPECIFIED = 0;
    public static final int GCS_PALETTED_1BIT = 1;
    public static final int GCS_PALETTED_4BIT = 2;
    public static final int GCS_PALETTED_8BIT = 3;
    public static final int GCS_RGB_16BIT = 4;
    public static final int GCS_RGB_24BIT = 5;
    public static final int GCS_RGB_32BIT = 6;
    public static final int GCS_UPPERBOUND = 7;
    private static final String[] CODEC_NAMES;
    private static final int[] ColorSpaceToBitsPerPixel;
    /**
     * Shared by every JPEG decode; it is set to read bounds only, so each call reads outWidth and
     * outHeight right after its own decodeByteArray.
     */
    private static BitmapFactory.Options jpegDecodeOpts;
    
    public BitmapDecoder() {
    }
    
    /**
     * Reads width*height pixels in row order, one stream value per pixel, so pixels must hold at
     * least that many entries.
     */
    public static final void expandNullBitmap(final int colorSpace, final int width, final int height, final TwTwoReadStream rStream, final int[] pixels) throws IOException {
        final int numPixels = width * height;
        switch (colorSpace) {
            case GCS_RGB_24BIT: {
                for (int x = 0; x < numPixels; ++x) {
                    pixels[x] = rStream.readRGB();
                }
                break;
            }
            case GCS_RGB_16BIT: {
                for (int x = 0; x < numPixels; ++x) {
                    pixels[x] = rStream.readRGB16();
                }
                break;
            }
            // Only 24-bit and 16-bit RGB are supported here; paletted data uses the byte[]
            // overload.
            default: {
                throw new ProtocolException("Unsupported raw image format");
            }
        }
    }
    
    public static final void rleDecompress2D(final int colorSpace, final int width, final int height, final TwTwoReadStream rStream, final byte[] pixelData) throws IOException {
        RleDecode.decodeByte(colorSpace, width, height, rStream, pixelData);
    }
    
    public static final void rleDecompress2D(final int colorSpace, final int width, final int height, final TwTwoReadStream rStream, final int[] pixelData) throws IOException {
        RleDecode.decodeInt(colorSpace, width, height, rStream, pixelData, false);
    }
    
    /**
     * Same as the int overload of rleDecompress2D except that it passes true as
     * RleDecode.decodeInt's last argument.
     */
    public static final void rleDecompressPhotographic(final int colorSpace, final int width, final int height, final TwTwoReadStream rStream, final int[] pixelData) throws IOException {
        RleDecode.decodeInt(colorSpace, width, height, rStream, pixelData, true);
    }
    
    /**
     * Color spaces 0 to 3 (unspecified and the three paletted ones) use byte pixel arrays; 4 and
     * above use int arrays.
     */
    public static boolean hasBytePixels(final int colorSpace) {
        return colorSpace < 4;
    }
    
    /**
     * Expands packed paletted rows into one byte per pixel, with output rows packed back to back
     * at line*width. Input rows are padded only to a whole byte.
     */
    public static final void expandNullBitmap(final int colorSpace, final int width, final int height, final TwTwoReadStream rStream, final byte[] rawData) throws IOException {
        int bpp = 0;
        switch (colorSpace) {
            case GCS_PALETTED_8BIT: {
                // 8-bit pixels are already one byte each, so the data is copied straight through.
                rStream.readBytes(rawData, 0, width * height);
                return;
            }
            case GCS_PALETTED_4BIT: {
                bpp = 4;
                break;
            }
            case GCS_PALETTED_1BIT: {
                bpp = 1;
                break;
            }
            default: {
                throw new ProtocolException("Unsupported raw image format");
            }
        }
        // Example for 1 bpp and width 10: 8 pixels per byte, 2 bytes per line, shift 7, mask 1,
        // and 10 & 7 = 2 leftover pixels taken from the last byte.
        final int pixelsPerByte = 8 / bpp;
        final int bytesPerLine = (width + pixelsPerByte - 1) / pixelsPerByte;
        final int startingShift = 8 - bpp;
        final int bitMask = (1 << bpp) - 1;
        // Because the minus binds tighter than the ampersand, this is width mod pixelsPerByte,
        // which works since pixelsPerByte is a power of two.
        final int leftover = width & pixelsPerByte - 1;
        for (int line = 0; line < height; ++line) {
            int currentPixel = line * width;
            int bytesLeft = bytesPerLine;
            int bits = 0;
            int shifted = 0;
            while (bytesLeft-- > 0) {
                bits = rStream.readUInt1();
                // Only the final byte of a row with a partial byte is unpacked pixel by pixel, so
                // writes stop at the row's width.
                if (bytesLeft == 0 && leftover != 0) {
                    for (int p = 0; p < leftover; ++p) {
                        // Pixels come from the most significant bits first; shifting bits left
                        // brings the next pixel into the window read at startingShift.
                        rawData[currentPixel] = (byte)(bits >> startingShift & bitMask);
                        bits <<= bpp;
                        ++currentPixel;
                    }
                }
                else {
                    // Unrolled unpacking of a full byte. For 4 bpp the byte 0xA3 yields pixels 0xA
                    // then 0x3.
                    switch (bpp) {
                        case 1:
                            rawData[currentPixel + 0] = (byte)(bits >> startingShift & bitMask);
                            shifted = bits << bpp;
                            rawData[currentPixel + 1] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 2] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 3] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 4] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 5] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 6] = (byte)(shifted >> startingShift & bitMask);
                            shifted = shifted << bpp;
                            rawData[currentPixel + 7] = (byte)(shifted >> startingShift & bitMask);
                            break;
                        case 4:
                            rawData[currentPixel + 0] = (byte)(bits >> startingShift & bitMask);
                            rawData[currentPixel + 1] = (byte)(bits << bpp >> startingShift & bitMask);
                            break;
                    }
                    currentPixel += pixelsPerByte;
                }
            }
        }
    }
    
    /**
     * Returns the byte size of a bitmap buffer: 32-bit-aligned rows plus 20 bytes, rounded up to a
     * multiple of 4, or -1 when the rows overflow an int.
     */
    public static int Tw2BitmapSpaceNeeded(final int bitmapColorSpace, final int cxDIB, final int cyDIB) {
        // The 24-bit color space is sized at 32 bits per pixel rather than the table's 24.
        final int bpp = bitmapColorSpace == 5 ? 32 : BitmapDecoder.ColorSpaceToBitsPerPixel[bitmapColorSpace];
        // Row bytes rounded up; for a 4-bit bitmap 5 pixels wide, (20 + 7) >> 3 = 3.
        final int pitch = cxDIB * bpp + 7 >> 3;
        int needed = pitch < 4 ? 4 : pitch;
        final int rem = pitch & 3;
        if (rem != 0) {
            // Adds the per-row padding to the next multiple of 4. With pitch 3 and 3 rows this
            // adds 3, so needed goes from 4 to 7.
            needed += (4 - rem) * cyDIB;
        }
        needed += 20;
        // The pixel rows alone would not fit in an int
        if (pitch != 0 && cyDIB > Integer.MAX_VALUE / pitch) {
            return -1;
        }
        // Continuing the example: 7 + 20 + 3*3 = 36, which is already a multiple of 4, so the
        // result is 36.
        return needed + pitch * cyDIB + 3 & ~3;
    }
    
    public static String codecAsString(final byte codecType) {
        // Masking turns a signed byte into 0..255, so (byte)-1 reads entry 255. Unassigned entries
        // hold "(Unrecognized)".
        return BitmapDecoder.CODEC_NAMES[codecType & 0xFF];
    }
    
    /**
     * Decodes one JPEG in two passes: BitmapFactory reads only the dimensions, then the native
     * decoder fills the pixels of a new color-space-5 DirectBitmap. maxPixelPasses is not read.
     */
    public static final Bitmap decompressJpeg(final int maxPixelPasses, final TwTwoReadStream rStream) throws IOException {
        // A CacheStream exposes its backing array, so the JPEG is decoded in place from the
        // current read offset to the window end, with no copy.
        if (rStream instanceof CacheStream) {
            final byte[] rawData = ((CacheStream)rStream).getInputData();
            final int rawDataStart = ((CacheStream)rStream).getInputStart();
            final int rawDataLen = ((CacheStream)rStream).getInputEnd() - ((CacheStream)rStream).getInputStart();
            // Rejects a window that falls outside the array before BitmapFactory or the native
            // code indexes it.
            if (rawData == null || rawDataStart < 0 || rawDataLen < 0 || rawDataLen > rawData.length - rawDataStart) {
                throw new ProtocolException("Invalid JPEG data range");
            }
            BitmapFactory.decodeByteArray(rawData, rawDataStart, rawDataLen, BitmapDecoder.jpegDecodeOpts);
            checkJpegDimensions(BitmapDecoder.jpegDecodeOpts.outWidth, BitmapDecoder.jpegDecodeOpts.outHeight);
            final DirectBitmap localBitmap = DirectBitmap.make(BitmapDecoder.jpegDecodeOpts.outWidth, BitmapDecoder.jpegDecodeOpts.outHeight, 5);
            final int[] pixels = localBitmap.getPixels();
            NativeJPEGDecode.NativeDecodeJpeg(rawData, rawDataStart, rawDataLen, pixels, pixels.length);
            return localBitmap;
        }
        // For any other stream, all bytes still available are treated as the JPEG and copied into
        // a new array first.
        final int len = rStream.available();
        if (len < 0) {
            throw new ProtocolException("Invalid JPEG data length");
        }
        final byte[] rawData = new byte[len];
        rStream.readBytes(rawData, 0, len);
        BitmapFactory.decodeByteArray(rawData, 0, len, BitmapDecoder.jpegDecodeOpts);
        checkJpegDimensions(BitmapDecoder.jpegDecodeOpts.outWidth, BitmapDecoder.jpegDecodeOpts.outHeight);
        final DirectBitmap localBitmap = DirectBitmap.make(BitmapDecoder.jpegDecodeOpts.outWidth, BitmapDecoder.jpegDecodeOpts.outHeight, 5);
        final int[] pixels = localBitmap.getPixels();
        NativeJPEGDecode.NativeDecodeJpeg(rawData, 0, len, pixels, pixels.length);
        return localBitmap;
    }
    
    /**
     * Rejects non-positive sizes and sizes whose pixel count overflows an int; for example, 50000
     * by 50000 is 2.5 billion pixels and is rejected.
     */
    private static void checkJpegDimensions(final int width, final int height) throws ProtocolException {
        if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE / height) {
            throw new ProtocolException("Invalid JPEG dimensions");
        }
    }
    
    static {
        BitmapDecoder.jpegDecodeOpts = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        BitmapDecoder.jpegDecodeOpts.inJustDecodeBounds = true;
        // Every one of the 256 possible byte values gets a name, so codecAsString never returns
        // null.
        Arrays.fill(CODEC_NAMES = new String[256], "(Unrecognized)");
        BitmapDecoder.CODEC_NAMES[0] = "BMP_CODEC_ID_NULL";
        BitmapDecoder.CODEC_NAMES[1] = "BMP_CODEC_ID_2DRLE";
        BitmapDecoder.CODEC_NAMES[2] = "BMP_CODEC_ID_2DRLE_V2";
        BitmapDecoder.CODEC_NAMES[3] = "BMP_CODEC_ID_JPEG_LOSSY";
        BitmapDecoder.CODEC_NAMES[4] = "BMP_CODEC_ID_PIC2_ARITHMATIC";
        BitmapDecoder.CODEC_NAMES[5] = "BMP_CODEC_ID_HDPHOTO";
        BitmapDecoder.CODEC_NAMES[6] = "BMP_CODEC_ID_H264";
        ColorSpaceToBitsPerPixel = new int[] { 0, 1, 4, 8, 16, 24, 32 };
    }
}
