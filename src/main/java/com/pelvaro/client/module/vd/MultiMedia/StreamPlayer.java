/*
 * Decodes media samples sent by the host with a MediaCodec on a dedicated looper thread, rendering
 * video to a ClipSurfaceView surface or writing decoded PCM to an AudioTrack. setMimeType and
 * setFormat must run before initialize, because the thread reads the MIME type and format to build
 * its outputs and decoder. initialize blocks until the thread's Handler exists. The public control
 * methods then post numbered messages to that handler, so all codec work stays on one thread.
 * transmit appends samples to a shared queue from the caller's thread; each loop tick feeds them
 * to the codec and releases output timed against a MediaClock that may be shared with other
 * players.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.analytics2.CasEventUtil;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.CTXMM_MEDIA_SAMPLE;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.RECT;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressLint("UseValueOf")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class StreamPlayer extends Player implements ProtocolConstants {
    private static final String LOG_CAT = "MMA: StreamPlayer";
    /**
     * Fallback AudioTrack buffer size in bytes, used when getMinBufferSize reports an error for
     * the chosen parameters.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private Context mAndroidContext;
    private PlayerThread mPlayerThread;
    /**
     * Input format passed to MediaCodec.configure and read by initAudioThread; it is set by
     * setFormat and cleared by release.
     */
    private MediaFormat mMediaFormat = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private String mMimeType;
    /**
     * Created on the UI thread by initVideoThread only when the mode is NORMAL; otherwise it stays
     * null.
     */
    private ClipSurfaceView mVideoView = null;
    /**
     * Written by transmit on the caller's thread and drained by the player thread, so every access
     * locks on the list itself.
     */
    private LinkedList<CTXMM_MEDIA_SAMPLE> mSampleQueue;
    private MediaClock mClock = null;

    /**
     * When true, startPlayer resets the shared clock; players that don't own it follow the
     * reference times the owner sets.
     */
    private boolean mIsClockOwner = false;
    /**
     * Running id of output samples, sent to the host each time an output buffer is released and
     * advanced by host-reported drops in transmit.
     */
    private int mCurrentSampleId = 0;
    /**
     * Raised by startPlayer for the clock owner and cleared by the next drainOutputBuffer call
     * that reaches the clock step.
     */
    private boolean mResetClock = false;

    /**
     * Owns the codec, the AudioTrack and a Looper; the decode loop and every control action run
     * here through handler messages.
     */
    class PlayerThread extends Thread {
        private static final String LOG_CAT = "MMA: PlayerThread";
        private MediaCodec mMediaCodec = null;
        private MediaFormat mOutputMediaFormat = null;
        /**
         * Codec buffer indices that have been dequeued but not yet consumed; the two output lists
         * are kept in step, so the same position holds an index and its BufferInfo.
         */
        private LinkedList<Integer> mAvailableInputBuffers;
        private LinkedList<Integer> mAvailableOutputBuffers;
        private LinkedList<MediaCodec.BufferInfo> mAvailableOutputBufferInfos;
        private ByteBuffer[] mInputBufferList;
        private ByteBuffer[] mOutputBufferList;
        private boolean mIsInputEOS = false;
        private boolean mIsOutputEOS = false;
        private AudioTrack mAudioTrack = null;
        private Surface mVideoSurface = null;
        /**
         * Notified by run once the handler is assigned, which is what lets startAndWait return.
         */
        private final Object mInitLock = new Object();
        /**
         * Stays null until run creates it; other threads use it only after startAndWait has
         * returned.
         */
        Handler handler = null;

        PlayerThread() {
            mOutputMediaFormat = null;
            mAvailableInputBuffers = new LinkedList<Integer>();
            mAvailableOutputBuffers = new LinkedList<Integer>();
            mAvailableOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
        }

        /**
         * Starts the thread, then blocks on mInitLock until run has built the codec and the
         * handler and calls notifyAll.
         */
        void startAndWait() throws InterruptedException {
            start();
            synchronized (mInitLock) {
                mInitLock.wait();
            }
        }

        void requestRelease() {
            LogFacade.logInfo(LOG_CAT, String.format(Locale.US, "Releasing StreamPlayer resources. Major ID: %d, Minor ID: %d.",
                majorId, minorId));
            // Message 4 runs releaseThread on this thread; quitting its looper ends run, which is
            // what the join in release waits for.
            handler.sendMessage(handler.obtainMessage(4));
        }

        // Release the player from PlayerThread.
        private void releaseThread() {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            mVideoSurface = null;
            if (null != handler) {
                // Quitting the looper makes Looper.loop in run return, so the thread finishes.
                handler.getLooper().quit();
                handler = null;
            }
            LogFacade.logInfo(LOG_CAT, "releaseThread: completed, majorId=" + majorId + ", minorId=" + minorId);
        }

        @Override
        public void run() {
            try {
                // For video the surface has to exist before configure, so initVideoThread blocks
                // until the UI thread has built the view; for audio mVideoSurface stays null and
                // the codec decodes into ByteBuffers.
                if (isVideo()) {
                    initVideoThread();
                }
                if (isAudio()) {
                    initAudioThread();
                }
                mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
                mMediaCodec.configure(mMediaFormat, mVideoSurface, null, 0);
                mMediaCodec.start();
                // Both arrays are indexed by the buffer indices that dequeueInputBuffer and
                // dequeueOutputBuffer return.
                mInputBufferList = mMediaCodec.getInputBuffers();
                mOutputBufferList = mMediaCodec.getOutputBuffers();
                // Looper.prepare has to come before the Handler is created so the handler binds to
                // this thread's queue.
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            switch (msg.what) {
                                // Message codes: 4 release, 2 loop tick, 7 pause, 5 start, 6 stop,
                                // 3 halt the tick chain, 8 flush.
                                case 4:
                                    releaseThread();
                                    break;
                                // Message 2 re-posts itself, so the loop keeps ticking until
                                // pause, stop or message 3 removes it.
                                case 2:
                                    onLoop();
                                    // Loop with 5ms schedule
                                    handler.sendMessageDelayed(handler.obtainMessage(2),
                                            5);
                                    break;
                                case 7:
                                    pausePlayer();
                                    break;
                                case 5:
                                    startPlayer();
                                    break;
                                case 6:
                                    stopPlayer();
                                    break;
                                case 3:
                                    // Pause the loop
                                    handler.removeMessages(2);
                                    break;
                                case 8:
                                    flushPlayer();
                                    break;
                            }
                        } catch (Exception e) {
                            // A failing message is only logged, so the looper keeps serving later
                            // messages.
                            LogFacade.logThrowable(LOG_CAT, "handle message error encountered:" + e, e);
                        }
                    }
                };
                // The notify comes after the handler is assigned, so a caller released from
                // startAndWait sees a non-null handler.
                synchronized (mInitLock) {
                    mInitLock.notifyAll();
                }
                Looper.loop();
            } catch (InterruptedException e) {
                LogFacade.logError(LOG_CAT, "run: Failed with error=" + e);
                actionEventSource.fireActionEvent("Player.Error", e);
            } catch (RuntimeException e) {
                LogFacade.logError(LOG_CAT, "run: Uncaught RuntimeException=" + e);
                throw e;
            } catch (Exception e) {
                LogFacade.logError(LOG_CAT, "run: Failed with undeclared error=" + e);
                actionEventSource.fireActionEvent("Player.Error", e);
            }
            LogFacade.logInfo(LOG_CAT, "run: completed");
        }

        /**
         * Posts creation of the view to the UI thread and passes syncObj to the ClipSurfaceView,
         * then waits on syncObj before taking that view's surface.
         */
        private void initVideoThread() throws InterruptedException {
            // Objects used for synchronization and hand-shake
            final Object syncObj = new Object();
            // The context passed to initialize must be an Activity, or this cast throws.
            final Activity activity = (Activity)mAndroidContext;

            // Schedule initialization of the subviews on UI thread
            activity.runOnUiThread(() -> {

                if (mode == PlayerMode.NORMAL) {
                    // create content view components
                    mVideoView = new ClipSurfaceView(activity, syncObj);

                    // Set layout
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getVideoWidth(), getVideoHeight());
                    params.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    params.addRule( RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    activity.addContentView(mVideoView, params);
                    mVideoView.bringToFront();
                }
            });

            synchronized (syncObj) {
                syncObj.wait();
            }

            // Use the surface of ClipSurfaceView as default output
            mVideoSurface = mVideoView.getHolder().getSurface();
        }

        /**
         * Builds the AudioTrack from the input format, defaulting to 8000 Hz, 16-bit PCM and mono
         * when a key is absent.
         */
        private void initAudioThread() {
            int sampleRateInHz = 8000;
            if (mMediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRateInHz = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }

            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            if (mMediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                // A bit-rate key equal to 8 selects 8-bit PCM; any other value keeps 16-bit.
                if (mMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) == 8) {
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                }
            }

            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            if (mMediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                int channelCount = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // For example, a channel count of 2 gives stereo, while 6 falls to
                // CHANNEL_OUT_DEFAULT.
                switch (channelCount) {
                    case 1:
                        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    case 2:
                        channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                    default:
                        channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
                        break;
                }
            }

            // getMinBufferSize returns negative error codes for parameters the device rejects;
            // both codes are replaced by the 4096-byte default.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            LogFacade.logInfo(LOG_CAT, "initAudioThread: minBufferSize=" + minBufferSize);
            if (minBufferSize == AudioTrack.ERROR) {
                minBufferSize = DEFAULT_BUFFER_SIZE;
                LogFacade.logVerbose(LOG_CAT, "initAudioThread: minBufferSize value is AudioTrack.ERROR(-1), set to default value " + minBufferSize);
            } else if (minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                minBufferSize = DEFAULT_BUFFER_SIZE;
                LogFacade.logVerbose(LOG_CAT, "initAudioThread: sampleRateInHz=" + sampleRateInHz
                        + ", channelConfig=" + channelConfig
                        + ", audioFormat=" + audioFormat);
                LogFacade.logVerbose(LOG_CAT, "initAudioThread: minBufferSize value is AudioTrack.ERROR(-2), set to default value " + minBufferSize);
            }

            // In streaming mode drainOutputBuffer writes PCM in chunks; the track only starts
            // playing when startPlayer calls play.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                    audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
        }

        /**
         * Feed the input buffer.
         *
         * @return true if a buffer was queued, false if the operation would
         *  block or there are no more buffers to queue (the end of stream
         *  has been queued).
         */
        private boolean feedInputBuffer() {
            if (mIsInputEOS) {
                return false;
            }

            if (mAvailableInputBuffers.isEmpty()) {
                return false;
            }

            // The index is only peeked here and removed after queueInputBuffer, so when there is
            // no usable sample it stays free for the next tick.
            int inputBufIndex = mAvailableInputBuffers.peekFirst();

            ByteBuffer inputBuffer = mInputBufferList[inputBufIndex];
            boolean hasSample;
            synchronized (mSampleQueue) {
                hasSample = !mSampleQueue.isEmpty();
            }
            if (hasSample) {
                CTXMM_MEDIA_SAMPLE sample;
                // Only the player thread removes from the queue, so the sample seen by the
                // emptiness check is still there at removeFirst.
                synchronized (mSampleQueue) {
                    sample = mSampleQueue.removeFirst();
                }

                byte[] payload = sample.data;
                int sampleSize = (int)sample.sampleLength;
                int payloadLength = (payload != null) ? payload.length : 0;
                // An oversized or negative-length sample is dropped, but true is returned so the
                // loop tries the next sample into the same buffer.
                if (payloadLength > inputBuffer.capacity() || sampleSize < 0 || sampleSize > inputBuffer.capacity()) {
                    LogFacade.logWarningSimple(LOG_CAT, "feedInputBuffer: [" + majorId + "," + minorId
                            + "] sample dropped, payloadLength=" + payloadLength + ", sampleSize=" + sampleSize
                            + ", bufferCapacity=" + inputBuffer.capacity());
                    return true;
                }
                // Convert from 100-nanosecs to microseconds
                long convertedMediaTimestamp = sample.mediaStartTime / 10L;
                int flags = 0;

                // The end of stream flag is carried in the endTime field
                if ((sample.endTime & 0x200L) == 0x200L) {
                    mIsInputEOS = true;
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    LogFacade.logInfo(LOG_CAT, "feedInputBuffer: end of stream found");
                }
                if (payload != null) {
                    // The rewind before put writes the payload at offset 0, which matches the
                    // offset given to queueInputBuffer.
                    inputBuffer.rewind();
                    inputBuffer.put(payload);
                    inputBuffer.rewind();
                }
                mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, convertedMediaTimestamp, flags);
                mAvailableInputBuffers.removeFirst();

                return true;
            } else {
                return false;
            }
        }

        /**
         * Extract decoded data from decoder output.
         *
         * @return true if a buffer was pulled, false if the operation would
         *  block or there are no decoded output buffers available (and
         *  the end of stream flag has been reached).
         */
        private boolean drainOutputBuffer() {
            // Output buffers are handled strictly in the order they were dequeued, head of the
            // list first.
            if (mIsOutputEOS)
                return false;

            if (mAvailableOutputBuffers.isEmpty()) {
                return false;
            }

            int outputBufIndex = mAvailableOutputBuffers.peekFirst();
            MediaCodec.BufferInfo outputBufferInfo = mAvailableOutputBufferInfos.peekFirst();
            // The end-of-stream buffer fires Player.EndOfStream and then stops draining, leaving
            // that entry at the head of the lists.
            if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mIsOutputEOS = true;
                actionEventSource.fireActionEvent("Player.EndOfStream", null);
                return false;
            }

            boolean shouldRender;
            long currentTimeUs = (System.currentTimeMillis() * 1000L);
            // A reset ties this buffer's presentation time to one second from now, so playback
            // starts after that delay.
            if (mResetClock) {
                synchronized (mClock) {
                    mClock.refMediaTimeUs = outputBufferInfo.presentationTimeUs;

                    // Add an initial 1-second delay when the players start.
                    mClock.refRealTimeUs = currentTimeUs + 1000 * 1000;
                }
                mResetClock = false;
            }

            // Play time is the presentation time shifted by the reference offset; with refMedia
            // 5,000,000 and refReal at now0 + 1,000,000, a buffer at 5,040,000 plays at now0 +
            // 1,040,000.
            long currentMinusRef = mClock.refRealTimeUs - mClock.refMediaTimeUs;
            long timeMsg = outputBufferInfo.presentationTimeUs;
            long timePlay = timeMsg + currentMinusRef;

            long toPresentationTimeUs = timePlay - currentTimeUs;

            // A buffer due more than 10 ms ahead stays queued for a later tick; one more than 30
            // ms late is released unrendered. For example, a delta of 10,000 µs still renders, and
            // a delta of -30,001 µs is dropped.
            if (toPresentationTimeUs > 10000) { // Too early for the sample
                return false;
            } else if (toPresentationTimeUs < -30000) {
                LogFacade.logVerbose(LOG_CAT, "drainOutputBuffer: [" + majorId + "," + minorId +
                    "] Sample dropped, deltaUs=" + toPresentationTimeUs + ", presentationTimeUs=" + outputBufferInfo.presentationTimeUs);
                shouldRender = false;
            } else {
                // Audio PCM is copied into the AudioTrack here; for video, releaseOutputBuffer
                // with render set to true sends the frame to the surface.
                if (mAudioTrack != null) {
                    byte[] outData = new byte[outputBufferInfo.size];
                    mOutputBufferList[outputBufIndex].rewind();
                    mOutputBufferList[outputBufIndex].get(outData);
                    mOutputBufferList[outputBufIndex].clear();
                    mAudioTrack.write(outData, 0, outData.length);
                }
                shouldRender = true;
            }

            // Late buffers are still released so the codec can reuse them; only the render flag
            // differs.
            mMediaCodec.releaseOutputBuffer(outputBufIndex, shouldRender);
            mAvailableOutputBuffers.removeFirst();
            mAvailableOutputBufferInfos.removeFirst();

            // Report rendering sample id to the host.
            MultiMediaVirtualDriver.getInstance().sendMediaControlTimes(majorId, minorId, ++mCurrentSampleId, 0);

            return true;
        }

        // Stop processing of samples until resume
        private void pausePlayer() {
            // Removing the tick stops decoding, but the queue and codec state are kept, so a later
            // start resumes where it stopped.
            handler.removeMessages(2);
            if (isAudio()) {
                mAudioTrack.pause();
            }
        }

        // Start processing of samples
        private void startPlayer() {
            if (isAudio()) {
                mAudioTrack.play();
            }
            // Display video when play is pressed
            if (isVideo()) {
                mVideoView.post(() -> mVideoView.setAlpha(1.0f));
            }

            // Reset the player clock if this player owns the clock.
            if (mIsClockOwner) {
                // The clock owner re-anchors the clock on its next output buffer; other players
                // keep reading the reference the owner sets.
                mResetClock = true;
            }

            // Posts the first tick; each tick then schedules the next one.
            handler.sendMessage(handler.obtainMessage(2));
        }

        private void stopPlayer() {
            // Unlike pause, stop also hides the video and flushes, which drops every queued
            // sample.
            handler.removeMessages(2);
            if (isAudio()) {
                mAudioTrack.pause();
            }
            if (isVideo()) {
                // Clear the current screen
                mVideoView.post(() -> {
                    mVideoView.setBackgroundColor(Color.TRANSPARENT);
                    mVideoView.setAlpha(0.0f);
                });
            }
            flushPlayer();
        }

        // Flush the buffered data.
        private void flushPlayer() {
            if (isAudio()) {
                mAudioTrack.flush();
            }

            // A codec flush invalidates all dequeued indices, so the three index lists are cleared
            // along with the pending samples.
            mMediaCodec.flush();
            synchronized (mSampleQueue) {
                mSampleQueue.clear();
            }
            mAvailableInputBuffers.clear();
            mAvailableOutputBufferInfos.clear();
            mAvailableOutputBuffers.clear();

            // Clearing both EOS flags lets a new stream be fed and drained after the flush.
            mIsInputEOS = false;
            mIsOutputEOS = false;
        }

        private void onLoop() {
            // Get input buffer index
            int inputBufIndex = mMediaCodec.dequeueInputBuffer(0);
            if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                mAvailableInputBuffers.add(new Integer(inputBufIndex));
            }

            // Feed all queued samples to the decoder
            while (feedInputBuffer()) {
                // no need to do other things
            }

            // Get output buffer index
            //
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(outputBufferInfo, 0);
            // On a format change the audio playback rate follows the decoder's output sample rate.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutputMediaFormat = mMediaCodec.getOutputFormat();
                LogFacade.logInfo(LOG_CAT, "onLoop: dequeueOutputBuffer returned INFO_OUTPUT_FORMAT_CHANGED, mediaFormat=" + mOutputMediaFormat.toString());
                if (isAudio()) {
                    mAudioTrack.setPlaybackRate(mOutputMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                LogFacade.logInfo(LOG_CAT, "onLoop: dequeueOutputBuffer returned INFO_OUTPUT_BUFFERS_CHANGED");
                // After a buffers-changed result the output array is refetched and the stored
                // indices are discarded.
                mOutputBufferList = mMediaCodec.getOutputBuffers();

                mAvailableOutputBuffers.clear();
                mAvailableOutputBufferInfos.clear();
            }else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                mAvailableOutputBuffers.add(new Integer(outputBufferIndex));
                mAvailableOutputBufferInfos.add(outputBufferInfo);
            }

            // Receive decoded outputs
            while (drainOutputBuffer()) {
                // no need to do other things
            }
        }
    }

    public StreamPlayer(long inMajorId, long inMinorId) {
        super(inMajorId, inMinorId);
        // The queue is created here, so transmit can accept samples before initialize has started
        // the thread.
        mSampleQueue = new LinkedList<CTXMM_MEDIA_SAMPLE>();
    }

    @Override
    public View getView() {
        return mVideoView;
    }

    @Override
    public void initializeView(Context context) {
    }

    /**
     * Posts a flush to the player thread; until initialize has run, mPlayerThread is null and
     * nothing happens.
     */
    public void flush() {
        if( null != mPlayerThread) {
            Handler handler = mPlayerThread.handler;
            handler.sendMessage(handler.obtainMessage(8));
        }
    }

    @Override
    public void initialize(Context context) throws DriverException {
        // The thread reads mMimeType and mMediaFormat as soon as it starts, so setMimeType and
        // setFormat must already have run.
        mAndroidContext = context;
        mPlayerThread = new PlayerThread();
        try {
            mPlayerThread.startAndWait();
        } catch (InterruptedException e) {
            throw new DriverException("StreamPlayer.initialize:  failed to initialize player thread", e);
        }
    }

    @Override
    public void setVideoWindowPos(final long ctrlWidth, final long ctrlHeight, final long width, final long height) {
        // set position of view (if it's not created, ignore)
        if (isVideo() == false) {
            return;
        }

        if (mode == PlayerMode.NORMAL) {
            ((Activity)mAndroidContext).runOnUiThread(() -> {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) ctrlWidth;
                params.topMargin = (int) ctrlHeight;
                params.height = (int) (height - ctrlHeight);
                params.width = (int) (width - ctrlWidth);
                if (mVideoView != null) {
                    mVideoView.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    public void setClippingRegion(List<RECT> rects) {
        if (mVideoView != null) {
            // Forward the clipping rects to the ClipSurfaceView.
            mVideoView.setClippingRegion(rects);
        }
    }

    /**
     * isVideo reads mMimeType, so setMimeType must come first; a video format without width or
     * height throws, though mMediaFormat has already been stored by then.
     */
    public void setFormat(MediaFormat format) throws DriverException {
        LogFacade.logInfo(LOG_CAT, "setFormat: format=" + format.toString());
        mMediaFormat = format;

        if (isVideo()) {
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                throw new DriverException("StreamPlayer.setFormat:  MediaFormat is missing KEY_WIDTH");
            }

            if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            } else {
                throw new DriverException("StreamPlayer.setFormat:  MediaFormat is missing KEY_HEIGHT");
            }
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * The clock must be set before playback starts, because drainOutputBuffer reads and locks on
     * it.
     */
    public void setClock(MediaClock clock, boolean isClockOwner) {
        mClock = clock;
        mIsClockOwner = isClockOwner;
    }

    @Override
    public void pause() {
        if (state != PlayerState.PLAYING) {
            return;
        }
        state = PlayerState.PAUSED;
        if (null != mPlayerThread) {
            Handler handler = mPlayerThread.handler;
            handler.sendMessage(handler.obtainMessage(7));
        }
    }

    @Override
    public void play() {
        if (state == PlayerState.PLAYING) {
            return;
        }
        state = PlayerState.PLAYING;
        if (null != mPlayerThread) {
            Handler handler = mPlayerThread.handler;
            handler.sendMessage(handler.obtainMessage(5));
        }
    }

    /**
     * Flags 0 mark a data sample to queue; flags 1 with bit 0 of endTime set carry, in their first
     * four little-endian bytes, how many samples the host dropped. For example, bytes 03 00 00 00
     * advance the id by 3. Any other combination is ignored.
     */
    public void transmit(CTXMM_MEDIA_SAMPLE sample) {
        if (sample.sampleFlags == 0) {
            // Add the sample to queue
            synchronized (mSampleQueue) {
                mSampleQueue.add(sample);
            }
        } else if (sample.sampleFlags == 1 &&
                (sample.endTime & 1) == 1 &&
                sample.data != null && sample.data.length >= 4) {
            int samples = LittleEndianUtils.readInt32At(sample.data, 0);

            // Skip the ids of the samples dropped by the host.
            mCurrentSampleId += samples;
            LogFacade.logWarningSimple(LOG_CAT, "transmit: [" + this.minorId + "] the Host has dropped " + samples + " samples");
        }
    }

    @Override
    protected void setPlayerVolume() {
        super.setPlayerVolume();
        mPlayerThread.mAudioTrack.setStereoVolume(leftVolume, rightVolume);
    }

    @Override
    public void stop() {
        if (state == PlayerState.STOPPED) {
            return;
        }
        state = PlayerState.STOPPED;
        if( null != mPlayerThread) {
            Handler handler = mPlayerThread.handler;
            handler.sendMessage(handler.obtainMessage(6));
        }
    }

    @Override
    public void release() {
        LogFacade.logInfo(LOG_CAT, String.format(Locale.US, "Releasing StreamPlayer resources. Major ID: %d, Minor ID: %d.",
                majorId, minorId));

        // The thread is released and joined first, so the codec has stopped before its surface's
        // view is removed.
        if (null != mPlayerThread) {
            // release the player
            mPlayerThread.requestRelease();
            try {
                mPlayerThread.join(); // wait release finished.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mPlayerThread = null;
        }
        mMediaFormat = null;

        if (mVideoView != null) {
            final Object lock = new Object();
            // The view can only be removed on the UI thread; the caller then waits on lock until
            // that removal has signalled.
            mVideoView.post(()-> {
                ((ViewGroup)mVideoView.getParent()).removeView(mVideoView); // remove the view.
                synchronized(lock){
                    lock.notifyAll();
                }
            });
            // wait ui to release the view
            synchronized(lock){
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            mVideoView = null;
        }

        mAndroidContext = null;

        super.release();

        // isVideo and isAudio still read mMimeType here, which release leaves set.
        if (isVideo()) {
            CasEventUtil.sendRaveUsage(mMimeType, null, false);
        } else if (isAudio()) {
            CasEventUtil.sendRaveUsage(null, mMimeType, false);
        }
    }

    @Override
    public boolean isAudio() {
        return mMimeType.startsWith("audio/");
    }

    @Override
    public boolean isVideo() {
        return mMimeType.startsWith("video/");
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(long mediaSampleReferenceId, long seekPos) {
        LogFacade.logVerbose(LOG_CAT, "seekTo: called, mediaSampleRefId=" + mediaSampleReferenceId + ", timeStamp=" + seekPos);
    }

}
