/*
 * Buffers compressed Vorbis bytes from the host in a 128 KiB direct ring buffer and plays the
 * decoded PCM through an Android AudioTrack. open must run first, since it allocates the PCM
 * buffer, sets the channel format and creates and starts the track. Each synchronized write
 * appends bytes, wrapping at the end of the buffer, and creates the VorbisDecoder and a play
 * thread once at least 5 KiB are buffered. The play thread decodes blocks into m_pcmBuffer and
 * writes them to the track. close force-closes the decoder, sets the stop flag, joins the thread
 * and then drops the decoder, so a later write starts a fresh decoder.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.badlogic.gdx.audio.io.VorbisDecoder;
import com.pelvaro.util.LogFacade;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VorbisAudioDecoder extends AudioDecoder {
    private static final String TAG = "VorbisAudioDecoder";
    /**
     * Capacity of the compressed ring buffer; write and handleLargeAudioData wrap its position
     * back to zero at this size.
     */
    private static final int VORBIS_BUFFER_SIZE = 128 * 1024;
    /**
     * Length of m_pcmBuffer in shorts and the most samples asked for in each readSamplesV5 call.
     */
    private static final int PCM_BUFFER_SAMPLE_COUNT = 2 * 1024;
    private static final int PCM_IN_SAMPLE_RATE = 44100;

    private int m_audioFormat;
    private int m_audioTrackBufferSize;
    private short[] m_pcmBuffer;
    private ByteBuffer m_vorbisBuffer = ByteBuffer.allocateDirect(VORBIS_BUFFER_SIZE);

    private VorbisDecoder m_vorbisDecoder = null;
    /**
     * Java zero-fills new arrays, so these 1024 shorts are silence, written once before the first
     * decoded block.
     */
    private short[] m_silence = new short[1024];

    private Thread m_playThread;
    /**
     * Reset to false when a play thread starts and set to true by close; the loop checks it once
     * after each block.
     */
    private Boolean m_stopAudioThread = false;

    public VorbisAudioDecoder(IAudioFocusQueryCallback callback) {
        super(callback);
    }

    /**
     * Runs on the play thread and stops when readSamplesV5 returns zero or less, when the stop
     * flag is set, or when the decoder reference is null; an exception is logged, and b() is still
     * called afterwards.
     */
    private void playAudio() {
        // If open already created the track, this only calls play() again; if creation failed
        // before, it is retried here, and while the track stays null, decoded samples are dropped.
        initPCMPlayer();

        if (m_vorbisDecoder ==  null) {
            LogFacade.logVerbose("SpeakerLatencyTrack", "m_vorbisDecoder is null: " + System.currentTimeMillis());
            return;
        }
        boolean isFirstTime = true;
        try{
            while (true) {
                int numSamples = m_vorbisDecoder.readSamplesV5(m_vorbisDecoder.a, m_pcmBuffer, PCM_BUFFER_SAMPLE_COUNT);
                if (numSamples > 0) {
                    if (m_platformAudioTrack != null) {
                        // The returned flag becomes false after the first call, so silence is
                        // written only once per thread.
                        isFirstTime = writePcmDataFirstTime(isFirstTime, numSamples);
                    }
                } else {
                    break;
                }
                if (m_stopAudioThread) {
                    break;
                }

                if (m_vorbisDecoder == null) {
                    LogFacade.logVerbose("SpeakerLatencyTrack", "playAudio(): Decoder NULL" );
                    // Returning here skips the b() call below.
                    return ;
                }
            }


        }catch (Exception e){
            LogFacade.logError(TAG, LogFacade.describeThrowable(e));
        }
        if (m_vorbisDecoder != null) {
            m_vorbisDecoder.b();
        }
    }

    private void startPlayThread() {
        m_playThread = new Thread(() -> {
            try {
                playAudio();
                LogFacade.logVerbose("SpeakerLatencyTrack", "PlayAudioEnd: " + System.currentTimeMillis());
            } catch (Exception e){
                LogFacade.logDebug(TAG, "playAudio(): Exception");
            }

        }, "Citrix Audio Play Thread");
        // Cleared before start so a true value left by an earlier close does not end the new
        // thread at once.
        m_stopAudioThread = false;
        m_playThread.start();
    }

    @Override
    public void close() {
        LogFacade.logVerbose(TAG, "Closing decoder");
        if (m_vorbisDecoder != null) {
            m_vorbisDecoder.forceClose();
        }
        if (m_playThread != null) {
            try {
                m_stopAudioThread = true;
                m_playThread.join();

            } catch (InterruptedException e) {
                LogFacade.logDebug(TAG, "closeDecoder: Thread Interrupted");
            }
            m_playThread = null;
        }
        if (m_vorbisDecoder != null) {
            m_vorbisDecoder = null;
        }
    }

    /**
     * Splits a write that reaches the end of the buffer. Example: position 130000 and numBytes
     * 2000 give part1 1072, copied to the end, and part2 928, copied to offset 0, leaving the
     * position at 928. If part2 is larger than the capacity, put throws, and write catches and
     * logs it.
     */
    protected void handleLargeAudioData(byte[] readBuffer, int numBytes) {
        int part1 = VORBIS_BUFFER_SIZE - m_vorbisBuffer.position();
        int part2 = numBytes - part1;
        LogFacade.logVerbose("SpeakerLatencyTrack", "part1: " + part1 + ", part2: " + part2 + ", " + System.currentTimeMillis());
        // part1 is zero when the position already sits at the capacity.
        if (part1 > 0) {
            LogFacade.logVerbose("SpeakerLatencyTrack", "copy as much as possible: " + System.currentTimeMillis());
            m_vorbisBuffer.put(readBuffer, 0, part1);
        }
        ((Buffer) m_vorbisBuffer).position(0);
        m_vorbisBuffer.put(readBuffer, part1, part2);
    }

    /**
     * Create the platform audio track if needed and start playback.
     */
    protected void initPCMPlayer(){
        // Uses m_audioFormat and m_audioTrackBufferSize, so initPcmBuffer must have run first.
        if ( m_platformAudioTrack == null ) {
            LogFacade.logVerbose("SpeakerLatencyTrack", "initPCMPlayer: " + System.currentTimeMillis());
            m_platformAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    PCM_IN_SAMPLE_RATE, m_audioFormat, AudioFormat.ENCODING_PCM_16BIT,
                    m_audioTrackBufferSize, AudioTrack.MODE_STREAM );
        }
        if (m_platformAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            m_platformAudioTrack.play();
        } else {
            LogFacade.logError(TAG, "Failed to create fully instantiated AudioTrack");
            // Callers test the track for null, so a failed track only silences playback.
            m_platformAudioTrack = null;
        }
    }

    protected void initPcmBuffer(){

        m_audioFormat = AudioFormat.CHANNEL_OUT_STEREO;

        // Twice the platform minimum for 44.1 kHz stereo 16-bit output.
        m_audioTrackBufferSize = 2 * AudioTrack.getMinBufferSize(PCM_IN_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT );


        LogFacade.logVerbose("SpeakerLatencyTrack", "m_audioTrackBufferSize: " + m_audioTrackBufferSize + " time: " + System.currentTimeMillis());
        m_pcmBuffer = new short[PCM_BUFFER_SAMPLE_COUNT];
    }

    @Override
    public boolean isSupported(int samplesPerSecond, int bitsPerSample) {
        // Example: samplesPerSecond 4 with bitsPerSample 0x17 passes (0x17 & 0xf is 7), while 0x18
        // fails (low bits 8); any samplesPerSecond other than 4 fails.
        return (4 == samplesPerSecond) && (7 >= (bitsPerSample & 0xf));
    }

    /**
     * Allocate the PCM buffer if needed, start the audio track and rewind
     * the Vorbis buffer.
     */

    @Override
    public boolean open(int samplesPerSecond, int bitsPerSample) {

        // Allocated only on the first open; later opens reuse the buffer and format.
        if (m_pcmBuffer == null) {
            initPcmBuffer();
        }

        // Start playback of audio track
        initPCMPlayer();

        ((Buffer) m_vorbisBuffer).position(0);

        AudioTapInfo.getInstance().setCodec("Vorbis");

        return true;
    }

    /**
     * Write bytes to the internal Vorbis buffer. Once enough data is buffered and no
     * Vorbis decoder exists, the decoder is created and the play thread is started.
     * Always returns numBytes.
     */

    @Override
    public final synchronized int write(byte[] readBuffer, int offset, int numBytes) {
        try {
            int size = m_vorbisBuffer.position();
            boolean isAudioFocusTaken = m_audioFocusCallback.haveAudioFocus();
            AudioUtils.trackDecoderLogCall(this.TAG);
            // Bytes are stored while focus is held, or before any decoder exists so that startup
            // buffering goes on without focus; with a decoder but no focus, the bytes are dropped
            // yet still reported as consumed.
            if (isAudioFocusTaken || m_vorbisDecoder == null) {
                // Strictly less than, so a write that exactly fills the buffer takes the wrap
                // path, with part2 0 and the position ending at 0.
                if (size + numBytes < VORBIS_BUFFER_SIZE) {
                    m_vorbisBuffer.put(readBuffer, 0, numBytes);
                } else {
                    handleLargeAudioData(readBuffer, numBytes);
                }
            }

            if (m_vorbisDecoder == null) {
                // Waits for 5120 buffered bytes; the decoder gets the current fill position and
                // the full capacity.
                if (m_vorbisBuffer.position() >= 5*1024){
                    m_vorbisDecoder = new VorbisDecoder(m_vorbisBuffer, m_vorbisBuffer.position(), VORBIS_BUFFER_SIZE);

                    LogFacade.logVerbose("SpeakerLatencyTrack", "startPlayThread: " + System.currentTimeMillis());
                    startPlayThread();
                }

            } else if (isAudioFocusTaken){
                    // Passes the new write position to the existing decoder after each stored
                    // write.
                    m_vorbisDecoder.a(m_vorbisBuffer.position());
            }
        } catch (Exception e) {
            LogFacade.logError(TAG, "Failed to write bytes: " + LogFacade.describeThrowable(e));
        }

        // numBytes is returned even when the bytes were dropped or an exception was logged.
        return numBytes;
    }

    /**
     * The silence block is written regardless of focus; a decoded block arriving without focus is
     * dropped, not queued.
     */
    protected boolean writePcmDataFirstTime(boolean isFirstTime, int numSamples) {
        if (isFirstTime) {
            // Write a block of silence once before the first decoded samples.
            m_platformAudioTrack.write(m_silence, 0, m_silence.length);
            isFirstTime = false;
        }

        // Only write to the platform audio track while we have audio focus.
        if (m_audioFocusCallback.haveAudioFocus()) {
            m_platformAudioTrack.write(m_pcmBuffer, 0, numSamples);
        }
        return isFirstTime;
    }
}
