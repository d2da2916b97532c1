/*
 * Decodes a stream of one-byte Thinwire 2 commands, draws them into the current graphics context
 * and sends replies to the server through the winstation driver. processNextCmd first classifies
 * each command so the type of the frame being received is known, then runs the handler that
 * initCmdDict registered for that byte. Handlers read their payloads from the shared input stream
 * and work on the context, the memory cache, offscreen surfaces, or the TwContext buffer that
 * collects encoded image bytes across chunks. cmdInit sets up each session: it reads the server
 * parameters and capabilities, picks a profile and an H264 configuration, and installs the render
 * and end-of-frame actions that later commands call. getVDCapabilities builds the client
 * capability list that cmdInit clones, and requestResolutionChange rebuilds and resends it when
 * the session size changes.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;
import app.geometry.Rect2;
import app.geometry.Size;

import app.receiver.ReceiverConfigHolder;
import app.receiver.ReceiverViewUtils;

import app.analytics.AnalyticsTracker;

import display.DisplayInfo;

import hub.LockManager;

import scaling.ScaleUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.VDCapability;
import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.TWFrameMetrics;
import com.pelvaro.client.module.vd.thinwire.ThinwireDataSource;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.TwAnyDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GDIPlus;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphTrivertexData;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.common.ITwCommandRunner;
import com.pelvaro.client.module.vd.thinwire.common.RecoveryMaker;
import com.pelvaro.client.module.vd.thinwire.common.TwCommandClass;
import com.pelvaro.client.module.vd.thinwire.common.TwConstants;
import com.pelvaro.client.module.vd.thinwire.common.TwContext;
import com.pelvaro.client.module.vd.thinwire.common.TwRegionFactory;
import com.pelvaro.client.module.vd.thinwire.diagnostics.FrameCounts;
import com.pelvaro.client.module.vd.thinwire.diagnostics.ImageDumpingConfig;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.MediaCodecHelpers;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.ErrorReporter;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import audio.FeatureFlags;

import lombok.SneakyThrows;

/**
 * The context, canvas, gWD and virtualDriver fields used throughout are not declared here and come
 * from TwAnyDriver; handlers read them each time they run, so reassigning context (as setSurface
 * does) redirects every later drawing command.
 */
public final class TwTwoDriver extends TwAnyDriver
{
    public void addMonitorLayoutCapability(VDCapabilityList vdCapabilityList, Size sizeSession)
    {
        // Convenience overload that treats the density DPI as unchanged.
        addMonitorLayoutCapability(vdCapabilityList, sizeSession,false);
    }

    /**
     * Reused by every gradient fill command. It is created on first use and only grows, so its
     * length is always at least the vertex count of the current command.
     */
    private GraphTrivertexData[] mVertexBuffer = null;

    /**
     * With multi-monitor scaling on, the layout comes from the activity's displays. Otherwise a
     * single-monitor layout is sent only when the server has accepted the capability read as
     * m_bServerSupportsEnhancedModeChange, or when the stack reports server family 3. Before the
     * first cmdInit that flag is false, so only the family test applies.
     */
    public void addMonitorLayoutCapability(VDCapabilityList vdCapabilityList, Size sizeSession, boolean isDensityDpiChanged) {
        if(ScaleUtils.isMultiMonitorEnabled()) {
            addMonitorLayoutInfoCapability(vdCapabilityList, MultiMonitorHelper.getMonitorLayoutInfo(m_activity, isDensityDpiChanged));
        } else  if(m_bServerSupportsEnhancedModeChange || (virtualDriver.getStack().getServerFamily() == 3)) {
            // The single-monitor layout covers exactly the requested session size.
            addMonitorLayoutInfoCapability(vdCapabilityList, getMonitorLayoutInfo(sizeSession));
        }
    }

    private MonitorLayoutInfo getMonitorLayoutInfo(Size sizeSession) {
        // The array holds MONITOR_SIZE entries, which is 1. Its only entry uses the same rectangle
        // for both MonitorInfo arguments, anchored at the origin; for a 1280x720 session that is
        // (0,0,1280,720).
        MonitorInfo[] monitorInfoArr = new MonitorInfo[MONITOR_SIZE];
        TwiRect rect = new TwiRect(0, 0, sizeSession.getWidth(), sizeSession.getHeight());
        monitorInfoArr[0] = new MonitorInfo(rect, rect);
        return new MonitorLayoutInfo((byte) 1, (byte) 0, monitorInfoArr);
    }

    public void setInputStream(TwTwoWireStream in) {
        // Installs an already wrapped stream as is, without touching the base class read stream.
        this.input=in;
    }

    @Override
    public void setInputStream(ReadStream in)
    {
        // The base class keeps the raw stream and this driver decodes through a TwTwoWireStream
        // wrapped around it. Both must change together, or the two would read from different
        // sources.
        setReadStream(in);
        input = new TwTwoWireStream(in);
    }


    private static final int MONITOR_SIZE=1;
    private static final int SSB_MAX_POW2=16;
    private static final int SSB_MAX_COUNT=32;
    private static final int SCREEN_SURFACE = 0;

    private static final String TAG = "ThinwireTwoDriver";
    private static final int TW2_PREFERRED_GRAPHICS_MODE_NO_PREF = 0;
    private static final int TW2_PREFERRED_GRAPHICS_MODE_VIDEO_CODEC = 2;
    private static final int TW2_PREFERRED_GRAPHICS_MODE_THINWIRE_PLUS = 1;

    private static final int TW2_VERSION_CAPS_MIN = 3;
    private static final int DEFAULT_VERTICES_COUNT = 4;
    private static final int GRADIENT_FILL_CMD_SIZE = 4;
    private static final int GDI_PLUS_SUPPORT_GRADIENT_FILL = 7;

    /**
     * Reset to false at the start of each cmdInit and set when the server returns capability 25.
     * It chooses the new-style capability update in requestResolutionChange and allows the
     * single-monitor layout capability.
     */
    protected boolean m_bServerSupportsEnhancedModeChange;

    /**
     * Mask bits of a frame metric command.
     */

    public static final int EUEM_TRIGGER_FLAG = 1;
    /**
     * Each flag set in a frame metric mask makes handleFrameMetric read one more varint delta, in
     * ascending bit order.
     */
    public static final int FIRST_GDI_DRAW_FLAG = 2;
    public static final int FRAME_CUT_FLAG = 4;
    public static final int SEND_TO_WD_FLAG = 8;
    public static final int WD_TIGGER_FLAG = 16;
    public static final int DEVICE_PPI_SUPPORTED = 1;
    public static final int SCALE_FACTOR_SUPPORTED = 2;

    /**
     * Logs its message as an error at construction, so every throw is recorded even if a caller
     * catches it silently.
     */
    public static class ThinWireException extends RuntimeException {
        ThinWireException(String msg) {
            super(msg);
            LogFacade.error(TAG, msg);
        }
    }

    /**
     * Thrown by GetPreferredTwH264Config when no configuration fits. The message is the list of
     * configured Thinwire modes, and it is not logged at construction.
     */
    public static class ThinWireModeUnsupportedException extends  RuntimeException{
        ThinWireModeUnsupportedException(String msg){
            super(msg);
        }
    }

    /**
     * Set by cmdInit when the server reports H264 codec support but sends no profile capability.
     * While set, PreprocessTwCommand switches between profiles 0 and 2 based on the commands that
     * actually arrive.
     */
    private boolean m_bServerIsPreExcaliburHdx3dPro;

    private Activity m_activity;

    /**
     * When true and the winstation driver reports the session as not interactive, stopwatch starts
     * record 0, so the matching read replies with 0 elapsed and skips the display flush.
     */
    private boolean stopwatchHack;
    /**
     * Set by cmdInit once the server returns capability 14. No later init clears it.
     */
    private boolean atomicFrameDisplaySupported;
    /**
     * Read from the client profile. It decides whether getVDCapabilities offers capability 14 and,
     * together with server support, whether end-of-frame flushes the context display.
     */
    private boolean allowAtomicFrameDisplay;
    private int atomicFrameRefreshRate;

    private static final int PRIMARY_DISPLAY_ID = 0;


    /**
     * Both flags are set as side effects of getVDCapabilities. cmdInit reads them to upgrade a
     * server-chosen profile 2 to profile 3.
     */
    private boolean m_bRequestedTwConfigsH264PlusLosslessOverlays;
    private boolean m_bRequestedTwConfigsSmallFrameSizeEnabled;

    public enum FrameType
    {
        NONE, H264, H_264_PLUS_CONVENTIONAL, CONVENTIONAL;
    }

    public enum H264ModeUserPreference {
        ENABLED, DISABLED, NO_PREFERENCE;
    }

    /**
     * The profile number from the server's capability 23, or the number cmdInit or
     * PreprocessTwCommand substitutes for it. Dispatch and classification branch on values 0, 2, 3
     * and 4.
     */
    private int m_iTwProfileCurrent;
    /**
     * Null in conventional sessions. In H264 sessions it holds the configuration matched in
     * cmdInit, and createH264Support, TraceImages and the frame-type logic dereference it.
     */
    private H264SupportBase.TwH264Config m_h264Config;
    /**
     * Volatile because the GL and MediaCodec callbacks read it on other threads. It is created
     * lazily on the first H264 frame and stopped and cleared by ResetTwSessionState, so null
     * checks guard most uses.
     */
    private volatile H264SupportBase mv_h264Support;

    /**
     * Set by PreprocessTwCommand as commands arrive and reset to NONE by every end of frame. An
     * end of frame flushes the display only when this is not NONE.
     */
    private FrameType m_eCurrentFrameType = FrameType.NONE;
    private int m_iTwBitmapDumpNumber=0; // Starts at zero and auto-increments upon each dump.

    /**
     * Timing/diagnostic event counters
     */

    private FrameCounts m_framecounts = new FrameCounts();
    /**
     * Updated by alterDisplaySize. PreprocessTwCommand reuses it when it re-applies the display
     * size after a profile switch.
     */
    private Size m_dimSessionSize = new Size(0, 0);

    /**
     * These defaults apply until cmdInit calls selectRenderActions, which replaces the renderer,
     * end-of-frame and flush actions together.
     */
    Runnable frameRenderer = this::renderLegacyH264Frame;
    Runnable legacyH264Renderer = this::renderLegacyH264Frame;
    /**
     * It reads legacyH264Renderer when it runs, not when it is created, so a later
     * selectRenderActions that changes the legacy renderer also changes what this lambda calls.
     */
    Runnable hubOrLegacyRenderer = ()->{
        if(isHubScreenActive()) {
            renderToHubScreen();
        } else {
            legacyH264Renderer.run();
        }
    };
    Runnable endOfFrameAction = () -> cmdEndOfFrameInternal();
    Runnable flushDisplayAction = this::flushContextDisplay;
    Runnable endOfFrameFlushAction = this::handleEndOfFrame;

    private ImageDumpingConfig m_dumpconfig = new ImageDumpingConfig();
    /**
     * Reasons why H264 configurations were rejected. They are handed to the stats object when a
     * session falls back to conventional mode.
     */
    private List<String>        m_listReasonsH264NotUsed = new LinkedList<String>();

    /**
     * The stream shared by every command handler; all payload reads in a session go through it.
     */
    private TwTwoWireStream input;
    private MemoryCache memoryCache = new MemoryCache();
    private int version;

    private final LineGraphics line = new LineGraphics();
    private final BlockGraphics block = new BlockGraphics();
    private final TextGraphics text = new TextGraphics();
    private final OffScreenGraphics offscreen = new OffScreenGraphics();
    private final ImageGraphics image = new ImageGraphics(offscreen);
    private final PointerGraphics pointer = new PointerGraphics();
    /**
     * The id of the surface that context currently points to; 0 is the screen.
     */
    private int currentSurface = SCREEN_SURFACE;
    private final RecoveryMaker recoveryMarker = new RecoveryMaker();
    /**
     * Carries the header fields and the received byte count of the image being streamed, across
     * chunk commands until the declared size is reached.
     */
    private UncachedBitmap uncachedBitmap = new UncachedBitmap();
    private TwRegionFactory m_regionfactory;

    private boolean isMatchClientDpi;

    private int mGraphicStartX = 0;
    private int mGraphicStartY = 0;
    /**
     * Kept only so that an unknown command can be reported along with the one before it; 0xff is
     * the value before any command.
     */
    private byte previousCmd = (byte)0xff;
    private byte currentCmd = (byte)0xff;

    /**
     * Keyed by the signed command byte. A key that is not present is reported by processNextCmd
     * rather than thrown.
     */
    private HashMap<Byte, ITwCommandRunner> cmdDict = new HashMap<>();

    /**
     * Makes SurfaceReady forward the first surface-ready event only. It is cleared for each
     * session by ResetTwSessionState.
     */
    private boolean m_bH264SupportSurfaceReadySignalled = false;


    /**
     * Static, so every driver instance shares it. It becomes the drawing target when a surface id
     * has no surface, and cmdInit gives it the session color mode so that drawing into it still
     * works.
     */
    static private final GraphicsContext NULL_CONTEXT = new GraphicsContext();


    private SessionSettings sessionInfo;

    /**
     * Maps a stopwatch id to its start time in milliseconds, where 0 marks a start recorded
     * without flushing.
     */
    private final IntKeyMap stopwatches = new IntKeyMap();

    /**
     * One array is reused for every stopwatch reply. cmdStopwatchRead overwrites bytes 4 to 9
     * before each send, and the leading bytes never change.
     */
    private final byte[] stopwatchReplyPacket = new byte[]{
            58,
            7,
            0,
            20,
            0, // + 4: time stamp id (lo)
            0, // + 5: time stamp id (hi)
            0, // + 6: elapsed time in ms (lo)
            0, // + 7: elapsed time in ms (hi)
            0, // + 8: elapsed time in ms (hs)
            0, // + 9: elapsed time in ms (hh)
    };


    /**
     * A replaceable test of the device ABI. getVDCapabilities leaves out capability 20 when it
     * returns true.
     */
    public BooleanSource isX86Processor = () -> android.os.Build.CPU_ABI.equalsIgnoreCase("x86");

    /**
     * Scratch objects reused by cmdTextTrackingDelete on every call, so no new objects are made
     * per command.
     */
    private final Point2 mf_ptScratch = new Point2();
    private final Point2 mf_ptScratch2 = new Point2();
    private final Rect mf_rectScratch = new Rect();

    /**
     * Volatile because it is set during init on the decoding thread and read by the render actions
     * selected from it.
     */
    private volatile boolean hubSession = false;

    /**
     * Built by getVDCapabilities. cmdInit clones it before reading the server's capability list,
     * so it must be set before an init that carries capabilities.
     */
    VDCapabilityList clientCaps;
    /**
     * Null until the first cmdInit that reads capabilities; the capability update writers and
     * isResolutionChangeReady test for that null.
     */
    protected VDCapabilityList serverCaps;
    private TwContext twContext = new TwContext();


    public TwTwoDriver(GraphicsContext context) {
        // The screen context given here is registered as the offscreen manager's screen surface,
        // so setSurface can return to it by id.
        super(context);
        offscreen.setScreenSurface(context);
        initCmdDict();
    }

    /**
     * The lambdas read the context and input fields each time they run, so they follow surface
     * switches and stream replacements. The one bound method reference below is the exception.
     */
    public void initCmdDict() {
        cmdDict.put((byte) -112, () -> cmdInit());

        cmdDict.put((byte) -111, () -> pointer.SetMousePointerCommand(
                context, canvas, input, memoryCache));
        cmdDict.put((byte) -110, () -> pointer.HideMouseCursor());

        cmdDict.put((byte) -68, () -> pointer.RestoreMouseCursor());

        cmdDict.put((byte) -109, () -> context.setClipRegionSize(0));

        cmdDict.put((byte) -108, () -> input.cmdChangeClipRegionSimple(
                context));

        cmdDict.put((byte) -107, () -> input.cmdChangeClipRegionComplex(
                context, memoryCache));

        cmdDict.put((byte) -106, () -> image.cmdNewSolidBrush(context, input));

        cmdDict.put((byte) -105, () -> image.cmdNewPatternBrush(
                context, input, memoryCache));

        // Bound to the graphics context present when the table is built.
        cmdDict.put((byte) -104, context::toggleOpaqueText);

        cmdDict.put((byte) -103, () -> text.cmdChangeTextColor(
                context, input));

        cmdDict.put((byte) -102, () -> text.cmdChangeTextBackgroundColor(
                context, input));

        cmdDict.put((byte) -101, () -> input.cmdChangePalette(context, memoryCache));

        cmdDict.put((byte) -100, () -> block.cmdClippedSolidFill(
                context, input));

        // Reads a new fill color from the stream and then fills with it. The order matters because
        // both reads consume the same payload.
        cmdDict.put((byte) -99, () -> {
            block.newSolidColor(context, input);
            block.cmdClippedSolidFill(context, input);
        });

        // The dirty region lets H264 support track where conventional bitmaps were drawn. It is
        // null when no H264 support exists.
        cmdDict.put((byte) -98, () -> block.cmdSolidFill(
                context, input, GetDirtyRegionForTwBitmaps()));

        cmdDict.put((byte) -97, () -> {
            block.newSolidColor(context, input);
            block.cmdSolidFill(context, input, GetDirtyRegionForTwBitmaps());
        });

        cmdDict.put((byte) -96, () -> image.cmdBitbltTrickPartial(
                context, input, memoryCache, GetDirtyRegionForTwBitmaps()));

        cmdDict.put((byte) -95, () -> image.cmdBitbltTrick(
                context, input, memoryCache, GetDirtyRegionForTwBitmaps()));

        cmdDict.put((byte) -94, () -> image.cmdScrToScrBitblt(
                context, input, memoryCache));

        cmdDict.put((byte) -93, () -> image.cmdBitblt(context, input, memoryCache));

        cmdDict.put((byte) -92, () -> text.cmdTextOut(context, input, memoryCache));

        cmdDict.put((byte) -91, () -> line.cmdDrawPath(context, input, memoryCache));

        // These variants pass true to the cache and hand the id it returns to the bitmap dumper.
        // The variants without true only store the data.
        cmdDict.put((byte) -90, () -> dumpTwBitmapIfSoConfigured(memoryCache.newObject(input, true)));

        cmdDict.put((byte) -89, () -> memoryCache.newObject(input, false));

        cmdDict.put((byte) -88, () -> dumpTwBitmapIfSoConfigured(memoryCache.extendObject(input, true)));

        cmdDict.put((byte) -87, () -> memoryCache.extendObject(input, false));

        cmdDict.put((byte) -86, () -> memoryCache.writeDiskEntries(input));

        cmdDict.put((byte) -85, () -> memoryCache.removeDiskEntries(input));

        // Disk objects may need the winstation driver and virtual driver to answer the server.
        cmdDict.put((byte) -84, () -> memoryCache.readDiskObject(input, gWD, virtualDriver));

        cmdDict.put((byte) -83, () -> memoryCache.purge(input));

        cmdDict.put((byte) -82, () -> cmdStopwatchStart());

        cmdDict.put((byte) -81, () -> cmdStopwatchRead());

        cmdDict.put((byte) -79, () -> offscreen.saveBits(context, input));

        cmdDict.put((byte) -78, () -> offscreen.restoreBits(context, input));

        cmdDict.put((byte) -77, () -> offscreen.releaseSavedBitmap(input));

        cmdDict.put((byte) -76, () -> createSurface(input));

        cmdDict.put((byte) -75, () -> {
            // If the surface being released is the current one, drawing switches back to the
            // screen so that context never refers to a released surface.
            int id = input.readVarUInt();
            offscreen.releaseSurface(id);
            if (id == currentSurface) {
                setSurface(PRIMARY_DISPLAY_ID);
            }
        });

        cmdDict.put((byte) -74, () -> setSurface(input.readVarUInt()));

        cmdDict.put((byte) -69, () -> {
            // The payload is read and ignored.
            input.readInt4();
            input.readInt4();
            input.readInt4();
            input.readInt4();
            input.readByte();
        });

        // These commands are accepted, and nothing is read from the stream for them.
        cmdDict.put((byte) -73, () -> {
        });

        cmdDict.put((byte) -72, () -> {
        });

        cmdDict.put((byte) -71, () -> {
        });

        cmdDict.put((byte) -70, () -> {
        });

        cmdDict.put((byte) -67, () -> {
        });

        // Reads the one-byte payload and then runs the end-of-frame action chosen at init.
        cmdDict.put((byte) -66, () -> cmdEndOfFrame());

        cmdDict.put((byte) -60, () -> Tw2CmdGradientFill());

        cmdDict.put((byte) -62, () -> {
            // A new image starts with its header. Data chunks for the same image that follow use
            // the command that only calls processImageData.
            processNewBitmapHeader(input); processImageData(input);
        });

        cmdDict.put((byte) -61, () -> processImageData(input));

        cmdDict.put((byte) -59, () -> {
            // The dirty rectangles go into the region that processNewBitmapHeader just created, so
            // the header must be read first.
            processNewBitmapHeader(input);
            processDirtyRegionData(input, twContext.getDirtyRectsForCurrentlyAccumulatingH264Frame());
            processImageData(input);
        });

        cmdDict.put((byte) -56, () -> {
            processNewBitmapHeader(input);
            // Codec flags come between the header and the dirty rectangles, so the read order here
            // must match the wire order.
            processCodecFlags(input);
            processDirtyRegionData(input, twContext.getDirtyRectsForCurrentlyAccumulatingH264Frame());
            processImageData(input);
        });

        cmdDict.put((byte) -58, () -> image.cmdBitbltTrick(
                context, input, memoryCache, GetDirtyRegionForTwBitmaps()));

        cmdDict.put((byte) -57, () -> cmdTextTrackingDelete(input));

        cmdDict.put((byte) -64, () -> handleFrameMetric(input));
    }

    @Override
    public void alterDisplaySize(int xNew, int yNew, boolean isH264UsedForNewSize, boolean useH264WithAlgModes) {
        // Switching to the screen first makes the base class resize apply to the primary context
        // and not to an offscreen surface.
        setSurface(PRIMARY_DISPLAY_ID);
        super.alterDisplaySize(xNew, yNew, isH264UsedForNewSize, useH264WithAlgModes);
        m_dimSessionSize.setSize(xNew, yNew);
        LogHelper.info(10L, "TW: New sesn resolution is "
                + m_dimSessionSize.getWidth() + "x" + m_dimSessionSize.getHeight() + ")");

        // The statistics object is optional, so each use is guarded.
        if (virtualDriver.getStatsTw() != null) {
            virtualDriver.getStatsTw().setResolution(xNew, yNew);
        }
    }

    @Override
    public void close() {
        // The MediaCodec decoder is released before the base class closes, and drawing is returned
        // to the screen surface.
        twContext.disposeMediaCodecH264Decoder();
        setSurface(PRIMARY_DISPLAY_ID);
        super.close();
    }

    public TwTwoWireStream getInput() {
        return input;
    }

    public void setInput(TwTwoWireStream input) {
        this.input = input;
    }

    public byte[] getRecoveryMarker(int rhx, int rhy, int count) {
        // Returns the RecoveryMaker's byte array for these arguments. cmdInit resets the maker and
        // advances it by the server's step count, so the result depends on the last init.
        return recoveryMarker.getByteArray(rhx, rhy, count);
    }


    protected CacheStream getCacheStream(int len) {
        // Gives a read-only view of the first len bytes of the shared encoded-image buffer. The
        // RLE and JPEG decoders read image data through it.
        CacheStream ims = new CacheStream();
        ims.reset(twContext.getCurrentH264Nalus(), 0, len);
        return ims;
    }

    public FrameType getCurrentFrameType() {
        return m_eCurrentFrameType;
    }

    private void TraceImages(IcaSessionImages images) {
        // Returns at once unless verbose logging for this category is on, so no string is built
        // otherwise.
        if (!LogHelper.shouldLog(3, 1032L)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Frame to render: ");
        sb.append(images.getiFrameNum());
        sb.append("\n  H264 content: ");
        // With the MediaCodec decoder the underlay has no inspectable image, so only a label is
        // logged; the overlay part is added only in the lossless overlay mode.
        if (m_h264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) {
            sb.append("(MediaCodec)");
        } else {
            sb.append(images.getH264Underlay().isbShowImage());
            if (images.getH264Underlay().isbShowImage()) {
                sb.append("\n  Screen update region: ");
                sb.append(((IcaSessionImageYuv) (images.getH264Underlay())).getRgnScreenUpdate().toStringDetails(true));
            }
        }
        if (m_h264Config.twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS) {
            sb.append("\n  RGBA content: ");
            sb.append(images.getRgbaOverlay().isbShowImage());
            if (images.getRgbaOverlay().isbShowImage()) {
                sb.append("\n  Screen update region: ");
                sb.append(images.getRgbaOverlay().getRgnScreenUpdate().toStringDetails(true));
            }
        }
        LogHelper.verbose(1032L, sb.toString());
    }

    private void DumpLvbIfSoConfigured(int[] lvb) {
        // Dumps only when canvas flag 33554432 is set and a dump folder is configured.
        if (canvas.isSet(33554432) && m_dumpconfig.getStrDumpLvb() != null) {
            String prefix = m_dumpconfig.getStrDumpLvb() + "/Lvb";
            // The file name is built from the folder, the non-empty frame count and the frame
            // type. For folder /d, count 7 and an H264 frame it is /d/Lvb00007.H.bgra;
            // conventional frames use T instead of H.
            String numbered = prefix + String.format("%05d.", Integer.valueOf(m_framecounts.getNonEmpty()));
            String fileName = (m_eCurrentFrameType != FrameType.H264
                    && m_eCurrentFrameType != FrameType.H_264_PLUS_CONVENTIONAL ? numbered + "T" : numbered + "H") + ".bgra";
            LogHelper.verbose(8L, "DumpLvbIfSoConfigured() - dumping to file " + fileName);
            // Writes width times height ints, one per session pixel. A failed write is logged and
            // not raised.
            if (!NativeGraphicsLibBase.DumpIntArrayToFile(lvb, 0, m_dimSessionSize.getWidth() * m_dimSessionSize.getHeight(), fileName)) {
                LogHelper.warn(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + fileName);
            }
        }
    }

    private Region GetDirtyRegionForTwBitmaps() {
        // Conventional drawing commands pass this region to H264 support. It is null until that
        // support exists.
        if (mv_h264Support == null) {
            return null;
        }
        return mv_h264Support.GetTwBitmapsDirtyRegion();
    }

    private Region createDirtyRegion() {
        // Profile 4, or a session without an H264 config, gets a bounding region sized to the
        // current encoded image. Otherwise the region type follows whether the config renders with
        // OpenGL.
        if (m_iTwProfileCurrent != 4) {
            if (m_h264Config != null) {
                if (m_h264Config.useOpenGl) {
                    return m_regionfactory.CreateRegionForGlH264(m_h264Config.getDimSize());
                }
                return m_regionfactory.CreateRegionForNonGl(m_h264Config.getDimSize());
            }
        }
        return m_regionfactory.CreateRegion(twContext.getH264DimensionForCurrentNalus(),
                ReceiverConfigFile.DirtyRectsBehavior.BOUNDING, 1, 1);
    }

    public TwContext getTwContext() {
        return twContext;
    }


    /**
     * renderLegacyH264Frame
     *
     * Renders the H264 video frame, creating the H264 support object first if there is none yet.
     */
    public void renderLegacyH264Frame() {

        // The support object is created lazily, so a session that never receives an H264 frame
        // never builds a decoder.
        if ( mv_h264Support == null )
        {
            createH264Support();
        }

        // The size is checked before the buffer is handed to the decoder.
        twContext.verifyH264NalusSize();
        mv_h264Support.RenderH264Frame( twContext.getCurrentH264Nalus(), twContext.getCurrentH264NalusSize(),
                                        twContext.getH264WidthForCurrentNalus(),
                                        twContext.getH264HeightForCurrentNalus(),
                                        twContext.getDirtyRectsForCurrentlyAccumulatingH264Frame() );

    }

    /**
     * Chooses the Runnables once per init so that the per-frame paths need no branching. cmdInit
     * passes profile 4 as isH264ModeWithLossless.
     */
    void selectRenderActions(boolean isHubSession,
                                     boolean isH264ModeWithLossless,
                                     boolean isAtomicDisplayEnabled) {

        // With isH264ModeWithLossless the frame is decoded through MediaCodec into a bitmap and
        // blitted. Otherwise it goes to the H264 support renderer.
        legacyH264Renderer = isH264ModeWithLossless ? this::decodeMediaCodecFrame : this::renderLegacyH264Frame;
        frameRenderer = isHubSession ? hubOrLegacyRenderer : legacyH264Renderer;
        // A hub session replaces the normal end-of-frame bookkeeping entirely.
        endOfFrameAction = isHubSession ? this::resetFrameTypeForHub : () -> cmdEndOfFrameInternal();
        // Without atomic frame display, flushing the context is a no-op, so drawing reaches the
        // screen on the context's own schedule.
        flushDisplayAction = isAtomicDisplayEnabled ? this::flushContextDisplay : () -> {};
        // With isH264ModeWithLossless, end of frame only flushes the display, because no H264
        // support object is involved.
        endOfFrameFlushAction = isH264ModeWithLossless ? flushDisplayAction: this::handleEndOfFrame;

    }

    void handleEndOfFrame() {
        // H264 support owns presentation when it exists. Otherwise the optional display flush
        // runs.
        if (mv_h264Support != null) {
            mv_h264Support.Eof();
        } else {
            flushDisplayAction.run();
        }
    }

    void resetFrameTypeForHub(){
        m_eCurrentFrameType = FrameType.NONE;
        if(LockManager.hubLock.isConnected()){
            LockManager.hubLock.getScreen();
            throw null;
        }
    }

    void flushContextDisplay(){
        context.flushDisplay();
    }

    /**
     * Lombok's SneakyThrows lets the decoders' IOException escape without a throws clause.
     */
    @SneakyThrows
    void decodeUncachedBitmap() {
        // The codec comes from bits 4 to 6 of the header control byte. Values 2, 3 and 6 are
        // handled, and any other value is logged and its data dropped.
        switch (uncachedBitmap.byteCodec) {
            case 2:
                renderRleFrame();
                break;

            case 6:
                renderH264FrameIfNonEmpty();
                break;

            case 3:
                renderJpegFrame();
                break;

            default:
                LogFacade.debug(TAG, "Unsupported codec: byteCodec=" + uncachedBitmap.byteCodec);
                break;
        }
    }

    private void renderJpegFrame() throws IOException {
        // The JPEG data is read from the shared buffer and drawn at the header's start point.
        CacheStream ims = getCacheStream(twContext.getCurrentH264NalusSize());
        Bitmap bmInstance =  BitmapDecoder.decompressJpeg(6, ims);
        Point2 pt = new Point2(mGraphicStartX, mGraphicStartY);
        context.bitbltTrick(pt, bmInstance);
    }

    private void renderRleFrame() throws IOException {
        // The control byte and the header dimensions tell Bitmap.make how to read the data, which
        // is then drawn at the header's start point.
        Bitmap bitmapInstance = Bitmap.make(getCacheStream(twContext.getCurrentH264NalusSize()),
                uncachedBitmap.controlByte,
                twContext.getH264WidthForCurrentNalus(),
                twContext.getH264HeightForCurrentNalus());
        Point2 pt = new Point2(mGraphicStartX, mGraphicStartY);
        context.bitbltTrick(pt, bitmapInstance);
    }

    void decodeMediaCodecFrame() {

        try {
            // The decoder is initialized here, before every decode.
            twContext.initMediaCodecH264Decoder();
            DirectBitmap mediaCodecBitmap = twContext.decodeAndConvert();
            if(mediaCodecBitmap == null){
                LogFacade.warn(TAG, "Decode result is null");
                return;
            }
            // The first four ints are used as left, top, right and bottom; fewer than four means
            // there is nothing to place, so the frame is skipped.
            int[] dirtyRects= twContext.getDirtyRectsForCurrentlyAccumulatingH264Frame().toIntArray();
            if(dirtyRects.length < 4){
                LogFacade.warn(TAG, "Invalid dirty rects received: " + twContext.getDirtyRectsForCurrentlyAccumulatingH264Frame().toStringDetails(true));
                return;
            }
            // For dirty rectangle [10,20,110,70] the bitmap part (10,20,100,50) is drawn at the
            // header start point moved by (10,20).
            Point2 pt = new Point2( mGraphicStartX + dirtyRects[0], mGraphicStartY + dirtyRects[1] );
            Rect2 rs = new Rect2(dirtyRects[0],
                    dirtyRects[1],
                    dirtyRects[2] - dirtyRects[0],
                    dirtyRects[3] - dirtyRects[1]);
            context.bitbltTrick(pt, rs, mediaCodecBitmap);
        } catch (Exception e){
            // Any failure while decoding is logged with the frame's size and dimensions and then
            // swallowed, so one bad frame does not stop the command loop.
            LogFacade.exception(TAG, String.format("Received an invalid h264 frame, frame size: %s, width: %s, height: %s ",
                    twContext.getCurrentH264NalusSize(),
                    twContext.getH264WidthForCurrentNalus(),
                    twContext.getH264HeightForCurrentNalus()), e);
        }
    }

    void renderH264FrameIfNonEmpty(){
        // An empty frame sets the type back to NONE, so the next end of frame neither flushes nor
        // counts it as an H264 frame.
        if (twContext.isEmptyH264Nalus()) {
            LogFacade.debug(TAG, "Empty H264 frame received, resetting frame type.");
            m_eCurrentFrameType = FrameType.NONE;
            return;
        }
        frameRenderer.run();
    }

    protected void onReceiveUncachedBitmapCompleted() throws IOException {
        // The buffer is cleared only after decoding, because the decoders read it in place.
        decodeUncachedBitmap();
        twContext.clearH264Nalus();
    }

    @Override
    public void processNextCmd(byte bCurrent) throws IOException {
        // The timing logs bracket the whole handling of one command.
        if (LogHelper.shouldLog(4, 65536L)) {
            LogHelper.info(65536L, "TW: NextCommand After: " + System.nanoTime());
        }

        previousCmd = currentCmd;
        currentCmd = bCurrent;
        if (LogHelper.shouldLog(4, 8200L)) {
            LogHelper.info(8200L, TwConstants.CMD.cmdString(currentCmd));
        }

        // Classification runs before the handler, so the frame type and any profile switch are in
        // effect when the handler draws.
        PreprocessTwCommand(bCurrent);

        if (cmdDict.containsKey(bCurrent)) {
            cmdDict.get(bCurrent).run();
        } else {
            // An unknown command is reported and nothing is read for it, so the next byte read is
            // treated as the next command.
            LogFacade.reportError("Thinwire", TAG, "Thinwire unknown command: 0x" +  ClientUtil.toHexByte(currentCmd) + ", previous=0x" +  ClientUtil.toHexByte(previousCmd));
        }
        if (LogHelper.shouldLog(4, 65536L)) {
            LogHelper.info(65536L, "TW: NextCommand Before: " + System.nanoTime());
        }
    }

    private void cmdTextTrackingDelete(TwTwoReadStream input) throws IOException {
        // Removes the tracked bitmap covering the rectangle given by size and top-left corner.

        input.readUIntXY( mf_ptScratch );
        input.readCoordinate( mf_ptScratch2 );
        // The first point read is the size and the second the top-left corner. Size (50,20) at
        // (100,200) gives Rect(100,200,150,220).
        mf_rectScratch.set(mf_ptScratch2.getX(), mf_ptScratch2.getY(),
                mf_ptScratch2.getX() + mf_ptScratch.getX(), mf_ptScratch2.getY() + mf_ptScratch.getY());

        if (LogHelper.shouldLog(4, 9L)) {
            LogHelper.info(9L, "Text Tracking Delete: " + Utils.RectToString(mf_rectScratch));
        }

        // This needs H264 support to exist.
        mv_h264Support.DeleteTrackedBitmap( mf_rectScratch );
    }

    private final void setSurface(int newSurface) {
        // Switching to the current surface does nothing, which leaves the stream's relative
        // coordinates untouched.
        if (newSurface == currentSurface) {
            return;
        }
        // Coordinates on the wire are relative to the last one, so the current surface keeps that
        // state for the time it is switched back to.
        context.setWireState(input.getLastCoordinate());
        currentSurface = newSurface;
        context = offscreen.getSurface(newSurface);
        // An id with no surface draws into NULL_CONTEXT, and coordinates restart from the origin.
        if (context == null) {
            context = NULL_CONTEXT;
            input.resetLastCoordinate(new Point2());
        } else {
            input.resetLastCoordinate(context.getWireState());
        }
    }

    private final void createSurface(TwTwoReadStream input) throws IOException {
        int desktopId = input.readVarUInt();
        final Size dim = new Size();
        input.readUIntXY(dim);
        offscreen.createSurface(desktopId, dim);
        setSurface(desktopId);
        // After the switch, a context with no bitmap means the surface could not be backed. The
        // server is told through an error packet that carries the id and size.
        if (context.getBitmap() == null) {
            writeOssErrorPacket(desktopId, dim);
        }
    }

    private void cmdInit() throws IOException {
        final StringBuilder sb = new StringBuilder();
        SessionInfo2.getInstance().getTimings().setTwInitStart(System.currentTimeMillis());

        // Any frame still open is closed and counted before the session state is reset.
        cmdEndOfFrameInternal();
        // Stops and drops the previous session's H264 support so the next H264 frame builds one
        // for the new configuration.
        ResetTwSessionState();

        try {
            // The fields must be read in wire order: version, session id, color mode, size, four
            // cache parameters, then the step count.
            version = input.readUInt1();
            int sessionId = input.readInt4();
            int colorMode = input.readUInt1();

            setSurface(PRIMARY_DISPLAY_ID);

            // An unsupported color mode ends the init with an exception before any reply is sent.
            if (!context.setColorMode(colorMode)) {
                throw new ProtocolException("Thinwire 2 color mode not supported: " + colorMode);
            }

            sb.append("INIT Request from server: version=" + version + " sessionId=" + sessionId + " colorMode=" + colorMode);

            setCanvasColorMode(colorMode);

            // The shared null context gets the same color mode so that drawing after a missing
            // surface works.
            NULL_CONTEXT.setColorMode(colorMode);

            Point2 size = new Point2();
            input.readUIntXY(size);

            sb.append(" session size from init=" + size.getX() + "x" + size.getY());

            Size sessionSize = new Size(size.getX(), size.getY());
            // May shrink the size to the display and the driver maximums. The adjusted size, not
            // the one on the wire, is used from here on.
            applySessionResolution(sessionSize);

            sb.append(" Adjusted session size=" + sessionSize.getWidth() + "x" + sessionSize.getHeight());

            int graphicsWaterMark = input.readVarUInt();
            int bitmapWaterMark = input.readVarUInt();
            int bitmapMaxBits = input.readVarUInt();
            int tw1WatchBits = input.readVarUInt();
            // The cache is configured from these values before any cached object arrives.
            memoryCache.configure(graphicsWaterMark, bitmapWaterMark, bitmapMaxBits, tw1WatchBits, virtualDriver);
            recoveryMarker.reset();
            // The recovery marker is advanced one Fibonacci step for each step the server sends;
            // zero leaves it just after reset.
            int fibSteps = input.readVarUInt();

            int remainingSteps = fibSteps;
            while (remainingSteps-- > 0) {
                recoveryMarker.stepFibonacci();
            }

            // The stream's state is re-initialized because a new session starts here.
            input.reInitialize();
            context.resetOpaqueText();

            m_bServerSupportsEnhancedModeChange = false;

            // Profile 0 and non-H264 mode are the defaults if the server sends no profile
            // capability.
            m_iTwProfileCurrent = 0;
            virtualDriver.setThinwireInH264Mode( false );

            // Only version 3 and later carry a capability block. For older versions serverCaps
            // keeps its last value.
            if (version >= TW2_VERSION_CAPS_MIN) {

                // Read capabilities from server; two shorts precede the capabilities list

                input.readUInt2();
                // This length is treated as including the fields already read. Their encoded sizes
                // are subtracted so only the bytes still left before the capability list are
                // skipped.
                int iFollowCapLen = input.readUInt2();

                // --- data before the cap list is subtracted from the length
                int iReduceSize = 0;
                // Varints take one byte per 7 bits; the size field's width depends on its
                // compressed coordinate form.
                iReduceSize += varUIntSize(graphicsWaterMark);
                iReduceSize += varUIntSize(bitmapWaterMark);
                iReduceSize += varUIntSize(bitmapMaxBits);
                iReduceSize += varUIntSize(tw1WatchBits);
                iReduceSize += varUIntSize(fibSteps);
                iReduceSize += varUIntXYSize(size.getX(), size.getY());
                // Equals the bytes of the fixed-width reads in this method: 1, 4, 1, 2 and 2.
                iReduceSize += 10;
                iFollowCapLen -= iReduceSize;

                // Zero or a negative result skips nothing.
                if (iFollowCapLen > 0) {
                    input.skipBytes(iFollowCapLen);
                }
                // The server's list is read into a clone of the client list, which the log reports
                // as the capabilities common to client and server.
                serverCaps = (VDCapabilityList) clientCaps.clone();
                serverCaps.readCapabilities(input, 0, VDCapabilityList.Format.SIZE_FIRST);
                LogFacade.debug(TAG, " Capabilities common to client and server:\n" + TwUtils.getTwCapsInfo(serverCaps));
            }

             VDCapability refreshCapability14 = serverCaps.getCapability(14);
             if(refreshCapability14 != null){
                 atomicFrameDisplaySupported = true;
                 // The context gets the profile's AtomicFrameRefreshRate, negated.
                 context.setRefreshRate(-atomicFrameRefreshRate);
             }


            // Capability 23 carries the server's chosen profile in its first field.
            VDCapability profile = serverCaps.getCapability(23);
            if (profile != null) {
                m_iTwProfileCurrent = profile.getField(0);
                sb.append(" TW Profile from server: " + m_iTwProfileCurrent + " (" + TwConstants.Profile.toString(m_iTwProfileCurrent) + ")");
                SessionInfo2.getInstance().setThinwireMode(m_iTwProfileCurrent);
                AnalyticsTracker.getInstance().setProperty("Session_Information", m_iTwProfileCurrent + " (" + TwConstants.Profile.toString(m_iTwProfileCurrent) + ")");
            }

            // Run before the profile can be changed to 2 or 3 below; those changes do not affect
            // the profile 4 test passed here.
            selectRenderActions(hubSession, m_iTwProfileCurrent == 4,
                    atomicFrameDisplaySupported && allowAtomicFrameDisplay);

            // In profile 4 with session sharing multi-window active, the MediaCodec H264 decoders
            // are initialized by name.
            if ( m_iTwProfileCurrent == 4 &&
                    TwiWindowManager.isSessionSharingAppMultiWindowActive() )
            {
                LogFacade.debug( TAG, "TW INIT: Session sharing app multi-window active, initialize H264 decoders by name" );
                MediaCodecHelpers.initAvailableMediaCodecH264DecodersByName( true );
            }

            boolean bServerSupportsH264 = false;
            String codecsInfo;
            VDCapability h264CodecsCap = serverCaps.getCapability( 13 );

            if ( h264CodecsCap == null )
            {
                codecsInfo = " TW codecs from server (TW2_CAPID_THINWIRE_CODECS): " + "(Capability absent)";
            }
            else
            {
                // The four single-byte fields are put together little-endian for logging; fields
                // 0x05, 0x01, 0, 0 give 0x0105.
                int h264CodecCapsFlags = h264CodecsCap.getField(0) | h264CodecsCap.getField(1) << 8
                        | h264CodecsCap.getField(2) << 16 | h264CodecsCap.getField(3) << 24;

                codecsInfo = " TW codecs from server (TW2_CAPID_THINWIRE_CODECS): " + TwConstants.CodecGroup.bitFieldToString( h264CodecCapsFlags );
                LogHelper.info( 8L, codecsInfo );

                // Bit value 4 of the first field marks H264 support; the flags 0x0105 above
                // include it.
                if ( ( h264CodecsCap.getField( 0 ) & 4 ) != 0 )
                {
                    bServerSupportsH264 = true;
                }
            }
            sb.append( " " + codecsInfo );


            // H264 support with no profile capability counts as a pre-Excalibur server. The
            // profile becomes 2 and dynamic switching is turned on.
            if(  bServerSupportsH264  &&  ( profile == null ) )
            {
                LogHelper.warn(9L, "TW INIT: Pre-Excalibur 3dPro server with H264 support detected." );
                m_iTwProfileCurrent = 2;
                m_bServerIsPreExcaliburHdx3dPro = true;
            }
            else if( !bServerSupportsH264  &&
                     ( ( ( m_iTwProfileCurrent == 2 ) ||
                         ( m_iTwProfileCurrent == 3 ) ) ) )
            {
                // An H264 profile without H264 codec support is only logged, and the session goes
                // on in H264 mode.
                LogFacade.warn( TAG, "TW INIT: Server send an H264 TW Profile in the TW2_CAPID_THINWIRE_PROFILE cap, but "+
                                  "did not indicate H264 codec support in the TW2_CAPID_THINWIRE_CODECS cap.  Running in H264 mode anyway." );
            }

            /**
             * If the server requested the H264 only profile, but the client requested
             * H264 with lossless overlays and small frames, the server may send small frame size updates,
             * so the H264 + lossless overlays profile is used.
             */
            if( ( m_iTwProfileCurrent == 2 ) &&
                  m_bRequestedTwConfigsH264PlusLosslessOverlays &&
                  m_bRequestedTwConfigsSmallFrameSizeEnabled &&
                  !hubSession )
            {
                LogFacade.warn( TAG, "TW INIT: Server indicated H264 (only) TW profile, but the client has requested H264+Lossless Overlays and/or "
                                  + "the client requested small frame support.  Therefore, the server may send small frame size updates, so effective "
                                  + "the TW Profile is THINWIRE_PROFILE_H264_WITH_LOSSLESS_OVERLAYS" );
                // The profile 2 session is handled as profile 3 because the server may send small
                // frames. Hub sessions keep profile 2.
                m_iTwProfileCurrent = 3;
            }


            boolean bServerSupportsSmallFrameSizesForH264 = false;
            if ( serverCaps.getCapability( 25 ) != null )
            {
                // Capability 25 enables the new-style capability update for later resolution
                // changes.
                m_bServerSupportsEnhancedModeChange = true;
            }
            if ( serverCaps.getCapability( 27 ) != null )
            {
                bServerSupportsSmallFrameSizesForH264 = true;
            }

            // Small frames stay on unless capability 29 says otherwise. Its second field is a
            // version, and only 0 is expected.
            boolean useSmallFrameSizeForH264 = true;

            VDCapability cap = serverCaps.getCapability( 29 );
            if ( cap != null )
            {
                useSmallFrameSizeForH264 = ( cap.getField(0) != 0 );

                int serverCapVersion = cap.getField(1);
                if ( serverCapVersion != 0 )
                {
                    ErrorReporter.reportError( "TW INIT: Unrecognized verions in small frames cap: " + serverCapVersion, 8L );
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////////
            // CONFIGURE AND INITIALIZE REQUESTED/ACCEPTED THINWIRE FEATURE SET (e.g. H264, overlays).
            ///////////////////////////////////////////////////////////////////////////////////////////

            ReceiverConfigFile.TwMode eEffectiveTwMode = TwConstants.Profile.toTwMode( m_iTwProfileCurrent );

            if ( eEffectiveTwMode == ReceiverConfigFile.TwMode.NONE )
            {
                // A profile that maps to no mode ends the init, before any reply is sent.
                throw new ThinWireException( "TW INIT: Unrecognized TW profile from server: " + m_iTwProfileCurrent );
            }

            // H264 requires an even session resolution
            boolean isH264ModeIndicatedByServer = ( (eEffectiveTwMode == ReceiverConfigFile.TwMode.H264) || (eEffectiveTwMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS ) );

            if ( isH264ModeIndicatedByServer )
            {
                // H264 modes need even dimensions, so an odd width or height ends the init.
                if ( ( (sessionSize.getWidth() & 0x01) == 1 ) || ( (sessionSize.getHeight() & 0x01) == 1 ) )
                {
                    throw new RuntimeException();
                }
            }

            // No reasons list is passed, so rejections during init are not recorded.
            List<H264SupportBase.TwH264Config>  twH264Configs    = DetermineTwH264Config( sessionSize.getWidth(), sessionSize.getHeight(), null );

            boolean bUseH264Mode = ( isH264ModeIndicatedByServer );
            boolean found = false;
            if ( bUseH264Mode )
            {
                // Determine current H264 TW config, as requested by server

                for ( H264SupportBase.TwH264Config twH264Config : twH264Configs )
                {
                    // The first configuration whose mode matches the server's effective mode wins,
                    // in the order of the configured modes.
                    if ( twH264Config.twMode == eEffectiveTwMode )
                    {
                        m_h264Config = twH264Config;
                        virtualDriver.setThinwireInH264Mode( true );
                        SessionUiController.getInstance().setResizingEnabled( true );
                        SessionInfo2.getInstance().setThinwireMode(2);
                        found = true;
                        break;
                    }
                }
            }
            else
            {
                SessionInfo2.getInstance().setThinwireMode(0);

                // A conventional session needs CONVENTIONAL among the configured modes; otherwise
                // found stays false.
                for ( H264SupportBase.TwH264Config twH264Config : twH264Configs )
                {
                    if ( twH264Config.twMode == ReceiverConfigFile.TwMode.CONVENTIONAL )
                    {
                        m_h264Config = null;
                        virtualDriver.setThinwireInH264Mode( false );

                        sb.append( " H264Mode=" + false + " " );

                        found = true;

                        if (virtualDriver.getStatsTw() != null) {
                            virtualDriver.getStatsTw().setQueuedItems(m_listReasonsH264NotUsed);
                        }
                        break;
                    }

                }
            }

            if ( !found )
            {
                // A hub session is disconnected before the failure is raised.
                if (hubSession) {
                    LockManager.hubLock.disconnect();
                }
                throw new ThinWireException( "TW INIT: The Thinwire profile specified by the server is not configured and "
                        + "supported on this device at the sesn resolution. Change resolution and try again." );
            }

            // Configure Tw H264 session

            if ( bUseH264Mode )
            {
                // Small frames accepted by both sides stop the init here.
                if ( bServerSupportsSmallFrameSizesForH264 && useSmallFrameSizeForH264 )
                {
                    throw new RuntimeException();
                }
                // Server small frame support is accepted only with the MediaCodec-to-GL-surface
                // decoder.
                if ( bServerSupportsSmallFrameSizesForH264 &&
                        m_h264Config.decoderType != H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
                {
                    throw new RuntimeException();
                }

                m_h264Config.smallFramesSupported = bServerSupportsSmallFrameSizesForH264;
                m_h264Config.smallFrameSize = useSmallFrameSizeForH264;

                // Text tracking is always off with the MediaCodec-to-GL-surface decoder; an ALWAYS
                // setting only adds a warning.
                if ( m_h264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE )
                {
                    if ( ReceiverConfigHolder.getSettings().getTextTrackingValue()== ReceiverConfigFile.UseFeature.ALWAYS )
                    {
                        LogHelper.warn(131080L, "TW INIT: Cannot use double-buffering with text tracking" );
                    }
                    m_h264Config.textTracking = false;
                }
                else
                {
                    // Other decoders use text tracking when the setting is ALWAYS or TRY.
                    m_h264Config.textTracking = ( ReceiverConfigHolder.getSettings().getTextTrackingValue()== ReceiverConfigFile.UseFeature.ALWAYS ||
                            ReceiverConfigHolder.getSettings().getTextTrackingValue()== ReceiverConfigFile.UseFeature.TRY );
                }

                sb.append( " H264 configuration for new TW session:" + m_h264Config.toString() );

            }

            if (virtualDriver.getStatsTw() != null) {
                virtualDriver.getStatsTw().setThinwireProfile(m_iTwProfileCurrent);
                // In conventional mode both flags are recorded as false.
                virtualDriver.getStatsTw().setSecondaryFlag( bUseH264Mode ? m_h264Config.textTracking : false );
                virtualDriver.getStatsTw().setTertiaryFlag( bUseH264Mode ? m_h264Config.smallFramesSupported : false );
            }

            LogFacade.info(TAG, sb.toString());


            SessionInfo2.getInstance().getTimings().setTwInitEnd(System.currentTimeMillis());
            SessionInfo2.getInstance().markLaunchStarted();

            // In the H264 profiles the view size is kept unchanged on soft input.
            m_activity.runOnUiThread(() -> adjustSoftInputMode());

            // The acknowledgement goes out before the display is resized, with the session id the
            // server sent.
            sendInitAck(sessionId);
            alterDisplaySize(sessionSize.getWidth(),
                    sessionSize.getHeight(),
                    bUseH264Mode ? m_h264Config.useOpenGl : false,
                    bUseH264Mode ? m_h264Config.textTracking : false);

        } catch (OutOfMemoryError e) {
            // Running out of memory during init becomes an IOException, so callers handle it like
            // a stream failure.
            throw new IOException("Out of memory in cmdInit");
        }
    }

    /**
     * Profiles 2 and 3 stop the window from resizing for the soft keyboard. cmdInit runs this on
     * the UI thread because it changes the window.
     */
    void adjustSoftInputMode() {
        if ((m_iTwProfileCurrent == 3) ||
            (m_iTwProfileCurrent == 2))
        {
            LogFacade.infoWithCategory( TAG, "Thinwire",  "Do not adjust view size for soft input mode on fullscreen H264 mode to avoid black screen issue" );
            m_activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
        }
    }

    void applySessionResolution(Size sessionSize) {
        if(hubConnected(sessionSize)){
            // A hub session keeps the size as given. Other sessions are fitted to the display and
            // then clamped to the driver maximums.
            hubSession = true;
        } else{
            hubSession = false;
            ReceiverViewUtils.adjustSessionResolution(DisplayInfo.from(m_activity).getDisplaySize(), sessionSize);
            ThinwireVirtualDriver.ClampSessionResolutionToMaximums(sessionSize);
        }
    }

    private static boolean hubConnected(Size size){
        // Returns false when the hub lock is not connected, which lets callers take the normal
        // path.
        if(LockManager.hubLock.isConnected()){
            size.getHeight();
            LockManager.hubLock.getScreen();
            throw null;
        }
        return false;
    }

    private final void sendInitAck(int sessionId) throws IOException {
        final byte[] initAck = new byte[8];
        initAck[0]=58;
        initAck[1]=5;
        initAck[2]=0;
        initAck[3]=21;
        // Bytes 4 to 7 carry the session id little-endian; id 0x01020304 is sent as 04 03 02 01.
        initAck[4]=(byte)(sessionId);
        initAck[5]=(byte)(sessionId>>8);
        initAck[6]=(byte)(sessionId>>16);
        initAck[7]=(byte)(sessionId>>24);
        gWD.writeCachePacket(initAck);
    }

    // The following functions compute the encoded sizes of the varint data on the input stream
    // so that the proper number of bytes is skipped before the capabilities.

    //this function finds the bytes required to encode a varuint variable
    private int varUIntSize(int value) {
        // Each varint byte carries 7 bits, so the limits are powers of 2^7: 127 takes 1 byte, 128
        // takes 2 and 16384 takes 3.
        int result = 0;
        if (value < 128) {
            result = 1;
        } else if (value < 16384) {
            result = 2;
        } else if (value < 2097152) {
            result = 3;
        } else if (value < 268435456) {
            result = 4;
        } else {
            result = 5;
        }
        return result;
    }

    // bytes used to encode a coordinate pair
    private int varUIntXYSize(int xCoor, int yCoor){
        // Gives the byte width of the compressed coordinate form for a pair: (5,3) is 1, (200,50)
        // is 2, (1920,1080) is 4 and (70000,10) is 8.
        int result = 0;
        if( (yCoor <= 7) && (xCoor <= 7)) {
            result = 1; // CompressedCoordinate1
        } else if((yCoor <= 63) && (xCoor <= 255)) { // CompressedCoordinate2
            result = 2;
        } else if((yCoor <= 16383) && (xCoor <= 65535)) { // CompressedCoordinate4
            result = 4;
        } else { // CompressedCoordinate8
            result = 8;
        }
        return result;
    }

    private void writeCapabilitiesUpdateNewStyle(H264SupportBase.TwH264Config currentMode, boolean isDensityDpiChanged) throws IOException {
        // Before the first init with capabilities there is no server list, and nothing is sent.
        if(serverCaps == null ) { return; }

        // Rebuilds clientCaps for the new mode; the bytes written below come from that rebuilt
        // list.
        this.getVDCapabilities(currentMode, isDensityDpiChanged);

        PatchableOutputStream poss = new PatchableOutputStream();
        clientCaps.writeCapabilities(poss, VDCapabilityList.Format.SIZE_FIRST);
        byte[] capBytes = poss.toByteArray();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The payload is 9 bytes of header and then the capability bytes. With 100 bytes of
        // capabilities, the outer length field is 109.
        baos.write(30);
        baos.write(0);// reserved
        baos.write(virtualDriver.getColorDepth()); //color depth
        Size desktopSize = getDimSizeForCapabilities(currentMode, isDensityDpiChanged);
        LittleEndianUtils.writeInt16(baos, desktopSize.getWidth());
        LittleEndianUtils.writeInt16(baos, desktopSize.getHeight());
        LittleEndianUtils.writeInt16(baos, capBytes.length);
        baos.write(capBytes);

        byte[] dataBytes = baos.toByteArray();

        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
        // The outer packet is a 58 byte, then the payload length as 16 bits little-endian, then
        // the payload.
        baos2.write(58);
        LittleEndianUtils.writeInt16(baos2, dataBytes.length);
        baos2.write(dataBytes);

        byte[] newBytes = baos2.toByteArray();
        gWD.writeCachePacket(newBytes);
    }

    private void writeCapabilitiesUpdateOldStyle(Size newSize, boolean isDpiChanged) throws IOException {
        if(serverCaps == null ) { return; }

        // Servers that did not return capability 8 get no update.
        if(serverCaps.getCapability(8)==null){
            LogFacade.debug(TAG, "TW2_CAPID_CAPABILITIES_UPDATE not supported");
            return;
        }
        LogFacade.debug(TAG, "Updating resolution to (" +
                newSize.getWidth() + " x " + newSize.getHeight() + ")");

        // The length fields in this layout are fixed values and do not depend on the size of the
        // Thinwire capabilities.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(58);
        LittleEndianUtils.writeInt16(baos, 0x4C); // length
        baos.write(25); // code
        baos.write(0); // code
        LittleEndianUtils.writeInt16(baos, 0x48); // length

        LittleEndianUtils.writeInt16(baos,3); // version
        LittleEndianUtils.writeInt16(baos,0);
        baos.write(0); //Reserved
        baos.write(virtualDriver.getColorDepth());
        LittleEndianUtils.writeInt16(baos,newSize.getWidth());
        LittleEndianUtils.writeInt16(baos,newSize.getHeight());
        LittleEndianUtils.writeInt16(baos,0); //cap count

        //Write thinwire caps
        PatchableOutputStream thinwireCaps = new PatchableOutputStream();
        // The virtual driver writes the Thinwire capabilities for the new size in the middle of
        // the packet.
        virtualDriver.writeThinwireCaps(thinwireCaps, newSize);
        byte[] thinwireCapsByte = thinwireCaps.toByteArray();
        baos.write(thinwireCapsByte, 0, thinwireCapsByte.length);

        //empty cap section
        for(int i=0; i < 9; i++){
            // Nine pairs of zero 16-bit values follow the capabilities.
            LittleEndianUtils.writeInt16(baos, 0);
            LittleEndianUtils.writeInt16(baos, 0);
        }

        final byte[] outBytes = baos.toByteArray();
        LogFacade.debug(TAG, "outBytes.length = " + outBytes.length);

        gWD.writeCachePacket(outBytes);

        // A monitor layout packet follows; it is sent only when multi-monitor is enabled.
        writeMonitorLayoutPacket(isDpiChanged);
    }

    private void writeOssErrorPacket(int rSurfaceId, Size rNewMapSize) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(22);

        // Write surface number as varint
        {
            // The id is written 7 bits per byte, low bits first, with bit 7 set on every byte
            // except the last; 300 is sent as 0xAC 0x02.
            int n = rSurfaceId;
            while (n > 127) {
                baos.write(n | 0x80);
                n = n >>> 7;
            }
            baos.write(n);
        }

        // Write new dimensions as a "compressed dimension".
        // Since this is a dimension rather than an offset, negative values are not supported.

        int w = rNewMapSize.getWidth();
        int h = rNewMapSize.getHeight();

        // The order of the tests picks the shortest form. (10,0) gives 0x0A; (0,10) gives 0x2A;
        // (10,100) gives 0x4A 0x64; (100,10) gives 0x6A 0x64; (640,480) gives 0x81 0xE0 0x02 0x80.
        if (w < 16 && h == 0) {
            // Compressed dimension 1
            baos.write(w);
        } else if (h < 16 && w == 0) {
            baos.write(h | 0x20);
        } else if (w < 16 && h < 128) {
            baos.write(w | 0x40);
            baos.write(h);
        } else if (h < 16 && w < 128) {
            baos.write(h | 0x60);
            baos.write(w);

        } else if (h < 8192 && w < 32768) {
            // Compressed dimension 4
            baos.write((h >>> 8) | 0x80);
            baos.write(h);

            baos.write(w >>> 8);
            baos.write(w);

        } else {
            // Sizes too large for the four-byte form cannot be reported and are raised as a
            // protocol error.
            throw new ProtocolException("OSS dimension out of range: " + rNewMapSize);
        }

        byte[] outBytes = baos.toByteArray();
        gWD.writeCachePacket(outBytes);
    }

    public void handleFrameMetric(TwTwoWireStream twTwoWireStream){
        try {
            TWFrameMetrics frameMetrics = new TWFrameMetrics();
            // The count byte is only checked for zero and is not used to bound the reads that
            // follow.
            int len = twTwoWireStream.readUInt1();
            if (len == 0) {
                LogFacade.error(TAG, "FrameMetrics byte count is 0");
                return;
            }

            // The mask decides which optional fields follow: bit 1 adds a sequence id, and each
            // set bit adds one delta. Mask 0x05 reads a sequence id, the base time, the trigger
            // delta and the frame-cut delta.
            frameMetrics.setMask(twTwoWireStream.readUInt1());

            if ((frameMetrics.getMask() & EUEM_TRIGGER_FLAG) != 0) {
                frameMetrics.setSeqId(twTwoWireStream.readUInt1());
            }

            // Read BaseTime
            frameMetrics.setBaseTime(twTwoWireStream.readInt4());

            // Read deltas
            if (frameMetrics.getMask() != 0) {

                if ((frameMetrics.getMask() & EUEM_TRIGGER_FLAG) != 0) {
                    frameMetrics.setEuemTriggerDelta(twTwoWireStream.readVarUInt());
                }

                if ((frameMetrics.getMask() & FIRST_GDI_DRAW_FLAG) != 0) {
                    frameMetrics.setFirstDrawDelta(twTwoWireStream.readVarUInt());
                }

                if ((frameMetrics.getMask() & FRAME_CUT_FLAG) != 0) {
                    frameMetrics.setFrameCutDelta(twTwoWireStream.readVarUInt());
                }

                if ((frameMetrics.getMask() & SEND_TO_WD_FLAG) != 0) {
                    frameMetrics.setFrameSendDelta(twTwoWireStream.readVarUInt());
                }

                if ((frameMetrics.getMask() & WD_TIGGER_FLAG) != 0) {
                    frameMetrics.setWdTriggerDelta(twTwoWireStream.readVarUInt());
                }
            }

            // Metrics go to the client registered under the string form of
            // sessionInfo.getStatus(); with no such client they are dropped.
            if (CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getStatus())) != null) {
                CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getStatus())).sendFrameMetric(frameMetrics);
            }
        }
        catch (Exception ex) {
            // Any failure, including a missing sessionInfo, is logged and stops only this metric,
            // so the command loop goes on.
            LogFacade.errorWithDetail(TAG, "EUEM frameMetric", ex.toString());
        }
    }

    private void cmdEndOfFrame() throws IOException {
        // The payload byte is consumed so the stream stays aligned, and its value is not used.
        input.readUInt1();
        endOfFrameAction.run();
    }

    private void cmdEndOfFrameInternal(){
        // Frames with no classified content skip the flush but are still counted.
        if (m_eCurrentFrameType != FrameType.NONE) {
            endOfFrameFlushAction.run();
        }
        // Counted by frame type before the type is reset, so the stats see this frame's type.
        m_framecounts.update(m_eCurrentFrameType);
        if (virtualDriver.getStatsTw() != null) {
            virtualDriver.getStatsTw().recordFrame(m_eCurrentFrameType,m_framecounts);

            if (m_h264Config != null && m_eCurrentFrameType != FrameType.NONE) {
                // A GL-rendered frame with content also counts as an update.
                if(m_h264Config.useOpenGl)
                    virtualDriver.getStatsTw().recordUpdate();
            }
        }
        m_eCurrentFrameType = FrameType.NONE; // reset type of next frame
    }

    /**
     * Handler for command GRADIENT_FILL
     *
     * @throws IOException
     */
    private void Tw2CmdGradientFill() throws IOException {
        // The leading varint is read and not used.
        input.readVarUInt();

        // The mode also sets the index stride below.
        int fMode = input.readUInt1();

        int vertexCnt = input.readVarUInt();

        // The first buffer holds at least DEFAULT_VERTICES_COUNT entries. A later command with
        // more vertices replaces it, so a 6-vertex command after a 4-entry buffer allocates 6; a
        // later 2-vertex command reuses the 6 and overwrites only the first 2.
        if(mVertexBuffer == null) {
            /* allocate the buffer for at least the default vertex count, or the input vertex count if larger */
            int size = DEFAULT_VERTICES_COUNT > vertexCnt ? DEFAULT_VERTICES_COUNT : vertexCnt;

            mVertexBuffer = new GraphTrivertexData[size];
            for (int i = 0; i < size; i++) {
                mVertexBuffer[i] = new GraphTrivertexData();
            }
        }
        else if(vertexCnt > mVertexBuffer.length ){
            /* Memory buffer size is always equal or more than vertex count*/
            mVertexBuffer = new GraphTrivertexData[vertexCnt];
            for (int i = 0; i < vertexCnt; i++) {
                mVertexBuffer[i] = new GraphTrivertexData();
            }
        }

        // Each vertex is a coordinate followed by three 16-bit color channels.
        for (int i = 0; i < vertexCnt; i++) {
            /* Read trivertex data into VertexBuffer */
            input.readCoordinate(mVertexBuffer[i].getP());
            mVertexBuffer[i].setRed(input.readUInt2());
            mVertexBuffer[i].setGreen(input.readUInt2());
            mVertexBuffer[i].setBlue(input.readUInt2());
        }

        int indexCnt = input.readVarUInt();

        /* mode 2 uses three indices per entry, other modes two */
        int indexStride = (fMode == 2) ? 3 : 2;
        // Mode 2 takes three indices per entry, other modes two, so 2 entries in mode 2 read 6
        // varints.
        int cmdIndexSize = indexCnt * indexStride;
        int[] indexBuffer = new int[cmdIndexSize];
        for (int i = 0; i < indexCnt; i++) {
            for(int j = 0 ; j < indexStride ; j++)
            {
                indexBuffer[i * indexStride + j] = input.readVarUInt();
            }
        }


        // Only the first vertexCnt entries of the reused buffer are current, which is why the
        // count goes with the buffer.
        GDIPlus.getSingletonObject().GradientFill(context, fMode, vertexCnt, mVertexBuffer,indexBuffer, indexCnt, indexStride);
    }

    /**
     * Handler for command STOPWATCH_START
     *
     * @throws IOException
     */
    private void cmdStopwatchStart() throws IOException {
        // Start and read commands use the same 16-bit id.
        final int id = input.readUInt2();
        final long t;
        // A start recorded with 0 makes the matching read skip the flush and report 0 elapsed.
        if (stopwatchHack && !gWD.isInteractive()) {
            t = 0;
        } else {
            // Flushing before taking the time makes the measured time include the drawing done so
            // far.
            context.flushDisplay();
            t = System.currentTimeMillis();

            gWD.resetInteractive();
        }
        // A repeated id overwrites the earlier start.
        stopwatches.put(id, t);
    }

    /**
     * Handler for command STOPWATCH_READ
     *
     * @throws IOException
     */
    private void cmdStopwatchRead() throws IOException {
        final int id = input.readUInt2();
        try {
            // An id with no start gives null, and the unboxing NullPointerException is caught
            // below, so no reply is sent.
            final long t0 = (Long) stopwatches.get(id);
            final long t1;
            if (t0 == 0) { // async
                t1 = 0;
            } else { //sync
                context.flushDisplay();
                t1 = System.currentTimeMillis();
            }
            final long dt = t1 - t0;
            // The id and elapsed time go into the shared template little-endian. Id 0x0102 with
            // 1500 ms writes 02 01 DC 05 00 00.
            stopwatchReplyPacket[4] = (byte) id;
            stopwatchReplyPacket[5] = (byte) (id >>> 8);
            stopwatchReplyPacket[6] = (byte) dt;
            stopwatchReplyPacket[7] = (byte) (dt >>> 8);
            stopwatchReplyPacket[8] = (byte) (dt >>> 16);
            stopwatchReplyPacket[9] = (byte) (dt >>> 24);
            gWD.writeCachePacket(stopwatchReplyPacket);
        } catch (NullPointerException e) {
        }

    }
    /**
     * processImageData
     *
     * @throws IOException
     */
    private void processImageData(TwTwoWireStream input) throws IOException {

        // The buffer is sized for the whole declared image before the first chunk is copied into
        // it.
        twContext.ensureH264NalusBufferSize(uncachedBitmap.encodedDataSize);
        int sizeRead = input.readVarUInt();
        // The sum is done in long so that a large offset plus chunk cannot overflow. With 1000
        // declared and 900 received, a 200-byte chunk is rejected.
        if (sizeRead < 0 || uncachedBitmap.totalDataReceived < 0
                || (long) uncachedBitmap.totalDataReceived + sizeRead > uncachedBitmap.encodedDataSize) {
            throw new ProtocolException("Image data chunk exceeds declared size: offset="
                    + uncachedBitmap.totalDataReceived + " chunk=" + sizeRead
                    + " total=" + uncachedBitmap.encodedDataSize);
        }
        twContext.setCurrentH264NalusBytesReceived(sizeRead);
        // Each chunk is copied at the running offset, so chunks must arrive in order.
        input.readBytes(twContext.getCurrentH264Nalus(), uncachedBitmap.totalDataReceived, sizeRead);

        uncachedBitmap.totalDataReceived += sizeRead;

        // Once all declared bytes have arrived, the image is decoded and the buffer cleared.
        if (uncachedBitmap.totalDataReceived >= uncachedBitmap.encodedDataSize){
            onReceiveUncachedBitmapCompleted();
        }
    }

    /**
     * processNewBitmapHeader
     *
     * @throws IOException
     */
    private void processNewBitmapHeader(TwTwoWireStream input) throws IOException {
        // Every field is read in wire order. Width and height go both to the shared context and to
        // uncachedBitmap.
        uncachedBitmap.encodedDataSize = input.readInt4();
        int ctlByte = input.readUInt1();
        mGraphicStartX = input.readUInt2();
        mGraphicStartY = input.readUInt2();
        twContext.setH264WidthForCurrentNalus(input.readUInt2());
        twContext.setH264HeightForCurrentNalus(input.readUInt2());
        uncachedBitmap.controlByte = ctlByte;
        uncachedBitmap.width = twContext.getH264WidthForCurrentNalus();
        uncachedBitmap.height = twContext.getH264HeightForCurrentNalus();
        // Bits 4 to 6 of the control byte pick the codec: 0x65 gives 6, the H264 path, and 0x25
        // gives 2, the RLE path.
        uncachedBitmap.byteCodec = (byte) (0x07 & (ctlByte >> 4));
        uncachedBitmap.colorFormat = 6;
        // The received count restarts, so a new header drops any unfinished earlier image.
        uncachedBitmap.totalDataReceived = 0;
        // A new region per image keeps dirty rectangles from mixing between frames.
        twContext.setDirtyRectsForCurrentlyAccumulatingH264Frame(createDirtyRegion());
    }

    private void processDirtyRegionData(TwTwoWireStream input, Region dirtyRegions) throws IOException {
        int flags = input.readUInt2();
        // The low five bits give the rectangle count, at most 31.
        int numDirtyRects = flags & 0x1f;
        uncachedBitmap.imageQuality = flags & 0x01;

        for (int i = 0; i < numDirtyRects; i++) {
            int left = input.readUInt2();
            int top = input.readUInt2();
            int width = input.readUInt2();
            int height = input.readUInt2();

            // Each rectangle is left, top, width and height as 16-bit values.
            dirtyRegions.Add( left, top, width, height );
        }
        twContext.setDirtyRectsForCurrentlyAccumulatingH264Frame(dirtyRegions);
    }

    private void processCodecFlags(TwTwoWireStream input) throws IOException {
        // Bit 4 is the delete-context flag, the low four bits the color format.
        int flags = input.readInt4();
        // Bit 4 is stored as 0 or 16, not as a boolean.
        uncachedBitmap.deleteContext   = flags & 0x10;
        uncachedBitmap.colorFormat     = flags & 0xf;
    }

    /**
     * Writes the given Tw bitmap to a file if bitmap dumping is configured.
     *
     * @param bitmapNum
     */
    private void dumpTwBitmapIfSoConfigured(int bitmapNum) {
        // Canvas flag 33554432 controls bitmap dumping, as it does LVB dumps.
        if (!canvas.isSet(33554432)) {
            return;  // Don't do anything if not so configured.
        }
        // The number goes up only when a dump was written, so file numbers have no gaps.
        if (TwUtils.dumpTwBitmapIfSoConfigured(bitmapNum, input, memoryCache, m_dumpconfig, m_iTwBitmapDumpNumber)) {
            m_iTwBitmapDumpNumber++;
        }
    }

    public void setDumpConfig(ImageDumpingConfig dumpConfig) {
        m_dumpconfig = dumpConfig;
    }

    private void PreprocessTwCommand(byte cmdNum)
    {
        // The command class drives both profile switching and frame typing.
        TwCommandClass eCommandClass = TwCommandClass.Companion.classifyTwCommand(cmdNum);

        if(m_bServerIsPreExcaliburHdx3dPro)
        {
            // For pre-Excalibur servers, a command that is neither basic nor H264 during profile 2
            // switches to profile 0 and re-applies the current size without H264.
            if ( ( m_iTwProfileCurrent			== 2) &&
                    ( eCommandClass != TwCommandClass.BASIC ) &&
                    ( eCommandClass != TwCommandClass.H264 ) )
            {
                LogHelper.warn(9L, "The session is in H264 mode, but a non-H264 mode Thinwire message was received.  Switching to conventional mode." );

                m_iTwProfileCurrent = 0;

                alterDisplaySize( m_dimSessionSize.getWidth(), m_dimSessionSize.getHeight(), false, false );
            }

            // An H264 command during profile 0 switches back to profile 2 and re-applies the size
            // with the fourth flag set. The two checks can both fire only for H264 commands, and
            // the first cannot.
            if ( ( m_iTwProfileCurrent == 0 ) &&
                    ( eCommandClass == TwCommandClass.H264) ) {
                LogHelper.warn(9L, "The session is in non-H264 mode, but a 264 mode Thinwire message was received.  Switching to H264 mode." );
                m_iTwProfileCurrent = 2;

                alterDisplaySize( m_dimSessionSize.getWidth(), m_dimSessionSize.getHeight(), false, true );
            }

        }

        // Detect frame type so that at end of frame command, we can update the relevant frame counter.

        switch ( eCommandClass )
        {
            case BASIC:
            case REDUCED:
                break; // Nothing to note present state of next frame; don't change it

            // Outside profiles 2, 3 and 4 an H264 command is only logged; the frame is still typed
            // H264.
            case H264:
                if ( ( m_iTwProfileCurrent != 2 ) &&
                        ( m_iTwProfileCurrent != 3 ) &&
                        ( m_iTwProfileCurrent != 4 ) )
                {
                    LogFacade.warn( TAG, "Thinwire protocol error: an H264 command was received although the server indicated a " +
                            "non-H264 Thinwire profile would be used for the session." +
                            "cmd=0x" + ClientUtil.toHexByte(cmdNum) );

                }
                m_eCurrentFrameType = FrameType.H264;

                break;

            // Basic and reduced commands leave the type as it is, so they never start a frame.
            case LOSSLESS_OVERLAYS:

                // In profile 3 an overlay after H264 content makes the frame
                // H_264_PLUS_CONVENTIONAL. In profile 4 the frame stays H264. Other profiles
                // report an error and leave the type unchanged.
                if ( m_eCurrentFrameType == FrameType.H264 )
                {
                    if ( m_iTwProfileCurrent != 4 )
                    {
                        if ( m_iTwProfileCurrent != 3 )
                        {
                            LogFacade.reportError( "Thinwire", TAG, "Thinwire protocol error: a lossless overlay image was received although the server "
                                    + "did not indicate the H264 + Lossless Overlays profile would be used for the session."
                                    + "cmd=0x" + ClientUtil.toHexByte(cmdNum) );
                            break;
                        }
                        // With OpenGL the support object is told that overlay content has arrived
                        // in this frame.
                        m_eCurrentFrameType = FrameType.H_264_PLUS_CONVENTIONAL;
                        if ( m_h264Config.useOpenGl )
                        {
                            mv_h264Support.ReceivedFirstOverlayBitmap();
                        }
                        break;
                    }
                }

                // An overlay that starts a frame makes it conventional.
                if ( m_eCurrentFrameType == FrameType.NONE )
                {
                    m_eCurrentFrameType = FrameType.CONVENTIONAL;
                    if ( mv_h264Support != null ) mv_h264Support.ReceivedFirstOverlayBitmap();
                }
                break;

            case OTHER:
                // Commands of this class are expected only in profile 0; in other profiles they
                // are reported and do not change the frame type.
                if ( m_iTwProfileCurrent != 0 )
                {
                    LogFacade.reportError( "Thinwire", TAG, "Thinwire protocol error: a Thinwire Full profile command was received although the server did not "
                            + "indicate the full profile would be used for the session. cmd=0x" + ClientUtil.toHexByte(cmdNum) );
                    break;
                }

                // update the conventional frame counter only if frame had not already been marked
                if ( m_eCurrentFrameType == FrameType.NONE )
                {
                    m_eCurrentFrameType = FrameType.CONVENTIONAL;
                    if (mv_h264Support != null) mv_h264Support.ReceivedFirstOverlayBitmap();
                }
                break;

            // Classes not listed are reported and do not change the frame type.
            default:
                ErrorReporter.reportError( "The command class is unrecognized: " + eCommandClass.toString(), 8L );
                break;
        }


    } // PreprocessTwCommand()


    public VDCapabilityList getVDCapabilities(H264SupportBase.TwH264Config currentMode, boolean isDpiChanged) {

        // Each call builds a new list and stores it as clientCaps, so the latest call decides what
        // a later init clones.
        VDCapabilityList caplist = new VDCapabilityList();

        caplist.addCapability( new VDCapability( 4, 0, VDCapability.Type.NONE ) );
        caplist.addCapability( new VDCapability( 3, 0, VDCapability.Type.NONE ) );
        caplist.addCapability( new VDCapability( 1, new int[] {1, 1},
                new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE }, new int[] {32, 16} ) );

        OffscreenCapabilities offscreenCaps = new OffscreenCapabilities();
        caplist.addCapability( new VDCapability( 2, new int[] {2, 1, 1, 1, 1, 2, 2},
                new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE,
                        VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE },
                new int[] { offscreenCaps.maxCount, offscreenCaps.supportedDepths, offscreenCaps.minWidth, offscreenCaps.minHeight,
                        offscreenCaps.logMaxSize, offscreenCaps.maxWidth, offscreenCaps.maxHeight } ) );

        caplist.addCapability( new VDCapability( 7, 0, VDCapability.Type.NONE ) );
        caplist.addCapability( new VDCapability( 6, 0, VDCapability.Type.NONE ) );
        caplist.addCapability( new VDCapability( 8, 0, VDCapability.Type.NONE ) );

        // Uses the mode's size; m_bServerSupportsEnhancedModeChange from the last init decides
        // whether a single-monitor layout is added.
        addMonitorLayoutCapability(caplist, currentMode.getDimSize(), isDpiChanged);

        caplist.addCapability( new VDCapability( 16, new int[] {1, 1},
                new VDCapability.Type[] { VDCapability.Type.MASK, VDCapability.Type.MASK }, new int[] {15, 0} ) );
        caplist.addCapability( new VDCapability( 11, 0, VDCapability.Type.NONE ) );
        caplist.addCapability( new VDCapability( 12, 0, VDCapability.Type.NONE ) );

        // Capability 14 is offered only when the profile allows atomic frame display; cmdInit
        // enables it only if the server returns it.
        if (allowAtomicFrameDisplay) {
            caplist.addCapability( new VDCapability( 14, 0, VDCapability.Type.NONE ) );
        }

        if ( isX86Processor.getAsBoolean() )
        {
            LogFacade.verbose("Capability", "Does not support H264 for intel x86 processor" );
        }
        else
        {
            // x86 devices go without capability 20.
            caplist.addCapability( new VDCapability( 20, 4, VDCapability.Type.VALUE, 7 ) );
        }

        caplist.addCapability( new VDCapability( 25, 0, VDCapability.Type.NONE ) );
        addDpiCapability(caplist);

        VDCapability codecsCap = new VDCapability( 13, new int[] {1, 1, 1, 1},
                new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE },
                new int[] {4, 0, 0, 0} );

        // The profile number offered depends on the mode: conventional gives 0, H264 gives 2, and
        // H264 with lossless overlays gives 3 except on the listed device brands, which get 2.
        int profile;
        if ( currentMode.twMode != ReceiverConfigFile.TwMode.H264 &&
                currentMode.twMode != ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS )
        {
            profile = 0;
        }
        else
        {
            LogFacade.debug( TAG, "H264 Thinwire support is available.  Relevant capabilities are being sent to server.  Preferred configuration:" + currentMode.toString() );
            caplist.addCapability( codecsCap );
            caplist.addCapability( new VDCapability( 21, 0, VDCapability.Type.NONE ) );
            caplist.addCapability( new VDCapability( 22, 0, VDCapability.Type.NONE ) );

            // Capability 36 is added only for a non-zero preferred graphics mode; the hub
            // configuration uses 2.
            int graphicsMode = currentMode.preferredGraphicMode;
            if ( graphicsMode != 0 )
            {
                caplist.addCapability( new VDCapability( 36, new int[] {2, 4},
                        new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE }, new int[] {graphicsMode, 0} ) );
                LogFacade.info("HubScreen", "set graphic mode to 2");
            }

            if ( ReceiverConfigHolder.getSettings().getGlH264DirtyRectsValue() != ReceiverConfigFile.DirtyRectsBehavior.NONE )
            {
                caplist.addCapability( new VDCapability( 26, new int[] {1},
                        new VDCapability.Type[] { VDCapability.Type.VALUE }, new int[] {0} ) );
            }

            if ( currentMode.smallFramesSupported )
            {
                caplist.addCapability( new VDCapability( 27, new int[] {2},
                        new VDCapability.Type[] { VDCapability.Type.VALUE }, new int[] {0} ) );
            }

            // The OR means that once one mode asks for small frames the flag stays true for later
            // calls.
            m_bRequestedTwConfigsSmallFrameSizeEnabled = m_bRequestedTwConfigsSmallFrameSizeEnabled | currentMode.smallFrameSize;

            caplist.addCapability( new VDCapability( 29, new int[] {1, 1, 4},
                    new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE },
                    new int[] {currentMode.smallFrameSize ? 0x01 : 0x00, 0x00, 0x00} ) );

            caplist.addCapability( new VDCapability( 24, new int[] {2, 2},
                    new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE },
                    new int[] {currentMode.nonStandardCombos, currentMode.nonStandardCombos} ) );

            // This flag is set here and never cleared in this class, so later inits can still
            // upgrade profile 2 to 3.
            if ( currentMode.twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS &&
                    !DeviceEdgeCase.isRelianceJioDevice(Build.BRAND, Build.BOARD) )
            {
                m_bRequestedTwConfigsH264PlusLosslessOverlays = true;
                profile = 3;
            }
            else
            {
                profile = 2;
            }
        }

        /**
         * Selective H264 support
         */
        if(SelectiveH264Util.isSelectiveH264Enabled()) {
            LogFacade.debug( TAG, "[HDX-42845-selective-h264-support] for adding PARTIAL_SCREEN_VIDEO_CODEC capability to support selective H264");
            // The codecs capability is added only if the H264 branch did not already add it.
            if(caplist.getCapability(codecsCap.getId()) == null) {
                caplist.addCapability( codecsCap );
            }

            caplist.addCapability( new VDCapability( 33, new int[] {1, 1, 2, 2},
                    new VDCapability.Type[] { VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE, VDCapability.Type.VALUE },
                    new int[] {1, 0, 4096, 4096} ) );//cap version, bitmap mode flags, max x dimension, max y dimension
            caplist.addCapability( new VDCapability( 34, 0, VDCapability.Type.NONE ) );
            caplist.addCapability( new VDCapability( 30, new int[] {2},
                    new VDCapability.Type[] { VDCapability.Type.VALUE }, new int[] {1} ) );

            // Selective H264 overrides whatever profile was chosen above.
            profile = 4;
        }
        // The chosen profile is always sent last, as capability 23.
        caplist.addCapability( new VDCapability( 23, new int[] {4},
                new VDCapability.Type[] { VDCapability.Type.VALUE }, new int[] { profile } ) );

        clientCaps = caplist;
        LogFacade.debug( TAG, "TW Client capabilities being sent: \n" + TwUtils.getTwCapsInfo( clientCaps ) );
        return clientCaps;
    }

    @Override
    public void open() {
    }

    public void setH264Config( H264SupportBase.TwH264Config twH264Config )
    {
        m_h264Config = twH264Config;
    }

    public H264SupportBase.TwH264Config GetPreferredTwH264Config( Size szSession )
    {
        // The stored reasons are cleared first, so they are non-null afterwards only when the
        // chosen mode is conventional and an H264 mode is configured.
        m_listReasonsH264NotUsed  = null;
        List<String>                listReasonsH264NotUsed    = new LinkedList<String>();
        List<H264SupportBase.TwH264Config>  twH264Configs             = DetermineTwH264Config( szSession.getWidth(), szSession.getHeight(), listReasonsH264NotUsed );
        // No usable configuration at this size raises an exception that lists the configured
        // modes.
        if(twH264Configs.size() == 0){
            throw new ThinWireModeUnsupportedException(TextUtils.join(", ", ReceiverConfigHolder.getSettings().getThinwireModesValue()));
        }
        // The first configuration, in the order of the configured modes, is the preferred one.
        H264SupportBase.TwH264Config    twH264Config = twH264Configs.get( 0 );

        if ( twH264Config.twMode == ReceiverConfigFile.TwMode.CONVENTIONAL )
        {
            NoteReasonsH264NotUsed( listReasonsH264NotUsed );
        }

        // Small-frame settings are fixed before the configuration is returned.
        ReconcileOfferedH264Config( twH264Config );

        return twH264Config;
    }

    /**
     * setDiskCacheEnabled
     *
     * @param folder - The folder in which to store the disk-cached images.
     * @param maxBytesPerImage - Maximum bytes for each cached image.
     * @param totalMB - Not used.
     */
    @Override
    public boolean setDiskCacheEnabled( String folder, int maxBytesPerImage, int totalMB )
    {
        // The total size argument is not passed on.
        return memoryCache.openDiskCache( folder, maxBytesPerImage );
    }

    /**
     * setAndroidContext
     *
     * @param context - The activity hosting the session.
     */
    public void setAndroidContext( Context context ) {
        // The context must be an Activity or the cast throws. This must run before cmdInit or any
        // render path, because they use the activity and the region factory.
        m_activity = (Activity) context;
        // A new factory for each host context; createDirtyRegion and H264 support use it.
        m_regionfactory = new TwRegionFactory();
    }

    // #############################################################
    //
    // Underlay handling methods
    //
    // #############################################################

    /**
     * createH264Support
     *
     *   Creates the H264 support object when the first H264 frame of the current TW session arrives.
     */
    private void createH264Support()
    {
        LogHelper.info( 1L, "createH264Support - first H264 frame received for current TW session, creating H264 support" );

        H264SupportBase.H264SupportConfig h264SupportConfig = new H264SupportBase.H264SupportConfig();

        h264SupportConfig.activity 		 = m_activity;
        h264SupportConfig.sessionCanvas   			 = canvas;
        h264SupportConfig.thinwireDriver 	 = virtualDriver;
        h264SupportConfig.graphicsContext 				 = context;
        h264SupportConfig.imageDumpingConfig      			 = m_dumpconfig;
        h264SupportConfig.regionFactory 	 = m_regionfactory;
        h264SupportConfig.twH264Config 				 = m_h264Config;
        h264SupportConfig.frameCounts 		 = m_framecounts;
        // Callbacks are attached only for the renderers that use them: GL callbacks with OpenGL,
        // and MediaCodec callbacks for the GL-surface decoder.
        h264SupportConfig.callbacks							 = m_h264Config.useOpenGl ? new GlRendererCallbacks() : null;
        h264SupportConfig.mediaCodecCallback						 = (m_h264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) ? new MediaCodecTargetCallbacks() : null;
        // Built through the replaceable factory function below, not directly.
        mv_h264Support = createH264Support.apply(h264SupportConfig);
    }

    /**
     * A public function field, so the way H264 support is built can be replaced.
     */
    public Function<H264SupportBase.H264SupportConfig, H264SupportBase> createH264Support = config -> H264SupportBase.create(config);

    /**
     * List<TwH264Config> DetermineTwH264Config( int, int, List )
     *
     * Returns the Thinwire configurations (conventional and H264) this device supports at the given
     * session resolution, in the order of the configured Tw modes.
     */
    private List<H264SupportBase.TwH264Config>  DetermineTwH264Config( int xSession,
                                                   int ySession,
                                                   List<String> listReasonsH264NotUsed )
    {
        StringBuilder  sbLogMessage  =  new StringBuilder( "Determine TW H264Config Resolution=" + xSession + "x" + ySession );

        List<H264SupportBase.TwH264Config>                 configs = new LinkedList<H264SupportBase.TwH264Config>();
        Size dimSessionSize = new Size(xSession,ySession);
        // A hub session yields only the fixed hub configuration.
        if(hubConnected(new Size(xSession,ySession))){
            configs.add(GetTwH264ConfigForHub(dimSessionSize));
            return configs;
        }

        // OpenGL is used only with OpenGL ES 2.0 support and only if canvas flag 536870912 is
        // clear.
        boolean useGL = TwUtils.doWeSupportOpenGLES20(m_activity);

        sbLogMessage.append( "\n OpenGL ES 2.0 support: " + useGL );

        if (useGL && canvas.isSet(536870912))
        {
            LogFacade.info(TAG, "Device is docked, so not rendering with OpenGL in mirror mode" );
            useGL = false;
        }

        // Configurations are added in the order of the configured modes, which callers treat as
        // preference order.
        for ( ReceiverConfigFile.TwMode eMode : (List<ReceiverConfigFile.TwMode>) ReceiverConfigHolder.getSettings().getThinwireModesValue() )
        {
            switch ( eMode )
            {
                // The break leaves only the switch, so later modes in the list are still examined.
                case NONE:
                    LogFacade.debug( TAG, " No further TW modes supported " );
                    break;

                case CONVENTIONAL:
                {
                    H264SupportBase.TwH264Config twH264Config = new H264SupportBase.TwH264Config(dimSessionSize);
                    twH264Config.twMode = ReceiverConfigFile.TwMode.CONVENTIONAL;
                    configs.add(twH264Config);
                    sbLogMessage.append( "\n Conventional TW mode is supported " );
                    break;
                }

                case H264:
                case H264_PLUS_LOSSLESS_OVERLAYS:
                {
                    // A positive minimum core count skips H264 modes on devices with fewer cores;
                    // zero or less disables the check.
                    int minimumCoresRequiredFor3_2Thinwire = ReceiverConfigHolder.getSettings().getH264MinimumCoresValue();

                    if ( minimumCoresRequiredFor3_2Thinwire > 0 )
                    {
                        int cores = Runtime.getRuntime().availableProcessors();
                        if ( cores < minimumCoresRequiredFor3_2Thinwire )
                        {
                            LogFacade.info(TAG, "The device has only " + cores + " but H264 Thinwire is configured to only be enabled on " +
                                    "devices with " + minimumCoresRequiredFor3_2Thinwire + " cores.  So H264 Thinwire will not be used." );

                            if ( listReasonsH264NotUsed != null )
                            {
                                listReasonsH264NotUsed.add( "Device has only one core" );
                            }

                            break;
                        }
                    }

                    // Reasons from earlier rejections are cleared once a mode passes the core
                    // check, so the list keeps only the reasons from the latest attempt.
                    if ( listReasonsH264NotUsed != null )
                    {
                        listReasonsH264NotUsed.clear();
                    }

                    // H264 needs even dimensions, so the session size is rounded down.
                    Size sizeSession = new Size( xSession&0xfffffffe, ySession&0xfffffffe );

                    // Width and height are rounded down to even numbers for H264, so 1281x721 is
                    // tried as 1280x720; a null result means the device cannot use the mode at
                    // that size.
                    H264SupportBase.TwH264Config twH264Config = H264SupportBase.createTwH264Config( sizeSession,
                            ReceiverConfigHolder.getSettings(),
                            useGL,
                            m_activity,
                            listReasonsH264NotUsed );
                    sbLogMessage.append( "\n" + eMode + " TW mode is " + ( ( twH264Config != null ) ? "" : "not " ) + "supported " );

                    // Null if this device does not support the mode.
                    if ( twH264Config != null )
                    {
                        // The returned configuration carries the rounded size and the mode it was
                        // built for.
                        twH264Config.getDimSize().setSize( sizeSession );
                        twH264Config.twMode = eMode;

                        configs.add(twH264Config);
                    }
                    break;
                }

                default:
                    ErrorReporter.reportError( "DetermineTwH264Config: Unrecognized Tw Mode \"" + eMode+ "\"", 8L );
                    break;

            }
        }

        LogFacade.debug( TAG, sbLogMessage.toString() );

        return configs;
    }

    /**
     * A fixed configuration for hub sessions: plain H264, OpenGL, the CORE_AVC decoder, no small
     * frames and preferred graphics mode 2.
     */
    private H264SupportBase.TwH264Config GetTwH264ConfigForHub(Size dimSessionSize){
        LogFacade.info("hubScreen", "TwTwoDriver.GetPreferredTwH264ConfigForHub.in dimSessionSize=" + dimSessionSize);
        H264SupportBase.TwH264Config twH264Config = new H264SupportBase.TwH264Config(dimSessionSize);
        twH264Config.twMode = ReceiverConfigFile.TwMode.H264;
        twH264Config.smallFramesSupported = false;
        twH264Config.smallFrameSize = false;
        twH264Config.nonStandardCombos = 7;
        twH264Config.useOpenGl = true;
        twH264Config.decoderType = H264ToArgbDecoder.H264DecoderType.CORE_AVC;
        twH264Config.allowFallback = false;
        twH264Config.preferredGraphicMode = 2;
        return twH264Config;
    }


    // Keeps the reasons why H264 was not used if an H264 mode is configured.

    private void NoteReasonsH264NotUsed( List<String> listReasonsH264NotUsed )
    {
        // The reasons are kept only if an H264 mode is configured; a duplicate mode assigns the
        // same list again.
        for ( ReceiverConfigFile.TwMode eMode : (List<ReceiverConfigFile.TwMode>) ReceiverConfigHolder.getSettings().getThinwireModesValue() ) {
            if ( (eMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS) ||
                 (eMode == ReceiverConfigFile.TwMode.H264) ) {
                m_listReasonsH264NotUsed = listReasonsH264NotUsed;
            }
        }
    }

    /**
     * Reconciles the offered small frame settings with the configuration and the decoder type.
     */
    private void ReconcileOfferedH264Config( H264SupportBase.TwH264Config twH264Config )
    {

        // H264 without overlays never uses small frames.
        if ( twH264Config.twMode == ReceiverConfigFile.TwMode.H264 )
        {
            twH264Config.smallFramesSupported   = false;
            twH264Config.smallFrameSize   = false;
        }
        else if ( twH264Config.decoderType == H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE ) // Hardware codec
        {
            // With the hardware decoder the small-frame setting decides. ALWAYS marks small frames
            // supported and not requested.
            switch ( ReceiverConfigHolder.getSettings().getSmallFrameSizeValue() )
            {
                case ALWAYS:
                    twH264Config.smallFramesSupported = true;
                    twH264Config.smallFrameSize = false;
                    break;

                case NEVER:
                    twH264Config.smallFramesSupported = false;
                    twH264Config.smallFrameSize = ( ReceiverConfigHolder.getSettings().getSmallFrameSizeValue()!= ReceiverConfigFile.UseFeature.NEVER );
                    break;

                // Within TRY the setting is read again. While it still reads TRY, the text
                // tracking setting decides: ALWAYS requests small frames without marking support,
                // NEVER or TRY marks support without requesting.
                case TRY:
                    switch ( ReceiverConfigHolder.getSettings().getSmallFrameSizeValue() )
                    {
                        case ALWAYS:
                            twH264Config.smallFramesSupported = false;
                            twH264Config.smallFrameSize = true;
                            break;

                        case NEVER:
                            twH264Config.smallFramesSupported = true;
                            twH264Config.smallFrameSize = false;
                            break;

                        case TRY:
                            switch ( ReceiverConfigHolder.getSettings().getTextTrackingValue())
                            {
                                case ALWAYS: twH264Config.smallFramesSupported = false;
                                    twH264Config.smallFrameSize  = true;
                                    break;

                                case NEVER:
                                case TRY:
                                    twH264Config.smallFramesSupported   = true;
                                    twH264Config.smallFrameSize   = false;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            throw new RuntimeException();
                    }
                    break;

                default:
                    throw new RuntimeException();
            }
        }
        else
        {
            // Other decoders never mark support, and they request small frames unless the setting
            // is NEVER.
            twH264Config.smallFramesSupported   = false;
            twH264Config.smallFrameSize   = ( ReceiverConfigHolder.getSettings().getSmallFrameSizeValue()!= ReceiverConfigFile.UseFeature.NEVER );
        }
    }

    private boolean isHubScreenActive(){
        LockManager.hubLock.getScreen();
        return false;
    }

    private void renderToHubScreen(){
        LockManager.hubLock.getScreen();
        twContext.getH264WidthForCurrentNalus();
        twContext.getH264HeightForCurrentNalus();
        twContext.getCurrentH264Nalus();
        twContext.getCurrentH264NalusSize();
        throw null;
    }

    private void ResetTwSessionState()
    {
        if ( mv_h264Support != null )
        {
            // The old support is stopped before being dropped, so its decoder does not keep
            // running into the new session.
            mv_h264Support.Stop();
            mv_h264Support = null;
        }

        // Lets the new session's first surface-ready event through.
        m_bH264SupportSurfaceReadySignalled = false;

        if (virtualDriver.getStatsTw() != null) {
            virtualDriver.getStatsTw().clearState();
        }
    }

    public boolean isResolutionChangeReady() {
        // True once an init has read the server's capabilities, which both capability update
        // writers need.
        return serverCaps != null;
    }

    Size getDimSizeForCapabilities(H264SupportBase.TwH264Config twH264Config, boolean isDpiChanged) {
        if (isDpiChanged) {
            // The size is copied before the DPI adjustment, so the configuration's own size is
            // left unchanged.
            Size tmpDimSize = new Size(twH264Config.getDimSize());
            DpiHelper.adjustSessionSizeAfterDensityDpiChanged(tmpDimSize);
            return tmpDimSize;
        } else {
            return twH264Config.getDimSize();
        }
    }

    public void requestResolutionChange(Size newSessionRes, boolean isDensityDpiChanged) throws IOException {
        LogFacade.info(TAG,"requestResolutionChange - new resolution: " + newSessionRes.getWidth() + "x" + newSessionRes.getHeight() + ", isDensityDpiChanged: " + isDensityDpiChanged);
        if(LockManager.hubLock.isConnected()){
            LockManager.hubLock.getScreen();
            throw null;
        }

        // The UI is resized before anything is sent, and stays resized even when no configuration
        // fits.
        SessionUiController.getInstance().applyResizing(newSessionRes);

        SessionUiController.getInstance().setDisplaySize(newSessionRes);

        // Clears the stored reasons; NoteReasonsH264NotUsed below may set them again from this
        // call's list.
        m_listReasonsH264NotUsed = null;
        List<String> listReasonsH264NotUsed = new LinkedList<String>();

        // This list is used only to test for an empty result, in which case nothing is sent to the
        // server.
        List<H264SupportBase.TwH264Config> twH264Configs = DetermineTwH264Config( newSessionRes.getWidth(), newSessionRes.getHeight(), listReasonsH264NotUsed );
        if(twH264Configs.size() == 0){
            return;
        }

        // Runs its own selection and reconciliation; reconciling again here gives the same values
        // because the result depends only on the mode, decoder type and settings.
        H264SupportBase.TwH264Config twH264Config = GetPreferredTwH264Config(newSessionRes);

        ReconcileOfferedH264Config( twH264Config );

        NoteReasonsH264NotUsed( listReasonsH264NotUsed );

        // The update format depends on whether the last init saw capability 25.
        if(m_bServerSupportsEnhancedModeChange) {
            LogFacade.debug(TAG, "update capability with enhanced mode change style" );
            writeCapabilitiesUpdateNewStyle(twH264Config, isDensityDpiChanged);
        }
        else {
            LogFacade.debug(TAG, "update capability old style" );
            writeCapabilitiesUpdateOldStyle(twH264Config.getDimSize(), isDensityDpiChanged);
        }
    }

    @SneakyThrows
    byte[] writeMonitorLayoutPacket(boolean isDensityDpiChanged) {
        // With multi-monitor off, nothing is sent and an empty array is returned.
        if (!ScaleUtils.isMultiMonitorEnabled()) {
            return new byte[0];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(58);
        LittleEndianUtils.writeInt16(baos, 76);
        baos.write(29);
        // The layout bytes follow a 16-bit little-endian length; the returned array is exactly
        // what was sent.
        byte[] monitorLayoutInfo = MultiMonitorHelper.getMonitorLayoutInfo(m_activity, isDensityDpiChanged).getMonitorLayOutInfo();
        LittleEndianUtils.writeInt16(baos, monitorLayoutInfo.length);
        baos.write(monitorLayoutInfo, 0, monitorLayoutInfo.length);
        byte[] outBytes = baos.toByteArray();
        gWD.writeCachePacket(outBytes);
        return outBytes;
    }

    public void setMemoryCache(MemoryCache mc) {
        this.memoryCache = mc;
    }

    public void switchInputStream(ReadStream in) {
        // The wrapper is kept, so its decoding state is kept and only the underlying source
        // changes.
        input.switchReadStream(in);
    }

    public void setTwProfileCurrentIndex(int index) {
        m_iTwProfileCurrent = index;
    }

    @Override
    public boolean setWinstationDriver(WinstationDriver driver) {
        // The image graphics get the same winstation driver as the base class, so image commands
        // can write to it.
        image.setWinstationDriver(driver);
        return super.setWinstationDriver(driver);
    }

    public void setTwContext(TwContext twContext) {
        this.twContext = twContext;
    }

    public void setH264Support(H264SupportBase mv_h264Support) {
        this.mv_h264Support = mv_h264Support;
    }

    public void setServerIsPreExcaliburHdx3dPro(boolean serverIsPreExcaliburHdx3dPro) {
        this.m_bServerIsPreExcaliburHdx3dPro = serverIsPreExcaliburHdx3dPro;
    }

    public void setUncachedBitmap(UncachedBitmap uncachedBitmap) {
        this.uncachedBitmap = uncachedBitmap;
    }

    public void setSessionInfo(SessionSettings sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void initialize( ThinwireVirtualDriver vda, Profile clientProfile ) {

        super.initialize(vda, clientProfile);

        // Without a profile, every profile-driven setting keeps its default of false or 0.
        if (clientProfile == null) {
            return;
        }

        // Both boolean settings default to true when the profile does not set them.
        this.stopwatchHack = Profile.ProfileValues.getBoolean2(clientProfile, "StopWatchHack", true);

        allowAtomicFrameDisplay = Profile.ProfileValues.getBoolean2(clientProfile, "AtomicFrameDisplay", true);

        atomicFrameRefreshRate = Profile.ProfileValues.getInt(clientProfile, "AtomicFrameRefreshRate", 10, 10);

        // Only a value of 8 under the session resolution key turns on client DPI matching. The
        // supplier installed below reads the field when it is called, not once.
        int b1 = Profile.ProfileValues.getInt(clientProfile, ICAProfile.sessionResolutionKey,10,1);
        isMatchClientDpi = b1 == 8;

        DpiHelper.Companion.setMatchClientDpiEnabledSupplier(() -> {
            if(!isMatchClientDpi) {
                LogFacade.debug(TAG, "DPI matching settings is disabled by UI settings, session resolution option: " + b1);
                return false;
            }
            return true;
        });

        // The feature flag is checked each time the supplier is called, so each capability build
        // sees its current value.
        SelectiveH264Util.setSelectiveH264EnabledSupplier(()-> FeatureFlags.getInstance().isEnabled("hdx-42845-selective-h264-support",Boolean.TRUE));

    }

    @Override
    public void addExternalDataSource(ThinwireDataSource thinwireDataSource) {
    }

    public void addDpiCapability(VDCapabilityList caplist) {
        // The DPI capability is added only while matching is enabled by the supplier set in
        // initialize.
        if(DpiHelper.isMatchClientDpiEnabled()) {
            LogFacade.debug(TAG, "Adding DPI matching capability.");
            caplist.addCapability(DpiHelper.Companion.getDpiCapability());
        }
    }

    void addMonitorLayoutInfoCapability(VDCapabilityList caplist, MonitorLayoutInfo layoutInfoTS){

        HashMap<String, int[]> info = layoutInfoTS.formCapStructure();
        // Every field is sent as a VALUE, one per entry in the layout's size array.
        VDCapability.Type[] typeVals = new VDCapability.Type[info.get("sizeArr").length];
        Arrays.fill(typeVals, VDCapability.Type.VALUE);
        caplist.addCapability(
                new VDCapability( 17,
                        info.get("sizeArr"),
                        typeVals,
                        info.get("valueArr")) );
    }

    private class GlRendererCallbacks implements IcaGlRenderer.Callbacks {
        @Override
        public void ScreenCapture(ByteBuffer buffer) {
            // Captures are dumped only when a dump folder is configured, one file per call named
            // by the current time.
            String folder = ReceiverConfigHolder.getSettings().getDumpCurrentSessionImageValue();
            if (folder != null) {
                Utils.DumpByteBuffer(folder + "/IcaSessionCapture-" + System.currentTimeMillis() + ".rgba", buffer);
            }
        }

        @Override
        public void SurfaceReady(Size surfaceSize) {
            // Only the MediaCodec-to-GL-surface decoder waits for the surface, and only the first
            // signal in a session is forwarded.
            if (m_h264Config.decoderType != H264ToArgbDecoder.H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE) {
                return;
            }
            if (m_bH264SupportSurfaceReadySignalled) {
                return;
            }
            // The flag is set before the call, so the readiness signal goes to the support object
            // once per session.
            m_bH264SupportSurfaceReadySignalled = true;
            ((H264SupportGlMediaCodec) mv_h264Support).onSurfaceReady();
        }
    }

    private class MediaCodecTargetCallbacks implements IMediaCodecTarget.Callback {
        @Override
        public void TextureUpdateRendered() {
            // Each rendered MediaCodec texture update is counted when statistics exist.
            if (virtualDriver.getStatsTw() != null) {
                virtualDriver.getStatsTw().recordUpdate();
            }
        }
    }
}
