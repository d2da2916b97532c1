/*
 * Exposes a native JPEG decode call; the static initializer obtains the native loader instance
 * when the class initializes, before any native call runs.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.util.NativeReducerLoader;

class NativeJPEGDecode {
    public static final int JPEG_DECODE_STATUS_SUCCESS = 0;

    static {
        NativeReducerLoader.Companion.getInstance();
    }

    public static native int NativeDecodeJpeg(byte[] jpegData, int jpegImageByteOffset,
            int jpegImageByteLength, int[] bitmapData, int bitmapLength);
}
