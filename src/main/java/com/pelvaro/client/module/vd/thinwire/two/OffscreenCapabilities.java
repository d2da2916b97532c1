/*
 * Holds limits for off-screen surfaces: minimum and maximum width and height, a size limit,
 * supported depths and a maximum count. The fields are mutable and package-private, and they start
 * at the values of the private constants.
 */
package com.pelvaro.client.module.vd.thinwire.two;

public class OffscreenCapabilities {
    private static final byte OFFSCREEN_LOG_MAX_SIZE = (byte) 22;
    private static final short OFFSCREEN_MAX_COUNT = (short) 18;
    private static final short OFFSCREEN_MAX_HEIGHT = (short) 1023;
    private static final short OFFSCREEN_MAX_WIDTH = (short) 1023;
    private static final byte OFFSCREEN_MIN_HEIGHT = (byte) 16;
    private static final byte OFFSCREEN_MIN_WIDTH = (byte) 16;
    private static final byte OFFSCREEN_SUPPORTED_DEPTHS = (byte) 62;

    int minHeight = 16;
    int minWidth = 16;

    int logMaxSize = 22;

    int maxHeight = 1023;

    int maxWidth = 1023;
    int supportedDepths = 62;

    @SuppressWarnings("unused")
    int maxCount = 18;

}
