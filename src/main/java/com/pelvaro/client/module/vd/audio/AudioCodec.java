package com.pelvaro.client.module.vd.audio;

/**
 * A codec of the audio channel, looked up by its format id.
 */
public abstract class AudioCodec {

    public abstract boolean isSupported(int format, int subFormat);

    public abstract boolean open(int format, int subFormat);

    public abstract void close();
}
