package com.pelvaro.client.module.vd.audio;

import android.media.AudioTrack;

/**
 * A codec that decodes the host's audio and plays it while the channel holds audio focus.
 */
public abstract class AudioDecoder extends AudioCodec {

    protected final IAudioFocusQueryCallback m_audioFocusCallback;
    protected AudioTrack m_platformAudioTrack;

    protected AudioDecoder(IAudioFocusQueryCallback audioFocusCallback) {
        m_audioFocusCallback = audioFocusCallback;
    }

    public abstract int write(byte[] data, int offset, int numBytes);
}
