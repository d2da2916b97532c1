package com.pelvaro.client.module.vd.thinwire.two;

import app.receiver.ReceiverConfigHolder;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.bitmap.FlipChainFrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.FrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.NativeGraphicsCoreAvc;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.ErrorReporter;
import com.pelvaro.hdx.client.LogHelper;

/**
 * Implementation of H264SupportBase that is enabled in ReceiverView.
 */
public class H264SupportReceiverView extends H264SupportBase
{
    /**
     * Object that decodes the H264 packet into an ARGB pixel array.
     */
    private H264ToArgbDecoder m_h264Decoder = null;

    /**
     * Time (in msec) since the last Full Repaint display trigger
     */
    private long m_lLastFullRepaintTime = 0;

    /**
     * Whether the current TW frame has a Full Repaint
     */
    private boolean m_bFullRepaintThisFrame = false;


    /**
     * Callback to use when rendering 'conventional' TW rectangle bitmaps.
     */
    private H264ToArgbDecoder.ArgbBufferProvider m_bufferProvider;

    /**
     * Whether the previous LVB must be copied to this LVB
     */
    private final boolean m_bCopyFromPreviousLvb =
    //      If 'Atomic Frames' algorithm is not configured on, obviously this does not apply.
    //
            config.twH264Config.doubleBuffer

    &&

        //  The receiver configuration must also enable copying from the previous LVB.
        //
        ReceiverConfigHolder.getSettings().getKeepLvbCurrentValue();

    /**
     * Constructor for the receiver view version of H264SupportBase, needed to specify the respective fields of the
     * given 'config'.
     *
     * @param config         an instance of H264SupportBase.H264SupportConfig encapsulating all parameters necessary to
     *                       construct this object.
     * @param bActive        true if H.264 support is active
     */
    H264SupportReceiverView(H264SupportBase.H264SupportConfig config, final boolean bActive)
    {
        super(config, bActive);
    }

    /**
     * Copies into the LVB being composed those pixels of the previous LVB that lie within the previous LVB's
     * dirty region, optionally leaving out the current LVB's dirty region.
     *
     * @param bSubtractCurrent specifies whether the latest frame's dirty rects must be subtracted from the
     *                         previous frame's dirty rects
     * @return whether any data was copied
     *
     */
    private boolean CopyPixelsFromPreviousLvb(boolean bSubtractCurrent)
    {
        // Only valid when atomic frames are on: the cast assumes the frame buffer is a flip chain,
        // and callers reach this only from atomic-frame paths.
        FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer) (config.graphicsContext.getFrameBuffer());

        // Get the buffer for the current frame.
        FrameBuffer currentFrameBuffer = flipChainFrameBuffer.GetCurrentFrameBufferForComposition();

        // Previous frame's buffer to be used to source the pixels
        //
        IReadFrameBuffer previousFrameBuffer = flipChainFrameBuffer.GetPreviousFrameBufferForComposition();
        // The first composed LVB has no predecessor, so there is nothing to carry forward.
        if (previousFrameBuffer == null)
        {
            LogHelper.debug(2L, "CopyPixelsFromPreviousLvb() - There is no previous LVB, so no pixels need to be copied");
            return false;
        }


        //  Retrieve the previous frame's dirty rects.  These will be used as the basis of the copy.
        //
        Region r = previousFrameBuffer.GetDirtyRegion();
        // A null dirty region on the previous LVB is treated as nothing to copy, unlike the
        // current LVB where null means fully dirty.
        if (r == null)
        {
            LogHelper.warn(2L, "CopyPixelsFromPreviousLvb() - The previous LVB has no dirty rects?");
            return false;
        }



        //  Without subtraction, the entire previous LVB dirty rect region is copied to the current one.
        //
        if (false == bSubtractCurrent)
        {
            LogHelper.debug(1L, "CopyPixelsFromPreviousLvb() - The previous frame's entire dirty region "
                    + "will be copied: " + r.toStringDetails(true));
        }


        //  Otherwise the current frame's dirty region is subtracted from the dirty region that marks
        //  the pixels to be copied from the previous frame buffer.
        //
        else
        {
            LogHelper.verbose(1L, "CopyPixelsFromPreviousLvb() - The previous frame's dirty region "
                    + "will be copied, after subtracting the current frame's dirty region.");

            //  A null dirty region means the current LVB is completely dirty, so no pixels need to be copied.
            //
            Region currentFrameBufferDirtyRegion = currentFrameBuffer.GetDirtyRegion();
            // Null here means the whole current LVB is dirty, so every pixel will be replaced and
            // nothing from the previous LVB survives.
            if (currentFrameBufferDirtyRegion == null)
            {
                LogHelper.debug(1L, "CopyPixelsFromPreviousLvb() - The current composition LVB is "
                        + "completely dirty, so no pixels need to be copied");
                return false;
            }



            // Subtract Region.
            Region newRegion = r.Subtract(currentFrameBufferDirtyRegion);

            // The region details are formatted only when this verbosity is enabled, because
            // building the strings for every frame is costly.
            if (LogHelper.shouldLog(4, 2L))
            {
                LogHelper.debug(1L,
                        "CopyPixelsFromPreviousLvb() - Previous dirty region: " + r.toStringDetails(true));

                LogHelper.debug(1L,
                        "CopyPixelsFromPreviousLvb() - Current dirty region: "
                                + currentFrameBufferDirtyRegion.toStringDetails(true));

                LogHelper.debug(1L,
                        "CopyPixelsFromPreviousLvb() - Region to be copied: " + newRegion.toStringDetails(true));
            }

            r = newRegion;
        }

        // An empty region after subtraction means the current frame covers everything that was
        // dirty before, so the native copy is skipped.
        if (r == null || r.GetRectList().size() == 0)
        {
            LogHelper.debug(1L, "CopyPixelsFromPreviousLvb() - No LVB --> LVB copy necessary");
            return false;
        }


        // The row stride is the session width, so both LVBs must be full-screen buffers of that
        // width for the rect offsets to line up.
        NativeGraphicsLibBase.CopyRgbaImageRects(
                previousFrameBuffer.getBasePixels(),
                currentFrameBuffer.getBasePixels(),
                config.twH264Config.getDimSize().getWidth(),
                r
        );

        return true;
    }

    /**
     * If so configured, dumps the given LVB to a file.
     *
     * @param flippedLvb pixels of the LVB to be dumped
     * @param flipId     flip id of the LVB, used to build the file name
     */
    private void DumpLvbIfSoConfigured(int[] flippedLvb, int flipId)
    {
        final String strFilename = getDumpLvbFilename(flipId);
        if (strFilename == null)
            return;

        LogHelper.debug(8L, "DumpLvbIfSoConfigured() - dumping to file " + strFilename);


        // Dumps width*height ints from offset 0, i.e. the whole LVB; for 1920x1080 that is
        // 2,073,600 pixels. A failed write is only logged.
        if (!NativeGraphicsLibBase.DumpIntArrayToFile(flippedLvb, 0, config.twH264Config.getDimSize().getWidth() * config.twH264Config.getDimSize().getHeight(), strFilename))
            LogHelper.warn(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + strFilename);
    }

    /**
     * Returns the the filename (in BGRA format, as opposed to the more typical RGBA) that the H.264 frame's
     * ARGB buffer will be dumped to , or null if the H.264 ARGB buffer is
     * to be not dumped at all.
     * @return the filename, in BGRA format (as opposed to the more typical RGBA) that the H.264 frame's
     * ARGB buffer will be dumped to, or null if the H.264 ARGB buffer is to be not dumped at all.
     */
    private String GetDumpH264BgraFilename()
    {
        // The dump name is built only when flag bit 33554432 is set and a dump directory is
        // configured; the counter is zero-padded to five digits, e.g. frame 42 gives
        // "H264Frame00042.bgra".
        return
                (config.sessionCanvas.isSet(33554432)) &&
                        (config.imageDumpingConfig.getStrDumpH264Bgra() != null)
                                ?
                                String.format(config.imageDumpingConfig.getStrDumpH264Bgra() + "/H264Frame%05d.bgra", config.frameCounts.getNonEmpty())
                                :
                                null;
    }

    /**
     * Obtains the RGB frame buffer to be used with this H264 frame.
     *
     * @return the RGB frame buffer to be used with this H264 frame
     */
    private int[] PrepareLvb(Region dirtyRects)
    {
        LogHelper.info(1L, "PrepareLvb() - top.  dirtyRects: "
                + (dirtyRects == null ? "null" : dirtyRects.toStringDetails(false)));

        // If Atomic Frame support is configured off, then we use the one and only Front Buffer.
        if (config.twH264Config.doubleBuffer == false)
        {
            LogHelper.debug(1L,
                    "PrepareLvb() - True Atomic Frame support is configured off, so the pixels from the single FrameBuffer will be returned");

            FrameBuffer frameBuffer = config.graphicsContext.getFrameBuffer();
            frameBuffer.SetDirtyRects(dirtyRects);
            return frameBuffer.getBasePixels();
        }


        LogHelper.debug(1L,
                "PrepareLvb() - True Atomic Frame support is configured on, an LVB composition operation will be initiated.");

        FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer) (config.graphicsContext.getFrameBuffer());
        // Starts a new LVB on the flip chain; the matching EndLvbComposition happens in Eof, so
        // every frame that reaches here must end with Eof.
        FrameBuffer lvb = flipChainFrameBuffer.BeginLvbComposition();


        //------------------------------------------------------------------------------------------
        //  Set the dirty rects from the H.264 frame to the next LVB
        //
        lvb.SetDirtyRects(dirtyRects);


        //  Must now copy from the previous LVB those parts of it that are dirty (invalid)
        //  but not replaced by the current H.264 frame.
        //
        CopyPixelsFromPreviousLvb(true);


        return lvb.getBasePixels();
    }


    /**
     * Must never be called.
     *
     * @param r rectangle to be deleted
     * @throws RuntimeException
     */
    @Override protected void DeleteTrackedBitmap(Rect r)
    {
        throw new RuntimeException();
    }

    /**
     * If Atomic Frame suport is configured on, ends the current LVB composition.
     *
     * @see H264SupportBase#Eof()
     */
    @Override protected void Eof()
    {
        // Throws when neither flag is set; Eof is only accepted after a frame has started an
        // overlay or has one.
        if (receivedH264Image == false && receivedOverlayImage == false)
            throw new RuntimeException();


        FrameBuffer lvb;
        // The completed LVB is taken before EndLvbComposition so the dump refers to the buffer
        // just composed, not the next one.
        if (config.twH264Config.doubleBuffer)
        {
            FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer)(config.graphicsContext.getFrameBuffer());
            lvb = flipChainFrameBuffer.GetCurrentFrameBufferForComposition();
            flipChainFrameBuffer.EndLvbComposition();
        }
        else
        {
            lvb = config.graphicsContext.getFrameBuffer();
        }


        //  If so configured, dump the LVB that is now completed.
        //
        DumpLvbIfSoConfigured(lvb.getBasePixels(), lvb.GetFlipId());


        // The display is flushed before the base Eof, so the base class runs after the frame has
        // been handed to the display.
        config.graphicsContext.flushDisplay();

        super.Eof();
    }

    /**
     * Not supported by this implementation; always throws.
     *
     * @throws RuntimeException
     * @see H264SupportBase#GetImages()
     */
    @Override
    public IcaSessionImages GetImages()
    {
        throw new RuntimeException();
    }

    /**
     * @see H264SupportBase#GetTwBitmapsDirtyRegion()
     */
    @Override protected Region GetTwBitmapsDirtyRegion()
    {
        //  Without pixel copying between LVB's there is no dirty region to report.
        //
        if (!m_bCopyFromPreviousLvb)
            return null;


        FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer)(config.graphicsContext.getFrameBuffer());
        FrameBuffer provisionalLvb = flipChainFrameBuffer.GetCurrentFrameBufferForComposition();

        // Returns the dirty region of the LVB still being composed, so the result reflects rects
        // set so far in this frame.
        return provisionalLvb.GetDirtyRegion();
    }


    /**
     * If Atomic Frame support has been configured on, obtains the LVB being composed (initiating a new LVB
     * composition if this frame has no overlay yet), sets its dirty rects and copies the previous LVB's
     * entire dirty region into it.
     *
     * @see H264SupportBase#ReceivedFirstOverlayBitmap()
     */
    @Override
    protected void ReceivedFirstOverlayBitmap()
    {
        // A second first-overlay notification within one frame is rejected.
        if (receivedOverlayImage)
            throw new RuntimeException();


        super.ReceivedFirstOverlayBitmap();

        if (!config.twH264Config.doubleBuffer)
            return;

        FrameBuffer latestLvb;

        // If the frame already has an overlay an LVB composition is already open and is reused;
        // otherwise a new one is started here.
        if (receivedH264Image)
        {
            FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer)(config.graphicsContext.getFrameBuffer());
            latestLvb = flipChainFrameBuffer.GetCurrentFrameBufferForComposition();
        }
        else
        {
            FlipChainFrameBuffer flipChainFrameBuffer = (FlipChainFrameBuffer)(config.graphicsContext.getFrameBuffer());

            LogHelper.debug(40L, "This is the start of a new conventional TW frame, " +
                    "so an LVB composition operation will be initiated.");

            latestLvb = flipChainFrameBuffer.BeginLvbComposition();
        }

        // The whole screen is marked dirty, so the copy below carries the previous LVB's entire
        // dirty region without subtraction.
        latestLvb.SetDirtyRects(config.regionFactory.CreateRegionForNonGl(config.twH264Config.getDimSize()));

        CopyPixelsFromPreviousLvb(false);
    }

    /**
     * Must never be called from H264SupportBase
     *
     * @throws RuntimeException
     * @see H264SupportBase#ReleaseImages()
     */
    @Override public void ReleaseImages()
    {
        throw new RuntimeException();
    }

    /**
     * Renders the H264 frame encoded in the given packet into screen.
     * <p>
     * The rendered buffer is dumped to a file if so configured.
     *
     * @see H264SupportBase#RenderH264Frame(byte[], int, int, int, Region)
     */
    @Override protected void RenderH264Frame(final byte[] packet, final int offset, final int width, final int height, final Region dirtyRects)
    {
        super.RenderH264Frame(packet, offset, width, height, dirtyRects);



        final String frameTag = getDumpH264YuvFilename();

        final String strDumpH264Filename = GetDumpH264BgraFilename();


        // The decoder pulls its destination through m_bufferProvider, which calls PrepareLvb, so
        // LVB composition starts during this call.
        H264ToArgbDecoder.RenderResult decodeResult = m_h264Decoder.RenderFrame(
                packet, offset, dirtyRects, m_bufferProvider, frameTag, strDumpH264Filename);

        LogHelper.info(1L, "RenderH264Frame() - H264Decoder.RenderFrame returned " + decodeResult);

        // Any result other than RENDERED aborts the frame with an error instead of presenting
        // partial pixels.
        if (decodeResult != H264ToArgbDecoder.RenderResult.RENDERED)
            throw ErrorReporter.createError("RenderH264Frame() -  H264Decoder.RenderH264Frame failed: " + decodeResult, 1L);



        // Get the buffer in which to replace the pixels
        //
        FrameBuffer currentFrameBuffer = config.graphicsContext.getFrameBuffer();
        FrameBuffer lvb;
        if (config.twH264Config.doubleBuffer)
            lvb = ((FlipChainFrameBuffer) currentFrameBuffer).GetCurrentFrameBufferForComposition();
        else
            lvb = config.graphicsContext.getFrameBuffer();



        // With dirty rects disabled by configuration the whole surface is refreshed, using the
        // frame's width and height.
        if (    ReceiverConfigHolder.getSettings().getNonGlDirtyRectsValue() == ReceiverConfigFile.DirtyRectsBehavior.NONE
            ||  ReceiverConfigHolder.getSettings().getNonGlDirtyRectsValue() == ReceiverConfigFile.DirtyRectsBehavior.IGNORE)
        {
            LogHelper.debug(1L,
                    "Dirty rects are configured to not be used.  Calling newPixels() - entire LVB");
            currentFrameBuffer.newPixels(0, 0, width, height);
        }


        else
        {
            Region lvbDirtyRegion = lvb.GetDirtyRegion();
            // A missing or empty dirty region falls back to refreshing the entire LVB rather than
            // refreshing nothing.
            if (lvbDirtyRegion == null || lvbDirtyRegion.GetRectList() == null || lvbDirtyRegion.GetRectList().size() < 1)
            {
                LogHelper.debug(1L, "Dirty rects are NULL or 0-length.  Calling newPixels - entire LVB");
                currentFrameBuffer.newPixels(0, 0, width, height);
            }

            else
            {
                if (LogHelper.shouldLog(2, 1L))
                    LogHelper.debug(1L,
                            "Calling newPixels - dirty rects: " + lvbDirtyRegion.toStringDetails(true));
                else
                    LogHelper.debug(1L, "Calling newPixels - dirty rects: " + lvbDirtyRegion);

                for (Rect r : lvbDirtyRegion.GetRectList())
                {
                    // Rect stores right/bottom edges, so width and height are right-left and
                    // bottom-top; e.g. (10,20)-(110,70) gives 100x50.
                    config.graphicsContext.getFrameBuffer().newPixels(r.left, r.top, (r.right - r.left), (r.bottom - r.top));
                }
            }

            // Only set on the dirty-rect path; when dirty rects are disabled the render-to-screen
            // flag is left as it was.
            lvb.SetMustRenderToScreen(m_bFullRepaintThisFrame);
        }
    }

    /**
     * Starts this instance. The CSC (Color Space Conversion) method configured must be CORE_AVC, otherwise a
     * RuntimeException is thrown; native resources are then initialized.
     *
     * @throws RuntimeException if the CSC method is not CORE_AVC or the H264ToArgbDecoder cannot be started.
     */
    @Override protected void Start()
    {
        // Only the CORE_AVC colour conversion is supported by this view; any other setting fails
        // at start.
        if (config.twH264Config.csc != H264ToArgbDecoder.H264Csc.CORE_AVC)
            throw new RuntimeException();


        NativeGraphicsCoreAvc gfx = new NativeGraphicsCoreAvc();


        m_h264Decoder = new H264ToArgbDecoder(
            config.twH264Config.getDimSize().getWidth(), config.twH264Config.getDimSize().getHeight(), gfx, gfx);



        if (!m_h264Decoder.Start())
        {
            LogHelper.error(1L, "Failed to start H264-->ARGB decoder");

            throw new java.lang.RuntimeException();
        }


        // The provider is set only after the decoder started, so a failed start leaves no provider
        // in place.
        m_bufferProvider = this::PrepareLvb;
    }

    /**
     * Stops this instance.
     *
     * @see H264SupportBase#Stop()
     */
    @Override protected void Stop()
    {
        // Calling Stop twice, or before Start, dereferences a null decoder.
        m_h264Decoder.Stop();
        m_h264Decoder = null;
    }
}
