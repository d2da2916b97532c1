/*
 * Runs the remote session inside a native library while presenting the Java WinstationDriver
 * interface to the rest of the client. start() fetches the activity and copies bundled assets into
 * an "iroot" directory on first run. It then reads the connection file from the activity's intent
 * and describes each Java virtual driver to the native side through newVC. Finally it starts the
 * native stack on its own thread and wires a WDInputDriverFilter into the input chain. Keyboard
 * output goes to native code through writePacketKeyboardUnicode, pointer output through
 * submitMouseData and channel data through queueVirtualWrite. The enableHighThroughput flag is
 * shared state that picks buffer sizes and flow-control windows, both in the capability getters
 * and in the virtual-driver descriptions.
 */
package com.pelvaro.client.module.wd.ica30;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.PointerIcon;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.FlowAckUser;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.FlowDelayUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.DeviceId;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;
import com.pelvaro.util.NativeReducerLoader;

import app.session.input.InputChain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Winstation driver that hands the ICA protocol to the native stack.
 * Most Java entry points only log that they were called.
 */
public final class NativeCodeWD extends WinstationDriver {

    /**
     * Log tag used by every message this class writes through LogFacade.
     */
    final private static String NST = "NativeStack";

    /**
     * Set at the start of start(); do_init and get_ICA_file read assets, the intent and the
     * content resolver through it, so neither may run before start() assigns it.
     */
    private Activity act;

    private boolean usingSG;

    /**
     * Read only by writeCharacterKey; while false, every character is sent as a separate down and
     * up event.
     */
    private volatile boolean unicodeKeysEnabled = false;
    /**
     * Starts true and selects the larger settings: ICA buffer length 5000 instead of 2048, 44
     * output buffers instead of 6 on each side, and the "2" window sizes in
     * writeVirtualDriverBody. Volatile, so a change made on one thread is seen by the others.
     */
    private volatile boolean enableHighThroughput = true;

    private String serverEncoding = null;

    static {
        // Runs once when the class is initialized, so the native library behind every native
        // method here is loaded before any instance can call one.
        System.loadLibrary("stack");
        NativeReducerLoader.Companion.getInstance();
    }

    /**
     * The following constants represent various settings of the WDICA connection between the client and the server.
     */
    private static final int WD_CLIENTSERIALNUMBER = 0x00000000;
    private static final boolean WD_GRAPHICSENABLED = true;
    private static final boolean WD_MOUSEENABLED = true;
    private static final int WD_ICABUFFERLENGTH = 2048;
    private static final int WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT = 5000;
    private static final int WD_OUTBUFCOUNTHOST = 6;
    private static final int WD_OUTBUFCOUNTCLIENT = 6;
    private static final int WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT = 44;
    private static final int WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT = 44;

    private static final int WD_OUTBUFDELAYHOST = -1;
    private static final int WD_OUTBUFDELAYCLIENT = -1;
    private static final ModuleParameters ICA_MODULE_PARAMETERS = new ModuleParameters("ICA 3.0", 2, 1, 9,
            "WinstationDriver.native", "WDICA", null, 0, 1);

    /**
     * Parallel to gWellKnownVChannels: the name at index i belongs to the channel number at the
     * same index, so both arrays must keep the same order and length. Every name is seven
     * characters, padded with spaces.
     */
    final private static String gWellKnownVNames[] = { "CTXSCRN", "CTXLPT1",
            "CTXLPT2", "CTXINT ", "CTXCPM ", "CTXCOM1", "CTXCOM2", "CTXINT ",
            "CTXCCM ", "CTXTW  ", "CTXCDM ", "CTXSHDW", "CTXOEM ", "CTXOEM2",
            "CTXCLIP", "CTXMM  " }; // 16 entries

    /**
     * Channel numbers handed out by getWellKnownVirtualChannels; numbers such as 12, 13 and 15
     * have no entry.
     */
    final private static int gWellKnownVChannels[] = { 0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 14, 16, 17, 18 }; // 16 entries

    private static final byte COOKIE_COMMAND_DATA = 1;
    private static final byte COOKIE_COMMAND_REQUEST = 2;

    /**
     * Each row is one target directory followed by the assets copied into it; the first entry is a
     * path under the root directory, or null for the root itself. do_init opens every asset by its
     * bare name, so each name must match an asset at the top level of the asset tree.
     */
    private final String file_assets [][] = {
            { "config", "module.ini", "regions.ini", "canonicalization.ini", "All_Regions.ini", },
            { "nls/en.UTF-8", "eula.txt" },
            { null, "PDCRYPT1.DLL", "libctxssl.so", "debug.ini" },
            { "home/.ICAClient", "wfclient.ini", "appsrv.ini", ".eula_accepted", "All_Regions.ini"},
        };

    /* Native methods */
    private static native void startThread(String dir, byte[] ica, int icacount);
    /**
     * Registers one Java virtual channel with the native stack: its channel number, stream name,
     * the VirtualStream to deliver to, and the init-response bytes built by reportVCs together
     * with their length.
     */
    private static native void newVC(int channel, String name, VirtualStream vs, byte[] initresponse, int initrescount);
    @Override
    public native void queueVirtualWrite(int vcId, byte[] data, int data_offset, int data_length);

    public NativeCodeWD() {
        super(ICA_MODULE_PARAMETERS);
        entry();
    }

    @Override
    public void pingReceived() {
        entry();
    }

    @Override
    public void writeCachePacket(byte[] data) {
        entry();
        // Passes the whole array length, so both call forms end up in the two-argument overload.
        writeCachePacket(data, data.length);
    }

    @Override
    public void pingReceived(WinstationDriver driver) {
        entry();
    }

    @Override
    public void writeCachePacket(byte[] data, int length) {
        entry();
    }

    static void startNativeWD(String dir, byte[] data, int count) {
        startThread(dir, data, count);
    }

    /**
     * Pairs a buffer with its count of valid bytes, because the URI path reads into an 8192-byte
     * buffer that is usually only partly filled.
     */
    private static class ICA_file_return {
        final byte[] data;
        final int length;
        ICA_file_return(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    /**
     * When first installed, we need to populate the data area with default configs and strings
     */
    private void do_init(String tmpDir) {

        final String version_file = "home";

        // The "home" directory is created by the last row of file_assets, so once a first run
        // reaches that row, later runs skip the copy entirely, even if some assets failed to copy.
        if (new File(tmpDir, version_file).exists())
            return;

        AssetManager ass = act.getResources().getAssets();
        // One 8192-byte buffer is reused for every file copy.
        byte[] buf = new byte[8192];
        int k;

        for (int j = 0; j < file_assets.length; j++) {
            File dir;
            // A null directory puts the files directly into tmpDir; mkdirs creates any missing
            // parents and does nothing if the directory already exists.
            if (file_assets[j][0] == null)
                dir = new File(tmpDir);
            else {
                dir = new File(tmpDir, file_assets[j][0]);
                dir.mkdirs();
            }
            for (int i = 1; i < file_assets[j].length; i++) {
                File f = new File(dir, file_assets[j][i]);
                FileOutputStream fd;
                try {
                    fd = new FileOutputStream(f);
                } catch (Throwable t) {
                    LogFacade.logError(NST, "Exception creating " + file_assets[j][i] + ": " + t.getMessage());
                    continue;
                }
                InputStream in;
                try {
                    in = ass.open(file_assets[j][i]);
                } catch (IOException e) {
                    // A missing asset still leaves an empty file behind, because the output file
                    // was created before the open failed.
                    LogFacade.logError(NST, "No asset " + file_assets[j][i] + ": " + e.getMessage());
                    try {
                        fd.close();
                    } catch (IOException e1) {
                        LogFacade.logError(NST, "Error closing empty" + file_assets[j][i] + ": " + e1.getMessage());
                    }
                    continue;
                }
                try {
                    // Copies until read returns 0 or -1; an empty asset yields an empty file.
                    do {
                        k = in.read(buf);
                        if (k > 0)
                            fd.write(buf, 0, k);
                    } while (k > 0);
                    in.close();
                    fd.close();
                } catch (Throwable t) {
                    LogFacade.logError(NST, "Exception copying " + file_assets[j][i] + ": " + t.getMessage());
                    continue;
                }
            }
        }
    }

    /**
     * Log function entry points.
     */
    private void entry() {
        // The method name is taken at a fixed stack depth of 3, so this relies on entry() being
        // called directly from the method being logged; calling it through another helper would
        // shift which name is logged.
        LogFacade.logWarningSimple(NST, "Entered " +
                Thread.currentThread().getStackTrace()[3].getMethodName());
    }

    /**
     * The ICA file comes either as a content URI in the activity's intent or as a string extra.
     */
    private static final String manifestKey = "IntentKeyIcaFile";
    /**
     * Returns null in several cases: the intent has neither a data URI nor the string extra, the
     * read throws or returns nothing, or the read fills all 8192 bytes. The URI path keeps only
     * what a single read call returns.
     */
    private ICA_file_return get_ICA_file() {
        ContentResolver map;
        byte[] abyte;

        Intent i = act.getIntent();
        Uri uri = (Uri)i.getData();
        if (uri != null) {
            map = act.getContentResolver();
            try {
                abyte = new byte[8192];
                InputStream is = map.openInputStream(uri);
                int count = is.read(abyte);
                is.close();
                // Example: a 3000-byte file read in one call gives count 3000 and is returned. A
                // read of exactly 8192 bytes returns null, because more data may remain unread.
                if (count <= 0 || count == abyte.length){
                    return null;
                }
                log("ICA file 1: " + count + " bytes");
                return new ICA_file_return(abyte, count);
            } catch (Throwable t) {
                LogFacade.logError(NST, "Exception fetching ICA file " + uri.toString() + ": " + t.getMessage());
                return null;
            }
        } else {
            String str = i.getStringExtra(manifestKey);
            if (str == null){
                return null;
            }
            log("ICA file 2: " + str.length() + " chars");
            // String.getBytes() encodes with the platform default charset, so the returned length
            // counts bytes, not the characters logged above.
            abyte = str.getBytes();
        }
        return new ICA_file_return(abyte, abyte.length);
    }

    private void log(String str) {
        LogFacade.logWarningSimple(NST, str);
    }

    /**
     * Tells the native stack about the channels of the Java virtual drivers.
     */
    private void reportVCs() {
        // Only modules that are VirtualDrivers are reported; the others in the stack are passed
        // over.
        ICAModule[] vcs = stack.getAllModules();
        PatchableOutputStream os = new PatchableOutputStream();
        for (ICAModule vc : vcs) {
            if (vc instanceof VirtualDriver) {
                VirtualDriver vd = (VirtualDriver) vc;
                // reset() reuses one stream for every driver, so each byte array holds exactly one
                // header and one body.
                os.reset();
                writeModuleHeader(os, vc);
                writeVirtualDriverBody(os, vd);
                byte[] b = os.toByteArray();
                /* Patch size into initrequest */
                int sz = b.length;
                // Stores the total length little-endian in the two placeholder bytes written by
                // writeModuleHeader. Example: 300 bytes gives b[0]=0x2C and b[1]=0x01. Only the
                // low 16 bits of the length fit.
                b[0] = (byte)sz;
                b[1] = (byte)(sz>>8);
                VirtualStream vs = vd.getStream();
                String vcname = vd.getStreamName();
                int channel = vs.getChannel();
                log("VC " + vc.getModuleName()+ " Stream " + vcname + " Channel " + channel);
                newVC(channel, vcname, vs, b, sz);
            }
        }
    }

    public void processWDCapabilities() {
    }

    /**
     * Writes a fixed layout, all little-endian: a two-byte length placeholder (patched by
     * reportVCs) and a zero byte. Then come the module class, the low and high version bytes, the
     * module name in a 12-wide field and the host module name in an 8-wide field, each followed by
     * a zero byte. The packed date, the packed time and the 32-bit module size close it.
     */
    private final void writeModuleHeader(ByteArrayOutputStream os, ICAModule module) {
        LittleEndianUtils.writeInt16(os, 0);
        os.write(0);
        os.write(module.getModuleClass());
        os.write(module.getVersionL());
        os.write(module.getVersionH());
        writeString(os, module.getModuleName(), 12);
        os.write(0);
        writeString(os, module.getHostModuleName(), 8);
        os.write(0);
        Date date = module.getModuleDate();
        GregorianCalendar gregoriancalendar = new GregorianCalendar(
                TimeZone.getDefault(), Locale.getDefault());
        gregoriancalendar.setTime(date);
        // Packs the date into 16 bits using java.util.Calendar fields: day of month in bits 0-4,
        // the zero-based Calendar month in bits 5-8, and years since 1980 in bits 9-15. Example:
        // day 15, month field 2, year 2010 gives 15 | 64 | 15360 = 15439.
        int i = (gregoriancalendar.get(5) & 31)
                | ((gregoriancalendar.get(2) << 5) & 480)
                | (((gregoriancalendar.get(1) - 1980) << 9) & 65024);
        // Packs the time the same way: seconds halved in bits 0-4, minutes in bits 5-10, hour of
        // day in bits 11-15. Example: 10:30:46 gives 23 | 960 | 20480 = 21463.
        int j = ((gregoriancalendar.get(13) / 2) & 31)
                | ((gregoriancalendar.get(12) << 5) & 2016)
                | ((gregoriancalendar.get(11) << 11) & 63488);
        LittleEndianUtils.writeInt16(os, i);
        LittleEndianUtils.writeInt16(os, j);
        LittleEndianUtils.writeInt32(os, module.getModuleSize());
    }

    /**
     * Writes the channel mask as 32 bits and the bandwidth quota as one byte. Seven bytes of
     * flow-control data follow, whose first byte names the scheme: 1 for FlowAckUser, 2 for
     * FlowDelayUser, 3 for FlowCdmUser, 0 otherwise. The driver's own init-response data comes
     * last. The instanceof checks run in that order, so a driver that implements several flow
     * interfaces is described by the first match.
     */
    private final void writeVirtualDriverBody(PatchableOutputStream os, VirtualDriver vd) {
        try {
            entry();
            LittleEndianUtils.writeInt32(os, vd.getChannelMask());
            os.write(vd.getBandwidthQuota());
            // Every branch writes exactly seven bytes (a type byte, two zero bytes and four bytes
            // of parameters), so the layout after the quota has the same size whatever the flow
            // type.
            if (vd instanceof FlowAckUser) {
                FlowAckUser flowackuser = (FlowAckUser) vd;
                os.write(1);
                os.write(0);
                os.write(0);

                // Under high throughput the "2" variants of the window sizes are sent instead of
                // the plain ones.
                if (enableHighThroughput) {
                    LittleEndianUtils.writeInt16(os, flowackuser.getMaxWindowSize2());
                    LittleEndianUtils.writeInt16(os, flowackuser.getWindowSize2());
                } else {
                    LittleEndianUtils.writeInt16(os, flowackuser.getMaxWindowSize());
                    LittleEndianUtils.writeInt16(os, flowackuser.getWindowSize());
                }
            } else if (vd instanceof FlowDelayUser) {
                FlowDelayUser flowdelayuser = (FlowDelayUser) vd;
                os.write(2);
                os.write(0);
                os.write(0);
                LittleEndianUtils.writeInt32(os, flowdelayuser.getDelayTime());
            } else if (vd instanceof FlowCdmUser) {
                FlowCdmUser flowcdmuser = (FlowCdmUser) vd;
                os.write(3);
                os.write(0);
                os.write(0);
                if (enableHighThroughput) {
                    LittleEndianUtils.writeInt16(os, flowcdmuser.getMaxWindowSize2());
                    LittleEndianUtils.writeInt16(os, flowcdmuser.getMaxByteCount2());
                } else {
                    LittleEndianUtils.writeInt16(os, flowcdmuser.getMaxWindowSize());
                    LittleEndianUtils.writeInt16(os, flowcdmuser.getMaxByteCount());
                }
            } else {
                // No flow control: type 0 plus six zero bytes keeps the seven-byte size.
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
            }
            vd.addInitResponseData(os);
        } finally {
        }
    }

    @Override
    public boolean canUseWDHighThroughput() {
        entry();
        return enableHighThroughput;
    }

    @Override
    public final void close(int i, Throwable throwable) {
        entry();
        super.close(i, throwable);
    }

    @Override
    public CapabilityList getCapabilityList() {
        entry();
        return null;
    }

    @Override
    public final int getClientSerialNumber() {
        entry();
        return WD_CLIENTSERIALNUMBER;
    }

    @Override
    protected int getConnectState() {
        return 1;
    }

    @Override
    public final int getICABufferLength() {
        entry();
        // Example: with enableHighThroughput true this returns 5000, otherwise 2048.
        return enableHighThroughput ? WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT : WD_ICABUFFERLENGTH;
    }

    @Override
    public int getKeyboardLayout() {
        return 0;
    }

    @Override
    public final int getMaxPacketSize() {
        entry();
        return 1000;
    }

    @Override
    public int getMaxReadAheadK() {
        entry();
        return 0;
    }

    @Override
    public final int getOutBufCountClient() {
        entry();
        return enableHighThroughput ? WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTCLIENT;
    }

    @Override
    public final int getOutBufCountHost() {
        entry();
        return enableHighThroughput ? WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTHOST;
    }

    @Override
    public final int getOutBufDelayClient() {
        entry();
        return WD_OUTBUFDELAYCLIENT;
    }

    @Override
    public final int getOutBufDelayHost() {
        entry();
        return WD_OUTBUFDELAYHOST;
    }

    @Override
    public int getSSLOverhead() {
        entry();
        return 100000;
    }

    @Override
    public final int getSerialNumber() {
        entry();
        return DeviceId.getInstance().hashCode2();
    }

    @Override
    public final byte[] getTextModes() {
        entry();
        return new byte[0];
    }

    @Override
    public final int[] getWellKnownVirtualChannels() {
        entry();
        // Returns the static array itself, so a caller that writes into it changes it for every
        // instance.
        return gWellKnownVChannels;
    }

    @Override
    public final String[] getWellKnownVirtualNames() {
        entry();
        return gWellKnownVNames;
    }

    @Override
    public void highLatencyThreshhold() {
        entry();
    }

    @Override
    public final void initialize(Profile profile) {
        entry();
        super.initialize(profile);
    }

    @Override
    public final void initializeKeyboardState() {
        entry();
    }

    @Override
    public final boolean isGraphicsEnabled() {
        entry();
        return WD_GRAPHICSENABLED;
    }

    @Override
    public final boolean isMouseEnabled() {
        entry();
        return WD_MOUSEENABLED;
    }

    @Override
    public void lowLatencyThreshhold() {
        entry();
    }

    @Override
    public final boolean processNextCmd(byte byte0, int i) throws IOException {
        entry();
        return true;
    }

    @Override
    public void queueVirtualAck(int i, int j) {
        entry();
    }

    @Override
    public void queueVirtualWriteUnreliable(int i, byte[] abyte0, int j, int k) {
    }

    @Override
    public void registerHIDDispatcher(InputChain inputdispatcher) {
        entry();
        // Wraps this driver in a new filter, so events passed to that dispatcher reach this
        // driver's write and submit methods.
        inputdispatcher.addInputDriverFilter2(new WDInputDriverFilter(this));
    }

    @Override
    public void registerZLVirtualDriver(AbstractZLDriver abstractzldriver) {
        entry();
    }

    @Override
    public String getServerEncoding() {
        return null;
    }

    @Override
    public void sendPingRequest(PingListener pinglistener) {
        entry();
    }

    @Override
    public void setCapabilityList(CapabilityList capabilitylist) {
        entry();
    }

    @Override
    public void setDisplay(SessionContext sessioncontext) {
        entry();
        super.setDisplay(sessioncontext);
    }

    @Override
    public void setDisplayCursor(PointerIcon cursor) {
        entry();
    }

    @Override
    public void setExpander(Expander expander) {
        entry();
    }

    @Override
    public void setHighThroughputExtractor(HighThroughputExtractor highthroughputextractor) {
        entry();
    }

    @Override
    public void setPauseDisplay(boolean flag) {
        entry();
    }

    @Override
    public void setTransportDriver(TransportDriver transportdriver) {
        entry();
    }

    @Override
    public void setWriteStream(WriteStream writestream) {
        entry();
        super.setWriteStream(writestream);
    }

    public void setZLMode(boolean flag) {
        entry();
    }

    public void start() {
        ICA_file_return s;
        InputChain ic;

        // Must come first: do_init and get_ICA_file both read through act.
        act = ActivityHolder.getInstance().getActivity();
        String dataDir = act.getApplicationInfo().dataDir;
        log("Data directory: " + dataDir);
        // Appends a slash only when one is missing, so rootDir always ends in "/iroot/" whether or
        // not dataDir already had a trailing slash.
        if (dataDir.charAt(dataDir.length()-1) != '/')
            dataDir += "/";
        final String rootDir = dataDir + "iroot/";
        do_init(rootDir);
        s = get_ICA_file();
        // reportVCs runs before the native thread is started, so each Java virtual channel has
        // been handed to newVC by then.
        reportVCs();

        // The native stack runs on its own thread named "Native WD"; start() returns without
        // waiting for it.
        new Thread("Native WD") {
            @Override
            public void run() {
                startNativeWD(rootDir, s.data, s.length);
            }
        }.start();


        // Start the input-handling thread
        ic = stack.getHidDispatcher();
        // The filter is added before ic.start(), so it is already registered when the dispatcher
        // starts.
        ic.addInputDriverFilter2(new WDInputDriverFilter(this));
        ic.start();
        return;
    }

    @Override
    public void startPingTimer() {
        entry();
    }

    @Override
    public void submitExtendedMouseData(int i, int j, int k, short word0) {
    }

    /**
     * Native sink for pointer input; the filter passes 1 for motion and the button codes from its
     * click table.
     */
    @Override
    public final native void submitMouseData(int x, int y, int actionCode);

    @Override
    public final void virtualFlush(int vcId) {
        entry();
    }

    /**
     * Native sink for all keyboard output of this class; the flags combine the KEY_UP_FLAG,
     * SPECIAL_KEY_FLAG and INJECTION_FLAG bits.
     */
    private native void writePacketKeyboardUnicode(short character, int stateFlags);

    @Override
    public void writeCharacterKey(char character, boolean keyDown) {
        entry();
        // With unicode keys enabled, printable ASCII on key down is injected as a single event;
        // everything else is sent as key down followed by key up.
        if (unicodeKeysEnabled && keyDown && character <= 0x7F && character >= 0x1F) {
            // Example: 'a' (0x61) pressed with unicode keys on sends one event with flag 4. The
            // same key released, or any character with unicode keys off, sends flag 0 and then
            // flag 1.
            writePacketKeyboardUnicode(
                    (short) character,
                    INJECTION_FLAG);
        } else {
            writePacketKeyboardUnicode(
                    (short) character,
                    KEY_DOWN_FLAG);
            writePacketKeyboardUnicode(
                    (short) character,
                    KEY_UP_FLAG);
        }
    }

    /**
     * Bit flags; KEY_DOWN_FLAG is 0, so "down" is the absence of the up bit and ORing it in
     * changes nothing.
     */
    private static final int KEY_DOWN_FLAG = 0;
    private static final int KEY_UP_FLAG = 1;
    private static final int SPECIAL_KEY_FLAG = 0x2;
    private static final int INJECTION_FLAG = 0x4;

    @Override
    public void writeInitResponseBody(PatchableOutputStream os) {
        entry();
        /* No VD init response needed */
    }

    @Override
    public void writePacketPingNOP() {
        entry();
    }

    @Override
    public void writePacketPingRequest(int i, int j) {
        entry();
    }

    @Override
    public void writePacketPingResponse() {
        entry();
    }

    @Override
    public final void writePacketRedraw(int i, int j, int k, int l) {
        entry();
    }

    public void writePacketTerminateAck() {
        entry();
    }

    @Override
    public void writeSpecialKey(short keyCode, boolean keyDown) {
        entry();
        // Example: a special key press sends flags 2, and its release sends 3.
        writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG
                | (keyDown ? KEY_DOWN_FLAG : KEY_UP_FLAG));
    }

    @Override
    public void writeSpecialKeyUpDown(short keyCode) {
        entry();
        // Sends a complete press and release pair: flags 2 then 3.
        writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG);
        writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG | KEY_UP_FLAG);
    }

}
