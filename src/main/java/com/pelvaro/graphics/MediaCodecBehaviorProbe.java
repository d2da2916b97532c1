/*
 * Decodes a bundled H.264 test stream with one named MediaCodec decoder to record two behaviours:
 * whether the decoder holds back output for the input it was given (eBuffering), and, in
 * stretching mode, whether the rendered picture comes out stretched (eRoundingUp). Without
 * stretching, Probe decodes on the calling thread with no output surface. With stretching, Probe
 * starts an IcaGlRenderer fed by stub session-UI and H.264 objects and then waits on
 * m_oTestCompleteLock. SurfaceReady starts decoding into a SurfaceTexture on the renderer's
 * MediaCodec texture, onFrameAvailable and TextureUpdateRendered raise volatile flags, and
 * ScreenCapture reads back the RGBA surface, judges stretching and wakes Probe. Paths that reach
 * no decision leave the results at NOT_SET.
 */
package com.pelvaro.graphics;

import app.geometry.Size;
import resources.BitmapSlice;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.graphics.gl.OpenGlNoDbg;
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.util.IntFlags;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The three callback interfaces let the renderer, the MediaCodec target and the SurfaceTexture all
 * report progress back to this one probe instance.
 */
public class MediaCodecBehaviorProbe implements IcaGlRenderer.Callbacks, IMediaCodecTarget.Callback, SurfaceTexture.OnFrameAvailableListener
{
    // Byte sizes of the test video resources
    private static final int TESTVIDEOSIZE_1FRAME = 1508;
    private static final int TESTVIDEOSIZE_2FRAMES = 3624;

    // Dimensions of the test video
    private static final int TESTVIDEOHEIGHT = 600;

    private static final int TESTVIDEOWIDTH = 800;

    // Raw resources holding the H.264 test streams
    private static final int TESTVIDEORESID_1FRAME = BitmapSlice.testVideoOneFrame;

    private static final int TESTVIDEORESID_2FRAMES = BitmapSlice.testVideoTwoFrames;

    /**
     * 4,000,000 µs, i.e. four seconds, used as the wait for an input buffer and for each output
     * buffer.
     */
    private static final int TESTVIDEODECODETIMEOUT_MICROSECONDS = 4000000;
    private static final String TAG = "MediaCodecBehaviorProbe";
    private static final int TESTVIDEOGREENSTRIPWIDTH = 8;
    /**
     * Guards m_bTestComplete; Probe waits on it, and each completion path sets the flag and calls
     * notify while holding it.
     */
    private final Object m_oTestCompleteLock = new Object();
    /**
     * The same reference is handed to the renderer config, so the output size the decoder reports
     * is visible there once it is set.
     */
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_outputSize = new AtomicReference<>();
    private final Activity mf_activity;
    // Test target:
    private final String mf_strDecoderName;
    private final boolean mf_bProbeForStretching;
    private final MediaCodecHelpers.MediaCodecBehavior mf_results;
    private byte[] m_abTestVideo;
    /**
     * Written and read only while holding m_oTestCompleteLock.
     */
    private boolean m_bTestComplete;
    private IcaGlRenderer m_icaGlRendererForTest;
    // Dimensions of the rendered GL surface, needed to read it back
    private Size m_dimGlSurfaceSize;
    private IMediaCodecTarget m_mctarget;
    /**
     * Set from onFrameAvailable and TextureUpdateRendered and read by the session-UI stub and
     * ScreenCapture; volatile so those writes are seen by whichever thread runs the readers.
     */
    private volatile boolean mv_bStretchProbeTextureReady;
    private volatile boolean mv_bTextureRendered;

    public MediaCodecBehaviorProbe(Activity activity, String i_strDecoderName, boolean i_bProbeForStretching)
    {
        this.mf_activity = activity;
        this.mf_strDecoderName = i_strDecoderName;

        mf_bProbeForStretching = i_bProbeForStretching;

        // Both verdicts start as NOT_SET, which is what Probe returns on any path that never
        // reaches a decision.
        mf_results = new MediaCodecHelpers.MediaCodecBehavior();
        mf_results.eBuffering = MediaCodecPrefs.TriStatePref.NOT_SET;

        mf_results.eRoundingUp = MediaCodecPrefs.TriStatePref.NOT_SET;
    }

    private void DecodeTestFrame()
    {
        MediaCodec validator; // Deferred Init

        try
        {
            // createByCodecName declares IOException, which the generic catch below handles.
            validator = MediaCodec.createByCodecName(mf_strDecoderName); // May Throw IOException, RuntimeException
        }
        catch (RuntimeException e_runtime)
        {
            LogFacade.logError(TAG, "Failed to create MediaCodec decoder for " + mf_strDecoderName + "; RuntimeException=" + e_runtime);
            throw e_runtime;
        }
        catch (Exception e_anyOther)
        {
            LogFacade.logError(TAG, "Failed to create MediaCodec decoder for " + mf_strDecoderName + "; Undeclared Exception=" + e_anyOther);

            // Resets both verdicts to NOT_SET, so the caller sees no decision for a decoder that
            // could not be created.
            mf_results.eRoundingUp = mf_results.eBuffering = MediaCodecPrefs.TriStatePref.NOT_SET;

            return;
        }

        MediaFormat inputformat_mfCodec = MediaFormat.createVideoFormat(

                MediaFormat.MIMETYPE_VIDEO_AVC, TESTVIDEOWIDTH, TESTVIDEOHEIGHT

        );

        Surface surface = null;
        // Only stretching mode gives the decoder an output surface; otherwise surface stays null
        // and frames are only dequeued and released.
        if (mf_bProbeForStretching)
        {
            // In stretching mode this method is reached only from SurfaceReady, after the renderer
            // has been created and started.
            m_mctarget = m_icaGlRendererForTest.GetMediaCodecSessionImage();

            // Let the decoder render into the renderer's MediaCodec texture.
            SurfaceTexture stexture = new SurfaceTexture(m_mctarget.GetMediaCodecTargetTextureId());
            m_mctarget.SetMediaCodecTarget(stexture);
            m_mctarget.SetCallback(this);

            stexture.setOnFrameAvailableListener(this);
            surface = new Surface(stexture);
        }

        validator.configure(inputformat_mfCodec, surface, null, 0);

        validator.start();

        int dequeueInputBuffer = validator.dequeueInputBuffer(TESTVIDEODECODETIMEOUT_MICROSECONDS);

        // No input buffer: end the test without results
        if (dequeueInputBuffer < 0)
        {
            // In stretching mode Probe is blocked on the lock and must be woken here; without
            // stretching, the caller simply receives NOT_SET.
            if (mf_bProbeForStretching)
            {
                synchronized (m_oTestCompleteLock)
                {
                    m_bTestComplete = true;
                    m_oTestCompleteLock.notify();
                }
            }
            return;
        }

        ByteBuffer bbuffer = validator.getInputBuffers()[dequeueInputBuffer];
        // Rewinding moves the write position to 0, which matches the offset 0 and the length
        // passed to queueInputBuffer.
        bbuffer.rewind();

        bbuffer.put(m_abTestVideo);

        // The whole test stream, one or two frames, is queued as a single input with timestamp 0
        // and no flags.
        validator.queueInputBuffer(dequeueInputBuffer, 0, m_abTestVideo.length, 0, 0);

        // Loops only on format-change notices and other negative status codes; a timeout or a real
        // output buffer ends the method.
        while (true)
        {
            int dequeueOutputBuffer = validator.dequeueOutputBuffer(new MediaCodec.BufferInfo(), TESTVIDEODECODETIMEOUT_MICROSECONDS);

            if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                if (mf_bProbeForStretching)
                {
                    MediaFormat outputFormat = validator.getOutputFormat();
                    // The decoder's reported size can differ from the 800x600 input format, so it
                    // is stored in the reference shared with the renderer config.
                    Size content_sz = new Size(outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT));

                    m_outputSize.set(
                            new ViewportInfo.ImmutableDimension(
                                    content_sz.getWidth(),

                                    content_sz.getHeight()
                            )
                    );

                    // A reported height below 600 or exactly 600 ends the test with eRoundingUp
                    // still NOT_SET; only a taller height, such as 608, keeps the test running
                    // until ScreenCapture judges the rendered image.
                    if (content_sz.getHeight() < TESTVIDEOHEIGHT)
                    {
                        synchronized (m_oTestCompleteLock)
                        {
                            m_bTestComplete = true;
                            m_oTestCompleteLock.notify();
                            continue;
                        }
                    }

                    if (content_sz.getHeight() == TESTVIDEOHEIGHT)
                    {
                        synchronized (m_oTestCompleteLock)
                        {
                            m_bTestComplete = true;
                            m_oTestCompleteLock.notify();
                        }
                    }
                }
                continue;
            }

            // No output for the single input frame: the decoder buffers
            if (dequeueOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                mf_results.eBuffering = MediaCodecPrefs.TriStatePref.TRUE;
                if (mf_bProbeForStretching)
                {
                    synchronized (m_oTestCompleteLock)
                    {
                        m_bTestComplete = true;
                        m_oTestCompleteLock.notify();
                    }
                }
                return;
            }

            if (dequeueOutputBuffer >= 0)
            {
                // Any output within the timeout means the decoder did not hold back the queued
                // input.
                mf_results.eBuffering = MediaCodecPrefs.TriStatePref.FALSE;

                // The frame is rendered to the surface only in stretching mode, and that rendering
                // is what leads SurfaceTexture to call onFrameAvailable.
                validator.releaseOutputBuffer(dequeueOutputBuffer, mf_bProbeForStretching);
                return;
            }
        }
    }

    private IcaGlRenderer.Config GetIcaGlRendererConfigForMediaCodecTest()
    {
        final IcaGlRenderer.Config glcfg = new IcaGlRenderer.Config();

        glcfg.setCallbacks(this);

        glcfg.setActivity(mf_activity);

        // Need ScreenCapture() to be invoked
        glcfg.setbRenderContinuously(true);

        glcfg.seteH264SurfaceType(IcaGlRenderer.Config.H264SurfaceType.MEDIA_CODEC);

        glcfg.setbRenderRgbaSurface(false);

        glcfg.setbCallGlFinish(false);

        glcfg.setStatsOpenGl(null);
        glcfg.setbMediaCodecRoundedUpResolutionStretched(false);

        // Shares m_outputSize with the renderer; DecodeTestFrame fills it in once the decoder
        // reports its output format.
        glcfg.setMediaCodecOutputSize(m_outputSize);

        glcfg.setGlhook(new OpenGlNoDbg());

        return glcfg;
    }

    // Compares the summed first and second bytes of the texels along one row
    // near the bottom of the test image to detect stretched H.264 video.
    private boolean IsTestImageStretched(byte[] buffer, Size i_sz)
    {
        // Byte offset of the start of row H - 593 (600 - 8 + 1) in an RGBA readback that is W
        // texels wide: for an 800x600 surface that is row 7, at offset 7 * 4 * 800 = 22400.
        int texelsToCheck = (i_sz.getHeight() - (TESTVIDEOHEIGHT - TESTVIDEOGREENSTRIPWIDTH + 1))

                        // Texel stride
                        * 4

                        * i_sz.getWidth();

        // Stops after at most 800 texels of that row: 22400 + 800 * 4 = 25600 for the same
        // surface.
        int texelsEnd = Math.min(TESTVIDEOWIDTH, i_sz.getWidth()) * 4 + texelsToCheck;

        int test = 0;
        int majority = 0;
        for (int i = texelsToCheck; i < texelsEnd; i += 4)
        {
            // Adding 256 to negative bytes turns Java's signed bytes into 0..255, e.g. -1 becomes
            // 255.
            test += buffer[i] < 0
                    ? buffer[i] + 256
                    : buffer[i];
            majority += buffer[i + 1] < 0
                    ? buffer[i + 1] + 256
                    : buffer[i + 1];
        }

        // A tie counts as not stretched.
        return test > majority;
    }

    /**
     * @return false if the resource could not be read completely
     */
    private boolean ReadTestVideoFromResources(int testVideoresourceid, int testVideosize)
    {
        InputStream is = mf_activity.getResources()
                .openRawResource(testVideoresourceid);

        m_abTestVideo = new byte[testVideosize];
        try
        {
            // A single read must fill the whole array; a short read is treated as failure rather
            // than retried.
            int readSize = is.read(m_abTestVideo);
            if (readSize != m_abTestVideo.length)
            {
                return false;
            }
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }

        return true;
    }

    /**
     * In stretching mode this blocks the calling thread until a completion signal arrives.
     */
    public MediaCodecHelpers.MediaCodecBehavior Probe(String i_strDecoderName)
    {
        // Uses the two-frame stream when probing for stretching and the one-frame stream
        // otherwise; a failed read returns results with both verdicts still NOT_SET.
        if (!ReadTestVideoFromResources(mf_bProbeForStretching ? TESTVIDEORESID_2FRAMES : TESTVIDEORESID_1FRAME, mf_bProbeForStretching ? TESTVIDEOSIZE_2FRAMES : TESTVIDEOSIZE_1FRAME))
        {
            return mf_results;
        }

        // Test execution:
        if (mf_bProbeForStretching)
        {
            IcaGlRenderer.Config glcfg = GetIcaGlRendererConfigForMediaCodecTest();

            m_icaGlRendererForTest = new IcaGlRenderer(
                    new SessionUi()
                    {

                        @SuppressWarnings("MagicNumber")
                        @Override
                        public int getAsInt()
                        {
                            int state = 0;

                            state |= 0x40000000;

                            // Bit 0 is set once onFrameAvailable has seen a decoded frame.
                            state |= mv_bStretchProbeTextureReady ? 1 : 0;

                            return state;
                        }

                        @Override
                        public SessionUi.CursorListener getCursor()
                        {
                            // The probe viewport offers no cursor, flip chain or bitmap reader,
                            // and asking for any of them throws.
                            throw new RuntimeException("No cursor in probe viewport");
                        }

                        @Override
                        public SessionUi.FlipChain getFlipChain()
                        {
                            throw new RuntimeException("No flipchain in probe viewport");
                        }

                        @Override
                        public IcaBitmapReader getIcaBitmapReader()
                        {
                            throw new RuntimeException("No ICABitmapReader in probe viewport");
                        }

                        @SuppressWarnings("MagicNumber")
                        @Override
                        public ViewportInfo getViewport()
                        {
                            // Reads m_dimGlSurfaceSize, so it works only after SurfaceReady; the
                            // last argument is the surface width over 800, e.g. 1600 / 800 = 2.0.
                            ViewportInfo info = new ViewportInfo(

                                    0x7,

                                    0,
                                    0,

                                    TESTVIDEOWIDTH,
                                    TESTVIDEOHEIGHT,

                                    m_dimGlSurfaceSize.getWidth(),
                                    m_dimGlSurfaceSize.getHeight(),

                                    0,
                                    0,

                                    TESTVIDEOWIDTH,
                                    TESTVIDEOHEIGHT,

                                    m_dimGlSurfaceSize.getWidth() / (float) TESTVIDEOWIDTH
                            );

                            return info;
                        }

                        @Override
                        public boolean isSet(int flag)
                        {
                            return IntFlags.BitUtils.hasAll(getAsInt(), flag);
                        }
                    },

                    glcfg,

                    new H264SupportBase(new H264SupportBase.H264SupportConfig(), false)
                    {

                        @Override
                        public IcaSessionImages GetImages()
                        {
                            // The probe supplies no session images; the stubs below either do
                            // nothing or throw.
                            return null;
                        }

                        @Override
                        protected Region GetTwBitmapsDirtyRegion()
                        {
                            throw new RuntimeException("No regions in mediacodec probe");
                        }

                        @Override
                        public void ReleaseImages()
                        {

                        }

                        @Override
                        protected void Start()
                        {
                            // no-op
                        }

                        @Override
                        protected void Stop()
                        {
                            // no-op
                        }
                    }

                    ,

                    true
            );

            // Decoding does not start here; it begins in SurfaceReady, once the renderer reports
            // its surface.
            m_icaGlRendererForTest.Start();

            // Wait until the decoder or the screen capture reports completion
            while (true)
            {
                synchronized (m_oTestCompleteLock)
                {
                    try
                    {
                        // Returns on notify, on interrupt or on a spurious wakeup; the loop stops
                        // the renderer only once m_bTestComplete is set.
                        m_oTestCompleteLock.wait();
                    }
                    catch (InterruptedException e_sucess)
                    {
                        // Ignored, completion is checked below
                    }

                    if (!m_bTestComplete)
                    {
                        continue;
                    }
                }

                m_icaGlRendererForTest.Stop();

                // Done with the test.
                break;
            }
        }
        else
        {
            DecodeTestFrame();
        }

        return this.mf_results;
    }

    //----------------------------------------------------------------------
    // IMPLEMENTS: Callbacks
    //----------------------------------------------------------------------
    @Override
    public void ScreenCapture(ByteBuffer i_bbuffer)
    {
        // Both flags must already be set, meaning a decoded frame reached the texture and the
        // renderer drew it; otherwise this throws.
        if (!mv_bStretchProbeTextureReady)
        {
            throw new RuntimeException();
        }
        if (!mv_bTextureRendered)
        {
            throw new RuntimeException();
        }

        final Size surfaceViewRect = m_dimGlSurfaceSize;
        // Width * height * 4 bytes, e.g. 800 * 600 * 4 = 1,920,000 for an 800x600 surface; get
        // throws BufferUnderflowException if fewer bytes remain after the rewind.
        byte[] test = new byte[surfaceViewRect.getWidth() * surfaceViewRect.getHeight() * /*RGBA*/4];

        i_bbuffer.rewind();

        i_bbuffer.get(test);

        boolean stretch = IsTestImageStretched(test, surfaceViewRect);

        // The stretching verdict is stored before completion is signalled, so Probe sees it after
        // it wakes.
        if (stretch)
        {
            mf_results.eRoundingUp = MediaCodecPrefs.TriStatePref.TRUE;
        }
        else
        {
            mf_results.eRoundingUp = MediaCodecPrefs.TriStatePref.FALSE;
        }

        synchronized (m_oTestCompleteLock)
        {
            m_bTestComplete = true;
            m_oTestCompleteLock.notify();
        }
    }

    @Override
    public void SurfaceReady(Size i_dimGlSurfaceSize)
    {
        // Copied before decoding starts, because the viewport stub and ScreenCapture read it
        // later.
        m_dimGlSurfaceSize = new Size(i_dimGlSurfaceSize);

        // The GL surface exists now, so the decoder can be set up to render into it.
        DecodeTestFrame();
    }

    @Override
    public void TextureUpdateRendered()
    {
        mv_bTextureRendered = true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // The target is told first, then the flag that getAsInt exposes as bit 0 is raised.
        m_mctarget.TextureUpdated();

        mv_bStretchProbeTextureReady = true;
    }
}
