package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvaro.speex.SpeexDecoder;
import com.pelvaro.util.LogFacade;

/**
 * Decodes 16 kHz mono 16-bit Speex frames and plays them through a streaming AudioTrack.
 */
public class SpeexAudioDecoder extends AudioDecoder {
    private static final String TAG = "SpeexAudioDecoder";

    private final int PCM_OUT_SAMPLE_RATE = 16000;
    private final int PCM_BITS_PER_SAMPLE = 16;

    private SpeexDecoder m_speexDecoder = null;

    private byte[] m_outPCM = null;
    /**
     * Fixed 256-byte scratch buffer, so larger payloads are rejected in write.
     */
    private byte[] m_temp = new byte[256];

    private int m_speexPCMFrameSize = 0;
    /**
     * Constructor.
     *
     * @param audioFocusListener callback queried for audio focus
     */
    public SpeexAudioDecoder(IAudioFocusQueryCallback audioFocusListener) {
        super(audioFocusListener);

        m_speexDecoder = new SpeexDecoder(PCM_OUT_SAMPLE_RATE, PCM_BITS_PER_SAMPLE);

        // If init fails, the frame size stays 0, open then allocates an empty PCM buffer, and
        // nothing is played.
        try {
            m_speexDecoder.init(1);
            m_speexPCMFrameSize = m_speexDecoder.getFrameSize();
        } catch (Exception ex) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
        }
    }

    /**
     * If this decoder supports this audio format specified by nFormat and nSubFormat.
     *
     * @param nFormat    Format
     * @param nSubFormat Sub format
     * @return True if this decoder supports this audio format; otherwise false.
     */
    @Override
    public boolean isSupported(int nFormat, int nSubFormat) {
        // This accepts every format and subformat; the codec is chosen by the format key when the
        // decoders are looked up.
        return true;
    }

    /**
     * Open this decoder for decoding of specified nSamplesPerSec and nChannels.
     *
     * @param nSamplesPerSec Audio sample per second.
     * @param nChannels      Number of channels.
     * @return True if this decoder can open successfully.
     */
    @Override
    public boolean open(int nSamplesPerSec, int nChannels) {
        // The PCM buffer is allocated once, at two bytes per 16-bit sample, and reused when open
        // is called again.
        m_outPCM = (m_outPCM == null) ? new byte[m_speexPCMFrameSize * 2] : m_outPCM;

        boolean opened = true;
        if (m_platformAudioTrack == null) {
            // The buffer is twice the platform minimum, to leave headroom against underruns.
            int bufferSize = AudioTrack.getMinBufferSize(PCM_OUT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            m_platformAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    PCM_OUT_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            // A track that failed to initialize is dropped and open returns false, so the next
            // open tries to create it again.
            if (m_platformAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                m_platformAudioTrack = null;
                opened = false;
            } else {
                m_platformAudioTrack.play();
            }
        }
        AudioTapInfo.getInstance().setCodec("Speex16KHz");
        return opened;
    }

    /**
     * Write encoded data to audio track. The data received should fit with the settings specified
     * in open(nSamplesPerSec, nChannels)
     *
     * @param data     Data from virtual channel.
     * @param nPayload Payload size.
     * @return Payload size.
     */
    @Override
    public int write(byte[] data, int offset, int nPayload) {
        try {
            AudioUtils.trackDecoderLogCall(TAG);
            boolean hasAudioFocus = m_audioFocusCallback.haveAudioFocus();

            // Bad input is logged and treated as consumed by returning nPayload, so the caller
            // still moves past it.
            if (data == null || nPayload < 2 || nPayload > m_temp.length || nPayload > data.length) {
                LogFacade.logError(TAG, "Invalid payload size: " + nPayload);
                return nPayload;
            }

            // skip the beginning two dummy byte
            System.arraycopy(data, 2, m_temp, 0, nPayload - 2);

            // This passes nPayload even though only nPayload minus 2 bytes were copied, so the
            // last two bytes read from the scratch buffer come from an earlier frame.
            m_speexDecoder.readBits(m_temp, nPayload);

            m_speexDecoder.decode(m_outPCM);

            // The frame is always decoded to keep the decoder state going, but it is only played
            // while audio focus is held.
            if (m_platformAudioTrack != null && hasAudioFocus) {
                m_platformAudioTrack.write(m_outPCM, 0, m_outPCM.length);
            }
        } catch (Exception ex) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
        }
        return nPayload;
    }

    /**
     * The PCM buffer and decoder are kept, so open can be called again after close.
     */
    @Override
    public void close() {
        LogFacade.logVerbose(TAG, "Closing decoder");
        if (m_platformAudioTrack != null) {
            m_platformAudioTrack.stop();
            m_platformAudioTrack.release();
            m_platformAudioTrack = null;
        }
    }
}
