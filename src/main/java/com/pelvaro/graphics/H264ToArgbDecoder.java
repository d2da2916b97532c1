package com.pelvaro.graphics;

/**
 * The H.264 decoder choices that the receiver configuration names: which decoder turns H.264
 * frames into pixels, and which colour space converter turns its YUV output into ARGB.
 * The configuration file lists them by name (case ignored), in order of preference.
 */
public class H264ToArgbDecoder
{
    /**
     * Gives the ARGB pixels the next frame is decoded into, for the frame's dirty region.
     */
    public interface ArgbBufferProvider
    {
        int[] GetArgbBuffer(Region dirtyRects);
    }

    private final int m_iWidth;
    private final int m_iHeight;
    private final IH264ToYuvDecoder m_decoder;
    private final IYuvToArgbColorSpaceConverter m_csc;

    /**
     * Decodes H.264 frames straight to ARGB: the decoder hands its YUV output to the colour space
     * converter (the same native library object may be both).
     */
    public H264ToArgbDecoder(int iWidth, int iHeight, IH264ToYuvDecoder decoder, IYuvToArgbColorSpaceConverter csc)
    {
        m_iWidth = iWidth;
        m_iHeight = iHeight;
        m_decoder = decoder;
        m_csc = csc;
    }

    /**
     * Starts the decoder and the converter and links them; false if any step fails, in which case
     * whatever was started is stopped again.
     */
    public boolean Start()
    {
        if (!m_decoder.StartH264Decoding(m_iWidth, m_iHeight))
            return false;
        if (m_csc.StartCsc(m_iWidth, m_iHeight) && m_decoder.SetCsc(m_csc))
            return true;
        Stop();
        return false;
    }

    public void Stop()
    {
        m_csc.StopCsc();
        m_decoder.StopH264Decoding();
    }

    /**
     * Decodes one frame into the buffer the provider gives for its dirty region.
     */
    public RenderResult RenderFrame(byte[] frame, int iFrameLength, Region dirtyRects, ArgbBufferProvider provider,
                                    String strDumpYuvFile, String strDumpArgbFile)
    {
        int[] aiArgb = provider.GetArgbBuffer(dirtyRects);
        return m_decoder.H264ToArgb(frame, iFrameLength, aiArgb, dirtyRects, strDumpYuvFile, strDumpArgbFile)
                ? RenderResult.RENDERED
                : RenderResult.ERROR;
    }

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
        CORE_AVC,
        XBMC,
        DUMMY,
        FFMPEG,
        CITRIX_ONLINE
    }

    public enum RenderResult
    {
        ERROR,
        BUFFERED,
        RENDERED
    }
}
