package com.pelvaro.client.module.wd;

import app.receiver.ReceiverConfigHolder;

import android.view.PointerIcon;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.hdx.client.BuildInfo;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.OffsetData;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import app.session.input.InputChain;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The WinstationDriver is the core driver
 * (which makes it a parent of Virtual Channel Drivers)
 */
public abstract class WinstationDriver extends LoadableICAModule
        implements WriteStreamUser, PingListener, MouseConstants {

    /**
     * Flag indicating whether to use SmartCard
     */
    protected boolean bUseSmartCard = false;

    /**
     * Max number of virtual channels
     */
    private static final int MAX_VIRTUAL_CHANNELS = 32;

    /**
     * Invalid virtual channel marker
     */
    private static final int INVALID_VIRTUAL_CHANNEL = -1;

    /**
     * Mouse mask for down event (with double)
     */
    protected static final int MOUSE_MASK_PRESS = 0x2A;

    /**
     * Mouse mask for the up event (with double)
     */
    protected static final int MOUSE_MASK_RELEASE = 0x54;

    /**
     * Flags representing the connect state
     * Init Connect body is expected as next part from ICA Session Stream
     */
    protected static final int STATE_EXPECT_INIT_REQUEST = 1;
    /**
     * Init Connect Header is expected as next part from ICA Session Stream
     */
    protected static final int STATE_EXPECT_INIT_CONNECT = 2;
    /**
     * Client connected to server
     */
    protected static final int STATE_CONNECTED = 3;

    protected WDStream wdStream;

    protected WriteStream gWriteStream;

    private SessionSettings sessionInfo;

    private static final int WD_C2H_GRAPHICS = 0x01;
    private static final int WD_C2H_MOUSE = 0x02;
    private static final int WD_C2H_DOUBLE_CLICK = 0x04;
    private static final int WD_C2H_WINDOWS_KEY = 0x08;
    private static final int WD_C2H_AUTO_RECONNECT = 0x10;

    private static final int VIRTUALNAME_LENGTH = 7;

    public final VirtualStream getVirtualStream(int channelNumber) {
        return gVirtualStreams[channelNumber];
    }

    /**
     * Creates and caches the stream on first request for a channel. Later calls return the cached
     * stream, and type and reliable from those calls are ignored. Returns null when no channel
     * number is left.
     */
    public final VirtualStream getVirtualStream(String channelName, int type, boolean reliable) {
        VirtualStream channel = null;
        int channelNumber = getChannelFromName(channelName);
        if (channelNumber != INVALID_VIRTUAL_CHANNEL) {
            channel = gVirtualStreams[channelNumber];
            if (channel == null) {
                // Only the "CTXTW  " channel, with its two trailing spaces, is created as
                // compressed. The name must match exactly.
                boolean compressed = channelName.equals("CTXTW  ");
                channel = new VirtualStream(channelNumber, this, type, reliable, compressed);
                gVirtualStreams[channelNumber] = channel;
            }
        }
        return channel;
    }

    protected SessionContext display;
    protected HighThroughputExtractor highThroughputExtractor;
    protected SessionStack stack;

    /**
     * Determine if it is possible to use High Throughput
     * (given a version of protocol)
     *
     * @return boolean flag true  = can use
     * false = cannot use
     */
    public abstract boolean canUseWDHighThroughput();

    public void checkForvalidactivitySendRTStartPacket(byte[] packet, int length, boolean activityFound) throws Exception {
    }

    /**
     * Streams are ended and their slots cleared before the virtual drivers are stopped. Writing
     * ends first, with the same error. The listener Vector is set to null, so
     * addModeChangeListener or broadcastModeChange after close would throw NullPointerException.
     */
    public void close(int reason, Throwable error) {
        endWriting(error);
        if (gModeChangeListeners != null) {
            gModeChangeListeners.removeAllElements();
            gModeChangeListeners = null;
        }
        if (gVirtualStreams != null) {
            for (int i = 0; i < gVirtualStreams.length; i++) {
                VirtualStream stream = gVirtualStreams[i];
                if (stream != null) {
                    stream.endConsuming(0, null);
                }
                gVirtualStreams[i] = null;
            }
        }
        stack.stopVirtualDrivers();
        stack.onClose();
        // The error is passed to the stack only when one is given. A null error means a normal
        // close.
        if (error != null) {
            stack.handleError(error, true);
        }
    }

    public synchronized void endWriting(Throwable error) {
        gWriteStream.endWriting(error);
    }

    protected abstract int getClientSerialNumber();

    /**
     * @return the connectState
     */
    protected abstract int getConnectState();

    protected abstract int getICABufferLength();

    public SessionStack getICAStack() {
        return stack;
    }

    public abstract int getKeyboardLayout();

    /**
     * Gets the maximum allowed size of packet for high throughput data
     */
    public abstract int getMaxPacketSize();

    /**
     * Gets the maximum read ahead bandwidth allowed for the high throughput connection
     */
    public abstract int getMaxReadAheadK();

    protected abstract int getOutBufCountClient();

    protected abstract int getOutBufCountHost();

    protected abstract int getOutBufDelayClient();

    protected abstract int getOutBufDelayHost();

    /**
     * Gets the SSL Overhead amount
     */
    public abstract int getSSLOverhead();

    protected abstract int getSerialNumber();

    public abstract String getServerEncoding();

    protected SessionSettings getSessionInfo() {
        return sessionInfo;
    }

    protected abstract byte[] getTextModes();

    protected abstract int[] getWellKnownVirtualChannels();

    protected abstract String[] getWellKnownVirtualNames();

    public String getmKeyboardLayout() {
        return keyboardLayout;
    }

    /**
     * Called when a high latency threshold is reached.
     */
    public abstract void highLatencyThreshhold();

    @Override
    public void initialize(Profile profile) {
    }

    /**
     * Initializes the keyboard state; does nothing by default.
     */
    public void initializeKeyboardState() {
    }

    /**
     * @return the Graphics enabled flag
     */
    protected abstract boolean isGraphicsEnabled();

    public boolean isInteractive() {
        return interactiveMode;
    }

    /**
     * @return the Mouse enabled flag
     */
    protected abstract boolean isMouseEnabled();

    public boolean isNumLockCorrection() {
        return numLockCorrection;
    }

    /**
     * Called when latency decreases below a threshold.
     */
    public abstract void lowLatencyThreshhold();

    public final void open() {
    }

    /* (non-Javadoc)
    * @see com.pelvaro.client.module.wd.PingListener#pingReceived()
    */
    public abstract void pingReceived();

    /**
     * Parse the next ICA packet from the ICA stream
     *
     * @param cmd WDP packet type
     * @param len the packet length
     */
    protected abstract boolean processNextCmd(byte cmd, int len) throws IOException;

    public abstract void queueVirtualAck(int channelNumber, int bytesToAck);

    public abstract void queueVirtualWrite(int chnum, byte[] data, int offset, int len);

    public abstract void queueVirtualWriteUnreliable(int chnum, byte[] data, int offset, int len);

    /**
     * Register AutoReconnector for auto-reconnect attempts
     */
    public void registerAutoReconnector(AutoReconnector autoReconnector) {
        this.autoReconnector = autoReconnector;
    }

    public abstract void registerHIDDispatcher(InputChain inputModule);

    public abstract void registerZLVirtualDriver(AbstractZLDriver virtualDriver);

    public void reportVDError(VirtualDriverException vdError) {
        // A VD error counts as fatal only if it also implements Marker. Only a fatal error ends
        // writing. Every non-null error is reported and printed.
        boolean markedAsFatal = (vdError != null) && (vdError instanceof Marker);
        if (vdError != null) {
            stack.reportError(vdError.getErrorKey(), vdError);
            System.err.println((markedAsFatal ? "Fatal" : "Ignorable") + " error in " +
                    vdError.getSourceModuleName() + ":");
            vdError.getException().printStackTrace(System.err);
        }
        if (markedAsFatal) {
            endWriting(vdError);
        }
    }

    /**
     * When dontResetInteractiveMode is set, the interactive flag stays as it is.
     */
    public void resetInteractive() {
        if (!dontResetInteractiveMode) {
            interactiveMode = false;
        }
    }

    public abstract void sendPingRequest(PingListener pingListener);

    public void setActivityFound(boolean isActivityFound) {
    }

    /**
     * Sets session info
     *
     * @param ctxSessionInfo
     */
    public void setCtxSessionInfo(SessionSettings ctxSessionInfo) {
        sessionInfo = ctxSessionInfo;
    }

    /**
     * Sets custom session context
     *
     * @param d display implementation
     */
    public void setDisplay(SessionContext d) {
        display = d;
    }

    public abstract void setDisplayCursor(PointerIcon newCursor);

    public abstract void setExpander(Expander expander);

    /**
     * Set the High Throughput Extractor.
     *
     * @param highThroughputExtractor
     */
    public abstract void setHighThroughputExtractor(HighThroughputExtractor highThroughputExtractor);

    public void setICAStack(SessionStack ctxStack) {
        stack = ctxStack;
    }

    protected void setKeyboardLayout(String keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
    }

    protected void setNumLockCorrection(boolean numLockCorrection) {
        this.numLockCorrection = numLockCorrection;
    }

    public abstract void setPauseDisplay(boolean pauseDisplay);

    /**
     * @param readStream
     */
    public void setReadStream(WDStream readStream) {
        wdStream = readStream;
    }

    public abstract void setTransportDriver(TransportDriver td);

    public void setUseSmartCardField(boolean bUseSmartCard) {
        this.bUseSmartCard = bUseSmartCard;
    }

    @Override
    public void setWriteStream(WriteStream stream) {
        gWriteStream = stream;
    }

    public abstract void startPingTimer();

    public abstract void submitExtendedMouseData(int eventFlag, int x, int y, short extendedFlags);

    public abstract void submitMouseData(int eventFlag, int x, int y);

    public abstract void virtualFlush(int chnum) throws IOException;

    /**
     * Writes the cache data to the stream
     *
     * @param cache the cache data
     * @throws IOException
     */
    public abstract void writeCachePacket(byte[] cache) throws IOException;

    /**
     * Writes the cache data to the stream
     *
     * @param cache the cache data
     * @param len   length of data to be read from the cache
     * @throws IOException
     */
    public abstract void writeCachePacket(byte[] cache, int len) throws IOException;

    public abstract void writeCharacterKey(char character, boolean isDepress);

    /**
     * SneakyThrows lets IOException from the writes leave this method without being declared.
     */
    @SneakyThrows
    public void writeInitResponseBody(PatchableOutputStream out) {
        LittleEndianUtils.writeInt32(out, getSerialNumber());

        // The timestamp uses the device's default time zone and locale. The fields go out as day,
        // month, a 16-bit little-endian year, then hour, minute, second and hundredths.
        Calendar now = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        byte dayOfMonth = (byte) now.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, so one is added to send January as 1.
        byte month = (byte) (now.get(Calendar.MONTH) + 1);
        int year = now.get(Calendar.YEAR);
        // HOUR runs 0 to 11 within AM or PM, so 12 is added for PM to give a 0 to 23 hour. For
        // example, 3 PM gives 12 + 3 = 15.
        int pmAdd = ((now.get(Calendar.AM_PM) == Calendar.PM) ? 12 : 0);
        byte hour = (byte) (pmAdd + now.get(Calendar.HOUR));
        byte minute = (byte) now.get(Calendar.MINUTE);
        byte second = (byte) now.get(Calendar.SECOND);
        // Milliseconds are sent in hundredths of a second. For example, 987 ms becomes 98.
        byte hsecond = (byte) (now.get(Calendar.MILLISECOND) / 10);

        out.write(dayOfMonth);
        out.write(month);
        LittleEndianUtils.writeInt16(out, year);
        out.write(hour);
        out.write(minute);
        out.write(second);
        out.write(hsecond);

        int clientCaps = 0;
        if (isGraphicsEnabled()) {
            clientCaps |= WD_C2H_GRAPHICS;
        }
        if (isMouseEnabled()) {
            clientCaps |= WD_C2H_MOUSE;
        }
        // The auto-reconnect bit is only set while a registered reconnector reports it is
        // reconnecting. Without a reconnector the bit stays clear.
        if (autoReconnector != null && autoReconnector.getReconnecting()) {
            clientCaps |= WD_C2H_AUTO_RECONNECT;
        }

        // Double click and the Windows key are always advertised, whatever the graphics and mouse
        // settings.
        clientCaps |= WD_C2H_DOUBLE_CLICK | WD_C2H_WINDOWS_KEY;
        LittleEndianUtils.writeInt32(out, clientCaps);

        byte[] textModes = getTextModes();
        // The count is the number of 12-byte text mode records, so getTextModes() must return a
        // multiple of 12 bytes. For example, 36 bytes is sent as 3, and any remainder is still
        // written but not counted.
        LittleEndianUtils.writeInt16(out, textModes.length / 12);

        out.writeBytes(textModes);

        LittleEndianUtils.writeInt16(out, getICABufferLength());
        LittleEndianUtils.writeInt16(out, getOutBufCountHost());
        LittleEndianUtils.writeInt16(out, getOutBufCountClient());
        LittleEndianUtils.writeInt16(out, getOutBufDelayHost());
        LittleEndianUtils.writeInt16(out, getOutBufDelayClient());
        LittleEndianUtils.writeInt16(out, BuildInfo.getBuildNumber());

        LittleEndianUtils.writeInt32(out, getClientSerialNumber());

        // The entries are taken from the names assigned so far, so channels must be resolved
        // through getVirtualStream(String, ...) before this response is written, or they will not
        // be listed.
        OffsetData[] virtualChannels = getVirtualChannelEntries();

        LittleEndianUtils.writeInt16(out, virtualChannels.length);
        // Each entry is 10 bytes: a 7-byte name, a zero byte, and a 16-bit little-endian channel
        // number. Entries are built in a separate buffer and written to out in one call after the
        // count.
        ByteArrayOutputStream virtualEntriesStream = new ByteArrayOutputStream();
        for (int loop = 0; loop < virtualChannels.length; loop++) {
            String channelName = (String) virtualChannels[loop].getData();
            int channelNumber = virtualChannels[loop].getOffset();
            writeString(virtualEntriesStream, channelName, VIRTUALNAME_LENGTH);
            virtualEntriesStream.write(0);
            LittleEndianUtils.writeInt16(virtualEntriesStream, channelNumber);
        }
        out.writeBytes(virtualEntriesStream.toByteArray());
    }

    public void writePacketKeyboardScanCode(int keyCode, boolean keyUp) {
    }

    public abstract void writePacketPingNOP();

    public abstract void writePacketPingRequest(int hi, int lo);

    public abstract void writePacketPingResponse();

    public abstract void writePacketRedraw(int x, int y, int width, int height) throws IOException;

    public void writePacketSetLed(byte modes) {
    }

    public abstract void writeSpecialKey(short keyCode, boolean keyUp);

    public abstract void writeSpecialKeyUpDown(short keyCode);

    /**
     * Reduce display configuration flag
     */
    protected boolean m_bReducerEnabled;

    /**
     * True -> the user has recently hit the keyboard or the mouse.
     * False -> The user has not recently hit the keyboard or the mouse.
     */
    protected boolean interactiveMode = false;


    protected boolean dontResetInteractiveMode = false;

    /**
     * Automatic reconnector
     */
    protected AutoReconnector autoReconnector = null;

    private String keyboardLayout;

    private Vector<ModeChangeListener> gModeChangeListeners;


    private BitSet gUsedChannels;
    private BitSet gResdChannels;
    private String[] gVirtualNames;

    private VirtualStream[] gVirtualStreams;

    private volatile boolean numLockCorrection;

    protected WinstationDriver(ModuleParameters mparams) {
        super(mparams);
        m_bReducerEnabled = ReceiverConfigHolder.getSettings().getReducerEnabledValue();
        keyboardLayout = "(Server Default)";
        gModeChangeListeners = new Vector<ModeChangeListener>();
        // All per-channel tables are sized to 32, so every well-known channel number must be in
        // the range 0 to 31.
        gUsedChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
        gResdChannels = new BitSet(MAX_VIRTUAL_CHANNELS);
        gVirtualNames = new String[MAX_VIRTUAL_CHANNELS];
        // These are abstract methods called from the constructor, so subclass fields are not yet
        // set when they run. The results must not depend on subclass instance state.
        int[] wellKnownChannels = getWellKnownVirtualChannels();
        for (int i = 0; i < wellKnownChannels.length; i++) {
            gResdChannels.set(wellKnownChannels[i]);
        }
        gVirtualStreams = new VirtualStream[MAX_VIRTUAL_CHANNELS];
    }

    /**
     * Resolves a channel name in three steps. First it reuses a number already bound to the name.
     * Next it binds a well-known name to its fixed number. Last it takes the lowest number that is
     * neither used nor reserved. Returns INVALID_VIRTUAL_CHANNEL once all 32 are taken.
     */
    private int getChannelFromName(String name) {
        for (int i = 0; i < MAX_VIRTUAL_CHANNELS; i++) {
            String channelName = gVirtualNames[i];
            if (channelName != null && channelName.equals(name)) {
                return i;
            }
        }
        // The two well-known arrays are read by the same index, so names[i] must pair with
        // channels[i] and the names array must be no longer than the channels array.
        String[] wellKnownNames = getWellKnownVirtualNames();
        int[] wellKnownChannels = getWellKnownVirtualChannels();
        for (int i = 0; i < wellKnownNames.length; i++) {
            if (name.equals(wellKnownNames[i])) {
                int channel = wellKnownChannels[i];
                // A well-known name gets its reserved number even though that number is marked in
                // gResdChannels. The reservation only keeps the third step from handing it to
                // another name.
                gUsedChannels.set(channel);
                gVirtualNames[channel] = name;
                return channel;
            }
        }
        for (int i = 0; i < MAX_VIRTUAL_CHANNELS; i++) {
            // Skipping reserved numbers keeps free allocation from taking a slot that a well-known
            // name may claim later.
            if (!gUsedChannels.get(i) && !gResdChannels.get(i)) {
                gUsedChannels.set(i);
                gVirtualNames[i] = name;
                return i;
            }
        }
        return INVALID_VIRTUAL_CHANNEL;
    }

    /**
     * Writes string to stream with right padding with no null terminator
     * if string length is less than maxlen then content of string is appended with (maxlen - str.length()) bytes of 0x00
     * if string length is more than maxlen then only maxlen bytes of string are written to the stream
     * null pointer is allowed
     *
     * @param out    - ByteArrayOutputStream
     * @param str    - string
     * @param maxlen - max length of string or padding to specific length
     */
    protected static final void writeString(ByteArrayOutputStream out, String str, int maxlen) {
        // Always writes exactly maxlen bytes. Shorter strings stay zero-padded from the fresh
        // array, longer ones are cut. For example "CTXTW  " with maxlen 7 fills all seven bytes,
        // while "ABC" gives A, B, C and four zero bytes. The length check counts chars, not
        // encoded bytes, so the copy relies on each char encoding to one byte.
        byte[] bytes = new byte[maxlen];
        if (str != null) {
            int outlen = (str.length() > maxlen) ? maxlen : str.length();
            System.arraycopy(str.getBytes(), 0, bytes, 0, outlen);
        }
        out.write(bytes, 0, maxlen);
    }

    WDStream getWdStream() {
        return wdStream;
    }

    public final void addModeChangeListener(ModeChangeListener mcl) {
        gModeChangeListeners.addElement(mcl);
    }

    /**
     * @return the channel map
     */
    final OffsetData[] getVirtualChannelEntries() {
        Vector<OffsetData> tempStorage = new Vector<OffsetData>();
        for (int i = 0; i < gVirtualNames.length; i++) {
            String name = gVirtualNames[i];
            if (name != null) {
                tempStorage.addElement(new OffsetData(i, name));
            }
        }
        OffsetData[] arr = new OffsetData[tempStorage.size()];
        int j = 0;
        for (Iterator<OffsetData> iterator = tempStorage.iterator(); iterator.hasNext(); ) {
            OffsetData element = iterator.next();
            arr[j++] = element;
        }
        return arr;
    }

    protected final void broadcastModeChange(int newmode) {
        for (ModeChangeListener listener : gModeChangeListeners) {
            listener.modeChange(newmode);
        }
    }

    /**
     * Errors reported here are passed to the stack as non-fatal, using false, unlike those from
     * close.
     */
    synchronized void reportError(Throwable t) {
        stack.handleError(t, false);
    }
}
