/*
 * Captures microphone audio for the host: open creates the Speex encoder once, sizes its sample
 * and byte buffers to one encoder frame, and starts a 16 kHz mono VOICE_COMMUNICATION recorder
 * with echo cancelling on its session. Each read blocks on one frame of PCM, encodes it and writes
 * the packet into the caller's buffer, returning the byte count with that same buffer. close stops
 * and frees the recorder and the echo canceller, while the encoder stays for the next open.
 */
package com.pelvaro.client.module.vd.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.pelvaro.speex.SpeexEncoder;
import com.pelvaro.util.LogFacade;

import kotlin.Pair;

/**
 * Records 16 kHz mono 16-bit PCM and returns each read as one Speex wideband frame, after the two
 * leading bytes that SpeexAudioDecoder skips.
 */
public class SpeexAudioEncoderV2 extends AudioEncoder {
    private static final String TAG = "SpeexAudioEncoderV2";
    private static final int PCM_IN_SAMPLE_RATE = 16000;

    private SpeexEncoder m_speexEncoder = null;
    private AcousticEchoCanceler m_aec = null;
    private short[] m_samples;
    private byte[] m_pcm;

    @Override
    public boolean isSupported(int nFormat, int nSubFormat) {
        // Every format is accepted, and open always records Speex at 16 kHz.
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean open(int nFormat, int nSubFormat) {
        try {
            if (m_speexEncoder == null) {
                m_speexEncoder = new SpeexEncoder(PCM_IN_SAMPLE_RATE, 16, 1, false);
                m_speexEncoder.init(1);
                m_samples = new short[m_speexEncoder.getFrameSize()];
                m_pcm = new byte[m_samples.length * 2];
            }
            if (getPlatformAudioRecord() == null) {
                int bufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) * 2;
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, PCM_IN_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    // An uninitialised recorder is not stored, so read produces nothing until a
                    // later open succeeds.
                    return false;
                }
                setPlatformAudioRecord(record);
                m_aec = AudioUtils.enableAcousticEchoCanceler(record.getAudioSessionId());
                record.startRecording();
            }
        } catch (Exception ex) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
            return false;
        }
        AudioTapInfo.getInstance().setCodec("Speex16KHz");
        return true;
    }

    @Override
    public Pair<Integer, byte[]> read(byte[] buffer, int offset, int numBytes) {
        AudioUtils.trackEncoderLogCall(TAG);
        int result = 0;
        AudioRecord record = getPlatformAudioRecord();
        if (record != null && m_speexEncoder != null) {
            try {
                // Only a full frame is encoded; after a short read result stays 0 and no bytes are
                // reported.
                if (record.read(m_pcm, 0, m_pcm.length) == m_pcm.length) {
                    for (int i = 0; i < m_samples.length; i++) {
                        // Bytes are little-endian: the low byte is masked to stay unsigned and the
                        // high byte keeps its sign, so 0x34 then 0xF2 gives 0xF234, which is
                        // -3532.
                        m_samples[i] = (short) ((m_pcm[2 * i] & 0xff) | (m_pcm[2 * i + 1] << 8));
                    }
                    m_speexEncoder.encode(m_samples);
                    // The encoded packet may fill whatever room follows offset and the two prefix
                    // bytes.
                    byte[] encoded = new byte[buffer.length - offset - 2];
                    int written = m_speexEncoder.writeBits(encoded);
                    buffer[offset] = 0;
                    buffer[offset + 1] = 0;
                    System.arraycopy(encoded, 0, buffer, offset + 2, written);
                    // The count includes the two zero bytes, so a frame of 40 encoded bytes
                    // returns 42.
                    result = written + 2;
                }
            } catch (Exception ex) {
                LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
            }
        }
        return new Pair<>(result, buffer);
    }

    @Override
    public void close() {
        AudioRecord record = getPlatformAudioRecord();
        if (record != null) {
            record.stop();
            record.release();
            setPlatformAudioRecord(null);
        }
        if (m_aec != null) {
            m_aec.release();
            m_aec = null;
        }
    }
}
