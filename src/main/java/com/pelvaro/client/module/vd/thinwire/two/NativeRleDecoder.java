/*
 * Decodes two-dimensional RLE bitmap data held in a CacheStream by passing its buffer, available
 * length and current offset to native routines. For int output it falls back to the Java RleDecode
 * when the native reducer is not available. The static initializer asks NativeReducerLoader for
 * its instance before any native call.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.util.LogFacade;
import com.pelvaro.util.NativeReducerLoader;

import java.io.IOException;

public class NativeRleDecoder {
    private static final int BYTES_PER_INT = 4;
    private static final String TAG = "NativeRleDecoder";
    private static boolean loadedLibraries;

    static {
        NativeReducerLoader.Companion.getInstance();
    }

    private static native int Tw2Decode2Drle(byte[] data, int inputLength, int beg, int decoderId, int bpp, int w, int h, int[] intData, int pixelsLength);
    private static native void Tw2Decode2DrleIndexed(byte[] data, int inputLength, int beg, int decoderId, int bpp, int w, int h, byte[] byteData, int dataLength);

    /**
     * Byte output has no Java fallback: the native routine is always called, with the output array
     * length as the limit.
     */
    public static void rleDecompressCommon(int method, int bpp, int bpi, int decoderId, TwTwoReadStream twTwoReadStream, byte[] outputData) {
        CacheStream cacheStream = (CacheStream) twTwoReadStream;
        Tw2Decode2DrleIndexed(cacheStream.getData(), cacheStream.available(), cacheStream.getCurrentOffset(), decoderId, method, bpp, bpi, outputData, outputData.length);
    }

    public static int rleDecompressCommon(int method, int bpp, int bpi, int decoderId, TwTwoReadStream twTwoReadStream, int[] outputData) throws IOException {
        // The cast comes before the availability check, so the stream must be a CacheStream even
        // on the Java path.
        CacheStream cacheStream = (CacheStream) twTwoReadStream;
        if (!NativeReducerLoader.Companion.isAvailable()) {
            // Only decoder ids 1 and 2 fall back, differing in the convert flag; any other id
            // leaves the output untouched and still returns 0.
            if (decoderId == 1) {
                RleDecode.decodeInt(method, bpp, bpi, twTwoReadStream, outputData, false);
            } else if (decoderId == 2) {
                RleDecode.decodeInt(method, bpp, bpi, twTwoReadStream, outputData, true);
            }
            return 0;
        }
        int decoded = Tw2Decode2Drle(cacheStream.getData(), cacheStream.available(), cacheStream.getCurrentOffset(), decoderId, method, bpp, bpi, outputData, outputData.length * 4);
        // Sets the high alpha byte to 255 over bpp * bpi elements; a failure is only logged, and
        // the decoded count is still returned.
        if (!NativeGraphicsLibBase.SetAlphaHigh(outputData, decoded, bpp * bpi, (char) 255)) {
            LogFacade.logVerbose(TAG, "Unable to set alpha bytes");
        }
        return decoded;
    }
}
