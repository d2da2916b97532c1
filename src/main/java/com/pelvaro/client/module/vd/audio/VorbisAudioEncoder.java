/*
 * Records microphone PCM with an Android AudioRecord and feeds it to a VorbisEncoder through a 256
 * KiB direct ring buffer. open sets up the recorder, trying mono before stereo, then starts the
 * encode thread, which hands the whole buffer to vorbis_encoder_startencode, and then the reader
 * thread. The reader thread copies each recorded chunk into the ring, wrapping at the end, and
 * reports the new write position with vorbis_encoder_settailpos. read pulls encoded bytes from the
 * encoder. close stops reading, force-closes the encoder, joins both threads and only then stops
 * and releases the recorder.
 */
package com.pelvaro.client.module.vd.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.pelvaro.VorbisEncoder.VorbisEncoder;
import com.pelvaro.util.LogFacade;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.Pair;

public class VorbisAudioEncoder extends AudioEncoder{
    private static final String TAG = "VorbisAudioEncoder";
    /**
     * Echo canceller bound to the recorder's audio session by initPlatformAudio; released in close
     * when it is not null.
     */
    AcousticEchoCanceler acousticEchoCanceler;
    private VorbisEncoder m_VorbisEncoder;
    private AudioRecord m_platformAudioRecord;
    /**
     * Minimum record buffer size from the last initPlatformAudio call; it is the reader's chunk
     * size, and the recorder is created with four times it.
     */
    private int m_pcmInMinBufferSize;

    private final static int AUDIOIN_PCM_BUFF_SIZE = 256*1024;
    private final static int PCM_IN_CHANNELS_MONO = 1;
    private final static int PCM_IN_CHANNELS_STEREO = 2;
    /**
     * Milliseconds for each join attempt on the encode thread during close.
     */
    private final static long JOIN_WAIT = 500;

    /**
     * Sample rate used both by the recorder and by the encoder.
     */
    private int PCM_IN_SAMPLE_RATE = 44100;

    private Thread m_readAudioInThread = null;
    private Thread m_vorbisEncodeThread = null;
    private ByteBuffer m_audioInPCM_Buff = ByteBuffer.allocateDirect(AUDIOIN_PCM_BUFF_SIZE);

    /**
     * Keeps the reader loop running; set true just before that thread starts and false in close.
     */
    private boolean m_breadAudioIn = false;
    /**
     * True when the mono recorder started; this sets the channel count, 1 or 2, passed to the
     * encoder.
     */
    private boolean m_bMonoRecording = false;

    public VorbisAudioEncoder() {
        m_VorbisEncoder = new VorbisEncoder();
    }

    private void startReadAudioInThread() {
        m_readAudioInThread = new Thread(() -> {
            try {
                // Each read asks for at most one minimum buffer of bytes; zero or negative results
                // are skipped and the loop keeps polling.
                byte[] tempBuf = new byte[m_pcmInMinBufferSize];
                while (m_breadAudioIn) {
                    int numBytesRead = m_platformAudioRecord.read(tempBuf, 0, m_pcmInMinBufferSize);
                    if (numBytesRead > 0) {
                        readPcmBufferData(numBytesRead, tempBuf);
                        // After a wrap, the reported position is smaller than the one before it.
                        m_VorbisEncoder.vorbis_encoder_settailpos(m_audioInPCM_Buff.position());

                    }
                }
            }catch (Exception e){
                LogFacade.logError(TAG, LogFacade.describeThrowable(e));
            }

        }, "Citrix Read PCM Audio Thread");


        // Set before start so the loop does not exit on its first check.
        m_breadAudioIn = true;
        m_readAudioInThread.start();
    }

    private void startVorbisEncodeThread(){
        m_vorbisEncodeThread = new Thread(()->{
            try {
                LogFacade.logVerbose("RecordLatencyTrack","VorbisEncode id: " + Thread.currentThread().getId() + " start time: " + System.currentTimeMillis());
                // The thread lasts as long as this call and is given the whole ring, from offset 0
                // to capacity, plus the channel count and sample rate; close force-closes the
                // encoder and waits for the thread to end.
                m_VorbisEncoder.vorbis_encoder_startencode(m_audioInPCM_Buff,0, AUDIOIN_PCM_BUFF_SIZE, m_bMonoRecording? PCM_IN_CHANNELS_MONO: PCM_IN_CHANNELS_STEREO, PCM_IN_SAMPLE_RATE);
            }catch (Exception e){
                LogFacade.logError(TAG, LogFacade.describeThrowable(e));
            }

        },  "Citrix Vorbis Encoder Thread");

        m_vorbisEncodeThread.start();
    }

    @Override
    public void close(){
        LogFacade.logVerbose("VorbisAudioEncoder",
                "Closing Encoder");
        if (acousticEchoCanceler != null) {
            acousticEchoCanceler.release();
        }
        if (m_VorbisEncoder != null) {
            m_breadAudioIn = false;
            m_VorbisEncoder.vorbis_encoder_forceclose();
        }
        try{
            if (m_readAudioInThread !=  null) {
                // Joined with no timeout; the reader ends once its current read returns and the
                // loop sees the cleared flag.
                m_readAudioInThread.join();
            }
            if (m_vorbisEncodeThread != null) {
                // Keep force-closing the encoder until its thread has exited.
                boolean isAlive;

                // Example: if the thread is still alive after 500 ms, the error is logged, the
                // encoder is force-closed again, and another 500 ms wait begins.
                do {
                    m_vorbisEncodeThread.join(JOIN_WAIT);
                    isAlive = m_vorbisEncodeThread.isAlive();
                    if (isAlive) {
                        LogFacade.logError(TAG, "Vorbis encoder close: Thread is still alive will retry");
                        m_VorbisEncoder.vorbis_encoder_forceclose();
                    }
                } while (isAlive);

            }



        }catch (final InterruptedException e) {
            // An interrupt abandons the remaining joins, but the recorder below is still stopped
            // and released.
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
        }

        // Released only after the joins, so in normal shutdown the reader thread is no longer
        // reading from it.
        if (m_platformAudioRecord != null) {
            m_platformAudioRecord.stop();
            m_platformAudioRecord.release();
            m_platformAudioRecord = null;
        }
        m_readAudioInThread = null;
        m_vorbisEncodeThread = null;
    }

    /**
     * Returns true without changes when a recorder already exists; otherwise stereo is tried only
     * if mono fails, and the result of the last attempt is returned.
     */
    protected boolean initPCMRecorder(){
        boolean bInitSuccess = true;
        if ( m_platformAudioRecord == null ) {
            LogFacade.logVerbose("RecordLatencyTrack", "initPCMRecorder: start time: " + System.currentTimeMillis());

            m_bMonoRecording = initPlatformAudio(AudioFormat.CHANNEL_IN_MONO);
            if (!m_bMonoRecording) {
                bInitSuccess = initPlatformAudio(AudioFormat.CHANNEL_IN_STEREO);
            }
            LogFacade.logVerbose("RecordLatencyTrack", "initPCMRecorder: end time: " + System.currentTimeMillis());
        }

        return bInitSuccess;
    }

    /**
     * Returns true only when the recorder reached STATE_INITIALIZED and recording started; a
     * minimum size of zero or less, a failed state or any exception gives false.
     */
    protected boolean initPlatformAudio(int audioChannels){
        try {
            m_pcmInMinBufferSize = AudioRecord.getMinBufferSize(PCM_IN_SAMPLE_RATE, audioChannels, AudioFormat.ENCODING_PCM_16BIT  );
            LogFacade.logVerbose("RecordLatencyTrack", "m_pcmInMinBufferSize: " + m_pcmInMinBufferSize + " time: " + System.currentTimeMillis());
            if (m_pcmInMinBufferSize > 0) {
                m_platformAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, PCM_IN_SAMPLE_RATE, audioChannels,
                        AudioFormat.ENCODING_PCM_16BIT, m_pcmInMinBufferSize * 4 );
                if (AudioRecord.STATE_INITIALIZED != m_platformAudioRecord.getState()) {
                    LogFacade.logVerbose("RecordLatencyTrack", "m_platformAudioRecord: null time: " + System.currentTimeMillis());
                    m_platformAudioRecord = null;
                    return false;
                }
                // The echo canceller is attached before recording starts.
                acousticEchoCanceler  = AudioUtils.enableAcousticEchoCanceler(m_platformAudioRecord.getAudioSessionId());
                LogFacade.logVerbose("RecordLatencyTrack", "startRecording: time: " + System.currentTimeMillis());

                m_platformAudioRecord.startRecording();
                return true;

            }
        } catch (IllegalArgumentException e) {
            LogFacade.logError(TAG, "Exception while trying to record: " + audioChannels + "\nError message : " + LogFacade.describeThrowable(e));
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
        } catch (IllegalStateException e) {
            LogFacade.logError(TAG, "Exception while trying to record: " + audioChannels + "\nError message : " + LogFacade.describeThrowable(e));
            LogFacade.logError(TAG, LogFacade.describeThrowable(e));
        } catch (Exception e) {
            LogFacade.logError(TAG, LogFacade.describeThrowable(e));
        }
        return false;
    }

    @Override
    public boolean isSupported(int samplesPerSecond, int bitsPerSample) {
        // Same check as the decoder: samplesPerSecond must be 4 and the low four bits of
        // bitsPerSample at most 7.
        return (4 == samplesPerSecond) && (7 >= (bitsPerSample & 0xf));
    }

    @Override
    public boolean open(int samplesPerSecond, int bitsPerSample){
            boolean supported = false;

            // The encode thread starts before the reader thread; the codec name is set even when
            // the recorder fails, and then false is returned.
            if (initPCMRecorder()) {
                startVorbisEncodeThread();
                startReadAudioInThread();
                supported = true;

            }
            AudioTapInfo.getInstance().setCodec("Vorbis");
            return supported;
    }


    @Override
    public Pair<Integer, byte[]> read(byte[] outbuf, int offset, int len) {

        int numBytesRead = 0;
        AudioUtils.trackEncoderLogCall(this.TAG);
        try {
            if (m_VorbisEncoder != null) {
                numBytesRead = m_VorbisEncoder.vorbis_encoder_readbytes(outbuf, outbuf.length);
            }
        } catch (Exception e) {
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
        }
        return new Pair<Integer, byte[]>(numBytesRead, outbuf);
    }

    /**
     * Copies one chunk into the ring. Example: position 260000 and 3584 bytes read give 2144 bytes
     * at the end and 1440 at offset 0, leaving the position at 1440; because the test uses at most
     * zero, a chunk that exactly fills the ring also wraps and leaves the position at 0.
     */
    protected void readPcmBufferData(int numBytesRead, byte[] tempBuf){


        int readRemaining = AUDIOIN_PCM_BUFF_SIZE - m_audioInPCM_Buff.position();
        if ((readRemaining - numBytesRead) <= 0) {
            int leadingEdgeSize = readRemaining;
            int trailingEdge = numBytesRead - readRemaining;
            if (leadingEdgeSize > 0) {
                m_audioInPCM_Buff.put(tempBuf, 0, leadingEdgeSize);
            }

            LogFacade.logVerbose("RecordLatencyTrack", "readAudioTrailingEdge:  m_audioInPCM_Buff.position(): " + m_audioInPCM_Buff.position() + " numBytes: " + numBytesRead + " time: " + System.currentTimeMillis());

            ((Buffer) m_audioInPCM_Buff).position(0);
            m_audioInPCM_Buff.put(tempBuf, leadingEdgeSize, trailingEdge);

        } else {

            LogFacade.logVerbose("RecordLatencyTrack", "readAudioEnoughSpace:  m_audioInPCM_Buff.position(): " + m_audioInPCM_Buff.position() + " numBytes: " + numBytesRead + " time: " + System.currentTimeMillis());
            m_audioInPCM_Buff.put(tempBuf, 0, numBytesRead);

        }
    }

}
