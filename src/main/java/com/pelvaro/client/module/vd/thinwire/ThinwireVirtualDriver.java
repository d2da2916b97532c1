/*
 * Adapts the shared virtual-driver base to one thinwire 2 decoder, TwTwoDriver, and forwards
 * command bytes, capability negotiation, resolution requests and input-stream switches to it.
 * setStack binds the session stack, creates the diversion stream and hands the wire stream and
 * winstation driver to the decoder. initialize then reads cache, color and refresh settings from
 * the profile, and setCapabilityList decides from the peer's list whether the disk cache really
 * gets enabled. processCommand handles one command byte per call, taken from the diversion stream
 * or the wire depending on the read mode. driverShutdown sends a session-end event when the
 * analytics flag allows it, then releases the decoder, the diversion stream and the bitmap
 * clients.
 */
package com.pelvaro.client.module.vd.thinwire;

import app.geometry.Size;

import android.content.Context;

import audio.FeatureFlags;

import app.analytics2.CasEventHandler;

import com.pelvaro.client.module.vd.VDCapabilityList;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexBitmap;
import com.pelvaro.client.module.vd.thinwire.common.ThinwireVirtualDriverBase;
import com.pelvaro.client.module.vd.thinwire.two.H264SupportBase;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.wd.DiversionStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.TW2DiskCacheFixedCap;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.IOException;

/**
Virtual driver for all thinwire (2 currently) protocol.<br>
*/
public final class ThinwireVirtualDriver extends ThinwireVirtualDriverBase {
    private static final String TAG = "Thinwire";
    /**
     * Built at field initialization from the base's graphics context; setTwTwoDriver can replace
     * it, and every forwarding method uses whichever instance is current.
     */
    private TwTwoDriver twTwoDriver = new TwTwoDriver(getGraphicsContext());
    private boolean m_bTwH264ModeEnabled;
    /**
     * Evaluated only when driverShutdown runs, so a flag change made during the session still
     * counts; being public, callers can substitute their own source.
     */
    public BooleanSource isAnalyticsWSEnabled = () -> {
        final FeatureFlags flagsInstance = FeatureFlags.getInstance();
        return flagsInstance.getBoolean("rfandroid_analytics_ws", Boolean.TRUE);
    };
    private SessionStatus m_statsTw;
    private FrameStatsView m_statsOpenGl;

    /**
     * Clamp session resolution given by a Thinwire client to the Thinwire maximum dimensions.
     */
    static public void ClampSessionResolutionToMaximums(Size resolution) {
        // Mutates the passed Size in place, so the caller reads the clamped dimensions from the
        // same object.
        resolution.shrinkTo(32768, 32768);
    }

    private void processNextCmd(byte cmdId) throws IOException, UnsupportedTwVersion {
        // Masking turns the signed byte into 0..255 so that labels 131 and 144 can match; the byte
        // value 131 is -125 unmasked and would never hit its case.
        switch (cmdId & 0xff) {
        case 131: // TW1_CMD_INIT
            LogFacade.logInfo(TAG,
                "TW1_CMD_INIT received: Unsupported Thinwire 1 driver detected. "
                    + "Engine number: " + 99999 + ", "
                    + "Build number: " + 0 + ". "
                    + "Disconnecting session."
                );
            // The exception propagates out through processCommand, so no further commands are read
            // for this session.
            throw new UnsupportedTwVersion();

        case 144: // TW2_CMD_INIT
            LogFacade.logInfo(TAG,
                "TW2_CMD_INIT received: Initializing Thinwire 2 driver with "
                    + "engine number " + 99999 + " "
                    + "and build number " + 0 + "."
                );
            // The init command still goes to the decoder first so it can consume its payload;
            // connection completion is signalled only after that returns without throwing.
            twTwoDriver.processNextCmd(cmdId);
            notifyConnectionComplete();
            break;

        default:
            // Every other id, including unknown ones, is left to the decoder.
            twTwoDriver.processNextCmd(cmdId);
        }
    }

    public void addExternalDataSource(ThinwireDataSource source) {
        twTwoDriver.addExternalDataSource(source);
    }

    @Override
    protected final void driverShutdown() {
        CasEventHandler mCastCasEventHandler = new CasEventHandler();
        String reinitDateStr = ClientUtil.nowMillisString();
        // The end event uses the stack's state and the sharing key stored by initialize, and it is
        // sent before any resource is closed.
        if (isAnalyticsWSEnabled.getAsBoolean()) {
            mCastCasEventHandler.sendSessionEnd(stack.isSessionActive(), stack.getHostName(), stack.getContext(), getSessionSharingkey(), reinitDateStr);
        }

        twTwoDriver.close();
        diversion.close();

        // Both bitmap kinds are told a client is gone, whichever kind this session actually used.
        IndexBitmap.removeClient();
        DirectBitmap.removeClient();

        LogFacade.logInfo(TAG,
            "ThinwireVirtualDriver shutdown: "
                + "Closing TW2 driver, "
                + "releasing diversion stream, "
                + "removing bitmap clients, and "
                + "finalizing session resources."
            );
    }

    @Override
    protected final void driverStart() {
        LogFacade.logInfo(TAG,
            "ThinwireVirtualDriver starting: "
                + "Opening TW2 driver, "
                + "initializing graphics context, and "
                + "preparing for session display."
            );
        // The decoder is opened before super.driverStart runs.
        twTwoDriver.open();
        super.driverStart();
    }

    //  P U B L I C   I N T E R F A C E

    @Override
    public CapabilityList getCapabilityList() {
        CapabilityList capabilityList = new CapabilityList();
        // Only the fixed TW2 disk-cache capability is offered; setCapabilityList later checks for
        // capability 12 in the list it receives.
        capabilityList.addCapability(new TW2DiskCacheFixedCap());
        return capabilityList;
    }

    public int getColorDepth() {
        // Maps color mode to bits per pixel: 1→1, 2→4, 3→8, 4→16, 5→24; any other mode gives 0.
        switch (getColorMode()) {
        case 1:
            return 1;
        case 2:
            return 4;
        case 3:
            return 8;
        case 4:
            return 16;
        case 5:
            return 24;
        }
        return 0;
    }

    @Override
    public byte[] getRecoveryMarker(int sourceWidth, int sourceHeight, int drawingBufferHeight) {
        return twTwoDriver.getRecoveryMarker(sourceWidth, sourceHeight, drawingBufferHeight);
    }

    public FrameStatsView getStatsOpenGl() {
        return m_statsOpenGl;
    }

    public SessionStatus getStatsTw() {
        return m_statsTw;
    }

    public boolean getThinwireInH264Mode() {
        return m_bTwH264ModeEnabled;
    }

    public TwTwoDriver getTwTwoDriver() {
        return twTwoDriver;
    }

    @Override
    protected VDCapabilityList getVDCapabilityList(Size sessionResolution) {
        H264SupportBase.TwH264Config preferredH264Config = twTwoDriver.GetPreferredTwH264Config(sessionResolution);
        // The passed Size is overwritten with the chosen H.264 configuration's dimensions, so the
        // log and the caller see what is really requested from the host.
        sessionResolution.setSize(preferredH264Config.getDimSize());
        LogFacade.logInfo(TAG, "TW VD_C2H: Client is requesting a session resolution of " + sessionResolution.getWidth() + "x" + sessionResolution.getHeight());
        return twTwoDriver.getVDCapabilities(preferredH264Config, false);
    }

    @Override
    public void initialize(Profile p) {
        // check whether keys for cache enabling are present or not
        String userWfClientCacheEnabled = ProfileValues.key("user", "WFClient", "PersistentCacheEnabled");
        // The plain key is tried first; if it is absent, its default is the user WFClient key's
        // value, which itself defaults to false.
        setTw2DiskCacheCapable(
            ProfileValues.getBoolean2(p, "PersistentCacheEnabled",
                ProfileValues.getBoolean2(p, userWfClientCacheEnabled, false)));

        String cacheSizeKey = ProfileValues.key("user", "WFClient", "PersistentCacheSize");
        setCacheSize(ProfileValues.getInt(p, cacheSizeKey, 10, 1048576));

        // Raises any smaller value to the floor, so a configured 500000 becomes 1048576.
        if (getCacheSize() < 1048576) {
            setCacheSize(1048576);
        }

        String cacheMinBitmapKey = ProfileValues.key("user", "WFClient", "PersistentCacheMinBitmap");
        setCacheMinBitmap(ProfileValues.getInt(p, cacheMinBitmapKey, 10, 8201));
        // Floors the minimum cacheable bitmap at 2057; for example, 1000 becomes 2057, while 8201
        // stays.
        setCacheMinBitmap(Math.max(getCacheMinBitmap(), 2057));
        String cachePathKey = ProfileValues.key("user", "WFClient", "PersistentCachePath");
        setCachePath(p.getProperty(cachePathKey));

        int color = ProfileValues.getInt(p, "DesiredColor", 10, 2);
        // Only DesiredColor 8 gives color preference 8; every other value gives 4.
        if (color != 8) {
            setColorPref(4);
        } else {
            setColorPref(8);
        }

        // The decoder receives this driver only after the cache and color settings are in place.
        twTwoDriver.initialize(this, p);
        int refreshRate = ProfileValues.getInt(p, "RefreshRate", 10, 10);
        getGraphicsContext().setRefreshRate(refreshRate);

        // Kept for the session-end event sent in driverShutdown.
        setSessionSharingkey(p.getProperty("SessionSharingKey"));
    }

    @Override
    public boolean isResolutionChangeReady() {
        return twTwoDriver.isResolutionChangeReady();
    }

    @Override
    protected final void processCommand() throws IOException, UnsupportedTwVersion {
        // Mode 3 replays the diversion stream, mode 1 feeds bytes into it, and every other mode
        // reads the wire directly.
        switch (getReadMode()) {
        case 3:
            if (diversion.restoring()) {
                try {
                    processNextCmd(diversion.readByte());
                } catch (EOFException eof) { // diversion drained: back to the wire
                    setReadMode(0);
                    twTwoDriver.switchInputStream(vStream);
                    diversion.close();
                }
            } else {
                // The diversion has nothing to replay, so the same switch back happens and a wire
                // command is handled within this call.
                setReadMode(0);
                twTwoDriver.switchInputStream(vStream);
                diversion.close();
                processNextCmd(vStream.readByte()); // read 1
            }
            break;

        case 1:
            // Once accept returns false the mode becomes 2, which later calls handle through the
            // default wire branch.
            if (!diversion.accept()) {
                setReadMode(2);
            }
            break;

        default:
            processNextCmd(vStream.readByte()); // read 1
            break;
        }
    }

    @Override
    public void setCapabilityList(CapabilityList clientCaps) {
        // A missing list or a missing capability 12 turns the disk cache off regardless of the
        // profile.
        if ((clientCaps == null) || clientCaps.getCapability(12) == null) {
            setTw2DiskCacheCapable(false);
        } else if (getTw2DiskCacheCapable()) {
            try {
                // The cache is tried only if the profile enabled it; the decoder's result becomes
                // the flag, and a SecurityException forces false.
                setTw2DiskCacheCapable(twTwoDriver.setDiskCacheEnabled(getCachePath(), getCacheSize(), getCacheMinBitmap()));
            } catch (SecurityException ignore) {
                setTw2DiskCacheCapable(false);
            }
        }
    }

    public void setContext(Context androidContext) {
        twTwoDriver.setAndroidContext(androidContext);
    }

    @Override
    public void setDisplay(SessionContext display) {
        // The base receives the display first; after that, the decoder draws onto its
        // uiConnection.
        super.setDisplay(display);
        twTwoDriver.setCanvas(display.uiConnection);
    }

    /**
     * Try to set session resolution.
     */
    @Override
    public void setResolution(Size size, boolean immediate) {
        try {
            // An IOException from the request is dropped, so this method returns normally either
            // way.
            twTwoDriver.requestResolutionChange(size, immediate);
        } catch (IOException ignore) {
        }
    }

    @Override
    public void setStack(SessionStack stack) {
        super.setStack(stack);
        // Each stack gets a fresh diversion stream, and the read mode is reset so processCommand
        // starts on the wire.
        diversion = new DiversionStream();
        twTwoDriver.setSessionInfo(this.getSessionInfo());

        setReadMode(0);
        WinstationDriver wd = stack.getWinstationDriver();
        // The stream must be set before the winstation driver: the base's setWinstationDriver
        // registers for mode changes only when a read stream is recorded, and otherwise returns
        // false, which becomes this exception.
        twTwoDriver.setInputStream(vStream);
        if (!twTwoDriver.setWinstationDriver(wd)) {
            throw new IllegalStateException("Problem setting WD on " + twTwoDriver.getClass().getName());
        }
    }

    public void setStats(SessionStatus statsTw, FrameStatsView statsOpenGl) {
        m_statsTw = statsTw;
        m_statsOpenGl = statsOpenGl;
    }

    public void setThinwireInH264Mode(boolean bTwH264ModeEnabled) {
        m_bTwH264ModeEnabled = bTwH264ModeEnabled;
    }

    public void setTwTwoDriver(TwTwoDriver twTwoDriver) {
        this.twTwoDriver = twTwoDriver;
    }

    @Override
    public void switchBackToWire() {
        // processCommand makes the same switch on its own when a replay ends.
        twTwoDriver.switchInputStream(vStream);
    }

    @Override
    public void switchToDiversion() {
        twTwoDriver.switchInputStream(diversion);
    }

    @Override
    public void toggleTwModeRequest()
    {
    }

    public void writeThinwireCaps(PatchableOutputStream out, Size resolution) {
        // The base derives a large cache size from the resolution and passes the color preference
        // chosen in initialize.
        super.writeThinwireCaps(out, resolution, defaultLargeCacheSize(resolution), getColorPref());
    }
}
