package com.pelvaro.client.module.wd.ica30;

import app.analytics.AnalyticsTracker;

import app.geometry.Point2;

import app.resources.ResourceIds;

import launch.LaunchController;

import selvevio.SelveVio;

import selvevio.SelveVioConfig;

import app.cgp.CgpSocket2;

import app.session.input.InputChain;

import android.text.TextUtils;
import android.view.PointerIcon;

import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.RedExOutputBuffer;
import com.pelvaro.client.module.Reducer;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.pd.encrypt.SecureICA20.SecureICA20ProtocolDriver;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.FlowAckUser;
import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.FlowDelayUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.client.module.vd.euem.EuemVirtualDriver;
import com.pelvaro.client.module.vd.nsap.CtxNSAPContextKt;
import com.pelvaro.client.module.wd.AbstractZLDriver;
import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.AppVersion;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.DeviceId;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ValueMappings;
import com.pelvaro.hdx.client.capability.SELVEVIOCapability;
import com.pelvaro.hdx.client.capability.BufferResizeCap;
import com.pelvaro.hdx.client.capability.CDMAcceleratorCap;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.ChannelMonitorCap;
import com.pelvaro.hdx.client.capability.CookieCap;
import com.pelvaro.hdx.client.capability.CredentialsCap;
import com.pelvaro.hdx.client.capability.EUKSCap;
import com.pelvaro.hdx.client.capability.ExtendedTerminateCap;
import com.pelvaro.hdx.client.capability.HighThroughputCap;
import com.pelvaro.hdx.client.capability.IntelliMouseCap;
import com.pelvaro.hdx.client.capability.LongNameCap;
import com.pelvaro.hdx.client.capability.MTUCap;
import com.pelvaro.hdx.client.capability.MtuDiscoveryCapability;
import com.pelvaro.hdx.client.capability.NSAPCapability;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.capability.ReducerCap;
import com.pelvaro.hdx.client.capability.SSLOverheadCap;
import com.pelvaro.hdx.client.capability.SecureIca20Cap;
import com.pelvaro.hdx.client.capability.ServerVersionCap;
import com.pelvaro.hdx.client.capability.TSLicensingInfoCap;
import com.pelvaro.hdx.client.capability.TimeZoneCap;
import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.session.SessionContext;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.PeriodicThread;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.hdx.client.util.TickListener;
import com.pelvaro.hdx.client.util.VdaOS;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getBoolean2;
import static com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getBooleanOrNull;
import static com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getInt;
import static com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getString3;
import static com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.key;

/**
 * Every PeriodicThread this driver creates is given this object as its TickListener, so all
 * periodic work (virtual write draining, mouse sampling, ping scheduling and chord timeouts)
 * arrives through tick, which tells the sources apart only by comparing the thread instance
 * against the fields that hold them.
 */
public final class ICA30WinstationDriver
        extends WinstationDriver
        implements TickListener {

    /**
     * Read from the profile in initialize, each defaulting to true, and passed only into the
     * CDMAcceleratorCap that processWDCapabilities advertises to the host.
     */
    private boolean enableAsyncWrites;

    private boolean enableDirCaching;

    private boolean enableReadAhead;

    /**
     * Process-wide cache for getSerialNumber; together with haveSerialNumber it means DeviceId is
     * consulted at most once, and every driver instance in the process then reports the same
     * number.
     */
    private static int gSerialNumber;

    private static boolean haveSerialNumber;
    /**
     * Static, so it survives across driver instances: once SecureICA 2.0 is on, getICAModules
     * returns the stack's getModules(false) list on the first call and getModules(true) on every
     * later call, and nothing in this class sets it back to false.
     */
    private static Boolean preInitSent;
    /**
     * Set to the total number of stack modules when an init request arrives and decremented once
     * per module response, so the third byte of each response holds how many responses are still
     * to follow; with four modules the bytes read 3, 2, 1, 0.
     */
    private static int moduleCount;
    /**
     * Set to TRUE only when the host capability list carries capability 49 and the local
     * SecureConfiguration also enables SecureICA 2.0; getICAModules reads it to decide which
     * module list to report.
     */
    private static Boolean isSecureICA20Enabled;

    static {
        preInitSent = Boolean.FALSE;
        isSecureICA20Enabled = Boolean.FALSE;
        ICA30WinstationDriver.moduleCount = 0;
        ICA30WinstationDriver.gSerialNumber = -1;
        ICA30WinstationDriver.haveSerialNumber = false;
    }

    /**
     * Compared with the name parsed from a client-data packet, which is always the first seven
     * bytes decoded as ASCII, so the constant must be exactly seven characters long, trailing
     * space included, to ever match.
     */
    private static final String
            VDA_CTXSID = "CTXSID ";
    private static final String
            VDA_CTXSRVR = "";
    private static final String
            VDA_CTXKEY = "";
    /**
     * Also seven characters, matching the fixed name field of a client-data packet; on a match the
     * stored value is forwarded to analytics, the session view and SessionInfo2.
     */
    private static final String
            VDA_VERSION_KEY = "CTXVERS";
    private static final String
            TAG = "ICA30WinstationDriver";
    /**
     * Handed to the base class constructor, identical for every instance.
     */
    private static final ModuleParameters
            ICA_MODULE_PARAMETERS = new ModuleParameters("", 2, 1, 9, "WinstationDriver.class", "WDICA", null, 0, 1);
    /**
     * The ping timer period; startPingTimer passes the same 5000 milliseconds as a literal.
     */
    private static final int
            PING_DELAY = 5000;
    /**
     * Lock bits found in LED packets; handlePacketSetLed tests them together as the mask 16 | 32 |
     * 64 = 112.
     */
    private static int
            ICA_SCROLL_LOCK_SET = 16;
    private static int
            ICA_NUM_LOCK_SET = 32;
    private static int
            ICA_CAPS_LOCK_SET = 64;
    /**
     * Termination types carried in the first byte of a terminate packet; getTerminateCodeName and
     * handlePacketTerminate switch on the same numeric values.
     */
    private static final byte
            TERMINATE_DISCONNECT = 0;
    private static final byte
            TERMINATE_LOGOFF = 1;
    private static final byte
            TERMINATE_ACK = 2;
    private static final byte
            TERMINATE_SHUTDOWN = 3;
    private static final byte
            TERMINATE_RESTART = 4;
    private static final byte
            TERMINATE_STANDBY = 5;
    private static final byte
            TERMINATE_HIBERNATE = 6;
    public static final byte
            CREDENTIALS_NO_ENCRYPTION = 0;
    private static final byte
            CREDENTIALS_XOR_ENCRYPTION_ALGORITHM = 1;
    /**
     * Returned as is by getWellKnownVirtualNames; it holds 17 entries, the same count as
     * gWellKnownVChannels.
     */
    private static final String[]
            gWellKnownVNames = {
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""
            };
    /**
     * Returned as is by getWellKnownVirtualChannels; the numbering skips 12, 13 and 15, so the
     * entry at index 12 is channel 14.
     */
    private static final int[]
            gWellKnownVChannels = {
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    6,
                    7,
                    8,
                    9,
                    10,
                    11,
                    14,
                    16,
                    17,
                    18,
                    19
            };
    /**
     * getICABufferLength picks the larger value only while enableHighThroughput, taken from the
     * agreed HighThroughputCap, is set.
     */
    private static final int
            WD_ICABUFFERLENGTH = 2048;
    private static final int
            WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT = 5000;
    /**
     * Long and short limits for credential fields; the constructor starts domain, username and
     * password at the short sizes 17, 20 and 14, and increaseFieldLengths switches all three to
     * 256 once the host agrees on LongNameCap.
     */
    private static final int
            WD_PASSWORDLENGTH_LONG = 256;
    private static final int
            WD_PASSWORDLENGTH_SHORT = 14;
    private static final int
            WD_USERNAMELENGTH_LONG = 256;
    private static final int
            WD_USERNAMELENGTH_SHORT = 20;
    private static final int
            WD_DOMAINLENGTH_LONG = 256;
    private static final int
            WD_DOMAINLENGTH_SHORT = 17;
    /**
     * Command byte of credential packets in both directions: processNextCmd routes incoming
     * command 68 to handlePacketWDCredentials, and writePacketWDCredentials2 writes 68 as its
     * first byte.
     */
    public static final byte
            PACKET_WDCREDENTIALS = 68;
    private static final int
            DEF_MOU_SAMPLING_INTRVL = 0;
    private static final boolean
            WD_MOUSEENABLED = true;
    private static final boolean
            WD_GRAPHICSENABLED = true;
    /**
     * Output buffer counts reported to the host; getOutBufCountClient and getOutBufCountHost
     * return the 44-buffer variants only while high throughput is enabled.
     */
    private static final int
            WD_OUTBUFCOUNTCLIENT = 6;
    private static final int
            WD_OUTBUFCOUNTHOST = 6;
    private static final int
            WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT = 44;
    private static final int
            WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT = 44;
    private static final int
            WD_OUTBUFDELAYCLIENT = -1;
    private static final int
            WD_OUTBUFDELAYHOST = -1;
    private static final int
            WD_INITIALPROGLENGTH = 256;
    private static final int
            WD_CLIENTNAMELENGTH = 20;
    private static final int
            WD_CLIENTLICENSELENGTH = 32;
    private static final int
            WD_CLIENTDIRLENGTH = 256;
    private static final int
            WD_CLIENTSERIALNUMBER = 0;
    private static final int
            WD_LAUNCHERLENGTH = 256;
    private static final int
            WD_WORKDIRLENGTH = 256;
    private static final int
            WD_LAUNCHREFERENCE = 256;
    private static final int
            WD_VERSIONLENGTH = 256;
    /**
     * Powers of two for the expander buffer: handlePacketInitRequest chooses 18 when
     * MaximumCompression is set and 17 otherwise, that is 1 << 18 = 262144 or 1 << 17 = 131072
     * bytes.
     */
    private static final byte
            WD_V2EXPBUFFERPOW2 = 17;
    private static final byte
            WD_V2HIGHEXPBUFFERPOW2 = 18;
    /**
     * Command codes; processNextCmd switches on the same numbers as literals.
     * PACKET_INIT_PRE_CONNECT and PACKET_CALLBACK share the value 3, and the switch treats 3 as a
     * pre-connect packet.
     */
    private static final byte
            PACKET_INIT_REQUEST = 0;
    private static final byte
            PACKET_INIT_CONNECT = 2;
    private static final byte
            PACKET_INIT_PRE_CONNECT = 3;
    private static final byte
            PACKET_TERMINATE = 5;
    private static final byte
            PACKET_STOP_REQUEST = 7;
    private static final byte
            PACKET_STOP_OK = 8;
    private static final byte
            PACKET_REDISPLAY = 9;
    private static final byte
            PACKET_CALLBACK = 3;
    private static final byte
            PACKET_BEEP = 27;
    private static final byte
            PACKET_SETMOU_POSITION = 28;
    private static final byte
            PACKET_SETMOU_ATTR = 29;
    private static final byte
            PACKET_SETCUR_POSITION = 30;
    private static final byte
            PACKET_SETCUR_ROW = 31;
    private static final byte
            PACKET_SETCUR_COLUMN = 32;
    private static final byte
            PACKET_SETCUR_SIZE = 33;
    private static final byte
            PACKET_SCROLL_SCREEN = 34;
    private static final byte
            PACKET_SCROLLUP = 35;
    private static final byte
            PACKET_SCROLLDN = 36;
    private static final byte
            PACKET_SCROLLLF = 37;
    private static final byte
            PACKET_SCROLLRT = 38;
    private static final byte
            PACKET_SCROLLUP1 = 39;
    private static final byte
            PACKET_SCROLLUP2 = 43;
    private static final byte
            PACKET_SCROLLDN1 = 40;
    private static final byte
            PACKET_SCROLLDN2 = 44;
    private static final byte
            PACKET_SCROLLLF1 = 41;
    private static final byte
            PACKET_SCROLLLF2 = 45;
    private static final byte
            PACKET_SCROLLRT1 = 42;
    private static final byte
            PACKET_SCROLLRT2 = 46;
    /**
     * Virtual write commands 47 to 49 never count as handled in processNextCmd; its switch throws
     * if they are dispatched there.
     */
    private static final byte
            PACKET_VIRTUAL_WRITE0 = 47;
    private static final byte
            PACKET_VIRTUAL_WRITE1 = 48;
    private static final byte
            PACKET_VIRTUAL_WRITE2 = 49;
    private static final byte
            PACKET_WRTCHARSTRATTR1 = 23;
    private static final byte
            PACKET_WRTCHARSTRATTR2 = 24;
    private static final byte
            PACKET_WRTNCELL1 = 25;
    private static final byte
            PACKET_WRTNCELL2 = 26;
    private static final byte
            PACKET_RAW_WRITE0 = 20;
    private static final byte
            PACKET_RAW_WRITE1 = 21;
    private static final byte
            PACKET_RAW_WRITE2 = 22;
    private static final byte
            PACKET_CLEAR_SCREEN = 16;
    private static final byte
            PACKET_CLEAR_EOL = 18;
    private static final byte
            PACKET_CHANNEL_MONITORING = 63;
    private static final byte
            PACKET_SET_GRAPHICS = 51;
    private static final byte
            PACKET_SET_TEXT = 52;
    private static final byte
            PACKET_SET_GLOBAL_ATTR = 53;
    private static final byte
            PACKET_SET_VIDEO_MODE = 54;
    private static final byte
            PACKET_SET_LED = 55;
    private static final byte
            PACKET_VIRTUAL_FLUSH = 56;
    private static final byte
            PACKET_SET_CLIENT_DATA = 59;
    /**
     * Applied by writePacketKeyboardUnicode before anything else: a code found among the keys is
     * replaced by its mapped value, so code 710 is transmitted as 770 and 715 as 96.
     */
    private static final Map<Short, Short>
            S_DEADKEYMAP = new HashMap<Short, Short>() {
        {
            this.put((short) 710, (short) 770);
            this.put((short) 715, (short) 96);
            this.put((short) 714, (short) 769);
            this.put((short) 168, (short) 776);
            this.put((short) 732, (short) 771);
        }
    };
    /**
     * Command byte written by writePacketCookieData and matched as case 65 in processNextCmd.
     */
    private static final byte
            PACKET_COOKIE = 65;
    private static final int
            IPV6_OVERHEAD = 40;
    private static final int
            IPV4_OVERHEAD = 20;

    /**
     * Bits of the flags byte in a Unicode key packet: bit 0 marks key up, bit 1 a special key and
     * bit 2 an injected character; writeSpecialKeyUpDown sends 2 and then 3 to produce a special
     * key press followed by its release.
     */
    private static final int
            SPECIAL_KEY_FLAG = 2;
    private static final int
            KEY_DOWN_FLAG = 0;
    private static final int
            KEY_UP_FLAG = 1;
    private static final int
            INJECTION_FLAG = 4;
    /**
     * Same value as the 0x10 bit that writeUserInterfaceBody sets in its flag word when the stack
     * supports 32 bpp TWI icons.
     */
    private static final int
            UI_C2H_TWI_ICON_32BPP = 16;
    /**
     * Chord window in milliseconds; submitMouseData starts its chord timer with the same 80 as a
     * literal.
     */
    private static final int
            CHORD_TIME = 80;
    /**
     * Credential sub-commands found in the first payload byte of packet 68;
     * handlePacketWDCredentials answers queries 1, 3 and 5 and only logs or ignores the data
     * commands 2, 4 and 6.
     */
    private static final byte
            WDCREDENTIALS_COMMAND_QUERY = 1;
    private static final byte
            WDCREDENTIALS_COMMAND_DATA = 2;
    private static final byte
            WDCREDENTIALS_COMMAND_QUERY2 = 3;
    public static final byte
            WDCREDENTIALS_COMMAND_DATA2 = 4;
    private static final byte
            WDCREDENTIALS_COMMAND_QUERY3 = 5;
    public static final byte
            WDCREDENTIALS_COMMAND_DATA3 = 6;
    /**
     * Cookie sub-commands: data carries a cookie from the host to store, request asks the client
     * to send its stored cookie back.
     */
    private static final byte
            COOKIE_COMMAND_DATA = 1;
    private static final byte
            COOKIE_COMMAND_REQUEST = 2;
    /**
     * Period in milliseconds of both virtual write threads; initialize and handlePacketInitConnect
     * pass 20 as a literal.
     */
    private static final int
            VIRTUAL_WRITE_INTERVAL = 20;
    private static final int
            DEFAULT_MAX_NEW_DATA = 4096;
    /**
     * Fixed 64-slot array handed out by getVdCounts; the same static array is shared by every
     * instance.
     */
    private static int[] vdCounts;
private static final byte[] PACKET_WDCREDENTIALS_HEADER;

    static {
        PACKET_WDCREDENTIALS_HEADER = new byte[]{};
        ICA30WinstationDriver.vdCounts = new int[64];
    }

    /**
     * The reliable pair: queueVirtualWrite and queueVirtualAck fill the queue and wake the thread,
     * whose ticks drain it through the reducer with compression and a high-throughput header. Both
     * are created in initialize; close stops the thread and drops it.
     */
    PeriodicThread pingTimer;
    PeriodicThread reliableWriteThread;
    VirtualWriteQueue reliableWriteQueue;

    /**
     * The unreliable pair works like the reliable one but sends through the unreliable QoS path
     * without a header. The mouse timer exists only when the profile's MouseTimer period is
     * positive and is started by enableUserInput.
     */
    PeriodicThread mouseTimer;
    PeriodicThread unreliableWriteThread;
    VirtualWriteQueue unreliableWriteQueue;

    /**
     * Created only in handlePacketInitConnect when the host enables ChannelMonitorCap, so every
     * use is guarded by a null check.
     */
    private ChannelMonitor channelMonitor;
    private PointerIcon currentCursor;
    private boolean disableIME;
    /**
     * Volatile because it is set during capability negotiation yet read by the buffer sizing
     * getters and by writeVirtualDriverBody when choosing window sizes.
     */
    private volatile boolean enableHighThroughput;
    private Expander expander;
    private int gChannelMonitorTickRate;
    private String gClientName;
    private String gDomain;
    private String gInitProg;
    /**
     * Created together with the mouse timer in initialize; tick only touches it for that timer, so
     * it is non-null whenever it is read.
     */
    private Point2 gLastMouSent;
    private String gLogonTicket;
    private String gLogonTicketType;
    /**
     * Lives for one chord window only; chordTimeout stops it, and submitMouseData stops and clears
     * it when a second chord button arrives early.
     */
    private PeriodicThread gMouseChordTimer;
    private String gPassword;
    private int gServerLevel;
    private String gUsername;
    private String gWorkDir;
    private AbstractZLDriver gZLDriver;
    /**
     * Read from the profile with defaults 150 and 250 and advertised to the host through
     * ChannelMonitorCap.
     */
    private int gZLMouseLowerThreshold;
    /**
     * Mouse and text ZL modes: 1 means on for the whole session, 2 means switched by
     * highLatencyThreshhold and lowLatencyThreshhold; other values leave the mode off.
     */
    private int gZLMouseMode;
    private int gZLMouseUpperThreshold;
    private int gZLTextMode;
    private HighThroughputExtractor highThroughputExtractor;
    private HighThroughputContext htContext;
    private Profile icaProfile;
    private int keyboardLayoutCode;
    private int keyboardSubtypeCode;
    private String launchReference;
    private String launcherString;
    private int maxReadAheadK;
    /**
     * Bit set of currently held mouse buttons maintained by writePacketMouse, used to keep
     * interactive mode set while any button stays down.
     */
    private int pressedMouseButtons;
    private TransportDriver transportDriver;
    private boolean usingSG;
    /**
     * The deferred mouse event held while a chord check runs; chordTimeout sends it when the
     * window closes without a second chord button.
     */
    private int waitingFlags;
    private int waitingX;
    private int waitingY;
    /**
     * Set by writePacketSetLed; once true, handlePacketSetLed stops answering host LED updates
     * with an all-clear packet.
     */
    private volatile boolean sentOurLeds;
    private boolean m_bHidDispatcherStarted;
    boolean keyboardActive;
    /**
     * Starts true and is set again by every queued virtual write;
     * checkForvalidactivitySendRTStartPacket consumes it, so at most one round-trip start packet
     * goes out per burst of activity.
     */
    private AtomicBoolean activityFound;
    private boolean euksEnabled;
    private int gServerCodepage;
    /**
     * Taken from SecureConfiguration in initialize; levels 0 and 1 let okToSendCredentials put
     * credentials into the init response unconditionally.
     */
    private int encryptionLevel;
    private boolean gConnectionOpen;
    boolean userInputEnabled;
    private boolean gRedExEnabled;
    /**
     * Negotiated compression parameters: handlePacketInitRequest proposes the buffer sizes,
     * handlePacketInitConnect overwrites all three with the values the host agreed on, and
     * expander and reducer are activated with them.
     */
    private byte gExpanderPow2;
    private byte gReducerPow2;
    private int gExpanderLevel;
    private boolean noExpander;
    private boolean noReducer;
    private boolean highExpanderPow2;
    /**
     * Set from the V3Protocol setting; decides whether ReducerCap advertises 14 or 2.
     */
    private boolean allowV3;
    /**
     * Current credential field limits, the short values until increaseFieldLengths raises all
     * three to 256.
     */
    private int domainLength;
    private int usernameLength;
    private int passwordLength;
    /**
     * Set when the first class-2 module's agreed list contains MTUCap, LongNameCap or
     * CredentialsCap respectively; gCredentialsCommand keeps credentials out of the init response.
     */
    private boolean gMTUDetermine;
    private boolean gLongFields;
    private boolean gCredentialsCommand;
    /**
     * Volatile flags filled from the agreed IntelliMouseCap and EUKSCap; writeCharacterKey reads
     * euks on every character.
     */
    private volatile boolean mouseWheel;
    private volatile boolean euks;
    /**
     * Largest expander block; the constructor sets min(4096, 1 << 16) = 4096, and init connect
     * replaces it with the host's value.
     */
    private int gMaxExpanderSize;
    /**
     * True once an init request with a supported level above 6 is parsed; it gates capability
     * negotiation and the capability list in the init response.
     */
    private boolean gCapabilityEnabled;
    /**
     * The host list is parsed from the init request; the client list is built by
     * processWDCapabilities and later updated in place from the init connect payload.
     */
    private CapabilityList gHostCapabilities;
    private CapabilityList gWDCapabilities;
    private ServerVersionCap serverVersion;
    private boolean gChannelMonitoringEnabled;
    private boolean gShowMouseFeedback;
    private boolean keyboardDebug;
    private boolean gChordingSupported;
    private boolean encryptionRequired;
    /**
     * encryptionRequired is set when a protocol driver of class 11 writes its init response;
     * encryptionAvailable when the host confirms a class-11 protocol driver; init connect aborts
     * if the first holds without the second.
     */
    private boolean encryptionAvailable;
    /**
     * From AutoLogonAllowed; lets credentials for a domain starting with a backslash be sent above
     * encryption level 1.
     */
    private boolean autoLogonAllowed;
    private boolean supportTSEquivalencyOnWinXP;
    private boolean useWDHighThroughput;
    private boolean displayPaused;
    private final WDContext context;
    /**
     * 1 until an init request or pre-connect is handled, then 2, and 3 after init connect; exposed
     * through getConnectState.
     */
    private int connectState;
    private boolean keyboardSyncEnable;
    private final int MAX_WD_CREDENTIALS_DATA_LEN;
    /**
     * Coordinate the buffer resize packet: OnDiscoveryCompleted sets sendBufferResize and sends at
     * once only if wdCredentialSent is true, otherwise the credential query handler sends it after
     * its own packet; createAndSendPacketBufferResizePacket clears the flag.
     */
    private boolean sendBufferResize;
    private boolean wdCredentialSent;
    private PingListener listener;
    /**
     * Volatile since the chord timer thread and the input thread both read it; every change
     * happens inside a synchronized block.
     */
    private volatile boolean waitingForChordingCheck;
    /**
     * Bits of pending button releases to collapse after two chord buttons were merged; see
     * submitMouseData.
     */
    private int buttonUpFilter;
    private boolean zlActive;
    /**
     * Reused for every mouse packet: byte 0 is the command 13 and writePacketMouse overwrites
     * bytes 1 to 5 with x, y and buttons on each send.
     */
    private final byte[] mousePacket;
    private final byte[] extendedMousePacket;
    private String serverEncoding;
    /**
     * Latest pointer position; submitMouseData updates it and the mouse timer samples it.
     */
    private Point2 gMouPos;
    private Reducer reducer;

    /**
     * Sets protocol defaults before any profile is read: compression sizes of 2^17, reducer level
     * 2, short credential fields, connect state 1 and a fresh Reducer. initialize and the
     * negotiation handlers overwrite most of these.
     */
    public ICA30WinstationDriver() {
        super(ICA30WinstationDriver.ICA_MODULE_PARAMETERS);
        this.sentOurLeds = false;
        this.m_bHidDispatcherStarted = false;
        this.keyboardActive = false;
        this.activityFound = new AtomicBoolean(true);
        this.euksEnabled = true;
        this.enableHighThroughput = false;
        this.gServerCodepage = 0;
        this.encryptionLevel = 0;
        this.gConnectionOpen = false;
        this.userInputEnabled = false;
        this.gRedExEnabled = true;
        this.gExpanderPow2 = 17;
        this.gReducerPow2 = 17;
        this.gExpanderLevel = 2;
        this.noExpander = false;
        this.noReducer = false;
        this.highExpanderPow2 = false;
        this.allowV3 = true;
        this.domainLength = 17;
        this.usernameLength = 20;
        this.passwordLength = 14;
        this.gMTUDetermine = false;
        this.gLongFields = false;
        this.gCredentialsCommand = false;
        this.mouseWheel = false;
        this.euks = false;
        // With gExpanderPow2 at 17 this is min(4096, 65536) = 4096.
        this.gMaxExpanderSize = Math.min(4096, 1 << (this.gExpanderPow2 - 1));
        this.gCapabilityEnabled = false;
        this.gHostCapabilities = null;
        this.gWDCapabilities = null;
        this.serverVersion = null;
        this.gChannelMonitoringEnabled = false;
        this.gShowMouseFeedback = false;
        this.keyboardDebug = false;
        this.gChordingSupported = true;
        this.encryptionRequired = false;
        this.encryptionAvailable = false;
        this.autoLogonAllowed = false;
        this.supportTSEquivalencyOnWinXP = true;
        this.useWDHighThroughput = true;
        this.displayPaused = false;
        this.context = new WDContext(this);
        this.connectState = 1;
        this.keyboardSyncEnable = false;
        this.MAX_WD_CREDENTIALS_DATA_LEN = 2047;
        this.sendBufferResize = false;
        this.wdCredentialSent = false;
        this.listener = null;
        this.waitingForChordingCheck = false;
        this.buttonUpFilter = 0;
        this.zlActive = false;
        this.mousePacket = new byte[]{13, 0, 0, 0, 0, 0};
        this.extendedMousePacket = new byte[]{};
        this.serverEncoding = null;
        this.gMouPos = new Point2(0, 0);
        this.reducer = new Reducer();
    }

    /**
     * Ends a chord window; called from tick when the chord timer fires and from submitMouseData
     * when a non-chord event arrives during the window. It stops the timer, then sends the held
     * event with its stored position and flags. Synchronized so it cannot interleave with the
     * chord block in submitMouseData.
     */
    private synchronized void chordTimeout() {
        if (this.gMouseChordTimer != null) {
            this.gMouseChordTimer.stopThread();
        }
        if (this.waitingForChordingCheck) {
            this.waitingForChordingCheck = false;
            this.gMouPos.setX(this.waitingX);
            this.gMouPos.setY(this.waitingY);
            this.writePacketMouse(this.gMouPos, this.waitingFlags);
        }
    }

    /**
     * Sends the buffer resize command once MTU discovery has produced a segment size. It finds the
     * UDT socket either directly or inside a CgpSocket2, reads two integer options, clamps the
     * size to the socket's output buffer plus SSL overhead, pushes the result into the transport
     * driver and analytics, and writes a seven-byte packet.
     */
    private void createAndSendPacketBufferResizePacket() {
        // The cast assumes a TCPTransportDriver; any other transport type makes this throw
        // ClassCastException.
        final TCPTransportDriver tcpTransportDriver = (TCPTransportDriver) this.transportDriver;
        final Socket socket2 = tcpTransportDriver.getSocket();

        UDTSocket socket;

        if (socket2 instanceof UDTSocket) {
            socket = (UDTSocket) socket2;
        } else if (socket2 instanceof CgpSocket2 && (((CgpSocket2) socket2).getSocket() instanceof UDTSocket)) {
            socket = (UDTSocket) ((CgpSocket2) socket2).getSocket();
        } else {
            socket = null;
        }
        // Without a UDT socket nothing is sent and sendBufferResize stays set.
        if (socket != null) {
            int mms = 0;
            int udtOutBufLength = 0;
            // A failing option read leaves the unread values at 0; with both at 0 and no SSL
            // overhead the clamp below is skipped and a size of 0 is sent.
            try {
                mms = socket.getIntOption(0);
                udtOutBufLength = socket.getIntOption(29);
            } catch (Exception se) {
                LogFacade.logVerbose("MTU-Discovery",se.getMessage());
            }
            final int sslOverhead = this.transportDriver.getSSLOverhead();
            LogFacade.logVerbose("MTU-Discovery", "createAndSendPacketBufferResizePacket called with  mss value " + mms + " payload =" + udtOutBufLength + " ssloverHead = "+ sslOverhead);

            // Example: segment 1400, SSL overhead 40 and buffer 1200 give 1360 > 1200, so the size
            // becomes 1240, or 1220 on an IPv6 address.
            if (mms - sslOverhead > udtOutBufLength) {
                mms = udtOutBufLength + sslOverhead;
                if (socket.getInetAddress() instanceof Inet6Address) {
                    mms -= 20;
                }
            }
            tcpTransportDriver.setgPotentialOutBufLength(mms);
            this.transportDriver.setMTU();

                SessionInfo2 sessionInfo = SessionInfo2.getInstance();
                sessionInfo.getConnectionStats().setMtu(mms);
                TapAnalytics.sendEventWithObject(TapEventName.FEATURE_HOSTCORE_EDT, sessionInfo.getConnectionStats().toJson());

            // Layout: command 74, the size as little-endian 16 bits, the SSL overhead likewise,
            // then two zero bytes; a size of 1240 becomes 0xD8, 0x04.
            final byte[] bytes = {74, (byte) mms, (byte) (mms >>> 8), (byte) sslOverhead, (byte) (sslOverhead >>> 8), 0, 0};
            this.writeBytes(bytes, 0, bytes.length);

                LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", "Buffer resize packet successfully sent to the server.");

            this.sendBufferResize = false;
        }else{
            LogFacade.logVerbose("MTU-Discovery", "udtSocket  is null ");
        }
    }

    /**
     * Synchronized with enableUserInput so mouse and key senders see a consistent flag.
     */
    private final synchronized void disableUserInput() {
        this.userInputEnabled = false;
    }

    /**
     * Starts the mouse sampling timer only when it is not already alive, so repeated enables do
     * not start a running timer twice.
     */
    private final synchronized void enableUserInput() {
        if (this.mouseTimer != null && !this.mouseTimer.isAlive()) {
            this.mouseTimer.start();
        }
        this.userInputEnabled = true;
    }

    /**
     * Subtracts 65248 (0xFEE0); writeCharacterKey only passes characters from U+FF01 to U+FF5E,
     * which land on 0x21 to 0x7E, so U+FF21 (65313) becomes 65, 'A'.
     */
    private char fullwidth2Halfwidth(final char input) {
        return (char) (input - 65248);
    }

    private byte getExpansionBufferSize() {
        return this.gExpanderPow2;
    }

    /**
     * Chooses which modules init responses describe: all stack modules normally; with SecureICA
     * 2.0, the getModules(false) list on the first call and getModules(true) afterwards, flipping
     * the static preInitSent as a side effect.
     */
    private ICAModule[] getICAModules() {
        if (!ICA30WinstationDriver.isSecureICA20Enabled) {
            return this.stack.getAllModules();
        }
        if (!ICA30WinstationDriver.preInitSent) {
            final ICAModule[] modules = this.stack.getModules(false);
            ICA30WinstationDriver.preInitSent = Boolean.TRUE;
            return modules;
        }
        return this.stack.getModules(true);
    }

    /**
     * An assignment with a side effect: below reducer level 3 the field is zeroed and stays 0 for
     * later calls; at level 3 or above the current value, 17 by default, is returned unchanged.
     */
    private byte getReductionBufferSize() {
        return this.gReducerPow2 = ((this.gExpanderLevel >= 3) ? this.gReducerPow2 : 0);
    }

    /**
     * Only used for log text; TERMINATE_ACK (2) and any value outside 0 to 6 yield UNKNOWN.
     */
    public static String getTerminateCodeName(byte code) {
        switch (code) {
            case 0:
                return "TERMINATE_DISCONNECT";
            case 1:
                return "TERMINATE_LOGOFF";
            case 3:
                return "TERMINATE_SHUTDOWN";
            case 4:
                return "TERMINATE_RESTART";
            case 5:
                return "TERMINATE_STANDBY";
            case 6:
                return "TERMINATE_HIBERNATE";
            default:
                return "UNKNOWN";
        }
    }

    public static int[] getVdCounts() {
        return ICA30WinstationDriver.vdCounts;
    }

    /**
     * Does nothing, but processNextCmd still reads both 16-bit values before calling it, which
     * keeps the command stream aligned.
     */
    private final void handlePacketBeep(final int frequency, final int duration) {
    }

    /**
     * Handles the host's init connect for one module family. Family 4 reports a protocol driver
     * and may confirm encryption; family 2 with RedEx carries the agreed compression settings, an
     * optional capability list and the server codepage. A notification of 0 completes the
     * connection: expander activation, reply, MTU discovery, reducer activation, write threads and
     * user input, in that order.
     */
    private final void handlePacketInitConnect(final byte[] input) throws IOException {
        // Bytes 0 to 3 hold protocol class, subclass, notification and family; anything shorter is
        // rejected before they are read.
        if (input.length < 4)
            throw new ProtocolException("Invalid init connect length: " + input.length);
        final byte btProtocolClass = input[0];
        final byte btProtocolSubclass = input[1];
        // Masked so values above 127 compare as unsigned.
        final int btNotification = input[2] & 0xFF;
        final int btFamilyClass = input[3] & 0xFF;
        final StringBuilder builder = new StringBuilder("");

        // Protocol class 11 in byte 8 sets encryptionAvailable, which the notification branch
        // checks against encryptionRequired.
        if (btFamilyClass == 4) {
            if (input.length < 9)
                throw new ProtocolException("Invalid init connect length: " + input.length);
            final int btDriverClass = input[8];
            builder.append("ModuleClass=PROTOCOL_DRIVER");
            builder.append(" PDClass=" + btDriverClass);
            if (btDriverClass == 11) {
                builder.append(" PDClass=PD_ENCRYPT(11) Requested encryption PD is ok");
                this.encryptionAvailable = true;
            }
        }

        if (btFamilyClass == 2 && this.gRedExEnabled) {
            // The fields below need bytes 26 to 31, plus 32 to 35 when a capability list header
            // follows.
            if (input.length < (this.gCapabilityEnabled ? 36 : 32))
                throw new ProtocolException("Invalid init connect length: " + input.length);
            final int btReducer = input[6] & 0xFF;
            this.gReducerPow2 = input[26];
            builder.append("AgreedReducer=" + this.gReducerPow2);
            this.gExpanderPow2 = input[27];
            builder.append(" AgreedExpander=" + this.gExpanderPow2);
            // Little-endian 16-bit value; masking with 0xFF00 drops the sign bits that byte
            // promotion adds, so bytes 0x00, 0x10 give 4096 and 0xFF, 0xFF give 65535 rather than
            // a negative number.
            this.gMaxExpanderSize = ((input[28] & 0xFF) | (input[29] << 8 & 0xFF00));
            this.gExpanderLevel = ((input[30] & 0xFF) | (input[31] << 8 & 0xFF00));
            builder.append(" MaxReducerSize=" + this.gMaxExpanderSize);
            builder.append(" ReducerExpanderVer=" + this.gExpanderLevel);
            int index = 32;

            if (this.gCapabilityEnabled) {
                // Length and offset of the capability list as 16-bit values at bytes 32 to 35,
                // checked against the packet size before parsing.
                final int capListLength = (input[32] & 0xFF) | (input[33] << 8 & 0xFF00);
                final int capListOffset = (input[34] & 0xFF) | (input[35] << 8 & 0xFF00);
                if (capListOffset + capListLength > input.length)
                    throw new ProtocolException("Invalid capability list length: " + capListLength);
                // A capability-enabled init request always builds gWDCapabilities first, so the
                // list exists here; it is updated in place from the host's payload.
                this.gWDCapabilities.readWDCapabilityList(input, capListOffset, icaProfile);
                final Capability cap = this.gWDCapabilities.getCapability(6);
                this.setIsMtuDiscoveryEnabaled(gWDCapabilities);
                if (cap != null && cap instanceof ChannelMonitorCap) {
                    final ChannelMonitorCap cm = (ChannelMonitorCap) cap;
                    if (cm.isEnabled()) {
                        this.gChannelMonitoringEnabled = true;
                        this.gChannelMonitorTickRate = cm.getRepeatDelay();
                        // The monitor is only created here, so ping scheduling and mouse feedback
                        // depend on this branch having run.
                        this.channelMonitor = new ChannelMonitor(this, NetworkLatencyMonitor.ILatencyChange.NullLatencyChange,
                                cm.getMouseThresholdUpper(), cm.getMouseThresholdUpper());
                        if (cm.isMouseEnabled()) {
                            this.gShowMouseFeedback = true;
                        }
                    }
                }
                final Capability srvVer = this.gWDCapabilities.getCapability(13);
                if (srvVer != null && srvVer instanceof ServerVersionCap)
                    this.serverVersion = (ServerVersionCap) srvVer;
                index = 36;
            }
            // A reducer value of 9 or more means a two-byte codepage follows the fixed fields, at
            // byte 32 or, after the capability header, at byte 36.
            if (btReducer >= 9) {
                if (input.length < index + 2)
                    throw new ProtocolException("Invalid init connect length: " + input.length);
                // getServerEncoding caches its first result, so a call made before this line keeps
                // the charset for codepage 0.
                this.gServerCodepage = ((input[index] & 0xFF) | (input[index + 1] << 8 & 0xFF00));
            }
        }

        if (btNotification == 0) {
            // Fails the connection when a class-11 protocol driver announced itself in the init
            // response but no family-4 packet confirmed class 11.
            if (this.encryptionRequired && !this.encryptionAvailable)
                throw new ProtocolException("WD-ICA30 server doesn't support the requested encryption");
            builder.append("Encryption set is ok here");

            // Reducer levels 3 and 4 force activation even when RedEx is off or the buffer size
            // negotiated to 0. The expander is activated before the reply, the reducer only after
            // it, so the reply passes through the reducer in its earlier state.
            if (this.isExpanderEnabled() || this.gExpanderLevel == 3 || this.gExpanderLevel == 4) {
                this.expander.ActivateExpander(this.getExpansionBufferSize(), this.gMaxExpanderSize, this.gExpanderLevel);
            }

            this.writePacketInitConnectResponse();
            LogFacade.logInfoFeature(TAG, "HDXSessionLaunch",
                    "MTU discovery initiated during connection initialization. This ensures optimal packet size for network communication.");

            // Same TCPTransportDriver assumption as the buffer resize path.
            final TCPTransportDriver tcpTransportDriver = (TCPTransportDriver) this.transportDriver;
            tcpTransportDriver.startmtuDiscovery();
            // Interrupt markers are used only below reducer level 3, matching writeBytes, which
            // requests an interrupt after a partial virtual write only at those levels.
            this.highThroughputExtractor.setUseInterruption(this.gExpanderLevel < 3);
            this.highThroughputExtractor.setUseHighThroughput();
            this.stack.connectionEstablished();

            if (this.isExpanderEnabled()  || this.gExpanderLevel == 3 || this.gExpanderLevel == 4) {
                // The level passed on is the agreed one when a reduction buffer exists or the
                // level is 3 or 4, otherwise 0; both getReductionBufferSize calls return the same
                // value because the first already stored it.
                this.reducer.ActivateReducer(this.getReductionBufferSize(), this.gMaxExpanderSize, (this.getReductionBufferSize() > 0 || this.gExpanderLevel == 3 || this.gExpanderLevel == 4) ? this.gExpanderLevel : 0);
            }

            // A write thread that is already alive is stopped and replaced by a fresh 20 ms
            // thread; one created in initialize but never started is started as is.
            if (this.reliableWriteThread != null && this.reliableWriteThread.isAlive()) {
                this.reliableWriteThread.stopThread();
                this.reliableWriteThread = new PeriodicThread(this, 20, "");
            }

            if (this.reliableWriteThread != null) {
                this.reliableWriteThread.start();
            }

            if (this.unreliableWriteThread != null && this.unreliableWriteThread.isAlive()) {
                this.unreliableWriteThread.stopThread();
                this.unreliableWriteThread = new PeriodicThread(this, 20, "");
            }

            if (this.unreliableWriteThread != null) {
                this.unreliableWriteThread.start();
            }

            // Enabling input also starts the mouse timer; it happens only after both write threads
            // run.
            this.enableUserInput();

            if (this.gChannelMonitoringEnabled) {
                this.channelMonitor.enable();
            }

            // Mouse ZL mode 1 turns ZL on for the whole session; mode 2 waits for the latency
            // callbacks.
            this.setZLMode(this.gZLMouseMode == 1);
        }

        LogFacade.logVerbose(TAG, builder.toString());

        if(this.stack.getStackCallback().getSessionView() != null) {
            this.stack.getStackCallback().getSessionView().setReducerVersion(this.gExpanderLevel);
        }
        LogFacade.logVerbose("Edt Lossy", "EDT Lossy -handlePacketInitConnect");
        // The sub-channel is also opened from processNextCmd after the init request when the same
        // two checks pass.
        if (ClientUtil.isEdtLossyEnabled()) {
            if (QosCapability.Companion.isUnReliableSupported()) {
                LogFacade.logVerbose("Edt Lossy", "EDT Lossy -handlePacketInitConnect - starting openSubChannel");
                this.transportDriver.openSubChannel();
            }
        }
    }

    /**
     * Answers an init request: negotiates each module's capability list against the host's,
     * derives RedEx and compression parameters, rejects servers below level 6, then sends one init
     * response per module. Each response is a module header plus a class-specific body, with its
     * first three bytes patched afterwards.
     */
    private final void handlePacketInitRequest(final int btSupportedLevel) throws IOException {
        // With SecureICA 2.0 this call also flips preInitSent, so when the pre-connect path
        // reaches this method again it gets the other module list.
        final ICAModule[] modules = this.getICAModules();
        final int moduleNum = modules.length;
        this.gServerLevel = btSupportedLevel;

        LogFacade.beginStep("WaitForSessionLogin", "IcaPacketInitialization") ;
        SessionInfo2.getInstance().getTimings().setInitStart(System.currentTimeMillis());
        LaunchController.INSTANCE.reportStage(ResourceIds.ICA_PACKET_INIT);

        // An empty host list skips negotiation, and each module keeps its own list.
        if (this.gCapabilityEnabled) {
            if (this.gHostCapabilities.size() != 0) {
                LogFacade.logVerbose(TAG,"starting negotiating with host caps:" + this.gHostCapabilities.toString());
                for (int i = 0; i < moduleNum; ++i) {
                    final ICAModule module = modules[i];
                    final CapabilityList clientCap = module.getCapabilityList();
                    if (clientCap != null) {
                        final CapabilityList newList = this.gHostCapabilities.negotiateWithClient(clientCap);
                        module.setCapabilityList(newList);
                        // Buffer resize is switched on if any agreed list carries a
                        // BufferResizeCap with default values; later modules cannot switch it back
                        // off.
                        this.setIsBufferResizeEnabled(newList);
                        LogFacade.logVerbose(TAG, "Agreed on module [" + modules[i].getModuleName()
                                + "] with caps:" + newList.toString());
                    }
                }
            }
        }

        // Overrides the constructor default: RedEx needs server level 5 or higher.
        this.gRedExEnabled = (this.gServerLevel >= 5);
        if (this.gCapabilityEnabled) {
            // Must precede the size computation below, since it sets gExpanderLevel from the
            // agreed ReducerCap, and enableHighThroughput, which writeVirtualDriverBody reads
            // later in this method.
            this.setCapabilitiesInformation(modules);
        }

        // Example: with compression allowed and the reducer enabled, level 2 gives expander 17 (18
        // with MaximumCompression) and reducer 0; level 3 gives 17 for the reducer as well; level
        // 1 or disabled compression gives 0 for both.
        this.gExpanderPow2 = (byte) ((this.noExpander || !super.m_bReducerEnabled) ? 0 : ((this.gExpanderLevel >= 2) ? (this.highExpanderPow2 ? 18 : 17) : 0));
        this.gReducerPow2 = (byte) ((this.noReducer || !super.m_bReducerEnabled) ? 0 : ((this.gExpanderLevel < 3) ? 0 : 17));

        if (this.gMTUDetermine) {
            this.transportDriver.setMTU();
        }

        // Checked only after capability processing, but before any init response is written.
        if (this.gServerLevel < 6) {
            throw new ProtocolException("WD-ICA30 cannot connect to a server that doesn't support Unicode");
        }

        // One stream is reused: reset for each module, filled with header and body, then copied
        // out.
        final PatchableOutputStream memOut = new PatchableOutputStream();
        for (int j = 0; j < moduleNum; ++j) {
            // Decremented before use, so the last module's response carries 0 when the list
            // matches the count set in processNextCmd.
            ICA30WinstationDriver.moduleCount--;
            final ICAModule currentModule = modules[j];
            memOut.reset();
            this.writeModuleHeader((ByteArrayOutputStream) memOut, currentModule);
            this.writeModuleBody(memOut, currentModule);
            final byte[] arNewData = memOut.toByteArray();
            final int sz = arNewData.length;
            // The header began with three zero placeholders; bytes 0 and 1 now get the response
            // size little-endian (300 becomes 0x2C, 0x01) and byte 2 the remaining module count.
            arNewData[0] = (byte) sz;
            arNewData[1] = (byte) (sz >> 8);
            arNewData[2] = (byte) ICA30WinstationDriver.moduleCount;
            this.writePacketInitResponse(arNewData);
        }
    }

    /**
     * Passes the pre-connect packet to the protocol driver at index 0 of getModules(false), which
     * must be a SecureICA20ProtocolDriver, then sends the init responses again using the server
     * level stored from the first init request. Failures are logged and swallowed, so
     * processNextCmd still moves to connect state 2.
     */
    private void handlePacketPreConnect(final byte[] input) {
        try {
            ((SecureICA20ProtocolDriver) this.stack.getModules(false)[0]).handlePacketPreConnect(input);
            this.handlePacketInitRequest(this.gServerLevel);
        } catch (final Exception e) {
            LogFacade.logErrorFeature(ICA30WinstationDriver.TAG, "HDXSessionLaunch", "Error occurred during SecureICA20 pre-connect handling: "
                    + LogFacade.describeThrowable(e));
        }
    }

    /**
     * With NumLockCorrection on, any lock bit set by the host is answered with an all-clear packet
     * until this client has sent LEDs of its own; flags 0x20 produce a reply of 0, flags 0 produce
     * none.
     */
    private void handlePacketSetLed(final byte ledflags) {
        this.printLedState("Received LEDs ", ledflags);
        if (this.isNumLockCorrection() && (ledflags
                & (ICA30WinstationDriver.ICA_CAPS_LOCK_SET | ICA30WinstationDriver.ICA_NUM_LOCK_SET | ICA30WinstationDriver.ICA_SCROLL_LOCK_SET)) != 0
                && !this.sentOurLeds) {
            this.writePacketSetLed((byte) 0);
        }
    }

    /**
     * Acts on a terminate packet; the result becomes processNextCmd's return value. Disconnect (0)
     * keeps the driver: it acknowledges, tells the stack, and returns true. Logoff, shutdown,
     * restart, standby and hibernate acknowledge, end writing and return false. Any other value,
     * ACK included, throws.
     */
    private final boolean handlePacketTerminate(final byte terminateType)
            throws ProtocolException {
        LogFacade.logInfoFeature("ICA30WinstationDriver", "HDXSessionLaunch",
                "Processing PACKET_TERMINATE command: " + getTerminateCodeName(terminateType) + ". Initiating appropriate termination handling.");
        switch (terminateType) {
            case 0:
                this.userInputEnabled = false;
                this.writePacketTerminateAck();
                this.stack.onTerminateDisconnect();
                // RedEx is switched off and both compression directions paused; nothing in this
                // method resumes them.
                this.gRedExEnabled = false;
                this.expander.pause();
                this.reducer.pause();
                return true;

            case 6:
            case 1:
            case 3:
            case 4:
            case 5: {
                this.writePacketTerminateAck();
                this.endWriting(null);
                return false;
            }
            default: {
                throw new ProtocolException("Invalid termination type: " + terminateType);
            }
        }
    }

    /**
     * Dispatches on the sub-command in byte 0; for query 1, byte 1 selects the algorithm and only
     * 1 is accepted. Query 1 sends the legacy credential packet, query 3 the DATA2 packet, query 5
     * a SelveVio token in chunks; the data commands are only logged.
     */
    private final void handlePacketWDCredentials(final byte[] input) {
        switch (input[0]) {
            case 2:
                LogFacade.logVerbose(ICA30WinstationDriver.TAG,"WDCREDENTIALS_COMMAND_DATA");
                break;
            case 4:
                LogFacade.logVerbose(ICA30WinstationDriver.TAG,"WDCREDENTIALS_COMMAND_DATA2");
                break;
            case 3:
                LogFacade.logVerbose(ICA30WinstationDriver.TAG,"CREDENTIALS_QUERY2: " + input[1]);
                this.writePacketWDCredentials2();
                break;
            case 1:
                if (input[1] == 1) {
                    this.writePacketWDCredentials();
                    this.wdCredentialSent = true;
                    LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", "WD Credentials packet written successfully. Triggering buffer resize if enabled.");
                    // Sends the resize packet that OnDiscoveryCompleted deferred because discovery
                    // finished before the credentials went out.
                    if (this.sendBufferResize) {
                        this.createAndSendPacketBufferResizePacket();
                    }
                } else {
                    LogFacade.logWarningFeature(TAG, "HDXSessionLaunch","Unknown CREDENTIALS algorithm");
                }
                break;
            case 5:
                List<byte[]> gChunksToken = new ArrayList();

                // Parsing starts at byte 2, after the sub-command and one more byte.
                final String token = SelveVio.parseCredentialQuery(input,2);

                // A null token yields no chunks, so nothing is written, yet wdCredentialSent is
                // still set below.
                if (token != null) {
                    gChunksToken = SelveVio.chunkToken(token);
                }
                // Each chunk goes out as a separate write, in list order.
                for(byte[] item: gChunksToken) {
                    this.writeBytes(item, 0, item.length);
                }

                this.wdCredentialSent = true;
                TapAnalytics.sendNamedEvent(TapEventName.FEATURE_HOSTCORE_SELVEVIO);

                LogFacade.logVerbose(ICA30WinstationDriver.TAG, "SELVEVIO: writePacketWDCredentials3 completed, all token chunks sent to VDA");
                break;
            case 6:
                break;
            default:
                LogFacade.logWarningFeature(TAG, "HDXSessionLaunch", "Incorrect CREDENTIALS command");
                break;
        }
    }

    /**
     * Called from writeUserInterfaceBody when LongNameCap was agreed; the raised limits stay for
     * the later credential packets as well.
     */
    private final void increaseFieldLengths() {
        this.domainLength = 256;
        this.usernameLength = 256;
        this.passwordLength = 256;
    }

    /**
     * Accepts 0x1F through 0x7F inclusive, so 'A' and DEL count as ASCII while '\n' (0x0A) and 'é'
     * (0xE9) do not.
     */
    private boolean isAscii(final char inputChar) {
        return inputChar <= '\u007f' && inputChar >= '\u001f';
    }
    /**
     * True only with RedEx on and a nonzero expander size.
     */
    private boolean isExpanderEnabled() {
        return this.gRedExEnabled && this.getExpansionBufferSize() != 0;
    }

    /**
     * The top-level SSLEnable wins; the user WFClient section is consulted only when it is absent.
     * True needs SSL on and an Address beginning with ';'.
     */
    private boolean isUsingSG(final Profile profile) {
        final String address = profile.getProperty("Address");
        Boolean sslEnable = getBooleanOrNull(profile, "SSLEnable");
        if (sslEnable == null) {
            sslEnable = getBooleanOrNull(profile, key("user", "WFClient", "SSLEnable"));
        }
        return sslEnable != null && sslEnable && address != null && address.startsWith(";");
    }

    /**
     * Chained XOR in place: byte 0 with key | 0x43, each later byte with the previous
     * already-encoded byte and the key. With key 0 and bytes 0x41, 0x00 the result is 0x02, 0x02.
     * A null array is left alone.
     */
    private static void lightEncrypt(final byte[] pin, final byte key) {
        if (pin == null) {
            return;
        }
        pin[0] ^= (key | 0x43);
        for (int i = 1; i < pin.length; ++i) {
            pin[i] ^= (pin[i - 1] ^ key);
        }
    }

    /**
     * Levels 0 and 1 always allow; higher levels only when the domain starts with a backslash and
     * AutoLogonAllowed is set. A null or empty domain refuses.
     */
    private boolean okToSendCredentials(final int encryptionLevel, final String domain) {
        if (encryptionLevel == 0 || encryptionLevel == 1) {
            return true;
        }
        if (TextUtils.isEmpty(domain))
            return false;
        return (domain.charAt(0) == '\\' && this.autoLogonAllowed);
    }

    private void outputBytes(final byte[] bytesToWrite, final int offset, final int bytesToWriteLength) {
        this.outputBytesGeneric(bytesToWrite, offset, bytesToWriteLength, QosCapability.QosType.IcaTransportReliable);
    }

    /**
     * Reliable data uses the three-argument writeBytes and unreliable data the QoS-typed overload.
     * Without a write stream nothing happens; a write exception ends writing with that exception
     * as the cause.
     */
    private void outputBytesGeneric(final byte[] array, final int offset, final int size, final QosCapability.QosType type) {
        if (this.gWriteStream == null) {
            return;
        }
        try {
            if (type == QosCapability.QosType.IcaTransportUnreliable) {
                this.gWriteStream.writeBytes(array, offset, size, type);
            }else{
                this.gWriteStream.writeBytes(array, offset, size);
            }
        } catch (final Exception e2) {
            LogFacade.logErrorFeature(ICA30WinstationDriver.TAG,"HDXSessionLaunch",
                    "Exception happens in outputBytes, Exception: " + LogFacade.describeThrowable(e2));
            this.endWriting(e2);
        }
    }

    private void outputBytesUnreliable(final byte[] bytesToWrite, final int offset, final int bytesToWriteLength) {
        this.outputBytesGeneric(bytesToWrite, offset, bytesToWriteLength, QosCapability.QosType.IcaTransportUnreliable);
    }

    /**
     * Each setting reads the top-level key first and falls back to the user WFClient key, whose
     * own default is the last argument. Compress false disables both directions;
     * MaximumCompression defaults to false and V3Protocol to true.
     */
    private void parseCompress(final Profile credentialsprofile) {
        if (!getBoolean2(credentialsprofile, "Compress", getBoolean2(credentialsprofile, key("user", "WFClient", "Compress"), true))) {
            this.noReducer = true;
            this.noExpander = true;
        }
        // The inner assignment stores the fallback first, then the outer call's result replaces
        // it.
        this.highExpanderPow2 = getBoolean2(credentialsprofile, "MaximumCompression", this.highExpanderPow2 = getBoolean2(credentialsprofile, key("user","WFClient", "MaximumCompression"), false));
        this.allowV3 = getBoolean2(credentialsprofile, "V3Protocol", this.allowV3 = getBoolean2(credentialsprofile, key("user", "WFClient", "V3Protocol"), true));
    }

    private void printLedState(final String prefix, final byte flags) {

    }

    /**
     * Builds this driver's own capability list from scratch, replacing any earlier list. Optional
     * entries depend on SSL on the CGP route, SSO, SecureICA 2.0, EUKS, high throughput, the NSAP
     * feature flag and EDT lossy.
     */
    private void processWDCapabilities() {
        (this.gWDCapabilities = new CapabilityList()).addCapability(new ReducerCap(this.allowV3 ? 14 : 2));
        this.gWDCapabilities.addCapability(new ChannelMonitorCap(this.gChannelMonitorTickRate, this.gZLMouseLowerThreshold, this.gZLMouseUpperThreshold));
        this.gWDCapabilities.addCapability(new MTUCap());
        this.gWDCapabilities.addCapability(new LongNameCap());
        this.gWDCapabilities.addCapability(new ServerVersionCap());
        this.gWDCapabilities.addCapability(new CookieCap());
        if (this.transportDriver.getConnectionConfig().getCgpRoute().isSslEnabled()) {
            this.gWDCapabilities.addCapability(new SSLOverheadCap(this.transportDriver.getSSLOverhead()));
        }
        // SSO takes precedence with credentials mode 3; only when it is off does SecureICA 2.0
        // pick mode 2; otherwise mode 0.
        if (SelveVioConfig.INSTANCE.isSsoEnabled()) {
            this.gWDCapabilities.addCapability(new CredentialsCap(3));
            this.gWDCapabilities.addCapability(new SELVEVIOCapability());
        } else if (SecureConfiguration.isSecureICA20Enabled()) {
            this.gWDCapabilities.addCapability(new CredentialsCap(2));
        } else {
            this.gWDCapabilities.addCapability(new CredentialsCap(0));
        }
        this.gWDCapabilities.addCapability(new IntelliMouseCap(1));
        if (this.euksEnabled) {
            this.gWDCapabilities.addCapability(new EUKSCap(1, 1));
        }
        if (this.useWDHighThroughput) {
            this.gWDCapabilities.addCapability(new HighThroughputCap());
        }
        this.gWDCapabilities.addCapability(new CDMAcceleratorCap(enableReadAhead, enableAsyncWrites, enableDirCaching));
        if (CtxNSAPContextKt.isNSAPEnabledInFeatureFlag()) {
            this.gWDCapabilities.addCapability(new NSAPCapability());
        }
        this.gWDCapabilities.addCapability(new MtuDiscoveryCapability());
        this.gWDCapabilities.addCapability(new BufferResizeCap());
        this.gWDCapabilities.addCapability(new ExtendedTerminateCap());
        if (SecureConfiguration.isSecureICA20Enabled()) {
            this.gWDCapabilities.addCapability(new SecureIca20Cap(new byte[]{}, 0));
        }
        if (ClientUtil.isEdtLossyEnabled()) {
            this.gWDCapabilities.addCapability(new QosCapability());
        }
    }

    private void sendVirtualWrites() {
        this.sendVirtualWritesCommon(this.reliableWriteQueue, true);
    }

    /**
     * Drains a queue into packets of at most getMaxPayloadLength bytes, one per pass, holding the
     * driver lock so a packet never interleaves with writeBytes output. Emptiness is tested again
     * inside the lock because writeBytes also hands the reliable queue to the reducer and may have
     * emptied it; continue then re-tests the loop condition. Exceptions are logged and the loop
     * goes on.
     */
    private void sendVirtualWritesCommon(final VirtualWriteQueue writeQueue, final boolean compressionEnabled) {
        while (!writeQueue.isEmpty()) {
            synchronized (this) {
                try {
                    if (writeQueue.isEmpty()) {
                        continue;
                    }
                    final int maxLength = this.getMaxPayloadLength();
                    final byte[] outputBuffer = new byte[maxLength];
                    final int maximumOverheadBytes = this.highThroughputExtractor.getMaximumOverheadBytes();
                    // The first maximumOverheadBytes of the buffer stay free for the header;
                    // compressed data goes after them.
                    final RedExOutputBuffer redExOutBuf = new RedExOutputBuffer(outputBuffer, maximumOverheadBytes, maxLength - maximumOverheadBytes);
                    if (compressionEnabled) {
                        final boolean partialWrite = this.reducer.compressData(writeQueue, redExOutBuf, this.context, this.htContext);
                        this.context.setLastVirtualWriteWasPartial(partialWrite);
                        final int dataLength = redExOutBuf.getLength();
                        // addHeader returns where the header starts inside the reserved area, so
                        // the packet is sent from that offset; a 10-byte reserve holding a 4-byte
                        // header starts at offset 6.
                        final int headerOffset = this.highThroughputExtractor.addHeader(outputBuffer, maximumOverheadBytes, dataLength, this.context);
                        writeQueue.compact();
                        this.outputBytes(outputBuffer, headerOffset, maximumOverheadBytes + dataLength - headerOffset);
                    } else {
                        // Unreliable data is compressed without a header; incrementPosition drops
                        // the consumed entry before compacting, and the bytes go out from just
                        // after the reserved area.
                        this.reducer.compressDataUnReliable(writeQueue, redExOutBuf, this.context, this.htContext);
                        final int dataLength = redExOutBuf.getLength();
                        writeQueue.incrementPosition();
                        writeQueue.compact();
                        this.outputBytesUnreliable(outputBuffer, maximumOverheadBytes, dataLength);
                    }
                } catch(final Exception e) {
                    LogFacade.logErrorFeature(ICA30WinstationDriver.TAG,"HDXSessionLaunch","Exception in processing sendVirtualWritesCommon", e.getMessage() + " reliable: " + compressionEnabled);
                }
            }
        }
    }

    private void sendVirtualWritesUnreliable() {
        this.sendVirtualWritesCommon(this.unreliableWriteQueue, false);
    }

    /**
     * Reads agreed parameters from the first module of class 2 only, then stops. Each known ID (2
     * reducer, 1 MTU, 9 long names, 18 credentials, 4 mouse wheel, 20 EUKS, 997 read-ahead, 10
     * cookie timeout, 16 high throughput) sets one field.
     */
    private void setCapabilitiesInformation(final ICAModule[] modules) {
        for (int i = 0; i < modules.length; ++i) {
            if (modules[i].getModuleClass() == 2) {
                final CapabilityList list = modules[i].getCapabilityList();
                if (list != null) {
                    Capability capability = list.getCapability(2);
                    if (capability != null && capability instanceof ReducerCap) {
                        this.gExpanderLevel = ((ReducerCap) capability).getHighReducer();
                    }
                    capability = list.getCapability(1);
                    if (capability != null && capability instanceof MTUCap) {
                        this.gMTUDetermine = true;
                    }
                    capability = list.getCapability(9);
                    if (capability != null && capability instanceof LongNameCap) {
                        this.gLongFields = true;
                    }
                    capability = list.getCapability(18);
                    if (capability != null && capability instanceof CredentialsCap) {
                        this.gCredentialsCommand = true;
                    }
                    capability = list.getCapability(4);
                    if (capability != null && capability instanceof IntelliMouseCap) {
                        this.mouseWheel = ((IntelliMouseCap) capability).canDoMouseWheel();
                    }
                    capability = list.getCapability(20);
                    if (capability != null && capability instanceof EUKSCap) {
                        this.euks = ((EUKSCap) capability).canDoEUKS();
                    }
                    capability = list.getCapability(997);
                    if (capability != null && capability instanceof CDMAcceleratorCap) {
                        this.maxReadAheadK = ((CDMAcceleratorCap) capability).getMaxReadAheadK();
                    }
                    capability = list.getCapability(10);
                    if (capability != null && capability instanceof CookieCap) {
                        this.autoReconnector.setAcrTimeout(((CookieCap) capability).getAcrTimeout());
                    }
                    capability = list.getCapability(16);
                    if (capability != null && capability instanceof HighThroughputCap) {
                        this.enableHighThroughput = ((HighThroughputCap) capability).canDoHighThroughput();
                        // With WDHighThroughput off in the profile, the extractor is told not to
                        // use high throughput even when the host agrees, and the context reports
                        // the profile setting rather than the agreement.
                        if (this.useWDHighThroughput) {
                            this.highThroughputExtractor.setCanDoHighThroughput(this.enableHighThroughput);
                        } else {
                            this.highThroughputExtractor.setCanDoHighThroughput(false);
                        }
                        this.context.setHighThroughputSupported(this.useWDHighThroughput);
                    } else {
                        this.context.setHighThroughputSupported(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Switches buffer resize on only when capability 40 carries defaultLevel for both resize
     * values; it never switches it off.
     */
    private void setIsBufferResizeEnabled(CapabilityList clientOrAgreedCapability) {
        Capability bufferResize = clientOrAgreedCapability.getCapability(40);

        if (bufferResize instanceof BufferResizeCap) {
            BufferResizeCap bufferResizeCap = (BufferResizeCap) bufferResize;
            if (bufferResizeCap.getOutBufLengthResize() == ValueMappings.defaultLevel && bufferResizeCap.getSSLOverheadResize() == ValueMappings.defaultLevel) {
                this.transportDriver.isBufferResizeEnabled = true;
            }
        }
    }
    /**
     * Records whether the host's init connect capability list holds capability 43.
     */
    private void setIsMtuDiscoveryEnabaled(CapabilityList info) {
        Capability cap = info.getCapability(43);
        if(cap instanceof MtuDiscoveryCapability) {
            this.transportDriver.isMtuDiscoveryEnabledInCapByServer = true;
            LogFacade.logVerbose("MTU-Discovery", "MtuDiscoveryCapability came in packet init connect");
        }else{
            LogFacade.logVerbose("MTU-Discovery", "MtuDiscoveryCapability didnt come in packet init connect");
        }
    }

    /**
     * Mouse feedback is shown only in ZL mode with channel monitoring enabled and mouse feedback
     * requested by the host.
     */
    private void setZLMode(final boolean zlMode) {
        this.zlActive = zlMode;
        if (this.gZLDriver != null) {
            this.gZLDriver.setMouseFeedback(zlMode && this.gChannelMonitoringEnabled && this.gShowMouseFeedback);
        }
    }

    private void setupKeyboard(final Profile credentialsprofile) {
        final String keyboardLayout = getString3(credentialsprofile,
                key("user", "WFClient", "KeyboardLayout"),
                "(Server Default)");
        this.setKeyboardLayout(keyboardLayout);
        this.keyboardSyncEnable = getBoolean2(credentialsprofile,
                ICAProfile.keyboardSyncKey, false);
        // The masked layout lookup is used only when ClientUtil.isAlwaysEnabled holds.
        if (ClientUtil.isAlwaysEnabled()) {
            this.keyboardLayoutCode = ClientUtil.localeToLcidMasked(this.getmKeyboardLayout(), this.keyboardSyncEnable);
        } else {
            this.keyboardLayoutCode = ClientUtil.localeToLcid(this.getmKeyboardLayout(), this.keyboardSyncEnable);
        }
        this.keyboardSubtypeCode = ClientUtil.keyboardTypeCode(getString3(credentialsprofile,
                key("user", "WFClient", "KeyboardType"),
                "(Default)"));
        final Boolean forceEuks = getBooleanOrNull(credentialsprofile, key("user",
                "WFClient", "LocalIMEEnabled"));
        this.euksEnabled = getBoolean2(credentialsprofile, "EUKSEnabled", this.euksEnabled = getBoolean2(credentialsprofile, key("user", "WFClient", "EUKSEnabled"), true));
        boolean enableIme = true;
        // Without isAlwaysEnabled, disableIME is true and enableIme stays true; with it, an absent
        // LocalIMEEnabled falls back to the Japanese server-IME check, otherwise the setting
        // itself decides. In all three branches the two flags end equal.
        if (!ClientUtil.isAlwaysEnabled()) {
            this.disableIME = true;
        } else if (forceEuks == null) {
            this.disableIME = (enableIme = ClientUtil.isJapaneseServerImeOnly(this.getmKeyboardLayout()));
        } else {
            enableIme = forceEuks;
            this.disableIME = forceEuks;
        }

        // Whenever enableIme is true EUKS is turned off, overriding EUKSEnabled; so without
        // isAlwaysEnabled processWDCapabilities never advertises EUKSCap.
        if (enableIme) {
            this.euksEnabled = false;
        }

        this.setNumLockCorrection(getBoolean2(credentialsprofile, key("user", "WFClient", "NumLockCorrection"), false));
    }

    /**
     * The flag makes start and stop idempotent; keyboardActive follows it, and the key senders
     * drop input while it is false.
     */
    private void startHidDispatcher(final InputChain chain) {
        if (!this.m_bHidDispatcherStarted) {
            this.keyboardActive = true;
            chain.start();
            this.m_bHidDispatcherStarted = true;
        }
    }

    private void stopHidDispatcher(final InputChain chain) {
        if (this.m_bHidDispatcherStarted) {
            this.keyboardActive = false;
            chain.stop();
            this.m_bHidDispatcherStarted = false;
        }
    }

    /**
     * Appends the string with a NUL terminator and returns its length in chars including that
     * terminator, so "abc" returns 4. A null string appends nothing and returns 0, so an absent
     * field takes no space in the buffer.
     */
    private static final int stringAppender(final String inputString,
                                            final StringBuffer outStringBuffer) {
        int length;
        if (inputString != null) {
            length = inputString.length() + 1;
            outStringBuffer.append(inputString);
            outStringBuffer.append((char) 0);
        } else {
            length = 0;
        }
        return length;
    }

    /**
     * Truncates to capacity chars before appending, so the result is at most capacity + 1: a
     * 25-char client name with capacity 20 yields 21.
     */
    private static final int uiHelper(String inputString,
                                      final StringBuffer outStringBuffer, final int capacity) {
        if (inputString != null) {
            inputString = inputString.substring(0,
                    Math.min(capacity, inputString.length()));
        }
        return stringAppender(inputString, outStringBuffer);
    }

    private void writeByteCommand(final byte command) {
        final byte data[] = new byte[1];
        data[0]= command;
        this.writeBytes(data, 0, data.length);
    }

    /**
     * WinstationDriver is tested first, so this driver's own module goes through
     * writeInitResponseBody; a module matching none of the types gets a header only.
     */
    private final void writeModuleBody(final PatchableOutputStream sysOut,
                                       final ICAModule currentModule) {
        if (currentModule instanceof WinstationDriver) {
            ((WinstationDriver) currentModule).writeInitResponseBody(sysOut);
        } else if (currentModule instanceof TransportDriver) {
            writeTransportDriverBody(sysOut, (TransportDriver) currentModule);
        } else if (currentModule instanceof ProtocolDriver) {
            this.writeProtocolDriverBody(sysOut, (ProtocolDriver) currentModule);
        } else if (currentModule instanceof VirtualDriver) {
            this.writeVirtualDriverBody(sysOut,(VirtualDriver) currentModule);
        } else if (currentModule instanceof UserInterface) {
            this.writeUserInterfaceBody(sysOut,(UserInterface) currentModule);
        }
    }

    /**
     * Writes the fixed module header: three placeholder bytes patched later by
     * handlePacketInitRequest, module class, version low and high, a 12-char name and an 8-char
     * host name each followed by a zero byte, packed date and time words and the 32-bit module
     * size.
     */
    private final void writeModuleHeader(final ByteArrayOutputStream sysOut, ICAModule module) {
            LittleEndianUtils.writeInt16(sysOut, 0);
            sysOut.write(0);
            sysOut.write(module.getModuleClass());
            sysOut.write(module.getVersionL());
            sysOut.write(module.getVersionH());
            WinstationDriver.writeString(sysOut,
                    module.getModuleName(), 12);
            sysOut.write(0);
            WinstationDriver.writeString(sysOut,
                    module.getHostModuleName(), 8);
            sysOut.write(0);
            Date moduleDate = module.getModuleDate();
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault(),  Locale.getDefault());
            calendar.setTime(moduleDate);
            // Module date and time packed as 16-bit date and time words
            int day = calendar.get(5);
            // Calendar fields 5, 1 and 2 are day of month, year and month. Year minus 1980 fills
            // bits 9 to 15, the month as Calendar returns it (0-based) bits 5 to 8, and the day
            // bits 0 to 4.
            int date = calendar.get(1) - 1980;
            date = date << 9 & 0xFE00 | calendar.get(2) << 5
                    & 0x1E0 | day & 0x1F;
            // Hour in bits 11 to 15, minute in bits 5 to 10, seconds halved in bits 0 to 4, so
            // 13:45:30 packs to 26624 + 1440 + 15 = 28079.
            int hour = calendar.get(11);
            int time = calendar.get(12) << 5 & 0x7E0
                    | calendar.get(13) / 2 & 0x1F | hour << 11
                    & 0xF800;
            LittleEndianUtils.writeInt16(sysOut, date);
            LittleEndianUtils.writeInt16(sysOut, time);
            LittleEndianUtils.writeInt32(sysOut, module.getModuleSize());
    }

    /**
     * Layout: 65, a 16-bit length covering sub-command and data, sub-command 1, data. A 10-byte
     * cookie gives 14 bytes with length 11; null gives just 4 bytes with length 1, which is how
     * processNextCmd answers a request it cannot fill.
     */
    private final void writePacketCookieData(final byte[] data) {
        final int vdLength = (data != null) ? data.length : 0;
        final int outputLength = vdLength + 4;
        final byte[] output = new byte[outputLength];
        final int LengthAll = vdLength + 1;
        output[0] = PACKET_COOKIE;
        output[1] = (byte) LengthAll;
        output[2] = (byte) (LengthAll >> 8);
        output[3] = COOKIE_COMMAND_DATA;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, output, 4, data.length);
        }
        this.writeBytes(output, 0, outputLength);
    }

    /**
     * The three-byte reply is sent only when the server level is nonzero. Under the lock,
     * gConnectionOpen is set and the HID dispatcher started if a display is attached;
     * registerHIDDispatcher and setDisplay check the same flag, so a dispatcher attached later is
     * started there.
     */
    private void writePacketInitConnectResponse() {
        if (this.gServerLevel != 0) {
            final byte[] array = {PACKET_INIT_CONNECT, 0, 0};
            this.writeBytes(array, 0, 3);
        }
        synchronized (this) {
            if (this.display != null) {
                this.startHidDispatcher(this.stack.getHidDispatcher());
            }
            this.gConnectionOpen = true;
        }

        // Timing and step markers close the init phase that handlePacketInitRequest opened.
        EuemInfo.scdEndTime = new Date().getTime();
        EuemInfo.isSharedSession = false;

        LogFacade.endStep("WaitForSessionLogin", "IcaPacketInitialization") ;
        SessionInfo2.getInstance().getTimings().setInitEnd(System.currentTimeMillis());

    }

    /**
     * Prefixes each module response with command 1 and its size as little-endian 16 bits; a
     * 300-byte response becomes 303 bytes.
     */
    private final void writePacketInitResponse(final byte[] input) {
        final int inputSize1 = input.length;
        final byte[] header = new byte[]{1, (byte) inputSize1, (byte) (inputSize1 >> 8)};
        final int outputSize1 = header.length + inputSize1;
        final byte[] output1 = new byte[outputSize1];
        System.arraycopy(header, 0, output1, 0, header.length);
        System.arraycopy(input, 0, output1, header.length, inputSize1);
        this.writeBytes(output1, 0, output1.length);
    }

    /**
     * Builds a six-byte packet: 60, 3, 0, flags, then the code little-endian. Dead-key codes are
     * mapped first; nothing is sent unless the keyboard is active, user input is enabled and a
     * write stream exists. Each send marks the session interactive.
     */
    private void writePacketKeyboardUnicode(short nKeyCode,
                                                   final int flags) {
        if (S_DEADKEYMAP.containsKey(nKeyCode)) {
            nKeyCode = S_DEADKEYMAP.get(nKeyCode);
        }
        if (!this.keyboardActive) {
            LogHelper.info(262144L, "writePacketKeyboardUnicode Returning without action due gKeyboardActive = false");
            return;
        }
        if (!this.userInputEnabled) {
            LogHelper.info(262144L, "writePacketKeyboardUnicode Returning without action due gUserInputEnabled = false");
            return;
        }
        LogHelper.info(262144L, new StringBuilder().append("sending 0x").append(Integer.toHexString(nKeyCode)).append(" ").append(((flags & 0x1) != 0) ? "" : (
                ((flags & 0x4) != 0) ? "inject" : "down")).append((flags & 0x2) != 0 ? " Special key " : (" character '" + (char) nKeyCode + "'")).toString());

        if (this.gWriteStream == null) {
            return;
        }
        final int dataLength = 6;
        final int outputDataLength = dataLength;
        final byte[] acKeyBuf = new byte[outputDataLength];
        final int index = 2;
        acKeyBuf[0] = 60;
        acKeyBuf[1] = 3;
        acKeyBuf[index] = 0;
        final int flagsIndex = index + 1;
        acKeyBuf[flagsIndex] = (byte) flags;
        final short data = nKeyCode;
        acKeyBuf[flagsIndex + 1] = (byte) data;
        acKeyBuf[flagsIndex + 2] = (byte) (data >> 8);
        this.writeBytes(acKeyBuf, 0, acKeyBuf.length);
        this.interactiveMode = true;
    }

    private void writePacketRedisplay() {
        this.writeByteCommand(ICA30WinstationDriver.PACKET_REDISPLAY);
    }

    private void writePacketStopRequest() {
        this.writeByteCommand(PACKET_STOP_REQUEST);
    }

    /**
     * The expander is disabled before the stream check, so that happens even when the
     * acknowledgement cannot be sent.
     */
    private void writePacketTerminateAck() {
        this.expander.disableExpander();
        if (this.gWriteStream == null) {
            return;
        }
        final byte[] array = {PACKET_TERMINATE, 0, TERMINATE_ACK};
        array[1] = TERMINATE_LOGOFF;
        this.writeBytes(array, 0, 3);
    }

    /**
     * Encodes username, domain and password, each NUL-terminated and truncated to the current
     * limits, into one byte array low byte first; the three ranges are handed to the stream as
     * 32-bit referenced ranges, the result is copied after PACKET_WDCREDENTIALS_HEADER, and bytes
     * 1 and 2 get the total minus 3.
     */
    private final void writePacketWDCredentials() {
        final PatchableOutputStream memOut = new PatchableOutputStream();
        final StringBuffer usernameDomainPasswordBuffer = new StringBuffer();
        final int usernameSize = uiHelper(this.gUsername, usernameDomainPasswordBuffer,
                this.usernameLength);
        final int domainSize = uiHelper(this.gDomain, usernameDomainPasswordBuffer,
                this.domainLength);
        final int passwordSize = uiHelper(this.gPassword, usernameDomainPasswordBuffer,
                this.passwordLength);
        // Byte sizes are char counts times two because each char becomes two bytes; a 5-char
        // username with its terminator takes 12 bytes.
        final int outBytesUsernameSize = usernameSize * 2;
        final int proposedPasswordSize = passwordSize * 2;
        final int outBytesDomainSize = domainSize * 2;
        final byte[] newUsernameDomainPasswordBuffer = new byte[usernameDomainPasswordBuffer.length() * 2];

        int index = 0;
        for (int i = 0; i < usernameDomainPasswordBuffer.length(); ++i) {
            newUsernameDomainPasswordBuffer[index++] = (byte) usernameDomainPasswordBuffer.charAt(i);
            newUsernameDomainPasswordBuffer[index++] = (byte) (usernameDomainPasswordBuffer.charAt(i) >> 8);
        }
        memOut.addRef32Range(newUsernameDomainPasswordBuffer, 0, outBytesUsernameSize);
        memOut.addRef32Range(newUsernameDomainPasswordBuffer, outBytesUsernameSize, outBytesDomainSize);
        memOut.addRef32Range(newUsernameDomainPasswordBuffer, outBytesUsernameSize + outBytesDomainSize, proposedPasswordSize);
        final byte[] buffer = memOut.toByteArray();
        final int newBufferSize = ICA30WinstationDriver.PACKET_WDCREDENTIALS_HEADER.length + buffer.length;
        final byte[] newPASSWORD = new byte[newBufferSize];
        System.arraycopy(ICA30WinstationDriver.PACKET_WDCREDENTIALS_HEADER, 0, newPASSWORD, 0,
                ICA30WinstationDriver.PACKET_WDCREDENTIALS_HEADER.length);
        System.arraycopy(buffer, 0, newPASSWORD,
                ICA30WinstationDriver.PACKET_WDCREDENTIALS_HEADER.length, buffer.length);
        final int bufferSize = newBufferSize - 3;
        newPASSWORD[1] = (byte) bufferSize;
        newPASSWORD[2] = (byte) (bufferSize >> 8);
        try {
            memOut.close();
        } catch (final IOException ex) {
        }
        this.writeBytes(newPASSWORD, 0, newPASSWORD.length);
    }

    /**
     * Builds the DATA2 reply: command 68, a 16-bit length placeholder, sub-command 4 and a zero,
     * eight 16-bit fields, then username, domain and password as UTF-16LE, followed by logon
     * ticket type and ticket limited to 256 chars each. Any exception is logged and nothing is
     * sent.
     */
    private final void writePacketWDCredentials2() {
        try {
            final ByteArrayOutputStream memOut = new ByteArrayOutputStream();
            memOut.write(68);
            LittleEndianUtils.writeInt16(memOut, 0);
            memOut.write(4);
            memOut.write(0);
            final StringBuffer usernameDomainPasswordBuffer = new StringBuffer();

            final int usernameSize = uiHelper(this.gUsername,
                    usernameDomainPasswordBuffer, this.usernameLength);
            final int domainSize = uiHelper(this.gDomain, usernameDomainPasswordBuffer,
                    this.domainLength);
            final int passwordSize = uiHelper(this.gPassword,
                    usernameDomainPasswordBuffer, this.passwordLength);
            final byte[] newUsernameDomainPasswordBuffer = usernameDomainPasswordBuffer
                    .toString().getBytes("UTF-16LE");
            usernameDomainPasswordBuffer.setLength(0);
            final int logonTicketTypeSize = uiHelper(this.gLogonTicketType,
                    usernameDomainPasswordBuffer, 256);
            uiHelper(this.gLogonTicket, usernameDomainPasswordBuffer, 256);
            final byte[] newLogonTicket = usernameDomainPasswordBuffer
                    .toString().getBytes("UTF-16LE");
            LittleEndianUtils.writeInt16(memOut, 0);
            LittleEndianUtils.writeInt16(memOut, 0);
            // 16 is the size of the eight 16-bit fields, so offsets count from the end of the
            // five-byte header; a 3-char username, 8 bytes with its terminator, puts the next
            // offset at 24.
            int fieldStartOffset = 16;
            fieldStartOffset += usernameSize * 2;
            LittleEndianUtils.writeInt16(memOut, fieldStartOffset);
            LittleEndianUtils.writeInt16(memOut, 0);
            fieldStartOffset += domainSize * 2;
            LittleEndianUtils.writeInt16(memOut, fieldStartOffset);
            LittleEndianUtils.writeInt16(memOut, 0);
            fieldStartOffset += passwordSize * 2;
            LittleEndianUtils.writeInt16(memOut, fieldStartOffset);
            fieldStartOffset += logonTicketTypeSize * 2;
            LittleEndianUtils.writeInt16(memOut, fieldStartOffset);
            memOut.write(newUsernameDomainPasswordBuffer);
            memOut.write(newLogonTicket);
            final byte[] outBuffer = memOut.toByteArray();
            // The length excludes the command byte and the length field itself.
            final int newSize = outBuffer.length - 3;
            outBuffer[1] = (byte) newSize;
            outBuffer[2] = (byte) (newSize >> 8);
            // The reducer is activated with the agreed parameters right here, so this packet and
            // all later output pass through it in its activated state.
            byte gReducerPow3 = this.getReductionBufferSize();
            this.reducer.ActivateReducer(gReducerPow3, gMaxExpanderSize, (gReducerPow3 > 0 || this.gExpanderLevel == 3 || this.gExpanderLevel ==4) ? this.gExpanderLevel : 0);
            this.writeBytes(outBuffer, 0, outBuffer.length);
        } catch (Exception e) {
            LogFacade.logErrorFeature(ICA30WinstationDriver.TAG,"HDXSessionLaunch","An exception occurred while writing PACKET_WDCREDENTIALS_DATA2: " + LogFacade.describeThrowable(e));
        }
    }

    /**
     * Writes the protocol class and three zero bytes, then whatever the driver adds; class 11
     * marks encryption as required, which init connect checks later.
     */
    private final void writeProtocolDriverBody(final PatchableOutputStream ds,
                                                      final ProtocolDriver curModule) {
        try {
            ds.write(curModule.getProtocolClass());
            ds.write(0);
            ds.write(0);
            ds.write(0);
            curModule.addInitResponseData(ds);
            if (curModule.getProtocolClass() == 11) {
                this.encryptionRequired = true;
            }
        } catch (final Throwable t) {
            // sneakyThrow rethrows the original throwable, so stream IOExceptions escape without a
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the outgoing buffer length and address family as 16-bit values, then the client
     * address truncated or zero-padded to exactly 19 bytes plus a zero terminator: a 4-byte IPv4
     * address gets 15 padding bytes, a 16-byte IPv6 address 3.
     */
    private static final void writeTransportDriverBody(final PatchableOutputStream ds,
                                                       final TransportDriver currentModule) {
        try {
            LittleEndianUtils.writeInt16(ds, currentModule.getOutBufLength());
            LittleEndianUtils.writeInt16(ds, currentModule.getClientAddressFamily());
            final byte[] arClientAddress = currentModule.getClientAddress();
            int sz = arClientAddress.length;
            if (sz > 19) {
                sz = 19;
            }
            ds.write(arClientAddress, 0, sz);

            if (sz < 19) {
                while (sz < 19) {
                    ds.write(0);
                    ++sz;
                }
            }
            ds.write(0);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes a flag word, the keyboard layout, optionally credentials, a series of UTF-16 string
     * ranges referenced from one buffer, keyboard subtype data, launcher, client version and
     * launch reference. All strings are appended to one buffer first so every range offset is a
     * running sum.
     */
    private final void writeUserInterfaceBody(final PatchableOutputStream ds,
                                                     final UserInterface cmodule) {
        try {
            if (this.gLongFields) {
                this.increaseFieldLengths();
            }
            final StringBuffer sb = new StringBuffer();
            // Bits: 0x1 sound, 0x4 no smart card, 0x10 32 bpp TWI icons, 0x40 when isUsingSG held,
            // 0x1100 with SSO.
            int audioBits = cmodule.isSoundEnabled() ? 1 : 0;
            if (!bUseSmartCard) {
                audioBits |= 0x4;
            }
            if (this.stack.isTwiIcon32BppSupported()) {
                audioBits |= 0x10;
            }
            if (this.usingSG) {
                audioBits |= 0x40;
            }
            if (SelveVioConfig.INSTANCE.isSsoEnabled()) {
                audioBits |= 0x1100;
            }
            LittleEndianUtils.writeInt32(ds, audioBits);
            LittleEndianUtils.writeInt32(ds, this.keyboardLayoutCode);
            int nameLength = 0;
            int domainLengthTemp = 0;
            int passwordLengthTemp = 0;
            // Credentials go in only when okToSendCredentials allows and no CredentialsCap was
            // agreed; otherwise all three lengths stay 0 and the later ranges start at offset 0.
            // The buffer receives domain, then username, then password, and the first three ranges
            // follow that order.
            if (this.okToSendCredentials(this.encryptionLevel, this.gDomain)
                    && !this.gCredentialsCommand) {
                nameLength = uiHelper(this.gDomain,
                        sb, this.domainLength);
                domainLengthTemp = uiHelper(this.gUsername,
                        sb, this.usernameLength);
                passwordLengthTemp = uiHelper(this.gPassword,
                        sb, this.passwordLength);
            }
            final int proposedClientDirLength = uiHelper(
                    cmodule.getClientDirectory(), sb, 256);
            final int proposedWorkDirLength = uiHelper(this.gWorkDir, sb,
                    256);
            final int proposedInitProgLength = uiHelper(this.gInitProg, sb,
                    256);
            final int proposedClientNameLength = uiHelper(this.gClientName, sb,
                    20);
            // No license string is ever supplied, so its length is 0.
            final int proposedClientLicenseLength = uiHelper(null, sb, 32);
            final int proposedLauncherNameLength = uiHelper(this.launcherString, sb,
                    256);
            final int proposedClientVersionLength = uiHelper(AppVersion.getVersionName(this.getICAStack().getContext()), sb, 256);
            final int proposedLauncherNum = uiHelper(this.launchReference,
                    sb, 256);
            final int outBytesNameLength = nameLength * 2;
            final int outBytesDomainLength = domainLengthTemp * 2;
            final int outBytesUsernameLength = passwordLengthTemp * 2;
            final int outBytesClientDirLength = proposedClientDirLength * 2;
            final int outBytesWorkDirLength = proposedWorkDirLength * 2;
            final int outBytesInitialProgramLength = proposedInitProgLength * 2;
            final int outBytesClientNameLength = proposedClientNameLength * 2;
            final int outBytesClientLicenseLength = proposedClientLicenseLength * 2;
            final int outBytesLauncherNameLength = proposedLauncherNameLength * 2;
            final int outBytesClientVersionLength = proposedClientVersionLength * 2;
            final int outBytesLauncherNumLength = proposedLauncherNum * 2;
            final byte[] newDomainName = new byte[sb.length() * 2];
            int index = 0;
            for (int i = 0; i < sb.length(); ++i) {
                newDomainName[index++] = (byte) sb.charAt(i);
                newDomainName[index++] = (byte) (sb.charAt(i) >> 8);
            }
            byte seed;
            int aFlag;
            // A nonzero server level gets the whole buffer encoded by lightEncrypt with a random
            // seed, written as flag 1 and the seed; level 0 writes flag 0, seed 0 and plain text.
            // Encoding happens before any range is referenced.
            if (this.gServerLevel != 0) {
                seed = (byte) ClientUtil.nextRandomInt();
                lightEncrypt(newDomainName, seed);
                aFlag = 1;
            } else {
                aFlag = 0;
                seed = 0;
            }
            ds.write((byte) aFlag);
            ds.write(seed);
            // Each range starts where the earlier ones end: with first three lengths of 8, 10 and
            // 0 bytes, the client directory range starts at 18.
            ds.addRef16Range(newDomainName, 0, outBytesNameLength);
            ds.addRef16Range(newDomainName, outBytesNameLength,
                    outBytesDomainLength);
            ds.addRef16Range(newDomainName, outBytesNameLength
                    + outBytesDomainLength, outBytesUsernameLength);
            ds.addRef16Range(newDomainName, outBytesNameLength
                    + outBytesDomainLength + outBytesUsernameLength,
                    outBytesClientDirLength);
            ds.addRef16Range(newDomainName, outBytesNameLength
                    + outBytesDomainLength + outBytesUsernameLength
                    + outBytesClientDirLength, outBytesWorkDirLength);
            ds.addRef16Range(newDomainName, outBytesNameLength
                    + outBytesDomainLength + outBytesUsernameLength
                    + outBytesClientDirLength + outBytesWorkDirLength,
                    outBytesInitialProgramLength);
            ds.write(0);
            ds.write(0);
            ds.write(0);
            ds.write(0);
            ds.write(0);
            ds.write(0);
            int fieldStartOffset = outBytesNameLength + outBytesDomainLength
                    + outBytesUsernameLength + outBytesClientDirLength
                    + outBytesWorkDirLength + outBytesInitialProgramLength;
            // A zero-length range at the current offset fills a slot without data.
            ds.addRef16Range(newDomainName, fieldStartOffset, 0);
            LittleEndianUtils.writeInt16(ds, 0);
            ds.addRef16Range(newDomainName, fieldStartOffset,
                    outBytesClientNameLength);
            fieldStartOffset += outBytesClientNameLength;
            LittleEndianUtils.writeInt16(ds, ds.size() + 25);
            LittleEndianUtils.writeInt16(ds, newDomainName.length);
            ds.addRef16Range(newDomainName, fieldStartOffset,
                    outBytesClientLicenseLength);
            fieldStartOffset += outBytesClientLicenseLength;
            final int clientProtocol = 1;
            LittleEndianUtils.writeInt16(ds, clientProtocol);
            LittleEndianUtils.writeInt16(ds, 0);
            LittleEndianUtils.writeInt16(ds, keyboardSubtypeCode);
            byte cksubtype;
            // The top byte of the subtype code decides: with its high bit set, ClientUtil derives
            // flags whose low byte precedes the code's third byte and whose high byte goes into
            // the last 16-bit slot; otherwise the top byte itself is written and that slot is 0.
            cksubtype = (byte) (this.keyboardSubtypeCode >>> 24);
            final int keyFlags;
            if ((cksubtype & 0x80) != 0x0) {
                keyFlags = ClientUtil.getKeyCodeFlags(cksubtype);
                ds.write((byte) keyFlags);
                ds.write((byte) (this.keyboardSubtypeCode >>> 16));
                LittleEndianUtils.writeInt16(ds, 0);
                LittleEndianUtils.writeInt16(ds, keyFlags >>> 8);
            } else {
                ds.write(cksubtype);
                ds.write((byte) (this.keyboardSubtypeCode >>> 16));
                LittleEndianUtils.writeInt16(ds, 0);
                LittleEndianUtils.writeInt16(ds, 0);
            }
            ds.addRef16Range(newDomainName, fieldStartOffset,
                    outBytesLauncherNameLength);
            fieldStartOffset += outBytesLauncherNameLength;
            ds.addRef16Range(newDomainName, fieldStartOffset,
                    outBytesClientVersionLength);
            fieldStartOffset += outBytesClientVersionLength;
            ds.write(16);
            ds.addRef16Range(newDomainName, fieldStartOffset,
                    outBytesLauncherNumLength);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes a 32-bit channel mask, the bandwidth quota byte, a seven-byte flow control block
     * whose first byte is the type, then driver data. Ack users (1) and CDM users (3) send two
     * 16-bit values, delay users (2) a 32-bit delay, others seven zeros, so the block always has
     * the same size.
     */
    private final void writeVirtualDriverBody(final PatchableOutputStream ds,
                                                     final VirtualDriver curModule) {
        try {

            LittleEndianUtils.writeInt32(ds, curModule.getChannelMask());
            ds.write(curModule.getBandwidthQuota());

            if (curModule instanceof FlowAckUser) {
                final FlowAckUser fau = (FlowAckUser) curModule;
                ds.write(1);
                ds.write(0);
                ds.write(0);
                // enableHighThroughput was set by setCapabilitiesInformation earlier in the same
                // init request, so the high-throughput window sizes follow the agreed capability.
                if(enableHighThroughput) {
                    LittleEndianUtils.writeInt16(ds, fau.getMaxWindowSize2());
                    LittleEndianUtils.writeInt16(ds, fau.getWindowSize2());
                } else {
                    LittleEndianUtils.writeInt16(ds, fau.getMaxWindowSize());
                    LittleEndianUtils.writeInt16(ds, fau.getWindowSize());
                }
            } else if (curModule instanceof FlowDelayUser){
                final FlowDelayUser fau = (FlowDelayUser) curModule;
                ds.write(2);
                ds.write(0);
                ds.write(0);
                LittleEndianUtils.writeInt32(ds, fau.getDelayTime());
            }else if (curModule instanceof FlowCdmUser){
                final FlowCdmUser fcu = (FlowCdmUser) curModule;
                ds.write(3);
                ds.write(0);
                ds.write(0);
                if (enableHighThroughput) {
                    LittleEndianUtils.writeInt16(ds, fcu.getMaxWindowSize2());
                    LittleEndianUtils.writeInt16(ds, fcu.getMaxByteCount2());
                } else {
                    LittleEndianUtils.writeInt16(ds, fcu.getMaxWindowSize());
                    LittleEndianUtils.writeInt16(ds, fcu.getMaxByteCount());
                }
            }else{
                ds.write(0);
                ds.write(0);
                ds.write(0);
                ds.write(0);
                ds.write(0);
                ds.write(0);
                ds.write(0);
            }
            curModule.addInitResponseData(ds);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Called when MTU discovery ends. With buffer resize enabled it marks the packet pending and
     * sends it at once if credentials were already sent or the session is reconnecting; otherwise
     * the credential query handler sends it after writing credentials.
     */
    public void OnDiscoveryCompleted() {
        LogFacade.logInfoFeature(TAG,"HDXSessionLaunch","MTU discovery process completed successfully.");
        if (this.transportDriver.isBufferResizeEnabled) {
            this.sendBufferResize = true;
            if (this.wdCredentialSent || this.autoReconnector.getReconnecting()) {
            this.createAndSendPacketBufferResizePacket();
            } else {
                LogFacade.logInfoFeature(ICA30WinstationDriver.TAG, "HDXSessionLaunch",
                        "WD credentials not sent: Buffer resize packet creation deferred.");
            }
        }
    }

    /**
     * Turns off chord detection for the rest of this driver's life; submitMouseData then forwards
     * button events without delay.
     */
    public void button2Detected() {
        this.gChordingSupported = false;
    }

    @Override
    public boolean canUseWDHighThroughput() {
        return enableHighThroughput;
    }

    /**
     * Sends a round-trip start packet through the EUEM virtual driver for this session id. High
     * lag sends unconditionally and returns without touching the ack flags; otherwise it sends
     * only if activity was queued since the last send, clears the flag, and records whether it
     * sent.
     */
    @Override
    public void checkForvalidactivitySendRTStartPacket(byte[] data, int offset, boolean highlagging) throws EuemVirtualDriver.EuemException {
        if (this.getSessionInfo() == null) {
            throw new EuemVirtualDriver.EuemException("Session Info in Windstation driver is null");
        }
        EuemVirtualDriver euemVd = CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(this.getSessionInfo().getSessionId()));
        if (highlagging) {
            euemVd.getStream().writeBytes(data, offset, data.length);
            return;
        }
        boolean activityFound = this.activityFound.get();
        boolean requestTransmitted = !highlagging && activityFound;
        if (requestTransmitted) {
            euemVd.getStream().writeBytes(data, offset, data.length);
            this.activityFound.set(false);
        }
        euemVd.getRoundTripAckreceived().set(true);
        euemVd.getRoundTripAcksuccess().set(requestTransmitted);
    }

    /**
     * Input is disabled first so mouse and key senders stop before the threads; each thread is
     * stopped and dropped, which makes queueVirtualWrite and queueVirtualAck discard later data.
     * gConnectionOpen is cleared so a later setDisplay does not restart the dispatcher.
     */
    @Override
    public final void close(final int reasonCode, final Throwable reason) {
        this.disableUserInput();
        try {
            if (this.mouseTimer != null && this.mouseTimer.isAlive()) {
                this.mouseTimer.stopThread();
                this.mouseTimer = null;
            }
            if (this.pingTimer != null && this.pingTimer.isAlive()) {
                this.pingTimer.stopThread();
                this.pingTimer = null;
            }
            if (this.reliableWriteThread != null && this.reliableWriteThread.isAlive()) {
                this.reliableWriteThread.stopThread();
                this.reliableWriteThread = null;
            }
            if (this.unreliableWriteThread != null && this.unreliableWriteThread.isAlive()) {
                this.unreliableWriteThread.stopThread();
                this.unreliableWriteThread = null;
            }
        } catch (final NullPointerException ex) {
            LogFacade.logWarningFeature(ICA30WinstationDriver.TAG, "HDXSessionLaunch", "Mouse sampler is null during module closure.");
        }
        this.gConnectionOpen = false;
        super.close(reasonCode, reason);
    }

    @Override
    public void pingReceived(final WinstationDriver w) {
    }

    /**
     * Forwards to the single listener registered through sendPingRequest.
     */
    @Override
    public void pingReceived() {
        final PingListener pingListener = this.listener;
        if (pingListener != null) {
            pingListener.pingReceived(this);
        }
    }

    /**
     * Output buffer size minus a 3-byte overhead minus the SSL overhead; 1460 with 40 bytes of SSL
     * leaves 1417. writeBytes and the queue drainer size their packets with it.
     */
    int getMaxPayloadLength() {
        return this.transportDriver.getOutBufLength() - 3 - this.transportDriver.getSSLOverhead();
    }

    @Override
    public CapabilityList getCapabilityList() {
        return this.gWDCapabilities;
    }

    @Override
    public final int getClientSerialNumber() {
        return 0;
    }

    @Override
    protected int getConnectState() {
        return this.connectState;
    }

    @Override
    public final int getICABufferLength() {
        return this.enableHighThroughput ? WD_ICABUFFERLENGTH_FOR_HIGHTHROUGHPUT : WD_ICABUFFERLENGTH;
    }

    @Override
    public int getKeyboardLayout() {
        return this.keyboardLayoutCode;
    }

    @Override
    public final int getMaxPacketSize() {
        return this.transportDriver.getOutBufLength();
    }

    @Override
    public int getMaxReadAheadK() {
        return this.maxReadAheadK;
    }

    @Override
    public final int getOutBufCountClient() {
        return this.enableHighThroughput ? WD_OUTBUFCOUNTCLIENT_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTCLIENT;
    }

    @Override
    public final int getOutBufCountHost() {
        return this.enableHighThroughput ? WD_OUTBUFCOUNTHOST_FOR_HIGHTHROUGHPUT : WD_OUTBUFCOUNTHOST;
    }

    @Override
    public final int getOutBufDelayClient() {
        return -1;
    }

    @Override
    public final int getOutBufDelayHost() {
        return -1;
    }

    @Override
    public int getSSLOverhead() {
        return this.transportDriver.getSSLOverhead();
    }

    /**
     * The first call in the process asks DeviceId for a hash and caches it statically; later calls
     * and other instances return the cached value.
     */
    @Override
    public final int getSerialNumber() {
        if (ICA30WinstationDriver.haveSerialNumber) {
            return ICA30WinstationDriver.gSerialNumber;
        }
        final DeviceId deviceId = DeviceId.getInstance();
        final int number = ICA30WinstationDriver.gSerialNumber = deviceId.hashCode2();
        ICA30WinstationDriver.haveSerialNumber = true;
        return number;
    }

    /**
     * Cached on first call; the codepage from init connect only counts if this is first called
     * after it arrived.
     */
    @Override
    public String getServerEncoding() {
        return (this.serverEncoding != null) ? this.serverEncoding
                : (this.serverEncoding = PlatformUtils.getWindowsCharset(this.gServerCodepage));
    }

    @Override
    public final byte[] getTextModes() {
        final byte[] modes = new byte[0];
        return modes;
    }

    @Override
    public final int[] getWellKnownVirtualChannels() {
        return ICA30WinstationDriver.gWellKnownVChannels;
    }

    @Override
    public final String[] getWellKnownVirtualNames() {
        return ICA30WinstationDriver.gWellKnownVNames;
    }

    public String getgInitProg() {
        return this.gInitProg;
    }

    /**
     * Only mode 2 reacts: high latency switches mouse ZL mode on and, with a ZL driver registered,
     * text ZL mode too; lowLatencyThreshhold reverses both.
     */
    @Override
    public void highLatencyThreshhold() {
        if (this.gZLMouseMode == 2) {
            this.setZLMode(true);
        }
        if (this.gZLTextMode == 2 && this.gZLDriver != null) {
            this.gZLDriver.setZLMode(true);
        }
    }

    /**
     * Reads credentials, start-up settings, ZL, keyboard and file-access options from the profile,
     * then always creates both write queues and their 20 ms threads, even with a null profile. The
     * threads are not started here; handlePacketInitConnect starts them.
     */
    @Override
    public final void initialize(final Profile credentialsprofile) {
        super.initialize(credentialsprofile);
        this.icaProfile = credentialsprofile;
        if (credentialsprofile != null) {
            this.encryptionLevel = SecureConfiguration.getEncryptionLevel(credentialsprofile);
            this.gUsername = credentialsprofile.getProperty("username");
            this.gDomain = credentialsprofile.getProperty("domain");
            this.gPassword = credentialsprofile.getProperty("password");
            this.gLogonTicketType = credentialsprofile.getProperty("LogonTicketType");
            this.gLogonTicket = credentialsprofile.getProperty("LogonTicket");
            this.gInitProg = credentialsprofile.getProperty("InitialProgram");
            this.gWorkDir = credentialsprofile.getProperty("workdirectory");
            this.useWDHighThroughput = getBoolean2(credentialsprofile, "WDHighThroughput", true);
            LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", String.format(Locale.US, "Encryption Level: %d, WD High Throughput Enabled: %b", encryptionLevel, useWDHighThroughput));
            String shellParam = credentialsprofile.getProperty("param");
            // An initial program starting with '#' gets the param appended: "#app" with param "x"
            // becomes #"app" "x".
            if (shellParam != null && this.gInitProg != null && this.gInitProg.startsWith("#")) {
                this.gInitProg = "#\"" + this.gInitProg.substring(1) + "\" \"" + shellParam + '\"';
            }
            this.gClientName = ProfileSettings.clientName(credentialsprofile);
            // Negative periods are clamped to 0, and 0 creates no mouse timer, so submitMouseData
            // then sends move-only events itself.
            int mousePollTime = getInt(credentialsprofile, key("user", "WFClient", "MouseTimer"), 10, 0);
            if (mousePollTime < 0) {
                mousePollTime = 0;
            }
            if (mousePollTime > 0) {
                this.mouseTimer = new PeriodicThread(this, mousePollTime, "ICA30WinstationDriver.MouseTimer");
                this.gLastMouSent = new Point2(0, 0);
            }
            this.gChannelMonitorTickRate = getInt(credentialsprofile, key("user", "WFClient", "ChannelMonitorDelay"), 10, 20);
            // Same fallback pattern as parseCompress: top-level key, then user WFClient key, then
            // 2 for mouse and 0 for text.
            this.gZLMouseMode = getInt(credentialsprofile, "ZLMouseMode", 10, this.gZLMouseMode = getInt(credentialsprofile, key("user", "WFClient", "ZLMouseMode"), 10, 2));
            this.gZLTextMode = getInt(credentialsprofile, "ZLKeyboardMode", 10, this.gZLTextMode = getInt(credentialsprofile, key("user", "WFClient", "ZLKeyboardMode"), 10, 0));
            LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", String.format(Locale.US,"Zero Latency Modes configured - Mouse Mode: %d (affects mouse responsiveness), Text Mode: %d (affects text input latency)",this.gZLMouseMode,this.gZLTextMode));
            this.gZLMouseLowerThreshold = getInt(credentialsprofile, key("user", "WFClient", "ZLMouseLowLimit"), 10, 150);
            this.gZLMouseUpperThreshold = getInt(credentialsprofile, key("user", "WFClient", "ZLMouseHiLimit"), 10, 250);
            this.parseCompress(credentialsprofile);
            this.setupKeyboard(credentialsprofile);
            this.autoLogonAllowed = getBoolean2(credentialsprofile, "AutoLogonAllowed", false);
            this.supportTSEquivalencyOnWinXP = getBoolean2(credentialsprofile, "SupportTSEquivalencyOnWinXP", false);
            this.launchReference = getString3(credentialsprofile, "LaunchReference", "");
            this.launcherString = getString3(credentialsprofile, "launcher", "PN Classic/Others");
            this.usingSG = this.isUsingSG(credentialsprofile);
            this.maxReadAheadK = getInt(credentialsprofile, "MaxReadAheadK", 10, 168);
            this.enableReadAhead = getBoolean2(credentialsprofile, "EnableReadAhead", true);
            this.enableAsyncWrites = getBoolean2(credentialsprofile, "EnableAsyncWrites", true);
            this.enableDirCaching = getBoolean2(credentialsprofile, "EnableDirectoryCaching", true);
        }

        this.reliableWriteQueue = new VirtualWriteQueue();
        this.reliableWriteThread = new PeriodicThread(this, 20, "");
        unreliableWriteQueue = new VirtualWriteQueue();
        unreliableWriteThread = new PeriodicThread(this, 20, "");
    }

    @Override
    public final void initializeKeyboardState() {
    }

    @Override
    public final boolean isGraphicsEnabled() {
        return true;
    }

    @Override
    public final boolean isMouseEnabled() {
        return true;
    }

    @Override
    public void lowLatencyThreshhold() {
        if (this.gZLMouseMode == 2) {
            this.setZLMode(false);
        }
        if (this.gZLTextMode == 2 && this.gZLDriver != null) {
            this.gZLDriver.setZLMode(false);
        }
    }

    /**
     * Handles one host command whose payload sits in the WD stream. Commands the client does not
     * act on are skipped by their fixed sizes or by the given length so the stream stays aligned;
     * handshake commands move the connect state from 1 to 2 to 3. The result is false only after a
     * non-disconnect terminate.
     */
    @Override
    public final boolean processNextCmd(final byte cmd, final int length) throws IOException {
        final WDStream ds = this.wdStream;
        ds.resetRead();
        boolean rc = true;
        switch (cmd) {
            case 43: {
                ds.readUInt1();
                break;
            }
            case 39:
            case 40:
            case 41:
            case 42: {
                break;
            }
            case 47:
            case 48:
            case 49: {
                throw new RuntimeException("Command re-processing is invalid.");
            }
            case 23: {
                ds.skipBytes(length);
                break;
            }
            case 24: {
                ds.skipBytes(length);
                break;
            }
            case 25: {
                ds.skipBytes(5);
                break;
            }
            case 26: {
                ds.skipBytes(6);
                break;
            }
            case 20: {
                ds.skipBytes(1);
                break;
            }
            case 21: {
                ds.skipBytes(length);
                break;
            }
            case 22: {
                ds.skipBytes(length);
                break;
            }
            case 55: {
                this.handlePacketSetLed(ds.readByte());
                break;
            }
            // Init request: length 0 gives level 0, which handlePacketInitRequest rejects. Above
            // level 6 the rest of the payload is a capability list; the client list is built
            // first, the host list parsed, and capabilities 13 and 49 inspected before the
            // responses are written.
            case 0: {
                ICA30WinstationDriver.moduleCount = this.stack.getAllModules().length;
                int btSupportedLevel = 0;
                if (length != 0) {
                    btSupportedLevel = ds.readUInt1();
                }
                if (btSupportedLevel > 6) {
                    // The supported-level byte has been read, so length - 1 bytes remain.
                    final byte[] input = new byte[length - 1];
                    ds.readBytes(input, 0, input.length);
                    this.gCapabilityEnabled = true;
                    this.processWDCapabilities();
                    this.gHostCapabilities = new CapabilityList();
                    this.gHostCapabilities.readWDCapabilityList(input, 0, this.icaProfile);
                    this.stack.setServerCapability(this.gHostCapabilities.getCapability(13));
                    final Capability cap = this.gHostCapabilities.getCapability(49);
                    if(cap != null) {
                        LogFacade.logInfoFeature(TAG, "HDXSessionLaunch",
                                "SecureICA2.0 capability is present from VDA:" + cap);
                        if (SecureConfiguration.isSecureICA20Enabled()) {
                            isSecureICA20Enabled = Boolean.TRUE;
                            TapAnalytics.sendNamedEvent(TapEventName.FEATURE_HOSTCORE_SECUREICA20);
                        } else {
                            isSecureICA20Enabled = Boolean.FALSE;
                            LogFacade.logWarningFeature(TAG, "HDXSessionLaunch",
                                    "SecureICA 2.0 capability is available from the VDA but has been disabled in the client settings. This may result in a connection failure.");

                        }
                    }
                }
                this.handlePacketInitRequest(btSupportedLevel);
                int vdaType = this.stack.getServerFamily();
                // Server family 1, 2 and 3 map to Windows, Linux and Mac; any other value is
                // Other.
                switch (vdaType) {
                    case 1:
                        SessionInfo2.getInstance().setVdaOs(VdaOS.Windows);
                        break;
                    case 2:
                        SessionInfo2.getInstance().setVdaOs(VdaOS.Linux);
                        break;
                    case 3:
                        SessionInfo2.getInstance().setVdaOs(VdaOS.Mac);
                        break;
                    default:
                        SessionInfo2.getInstance().setVdaOs(VdaOS.Other);
                        break;
                }
                LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", String.format("", SessionInfo2.getInstance().getVdaOs()));
                this.connectState = 2;

                if (ClientUtil.isEdtLossyEnabled()) {
                    if (QosCapability.Companion.isUnReliableSupported()) {
                        this.transportDriver.openSubChannel();
                    }
                }

                break;
            }
            case 3: {
                final byte[] input2 = new byte[length];
                ds.readBytes(input2, 0, input2.length);
                this.handlePacketPreConnect(input2);
                this.connectState = 2;
                break;
            }
            case 2: {
                final byte[] input2 = new byte[length];
                ds.readBytes(input2, 0, input2.length);
                this.handlePacketInitConnect(input2);
                this.connectState = 3;
                break;
            }
            case 68: {
                final byte[] input2 = new byte[length];
                ds.readBytes(input2, 0, input2.length);
                LogFacade.logVerbose("MTU-Discovery", "PACKET_WDCREDENTIALS received. Processing WD credentials packet.");
                this.handlePacketWDCredentials(input2);
                break;
            }
            // Ignored unless this driver's list holds a CookieCap, in which case the payload is
            // not consumed.
            case 65: {
                final Capability capability = this.gWDCapabilities.getCapability(10);
                if (capability != null) {
                    final CookieCap cookieCap = (CookieCap) capability;
                    final byte cookieCommand = ds.readByte();
                    if (cookieCommand == COOKIE_COMMAND_DATA) {
                        // A negative size or a cookie longer than the advertised maximum clears
                        // the stored cookie instead of reading it.
                        final int cookieLength = length - 1;
                        if (cookieLength < 0 || cookieLength > cookieCap.getMaxSize()) {
                            final AutoReconnector reconnector = this.autoReconnector;
                            if (reconnector != null) {
                                reconnector.setCookie(null);
                            }
                        } else {
                            final byte[] cookie = new byte[cookieLength];
                            ds.readBytes(cookie, 0, cookieLength);
                            final AutoReconnector reconnector = this.autoReconnector;
                            if (reconnector != null) {
                                reconnector.setCookie(cookie);
                            }
                        }
                    } else if (cookieCommand == COOKIE_COMMAND_REQUEST) {
                        final AutoReconnector reconnector = this.autoReconnector;
                        if (reconnector != null) {
                            final byte[] cookie = reconnector.getCookie();
                            // A stored cookie larger than the maximum is answered with an empty
                            // cookie packet, as is a missing reconnector.
                            if (cookie != null && cookie.length <= cookieCap.getMaxSize()) {
                                this.writePacketCookieData(cookie);
                            } else {
                                this.writePacketCookieData(null);
                            }
                        } else {
                            this.writePacketCookieData(null);
                        }
                    } else {
                        throw new ProtocolException("Unknown cookie command: " + ClientUtil.toHexByte(cookieCommand));
                    }
                }
                break;
            }
            case 28: {
                ds.skipBytes(4);
                break;
            }
            case 53: {
                ds.skipBytes(1);
                break;
            }
            case 30: {
                ds.skipBytes(2);
                break;
            }
            case 31: {
                ds.skipBytes(1);
                break;
            }
            case 32: {
                ds.skipBytes(1);
                break;
            }
            case 34: {
                ds.skipBytes(1);
                break;
            }
            case 33: {
                ds.skipBytes(1);
                break;
            }
            case 54: {
                ds.skipBytes(3);
                break;
            }
            // Mode switch commands skip any payload and broadcast mode 1 (51) or mode 2 (52).
            case 51: {
                if (length != 0) {
                    ds.skipBytes(length);
                }
                this.broadcastModeChange(1);
                break;
            }
            case 52: {
                if (length != 0) {
                    ds.skipBytes(length);
                }
                this.broadcastModeChange(2);
                break;
            }
            case 27: {
                this.handlePacketBeep(ds.readUInt2(), ds.readUInt2());
                break;
            }
            case 29: {
                ds.skipBytes(1);
                break;
            }
            case 35: {
                ds.skipBytes(7);
                break;
            }
            case 44: {
                ds.skipBytes(1);
                break;
            }
            case 45: {
                ds.skipBytes(1);
                break;
            }
            case 46: {
                ds.skipBytes(1);
                break;
            }
            case 36: {
                ds.skipBytes(7);
                break;
            }
            case 37: {
                ds.skipBytes(7);
                break;
            }
            case 38: {
                ds.skipBytes(7);
                break;
            }
            case 18: {
                ds.skipBytes(3);
                break;
            }
            case 56: {
                ds.skipBytes(2);
                break;
            }
            case 16: {
                ds.skipBytes(1);
                break;
            }
            // Without a channel monitor the ping payload is left unread.
            case 63: {
                if (this.channelMonitor != null) {
                    this.channelMonitor.handlePingPacket(ds, length);
                    break;
                }
                break;
            }
            case 5: {
                // Bytes after the type byte are skipped before the terminate handling runs.
                final byte terminateType = ds.readByte();
                if (length > 1) {
                    ds.skipBytes(length - 1);
                }
                rc = this.handlePacketTerminate(terminateType);
                break;
            }
            // Client data: bytes 0 to 6 form the ASCII name, byte 7 is skipped, the rest is the
            // value; a 12-byte payload yields 4 value bytes. Payloads under 8 bytes are rejected
            // after being read.
            case 59: {
                final byte[] input2 = new byte[length];
                ds.readBytes(input2, 0, length);
                if (length < 8) {
                    throw new ProtocolException("Invalid client data length: " + length);
                }
                try {
                    final String varName = new String(input2, 0, 7, PlatformUtils.getCharsetName("ASCII"));
                    final byte[] varData = new byte[length - 8];
                    System.arraycopy(input2, 8, varData, 0, varData.length);
                    this.stack.storeAttribute(varName, varData);
                    LogFacade.logVerbose(ICA30WinstationDriver.TAG, varName + ": " + this.stack.getAttribute(varName));

                    if (varName.equals(VDA_VERSION_KEY)) {
                        String vdaVersion = this.stack.getAttribute(VDA_VERSION_KEY);
                        // The stored attribute is read back as a string, and only a non-null value
                        // is reported.
                        if (vdaVersion != null) {
                            AnalyticsTracker.getInstance().trackEvent("VDA_Version", "VDA_Version", vdaVersion);
                            LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", String.format("VDA Version: %s.", vdaVersion));
                            if (this.stack.getStackCallback().getSessionView() != null) {
                                this.stack.getStackCallback().getSessionView().setVdaVersion(vdaVersion);
                            }
                            SessionInfo2.getInstance().setVdaVersion(vdaVersion);
                        }
                    }

                    if (varName.equals(VDA_CTXSID)) {
                        String sessionId = this.stack.getAttribute(VDA_CTXSID);
                        LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", "Session ID received from VDA: " + sessionId);
                        // A session id that is not a decimal integer makes parseInt throw
                        // NumberFormatException, which is not caught here and leaves
                        // processNextCmd.
                        int sessionIdInt = Integer.parseInt(sessionId);
                        SessionInfo2.getInstance().setInitialWidth(sessionIdInt);
                        SessionInfo2.getInstance().setClientAppVersion(AppVersion.getVersionName(this.getICAStack().getContext()));
                        LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", "Client App Version: " + SessionInfo2.getInstance().getClientAppVersion());

                        if (stack.getStackCallback().getSessionView() != null) {
                            this.stack.getStackCallback().getSessionView().setSessionId(sessionId);
                        }

                    }
                    if (varName.equals(VDA_CTXKEY)) {
                        String vdaSessionKey = this.stack.getAttribute(VDA_CTXKEY);
                        LogFacade.logInfoFeature(TAG, "HDXSessionLaunch", "Session Key received from VDA");
                        SessionInfo2.getInstance().setVdaSessionKey(vdaSessionKey);
                    }
                    if (varName.equals("")){
                        SessionInfo2.getInstance().setProxyAddress(this.stack.getAttribute(""));
                    }
                } catch (final UnsupportedEncodingException uee) {
                }
                break;
            }
            case 8: {
                break;
            }
            default: {
                throw new ProtocolException("Unknown command: " + ClientUtil.toHexByte(cmd));
            }
        }
        // Resets the write side of the stream after every handled command.
        ds.resetWrite();
        return rc;
    }

    /**
     * Acks are queued only while the reliable write thread is alive and dropped otherwise;
     * notifyAll on the thread object wakes whatever waits on its monitor.
     */
    @Override
    public void queueVirtualAck(final int channel, final int length) {
        final VirtualWriteQueue writeQueue = this.reliableWriteQueue;
        final Thread writeThread = this.reliableWriteThread;
        if (writeQueue != null && writeThread != null && writeThread.isAlive()) {
            writeQueue.addAck(channel, length);
            synchronized (writeThread) {
                writeThread.notifyAll();
            }
        }
    }

    /**
     * Data is added to the queue under the queue's lock only while the thread is alive; before
     * initialize or after close it is dropped without notice. activityFound is set either way.
     */
    @Override
    public void queueVirtualWrite(final int channel, final byte[] data, final int offset, final int length) {
        if (this.reliableWriteQueue != null && this.reliableWriteThread != null && this.reliableWriteThread.isAlive()) {
            synchronized (this.reliableWriteQueue) {
                this.reliableWriteQueue.addWrite(channel, data, offset, length);
            }
            synchronized (this.reliableWriteThread) {
                this.reliableWriteThread.notifyAll();
            }
       }
        this.activityFound.set(true);
    }

    @Override
    public void queueVirtualWriteUnreliable(final int channel, final byte[] data, final int offset, final int length) {
        if (this.unreliableWriteQueue != null && this.unreliableWriteThread != null && this.unreliableWriteThread.isAlive()) {
            synchronized (this.unreliableWriteQueue) {
                this.unreliableWriteQueue.addWrite(channel, data, offset, length);
            }
            synchronized (this.unreliableWriteThread) {
                this.unreliableWriteThread.notifyAll();
            }
        }
        this.activityFound.set(true);
    }

    /**
     * Stops and unlinks the previous chain, attaches a WDInputDriverFilter to the new one, and
     * starts it only if the connection is open; otherwise writePacketInitConnectResponse starts
     * the stack's dispatcher later.
     */
    @Override
    public void registerHIDDispatcher(final InputChain tochain) {
        InputChain channel = this.stack.getHidDispatcher() ;
        if (channel != null) {
            this.stopHidDispatcher(channel);
            channel.unlinkChain2();
        }
        tochain.addInputDriverFilter2(new WDInputDriverFilter(this));
        synchronized (this) {
            if (this.gConnectionOpen) {
                this.startHidDispatcher(tochain);
            }
        }
    }

    /**
     * Text ZL mode 1 switches the new driver on immediately; mode 2 leaves it to the latency
     * callbacks.
     */
    @Override
    public void registerZLVirtualDriver(final AbstractZLDriver zlDriver) {
        this.gZLDriver = zlDriver;
        if (this.gZLDriver != null) {
            this.gZLDriver.setZLMode(this.gZLTextMode == 1);
        }
    }

    /**
     * One listener at a time: registering the same one again is allowed, a different one throws.
     * Without a channel monitor nothing is scheduled.
     */
    @Override
    public void sendPingRequest(final PingListener listener) {
        if (this.listener != null && this.listener != listener) {
            throw new IllegalStateException("Cannot support multiple ping listeners");
        }
        this.listener = listener;
        if (this.channelMonitor != null) {
            this.channelMonitor.schedulePing();
        }
    }

    @Override
    public void setActivityFound(boolean activityFound) {
        this.activityFound.set(activityFound);
    }

    /**
     * Takes the given list and appends TimeZoneCap and TSLicensingInfoCap; processWDCapabilities
     * replaces the list whenever a capability-enabled init request arrives.
     */
    @Override
    public void setCapabilityList(final CapabilityList list) {
        (this.gWDCapabilities = list).addCapability(new TimeZoneCap());
        this.gWDCapabilities.addCapability(new TSLicensingInfoCap(this.supportTSEquivalencyOnWinXP));
    }

    /**
     * The dispatcher is stopped and, once the connection is open, started again after the display
     * changes.
     */
    @Override
    public void setDisplay(final SessionContext dispConnection) {
        super.setDisplay(dispConnection);
        final InputChain inputDispatcher = this.stack.getHidDispatcher();
        this.stopHidDispatcher(inputDispatcher);
        synchronized (this) {
            if (this.gConnectionOpen) {
                this.startHidDispatcher(this.stack.getHidDispatcher());
            }
        }
    }

    @Override
    public void setDisplayCursor(final PointerIcon cursor) {
        this.currentCursor = cursor;
    }

    @Override
    public void setExpander(final Expander expander) {
        this.expander = expander;
    }

    /**
     * Must be called before any output, since writeBytes and the queue drainer dereference the
     * extractor and its context.
     */
    @Override
    public void setHighThroughputExtractor(HighThroughputExtractor highThroughputExtractor) {
        this.highThroughputExtractor = highThroughputExtractor;
        this.htContext = highThroughputExtractor.getContext();
    }

    /**
     * Only a change sends anything: pausing sends a stop request, resuming a redisplay.
     */
    @Override
    public void setPauseDisplay(final boolean inPaused) {
        if (this.displayPaused == inPaused) {
            return;
        }
        if (inPaused) {
            this.writePacketStopRequest();
        } else {
            this.writePacketRedisplay();
        }
        this.displayPaused = inPaused;
    }

    @Override
    public void setTransportDriver(final TransportDriver td) {
        this.transportDriver = td;
    }

    @Override
    public void setWriteStream(final WriteStream writeStream) {
        super.setWriteStream(writeStream);
    }

    /**
     * Its ticks only schedule pings while a channel monitor exists.
     */
    @Override
    public void startPingTimer() {
        (this.pingTimer = new PeriodicThread(this, 5000, "ICA30WinstationDriver.PingTimer")).start();
    }

    /**
     * Goes straight to the extended packet, without the chord and release filtering of
     * submitMouseData.
     */
    @Override
    public void submitExtendedMouseData(final int newX, final int newY, final int buttons, final short code) {
        this.gMouPos.setX(newX);
        this.gMouPos.setY(newY);
        this.writePacketMouseExtended(this.gMouPos, buttons, code);
    }

    /**
     * Turns pointer reports into mouse packets. It collapses releases after a merged chord, drops
     * move-only reports while the mouse timer samples the position, and delays the first report
     * with chord bit 0x2 or 0x8 for 80 ms to see whether the other arrives.
     */
    @Override
    public final void submitMouseData(final int newX, final int newY, int buttons) {
        this.gMouPos.setX(newX);
        this.gMouPos.setY(newY);
        // Example after a merged chord, filter 0x14: a 0x04 release clears bit 0x04 and returns; a
        // later 0x10 release empties the filter and goes on as 0x40.
        final int trans = buttons & this.buttonUpFilter;
        if (trans != 0) {
            this.buttonUpFilter ^= trans;
            buttons = (buttons & ~trans | 0x40);
            if (this.buttonUpFilter != 0) {
                return;
            }
        }
        // Flag 1 alone is a move; the mouse timer sends positions itself, so such reports stop
        // here.
        if (buttons == 1 && this.mouseTimer != null) {
            return;
        }
        if (this.gChordingSupported) {
            // Example: 0x02 is held, then 0x08 arrives inside the window; the bits differ, so the
            // timer stops and the event becomes (0x08 & ~0xA) | 0x20 = 0x20, with buttonUpFilter
            // 20 (0x14) collapsing the two releases.
            final int chordBits = buttons & 0xA;
            synchronized (this) {
                if (chordBits != 0) {
                    if (!this.waitingForChordingCheck) {
                        this.waitingForChordingCheck = true;
                        this.waitingX = newX;
                        this.waitingY = newY;
                        this.waitingFlags = buttons;
                        (this.gMouseChordTimer = new PeriodicThread(this, 80, "WD Mouse Chording Check")).start();
                        return;
                    }
                    final int storedChordBits = this.waitingFlags & 0xA;
                    // The same chord bits as the held event leave the wait running and fall
                    // through to send the current event.
                    if (chordBits != storedChordBits) {
                        this.waitingForChordingCheck = false;
                        final PeriodicThread mouseChordTimer = this.gMouseChordTimer;
                        this.gMouseChordTimer = null;
                        if (mouseChordTimer != null) {
                            mouseChordTimer.stopThread();
                        }
                        buttons = (buttons & 0xFFFFFFF5 | 0x20);
                        this.buttonUpFilter = 20;
                    }
                } else if (this.waitingForChordingCheck) {
                    this.chordTimeout();
                }
            }
        }
        this.writePacketMouse(this.gMouPos, buttons);
    }

    /**
     * Routes each timer to its work by thread identity. The mouse timer sends the current position
     * with flags 1 only when it moved since the last sample.
     */
    @Override
    public final void tick(final PeriodicThread r) {
        if (r == this.reliableWriteThread) {
            this.sendVirtualWrites();
        } else if (r == this.mouseTimer) {
            if (this.gLastMouSent.getX() != this.gMouPos.getX() || this.gLastMouSent.getY() != this.gMouPos.getY()) {
                this.writePacketMouse(this.gMouPos, 1);
                this.gLastMouSent.setX(this.gMouPos.getX());
                this.gLastMouSent.setY(this.gMouPos.getY());
            }
        } else if (r == this.pingTimer) {
            if (this.channelMonitor != null) {
                this.channelMonitor.schedulePing();
            }
        } else if (r == this.gMouseChordTimer) {
            this.chordTimeout();
        } else if (r == this.unreliableWriteThread) {
            this.sendVirtualWritesUnreliable();
        }
    }

    @Override
    public final void virtualFlush(final int channel) {
    }

    /**
     * The single outgoing path for commands, synchronized so packets from different threads never
     * interleave. A previous partial virtual write makes this packet carry a resume flag and,
     * below level 3, an interrupt; the data passes through the reducer together with the reliable
     * queue, gets a high-throughput header in the reserved area, and is sent reliably.
     */
    synchronized void writeBytes(final byte[] arInput, final int offset, final int count) {

        boolean lastVirtualWriteWasPartial = this.context.lastVirtualWriteWasPartial();
        if (this.gExpanderLevel < 3) {
            this.context.setNeedToSendInterrupt(lastVirtualWriteWasPartial);
        }
        if (lastVirtualWriteWasPartial) {
            this.context.setNeedToResumeVirtualWrite(true);
        }
        int maxLength = this.getMaxPayloadLength();
        final byte[] outputBuffer = new byte[maxLength];
        int maximumOverheadBytes = this.highThroughputExtractor.getMaximumOverheadBytes();
        final RedExOutputBuffer redExOutputBuffer = new RedExOutputBuffer(outputBuffer, maximumOverheadBytes, maxLength - maximumOverheadBytes);
        final boolean partialWrite = this.reducer.compressData(arInput, offset, count, this.reliableWriteQueue, redExOutputBuffer, this.context, this.htContext);
        this.context.setLastVirtualWriteWasPartial(partialWrite);
        final int dataLength = redExOutputBuffer.getLength();
        final int headerOffset = this.highThroughputExtractor.addHeader(outputBuffer, maximumOverheadBytes, dataLength, this.context);
        this.reliableWriteQueue.compact();
        this.outputBytes(outputBuffer, headerOffset, dataLength + (maximumOverheadBytes - headerOffset));
    }

    @Override
    public void  writeCachePacket(byte[] packet) {
        writeCachePacket(packet, packet.length);
    }

    @Override
    public void writeCachePacket(final byte[] packet, final int length) {
        // Nothing is written without a stream.
        if (this.gWriteStream == null) {
            return;
        }
        this.writeBytes(packet, 0, length);
    }

    /**
     * With EUKS, a non-ASCII press is sent as Unicode: with the ICA key flag set, as down and up,
     * fullwidth forms U+FF01 to U+FF5E turned into ASCII first; otherwise as one injected event
     * with flag 4. Every other call sends down and up of the raw char, whatever pressed says.
     */
    @Override
    public void writeCharacterKey(final char inputChar, final boolean pressed) {
        if (euks && pressed && !isAscii(inputChar)) {
             if (WDInputDriverFilter.getIcakeyPressedFlag()) {
                //send unicode
                 char c = inputChar;
                 if(inputChar <= '\uff5e'  && inputChar >= '\uff01'){
                     c = fullwidth2Halfwidth(inputChar);
                 }
                writePacketKeyboardUnicode((short)c, 0);
                writePacketKeyboardUnicode((short)c, 1);
            } else {
                writePacketKeyboardUnicode((short)inputChar, 4);
            }
        }else{
            writePacketKeyboardUnicode((short)inputChar, 0);
            writePacketKeyboardUnicode((short)inputChar, 1);
        }
    }

    /**
     * After the base body, with RedEx on: reduction size, expansion size, a 16-bit zero and the
     * 16-bit reducer level; the reduction size call may zero gReducerPow2 below level 3. Then,
     * with capabilities on and a non-empty list, its length and bytes; an empty serialized list is
     * referenced as one zero byte.
     */
    @Override
    public void writeInitResponseBody(final PatchableOutputStream os) {
        try {
            super.writeInitResponseBody(os);

            if (this.gRedExEnabled) {
                byte reducer = this.getReductionBufferSize();
                os.write(reducer);
                os.write(this.getExpansionBufferSize());
                LittleEndianUtils.writeInt16(os, 0);
                LittleEndianUtils.writeInt16(os, this.gExpanderLevel);
            }
            if (this.gCapabilityEnabled && this.gWDCapabilities.size() != 0) {
                final byte[] ccl = this.gWDCapabilities.getWDBytes();
                LittleEndianUtils.writeInt16(os, ccl.length);
                if (ccl.length == 0) {
                    os.addRef16Byte((byte) 0);
                } else {
                    os.addRef16(ccl);
                }
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Flags pass through unchanged, so callers supply the up, special and injection bits
     * themselves.
     */
    public void writeKeyCharFromHub(short unicode, final int flags) {
        writePacketKeyboardUnicode(unicode, flags);
    }

    /**
     * Picks one to three bytes by magnitude: 0x1E gives [10, 0x1E], released as 0x9E; 0xE04B gives
     * [11, 2, 0xE0, 0x4B], and a release adds 128 to byte 3, giving 0xCB; a three-byte code also
     * adds 128 to byte 4. Same gates as Unicode keys.
     */
    @Override
    public void writePacketKeyboardScanCode(final int scanCode, final boolean pressed) {
        if (!this.keyboardActive) {
            LogHelper.info(262144L, "writePacketKeyboardScanCode Returning without action due gKeyboardActive = false");
            return;
        }
        if (!this.userInputEnabled) {
            LogHelper.info(262144L, "writePacketKeyboardScanCode Returning without action due gUserInputEnabled = false");
            return;
        }
        LogHelper.info(262144L, new StringBuilder().append("sending 0x").append(Integer.toHexString(scanCode)).append(" ").append(pressed ? "down" : "").toString());
        if (this.gWriteStream == null) {
            return;
        }
        final int scanCodeLength = ((scanCode >> 16) > 0) ? 3
                : ((scanCode >> 8 > 0) ? 2 : 1);

        byte[] innerBuf;
        if (scanCodeLength == 1) {
            innerBuf = new byte[2];
            innerBuf[0] = 10;
            final int codeIndex = 1;
            innerBuf[codeIndex] = (byte) scanCode;
            innerBuf[codeIndex] = (byte) (pressed ? innerBuf[codeIndex] : (innerBuf[codeIndex] + 128));
        } else {
            innerBuf = new byte[2 + scanCodeLength];
            final int commandIndex = 0;
            innerBuf[commandIndex] = 11;
            final int lengthIndex = 1;
            innerBuf[lengthIndex] = (byte) scanCodeLength;
            if (scanCodeLength == 2) {
                innerBuf[2] = (byte) (scanCode >> 8);
                innerBuf[3] = (byte) scanCode;
            } else if (scanCodeLength == 3) {
                innerBuf[2] = (byte) (scanCode >> 16);
                innerBuf[3] = (byte) (scanCode >> 8);
                innerBuf[4] = (byte) scanCode;
            }
            innerBuf[3] = (byte) (pressed ? innerBuf[3] : (innerBuf[3] + 128));
            if (scanCodeLength == 3) {
                innerBuf[4] = (byte) (pressed ? innerBuf[4] : (innerBuf[4] + 128));
            }
        }
        this.writeBytes(innerBuf, 0, innerBuf.length);
        this.interactiveMode = true;
    }

    /**
     * Sends the shared six-byte packet: 13, x and y little-endian, then buttons. Nothing happens
     * while user input is disabled. Each send also asks the channel monitor for a ping.
     */
    public void writePacketMouse(final Point2 mouse, final int buttons) {
        if (this.userInputEnabled) {
            final int x = mouse.getX();
            final int y = mouse.getY();
            final byte[] outbuf = this.mousePacket;
            final byte[] xPacket = outbuf;
            final int xIndex = 1;
            xPacket[xIndex] = (byte) x;
            outbuf[2] = (byte) (x >> 8);
            final byte[] yPacket = outbuf;
            final int yIndex = 3;
            yPacket[yIndex] = (byte) y;
            outbuf[4] = (byte) (y >> 8);
            outbuf[5] = (byte) buttons;
            this.writeBytes(outbuf, 0, outbuf.length);
            if (this.channelMonitor != null) {
                this.channelMonitor.sendPingRequest();
            }
            this.interactiveMode = true;
            // Down bits 0x2A are added and up bits 0x54 shifted right by one clear their down bit:
            // press 0x02 then release 0x04 leaves 0, so interactive mode may reset again.
            this.pressedMouseButtons = (((this.pressedMouseButtons | (buttons & 0x2A)) & ~((buttons & 0x54) >> 1)));
            this.dontResetInteractiveMode = (this.pressedMouseButtons != 0);
        }
    }

    /**
     * Layout written: x at bytes 3 and 4, y at 5 and 6, buttons at 7 and the extra button code at
     * 8 and 9, all little-endian.
     */
    public void writePacketMouseExtended(final Point2 mouse, final int buttons, final short xButtons) {
        if (this.userInputEnabled) {
            final int x = mouse.getX();
            final int y = mouse.getY();
            final byte[] outbuf = this.extendedMousePacket;
            final byte[] xPacket = outbuf;
            final int xIndex = 3;
            xPacket[xIndex] = (byte) x;
            outbuf[4] = (byte) (x >> 8);
            final byte[] yPacket = outbuf;
            final int yIndex = 5;
            yPacket[yIndex] = (byte) y;
            outbuf[6] = (byte) (y >> 8);
            outbuf[7] = (byte) buttons;
            outbuf[8] = (byte) xButtons;
            outbuf[9] = (byte) (xButtons >> 8);
            this.writeBytes(outbuf, 0, outbuf.length);
            if (this.channelMonitor != null) {
                this.channelMonitor.sendPingRequest();
            }
            this.interactiveMode = true;
        }
    }

    @Override
    public void writePacketPingNOP() {
        final byte[] ping = {};
        this.writeBytes(ping, 0, 3);
    }

    @Override
    public void writePacketPingRequest(final int indexCode, final int sequenceNumber) {
        final byte[] ping = {};
        this.writeBytes(ping, 0, 11);
    }

    @Override
    public void writePacketPingResponse() {
        final byte[] ping = {};
        this.writeBytes(ping, 0, 3);
    }

    @Override
    public final void writePacketRedraw(final int left, final int top, final int cols, final int rows) {
        if (this.gWriteStream == null) {
            return;
        }
        final int right = left + cols;
        final int top2 = top + rows;
        final byte[] dataBuf = {};
        this.writeBytes(dataBuf, 0, 9);
    }

    /**
     * sentOurLeds is set before the stream check, so host LED updates stop being answered even
     * when this packet is not sent.
     */
    @Override
    public void writePacketSetLed(final byte data) {
        this.printLedState("Sending LEDs ", data);
        this.sentOurLeds = true;
        if (this.gWriteStream == null) {
            return;
        }
        final byte[] bytes = {PACKET_SET_LED, data};
        this.writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Flag 2 marks a special key and release adds 1, so a press sends 2 and a release 3.
     */
    @Override
    public void writeSpecialKey(final short keyCode, final boolean pressed) {
        final int injected = 2 | (!pressed ? KEY_UP_FLAG : KEY_DOWN_FLAG);
        writePacketKeyboardUnicode(keyCode, injected);
    }

    @Override
    public void writeSpecialKeyUpDown(final short keyCode) {
        writePacketKeyboardUnicode(keyCode, SPECIAL_KEY_FLAG);
        writePacketKeyboardUnicode(keyCode, 3);
    }

    // Rethrows checked exceptions from the stream writers unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged; no
        // RuntimeException is ever returned, and callers write throw sneakyThrow(t) only to
        // satisfy the compiler's flow checks.
        throw (T) thrown;
    }
}
