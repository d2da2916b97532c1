package com.pelvaro.graphics;

/**
 * The H.264 decoder choices that the receiver configuration names: which decoder turns H.264
 * frames into pixels, and which colour space converter turns its YUV output into ARGB.
 * The configuration file lists them by name (case ignored), in order of preference.
 */
public class H264ToArgbDecoder
{
    public enum H264DecoderType
    {
        NONE,
        MEDIA_CODEC_TO_GL_SURFACE,
        MEDIA_CODEC_TO_PIXELS,
        MEDIA_CODEC_TO_SURFACE_VIEW,
        CORE_AVC,
        CITRIX_ONLINE,
        DUMMY,
        FFMPEG
    }

    public enum H264Csc
    {
        NONE,
        CORE_AVC
    }

    public enum RenderResult
    {
        ERROR,
        BUFFERED,
        RENDERED
    }
}
