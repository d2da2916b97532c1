package com.pelvaro.client.module.vd.MultiMedia;

/**
 * GUIDs of the multimedia protocol's media types, subtypes and format blocks, held in the byte order
 * that read_GUID/write_GUID of MultiMediaVirtualDriver use: the GUID's text form from left to right.
 */
interface ProtocolConstants
{
    byte[] GUID_NULL = guid("00000000-0000-0000-0000-000000000000");

    byte[] MEDIATYPE_Audio = guid("73647561-0000-0010-8000-00AA00389B71");
    byte[] MEDIATYPE_Video = guid("73646976-0000-0010-8000-00AA00389B71");

    byte[] FORMAT_MPEG2Video = guid("E06D80E3-DB46-11CF-B4D1-00805F6CBBEA");
    byte[] FORMAT_MPEGVideo = guid("05589F82-C356-11CE-BF01-00AA0055595A");
    byte[] FORMAT_None = guid("0F6417D6-C318-11D0-A43F-00A0C9223196");
    byte[] FORMAT_VideoInfo = guid("05589F80-C356-11CE-BF01-00AA0055595A");
    byte[] FORMAT_VideoInfo2 = guid("F72A76A0-EB0A-11D0-ACE4-0000C0CC16BA");
    byte[] FORMAT_WaveFormatEx = guid("05589F81-C356-11CE-BF01-00AA0055595A");

    byte[] MEDIASUBTYPE_AMR_NB_AUDIO = guid("00007361-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_AVC1 = guid("31435641-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_H264_U = guid("34363248-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_h264 = guid("34363268-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_M4S2_U = guid("3253344D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_m4s2 = guid("3273346D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_MP4S_U = guid("5334504D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_mp4s = guid("7334706D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_MP4V_U = guid("5634504D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_mp4v = guid("7634706D-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_MPEG1AudioPayload = guid("00000050-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_MPEG2_AUDIO = guid("E06D802B-DB46-11CF-B4D1-00805F6CBBEA");
    byte[] MEDIASUBTYPE_MPEG_ADTS_AAC = guid("00001600-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_MPEG_HEAAC = guid("00001610-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_RAW_AAC1 = guid("000000FF-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_X264_U = guid("34363258-0000-0010-8000-00AA00389B71");
    byte[] MEDIASUBTYPE_x264 = guid("34363278-0000-0010-8000-00AA00389B71");
    byte[] WMMEDIASUBTYPE_MP3 = guid("00000055-0000-0010-8000-00AA00389B71");

    /**
     * The client's own subtype for the streams it plays itself (sent in the stream info response).
     * No caller shows its value: this one is chosen to differ from every public subtype above.
     */
    byte[] MEDIASUBTYPE_CtxProxyStream = guid("43545850-0000-0010-8000-00AA00389B71");

    private static byte[] guid(String text)
    {
        String hex = text.replace("-", "");
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
