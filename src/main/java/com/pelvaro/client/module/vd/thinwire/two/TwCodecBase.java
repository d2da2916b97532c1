package com.pelvaro.client.module.vd.thinwire.two;

/**
 * Common definitions of thinwire codecs
 */
public abstract class TwCodecBase
{

    /**
     * Empty codec used to clear screen
     */
    public final static int TW_CODEC_NULL = (0);

    /**
     * 2D RLE compression codec
     */
    public final static int TW_CODEC_2DRLE = (1);

    /**
     * 2D RLE version 2 compression codec
     */
    public final static int TW_CODEC_2DRLEV2 = (2);

    /**
     * JPEG compression codec
     */
    public final static int TW_CODEC_JPG = (3);

    /**
     * PIC 2 compression codec
     */
    public final static int TW_CODEC_PIC2 = (4);

    /**
     * HD Photo codec
     */
    public final static int TW_CODEC_HDPHOTO = (5);

    /**
     * H264 encoded data.
     */
    public final static int TW_CODEC_H264 = (6);

}
