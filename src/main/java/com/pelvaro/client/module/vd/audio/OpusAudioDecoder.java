/*
 * Turns Opus packets from the host into sound: open builds a native decoder and a streaming 16-bit
 * AudioTrack for the rate and channel count taken from the subformat. Each write decodes one
 * packet and queues the PCM only while the focus callback reports audio focus, and close stops and
 * frees both. open must run before write, because write uses the decoder that open creates, and
 * any failure inside write is logged rather than thrown.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvaro.receiver.opus.LibOpusDecoder;
import com.pelvaro.util.LogFacade;

import opus.OpusFrameUtil;

/**
 * Decodes Opus frames to 16-bit PCM with the native codec and plays them through a streaming
 * AudioTrack while the channel holds audio focus.
 */
public class OpusAudioDecoder extends AudioDecoder {
    private static final String TAG = "OpusAudioDecoder";

    private LibOpusDecoder m_opusDecoder = null;
    private int m_channels;
    private int m_maxFrameSamples;

    public OpusAudioDecoder(IAudioFocusQueryCallback audioFocusListener) {
        super(audioFocusListener);
    }

    @Override
    public boolean isSupported(int nFormat, int nSubFormat) {
        // The low three bits of the subformat are the sample-rate index that open passes to
        // OpusFrameUtil, and only indices 0 through 4 are accepted.
        return (nSubFormat & 7) <= 4;
    }

    @Override
    public boolean open(int nFormat, int nSubFormat) {
        m_channels = OpusFrameUtil.channelCount(nSubFormat);
        int sampleRate = OpusFrameUtil.sampleRateFromIndex(nSubFormat & 7);
        // Samples per channel in 120 ms, the longest Opus frame, used as the decode limit; at
        // 48000 Hz that is 5760.
        m_maxFrameSamples = sampleRate * 120 / 1000;
        if (m_opusDecoder == null) {
            m_opusDecoder = new LibOpusDecoder();
            m_opusDecoder.decoderCreate(sampleRate, m_channels);
        }
        boolean opened = true;
        if (m_platformAudioTrack == null) {
            int channelMask = m_channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT) * 2;
            m_platformAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            // A track that failed to initialise is dropped so close does not stop it, and open
            // reports false, though the codec name is still recorded.
            if (m_platformAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                m_platformAudioTrack = null;
                opened = false;
            } else {
                m_platformAudioTrack.play();
            }
        }
        AudioTapInfo.getInstance().setCodec("Opus");
        return opened;
    }

    @Override
    public int write(byte[] data, int offset, int nPayload) {
        try {
            AudioUtils.trackDecoderLogCall(TAG);
            byte[] frame = new byte[nPayload];
            System.arraycopy(data, offset, frame, 0, nPayload);
            byte[] pcm = m_opusDecoder.decode(frame, m_maxFrameSamples);
            if (m_platformAudioTrack != null && m_audioFocusCallback.haveAudioFocus()) {
                m_platformAudioTrack.write(pcm, 0, pcm.length);
            }
        } catch (Exception ex) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
        }
        // The whole payload is reported consumed even when decoding failed or the PCM was
        // discarded for lack of focus.
        return nPayload;
    }

    @Override
    public void close() {
        // Fields are nulled after release, so close may run more than once and a later open
        // rebuilds both.
        if (m_platformAudioTrack != null) {
            m_platformAudioTrack.stop();
            m_platformAudioTrack.release();
            m_platformAudioTrack = null;
        }
        if (m_opusDecoder != null) {
            m_opusDecoder.decoderRelease();
            m_opusDecoder = null;
        }
    }
}
