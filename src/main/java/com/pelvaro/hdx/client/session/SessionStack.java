/*
 * Builds and runs the client side of a remote session as a stack of modules: one winstation
 * driver, one transport driver, a chain of protocol drivers and a set of virtual channel drivers.
 * Most of them are picked by resolving a configured name to a class, checked through a CanLoad
 * class in the module's package and then created by reflection. The constructor builds the stack
 * through initStack, which checks a cancel flag between steps. It then wires incoming data from
 * the transport through the protocol drivers into the winstation driver's read path, wires
 * outgoing writes the opposite way, and registers modules that offer app launch, display query,
 * logout or resolution change. Callers then supply context and activity, and startSession starts
 * the virtual drivers before the transport or the native winstation driver. Session state events
 * and stored host attributes drive a small display state machine and launch-success reporting.
 */
package com.pelvaro.hdx.client.session;

import app.receiver.ReceiverConfigHolder;

import app.receiver.SessionCallback;


import launch.LaunchController;

import com.pelvaro.client.gui.logondialog.LogonDialogHost;

import app.geometry.Size;

import app.resources.ResourceIds;

import app.analytics2.CasEventHandler;

import app.session.input.InputChain;

import audio.FeatureFlags;

import android.content.Context;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.DetailedCanLoad;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.SecureConfiguration;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.DisplayQuery;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.ResolutionChanger;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.appp.ApppVirtualDriver;
import com.pelvaro.client.module.vd.audio.AudioVirtualDriverV2;
import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver;
import com.pelvaro.client.module.vd.cvc.CTLVirtualDriver;
import com.pelvaro.client.module.vd.devicetrust.DeviceTrustVirtualDriver;
import com.pelvaro.client.module.vd.euem.EuemUtils;
import com.pelvaro.client.module.vd.euem.EuemVirtualDriver;
import com.pelvaro.client.module.vd.fido2.Fido2VirtualDriver;
import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.multitouch.MTVirtualDriver;
import com.pelvaro.client.module.vd.nsap.NSAPVirtualDriver;
import com.pelvaro.client.module.vd.scard.SCardVirtualDriver;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver;
import com.pelvaro.client.module.vd.supportability.SupportabilityVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.tui.TuiVirtualDriver;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.usb.USBVirtualDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WDDispatcher;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.ica30.NativeCodeWD;
import com.pelvaro.client.session.DisplayStateEvent;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.CapabilityRequest;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.EventData;
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil;
import com.pelvaro.hdx.client.accessibility.CitrixCustomAccessibilityService;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.ServerVersionCap;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingDialogManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.hdx.client.util.ExitMethod;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.SoftKeyboardSnackbar;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.CPUFeatureHelper;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;

/**
 * Serves as its own session state listener, so a state 3 event from the transport or a virtual
 * driver drives the display state. Any action event cancels the session, and the capability
 * callback stores the server version.
 */
public class SessionStack
    implements SessionStateListener, ActionListener, CapabilityRequest
{

    /**
     * registerModules calls this for each module that implements ResolutionChanger, so the last
     * one found wins. Until it is set, setResolution does nothing and isResolutionChangeReady
     * returns false.
     */
    protected void setResolutionChanger(ResolutionChanger resolutionchanger)
    {
        resolutionChanger = resolutionchanger;
    }

    /**
     * Maps a configured protocol name, matched exactly and case-sensitively, to the fully
     * qualified class that loadModule creates by reflection; an unknown name gives null. "Encrypt"
     * is the only entry that depends on the profile: at encryption level 0 it yields
     * NO_DRIVER_NAME, which initStack reads as "skip this protocol driver". CTL and CDM return the
     * static fields that findVirtualDriver also searches, so the name that is loaded and the name
     * that is looked up stay the same.
     */
    private String resolveDriverClass(String s, Profile profile)
    {
        if ("ICA 3.0".equals(s))
            return "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver";
        if ("TCP/IP".equals(s))
            return "com.pelvaro.client.module.td.tcp.TCPTransportDriver";
        if ("RFrame".equals(s))
            return "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver";
        if ("Audio".equals(s))
            return "com.pelvaro.client.module.vd.audio.AudioVirtualDriverV2";
        if ("CTL".equals(s))
            return CTL_DRIVER_CLASS;
        if ("CDM".equals(s))
            return CDM_DRIVER_CLASS;
        if ("EUEM".equals(s))
            return "com.pelvaro.client.module.vd.euem.EuemVirtualDriver";
        if ("Thinwire3.0".equals(s))
            return "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
        if ("TWI".equals(s))
            return "com.pelvaro.client.module.vd.twi.TWIVirtualDriver";
        if ("Encrypt".equals(s))
            return getEncryptionDriverName(profile);
        if ("MRVC".equals(s))
            return "com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver";
        if ("SENSVC".equals(s))
            return "com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver";
        if ("TUI".equals(s))
            return "com.pelvaro.client.module.vd.tui.TuiVirtualDriver";
        if ("Clipboard".equals(s))
            return "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver";
        if ("USB".equals(s))
            return "com.pelvaro.client.module.vd.usb.USBVirtualDriver";
        if ("SCard".equals(s))
            return "com.pelvaro.client.module.vd.scard.SCardVirtualDriver";
        if ("Multimedia".equals(s))
            return "com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver";
        if ("MTVC".equals(s))
            return "com.pelvaro.client.module.vd.multitouch.MTVirtualDriver";
        if ("IME".equals(s))
            return "com.pelvaro.client.module.vd.ime.ImeVirtualDriver";
        if ("NSAP".equals(s))
            return "com.pelvaro.client.module.vd.nsap.NSAPVirtualDriver";
        if ("FIDO2".equals(s))
            return "com.pelvaro.client.module.vd.fido2.Fido2VirtualDriver";
        if ("Supportability".equals(s))
            return "com.pelvaro.client.module.vd.supportability.SupportabilityVirtualDriver";
        if ("APPP".equals(s))
            return "com.pelvaro.client.module.vd.appp.ApppVirtualDriver";
        if ("ctxdt".equals(s))
            return "com.pelvaro.client.module.vd.devicetrust.DeviceTrustVirtualDriver";
        else
            return null;
    }

    /**
     * Trims first, so a configured " TCP/IP " still resolves to the TCP transport class; a null
     * name throws NullPointerException from trim.
     */
    private String resolveDriverName(String s, Profile profile)
    {
        return resolveDriverClass(s.trim(), profile);
    }

    /**
     * In seamless (twi) mode no size is requested and null is returned; otherwise the current
     * viewport size of the UI connection is copied into a new Size.
     */
    public Size getRequestedSessionSize()
    {
        if (isTwiMode())
            return null;
        else
            return new Size(display.uiConnection.getViewportSize());
    }

    public MultiMediaVirtualDriver getMultimediaDriver() {
        return multimediaDriver;
    }

    public ImeVirtualDriver getImeDriver() {
        return imeDriver;
    }

    /**
     * With flag false, returns a two-element array of the second protocol driver slot and the
     * winstation driver. With flag true, returns the first protocol driver, the transport, each
     * loaded virtual driver in slot order and then the user interface, in an array of length 3 +
     * virtualDriverCount; with 4 virtual drivers the length is 7 and the user interface sits at
     * index 6.
     */
    public ICAModule[] getModules(boolean flag)
    {
        int i = 0;
        if (!flag)
        {
            ICAModule aicamodule[] = new ICAModule[2];
            aicamodule[0] = protocolDrivers[1];
            aicamodule[1] = winstationDriver;
            return aicamodule;
        }
        ICAModule aicamodule1[] = new ICAModule[3 + virtualDriverCount];
        aicamodule1[0] = protocolDrivers[0];
        aicamodule1[1] = transportDriver;
        for (int j = virtualDriverCount; i < j; i++)
            aicamodule1[2 + i] = virtualDrivers[i];

        aicamodule1[2 + virtualDriverCount] = userInterface;
        return aicamodule1;
    }

    /**
     * Sentinel that getEncryptionDriverName returns when no encryption driver applies; initStack
     * compares resolved protocol names against it with equals and loads nothing for a match.
     */
    private static final String NO_DRIVER_NAME = new String();
    /**
     * Handed to the transport and to every virtual driver, so their state changes fan out to all
     * listeners, including this stack, which the constructor registers.
     */
    private SessionStateNotifier sessionStateNotifier;
    /**
     * Receives the DisplayStateEvents built in setDisplayState and may reject one as redundant, in
     * which case the state does not change.
     */
    private DisplayStateNotifier displayStateNotifier;
    private WinstationDriver winstationDriver;
    private TransportDriver transportDriver;
    /**
     * Sized to the number of configured protocol names, but only the first protocolDriverCount
     * entries are filled; names that resolve to no driver leave null slots at the end.
     */
    private ProtocolDriver protocolDrivers[];
    /**
     * Packed like protocolDrivers, with virtualDriverCount live entries at the front.
     * loadDependentDrivers may grow it by 10 slots, and stopVirtualDrivers nulls out the entries
     * whose threads have finished.
     */
    private VirtualDriver virtualDrivers[];
    private UserInterface userInterface;
    /**
     * Created in the constructor before initStack, so wireDataPath can put it at the head of the
     * winstation read path; setStats2 later hands it the session status.
     */
    private HighThroughputExtractor highThroughputExtractor;
    /**
     * Last module found by registerModules that implements LogoutRequester; while it is null,
     * requestLogout throws UnsupportedOperationException.
     */
    private LogoutRequester logoutRequester;
    private ResolutionChanger resolutionChanger;

    /**
     * The typed driver fields are filled in initStack when a loaded class name matches and stay
     * null when the channel is absent or failed to load. tuiDriver, mrDriver, multitouchDriver and
     * locationSensorDriver are cleared again after their one-time initialisation call.
     */
    private TuiVirtualDriver tuiDriver;
    private TWIVirtualDriver twiDriver;
    private AudioVirtualDriverV2 audioDriver;
    private ClipboardVirtualDriver clipboardDriver;
    private USBVirtualDriver usbDriver;
    private SCardVirtualDriver scardDriver;
    private ThinwireVirtualDriver thinwireDriver;
    private MultiMediaVirtualDriver multimediaDriver;
    private ImeVirtualDriver imeDriver;
    /**
     * Set by setServerCapability; getServerFamily returns -1 while it is null.
     */
    private ServerVersionCap serverVersion;
    private EuemVirtualDriver euemDriver;
    private Fido2VirtualDriver fido2Driver;
    private MRVirtualDriver mrDriver;
    private LocationAndSensorVirtualDriver locationSensorDriver;
    private MTVirtualDriver multitouchDriver;

    private NSAPVirtualDriver nsapDriver;
    /**
     * At most one module may offer DisplayQuery; setDisplayQuery throws IllegalStateException on a
     * second one, which fails registerModules.
     */
    private DisplayQuery displayQuery;
    private SupportabilityVirtualDriver supportabilityDriver;
    private ApppVirtualDriver apppDriver;
    private DeviceTrustVirtualDriver deviceTrustDriver;
    /**
     * Its observers are notified only when the CTXSRVR attribute is stored.
     */
    private ChangeNotifier observerRegistry;
    private int protocolDriverCount;
    private int virtualDriverCount;
    /**
     * Starts at 0 and moves among 0, 1, 2 and 3 through updateDisplayState and
     * onSessionStateChanged. Seamless mode picks 2, and entering 1 or 3 triggers the
     * launch-completion work in setDisplayState.
     */
    private int displayState = 0;
    /**
     * Volatile because cancelSession can set it while initStack runs on another thread; initStack
     * polls it after each build step and startSession checks it before starting anything.
     */
    private volatile boolean cancelled;
    /**
     * Set by markReady; it lets updateDisplayState move from 1 to 3 even when encryptionEnabled is
     * false.
     */
    private boolean pendingReady = false;
    private boolean sessionReady = false;
    /**
     * Starts true; abortLaunch turns it false the first time, so the onClosed callback and the
     * resize initialisation happen at most once.
     */
    private volatile boolean stackLive = true;
    /**
     * Read once from the receiver settings at construction. On non-x86 CPUs it selects
     * NativeCodeWD in loadWinstationDriver, and it also shortens startSession.
     */
    private final boolean nativeWinstation;
    /**
     * serverName, userName and domainName hold decoded attribute values cached by
     * logSessionDetails; when all three are non-null while logonPending is set, the launch success
     * is reported.
     */
    private String serverName;
    private String userName;
    private String domainName;
    /**
     * True from construction and cleared after the success report, so later stores of the same
     * attributes do not report the launch again.
     */
    private boolean logonPending;
    /**
     * Null until setStackCallback. reportEuemLogonMetrics and updateLayout dereference it, so it
     * must be set before the display state first reaches 1 or 3.
     */
    private IcaSessionManager stackCallback;
    private Context context;
    /**
     * Set only by setContextAndActivity (setActivity forwards to the drivers but does not store
     * it). setDisplayState posts UI work to this activity's handler, so it must be present before
     * state 1 or 3 is reached.
     */
    private ReceiverViewActivity activity;
    /**
     * Kept in descending launcher priority by addAppLauncher; launchApp tries the entries in that
     * order.
     */
    private Vector appLaunchers;
    /**
     * Raw byte values sent by the host, keyed by attribute name such as CTXSRVR; getAttribute
     * decodes them on every read.
     */
    private Hashtable attributes;
    private CasEventHandler sessionLogger;
    private SessionContext display;
    /**
     * Passed to each CanLoad check, to every virtual driver before initialize, and to the
     * transport and winstation drivers; it also supplies the host name and the CAS flag used in
     * reporting.
     */
    private final SessionSettings sessionInfo;
    private InputChain hidDispatcher;
    /**
     * Taken from ProfileSettings.isFullScreenResolution in the constructor; when true, the display
     * state logic chooses 3 instead of 1.
     */
    private boolean encryptionEnabled;
    /**
     * True only when the profile sets TWIMode and PlatformUtils reports an emulator.
     */
    private boolean twiMode;
    private String sessionSharingKey;
    /**
     * Class name returned by resolveDriverClass for "CTL" and searched by findVirtualDriver when
     * PnP events are sent; CDM_DRIVER_CLASS plays the same role for drive mapping.
     */
    private static String CTL_DRIVER_CLASS = "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver";
    private static String CDM_DRIVER_CLASS = "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver";

    /**
     * Stamps the current time in milliseconds under the HCET metric key and then reads the
     * prelaunch metrics from the profile of stackCallback. setDisplayState calls this on each
     * entry into state 1 or 3, so a later return to those states stamps again.
     */
    private void reportEuemLogonMetrics(){
        EuemUtils euemUtilsObj = EuemUtils.INSTANCE;
        euemUtilsObj.getEuemMetrics().put(euemUtilsObj.getMetric_key_HCET(), String.valueOf(System.currentTimeMillis()));
        euemUtilsObj.readEuemPrelaunchMetrics(stackCallback.getProfile());
        LogFacade.logVerbose("ICAStack", "All Euem Logon metrics : "+euemUtilsObj.getEuemMetrics());
    }

    /**
     * Decoded CTXUSRN attribute; null until the host has stored it.
     */
    private String getUsername() {
        return getAttribute("CTXUSRN");
    }

    // Reports the launch as successful once server, domain and user name are all known.
    private void logSessionDetails(String s) {
        // Does nothing until setContextAndActivity has supplied a context and while the feature
        // flag, which defaults to true, is off. A key stored before the context is set therefore
        // leaves its cached field null until the host stores that key again.
        try {
            if (context != null && FeatureFlags.getInstance().getBoolean(context.getString(ResourceIds.sessionLogonDetailsFlag), Boolean.TRUE)) {
                // Each stored key refreshes only its own cached value, read back through
                // getAttribute; other keys fall through straight to the completeness check.
                switch (s) {
                    case "CTXSRVR":
                        serverName = getServerName();
                        break;
                    case "CTXDOMN":
                        domainName = getDomain();
                        break;
                    case "CTXUSRN":
                        userName = getUsername();
                        break;
                    default:
                        break;
                }
                // Example: the host stores CTXSRVR, then CTXDOMN, then CTXUSRN; only the third
                // store finds all three values non-null and sends the success event, after which
                // logonPending blocks any repeat.
                if (serverName != null && domainName != null && userName != null && logonPending) {
                    sessionLogger.setSessionDetails(isSessionActive(), sessionSharingKey, context, getHostName(), serverName, domainName, userName);
                    sessionLogger.sendSessionManagerLaunch("End", "SessionManager.Launch.Success", "ICA engine successfully completed launch and login.");
                    LogFacade.logInfoFeature("ICAStack", "SessionManager.Launch.Success", "ICA engine successfully completed launch and login.");
                    logonPending = false;
                }
            }
        }
        catch (Exception ex) {
            // Any exception from the flag lookup, decoding or the logger is logged and swallowed,
            // so reporting never makes storeAttribute fail.
            LogFacade.logErrorFeature("ICAStack", "HDXSessionLaunch", new StringBuilder().append("An error occurred while generating session logon details: server name, domain, and username. Errors: ").append(LogFacade.describeThrowable(ex)).toString());
        }
    }

    /**
     * s names the transport, s1 the winstation driver, as the protocol drivers in data-path order,
     * and achannelinfo the virtual channels with their required flags. The session context must be
     * non-null, because its callbacks and UI connection are used during the build.
     */
    SessionStack(String s, String s1, String as[], ChannelInfo achannelinfo[], UserInterface userinterface, Profile profile, SessionContext sessioncontext, AutoReconnector autoreconnector, SessionSettings sessionsettings)
            throws FatalModuleException, ConnectCancelledException, StackException
    {
        sessionStateNotifier = new SessionStateNotifier();
        displayStateNotifier = new DisplayStateNotifier();
        observerRegistry = new ChangeNotifier();
        cancelled = false;
        nativeWinstation = ReceiverConfigHolder.getSettings().getNativeStackValue();
        serverName = null;
        userName = null;
        domainName = null;
        logonPending = true;
        stackCallback = null;
        appLaunchers = new Vector();
        attributes = new Hashtable();
        sessionLogger = new CasEventHandler();
        display = sessioncontext;
        sessionInfo = sessionsettings;
        highThroughputExtractor = new HighThroughputExtractor();
        // Progress callbacks fire before anything is built: the stack is handed over as ready, the
        // connection is reported as not yet up, and progress code 1 carries the localized building
        // text. With no callbacks registered these steps are skipped.
        SessionCallback sessioncallback = sessioncontext.getCallbacks();
        if(sessioncallback != null)
        {
            sessioncallback.onSessionReady(this);
            sessioncallback.onConnectionChanged(false);
            sessioncallback.onStarted();
            sessioncallback.onCode(1, EngineStrings.getBundle().getString("ENG_PROGRESS_BUILDING"));
        }
        // Only these two caught exception types close the launch progress through abortLaunch
        // before being rethrown; other exceptions from initStack propagate as they are.
        try
        {
            initStack(s, s1, as, achannelinfo, profile, autoreconnector);
            // Assigned only after initStack returns, so while registerModules runs inside
            // initStack this module's slot in getAllModules is null and the user interface is not
            // registered there.
            userInterface = userinterface;
        }
        catch(LocalizableException localizableexception)
        {
            abortLaunch();
            throw localizableexception;
        }
        catch(ConnectCancelledException connectcancelledexception)
        {
            abortLaunch();
            throw connectcancelledexception;
        }
        // Registering itself is what routes transport and virtual driver state events into
        // onSessionStateChanged.
        addSessionStateListener(this);
        // These flags are read after the build, so anything the drivers query during initStack
        // still sees twiMode and encryptionEnabled as false.
        twiMode = Profile.ProfileValues.getBoolean(profile, "TWIMode", false) && PlatformUtils.isEmulator();
        encryptionEnabled = ProfileSettings.isFullScreenResolution(profile);
        sessionSharingKey = Profile.ProfileValues.getString(profile, "SessionSharingKey", null);
    }

    /**
     * Linear search over the whole array comparing runtime class names, ignoring case. Null slots,
     * from skipped drivers or ones cleared by stopVirtualDrivers, are passed over, and the result
     * is null when the array is missing or nothing matches.
     */
    private VirtualDriver findVirtualDriver(String s)
    {
        if(virtualDrivers == null)
            return null;
        VirtualDriver avirtualdriver[] = virtualDrivers;
        for(int i = 0; i < avirtualdriver.length; i++)
        {
            VirtualDriver virtualdriver = avirtualdriver[i];
            if(virtualdriver != null && virtualdriver.getClass().getName().equalsIgnoreCase(s))
                return virtualdriver;
        }

        return null;
    }

    /**
     * Checks through the package's CanLoad class whether a module should and can be loaded.
     */
    private static boolean isModuleLoadable(String className, Profile profile, SessionSettings sessionSettings)
            throws ModuleLoadException
    {
        // The descriptor lookup uses the simple class name. Example:
        // "com.pelvaro.client.module.vd.usb.USBVirtualDriver" looks up "USBVirtualDriver".
        String shortName = className.substring(className.lastIndexOf(".") + 1);
        // A table entry with needsCanLoad false means the module is loadable without a check.
        // Names missing from moduleTable and entries marked true both go through the package's
        // CanLoad.
        ModuleDescriptor moduleDescriptor = findModuleDescriptor(shortName);
        if (moduleDescriptor != null && !moduleDescriptor.needsCanLoad)
        {
            return true;
        }
        // The CanLoad class is looked up in the module's own package, so the USB driver is checked
        // by com.pelvaro.client.module.vd.usb.CanLoad.
        String packageName = className.substring(0, className.lastIndexOf("."));
        if(packageName == null || packageName.length() == 0)
            throw new ModuleLoadException(className);
        String s = packageName + ".CanLoad";
        try
        {
            // CanLoad is created through its no-argument constructor and must extend BaseCanLoad;
            // any other type counts as a load failure.
            Object obj = Class.forName(s).newInstance();
            if(!(obj instanceof BaseCanLoad))
                throw new ModuleLoadException(className);
            BaseCanLoad canLoad = (BaseCanLoad)obj;
            // Session settings are supplied before shouldLoad and isLoadable are asked.
            canLoad.setCtxSessionInfo(sessionSettings);
            // Declining through shouldLoad is not an error: it returns false and loadModule then
            // returns null. Failing isLoadable is an error, and a DetailedCanLoad that gives a
            // reason turns it into JavaLibraryNotFoundException carrying that reason.
            if (!canLoad.shouldLoad(profile))
                return false;
            if (!canLoad.isLoadable())
            {
                if (canLoad instanceof DetailedCanLoad)
                {
                    String reasonForFailure = ((DetailedCanLoad) canLoad).getReasonForFailure();
                    if (reasonForFailure != null)
                        throw new JavaLibraryNotFoundException(reasonForFailure);
                }
                throw new ModuleLoadException(className);
            }
            return true;
        }
        catch(ClassFormatError classformaterror)
        {
            throw new ModuleLoadException(classformaterror);
        }
        catch(Exception exception)
        {
            throw new ModuleLoadException(exception);
        }
        catch(NoClassDefFoundError classcef)
        {
            throw new ModuleLoadException(classcef);
        }
    }

    /**
     * Stream filter that drops the empty slots of virtualDrivers when channel names are collected
     * for analytics.
     */
    private static boolean isDriverLoaded(VirtualDriver virtualDriver) {
        return virtualDriver != null;
    }

    /**
     * Array generator for toArray in the analytics stream, sizing the String array to the number
     * of distinct names.
     */
    private static String[] newStringArray(int length) {
        return new String[length];
    }

    /**
     * Runs on the activity handler after the display first reaches state 1 or 3: it announces the
     * session start with a localized string, then enables the custom accessibility service by its
     * canonical class name.
     */
    private void registerAccessibility() {
        AccessibilityUtil.sendPassthroughEvent(context, context.getString(ResourceIds.sessionStartedAnnouncement), 16384);
        AccessibilityUtil.enableServiceAndSendAccessibilityEvent(activity, CitrixCustomAccessibilityService.class.getCanonicalName());
    }

    /**
     * Shows the soft keyboard snackbar only when the session UI controller reports no keyboard for
     * the activity's current configuration; it needs stackCallback for the window context.
     */
    private void updateLayout() {
        if (activity.getSessionUiController().isKeyboardAbsent(activity.getResources().getConfiguration())) {
            SoftKeyboardSnackbar.INSTANCE.showSoftKeyboardSnackbar(activity, stackCallback.getWindowContextInstance());
        }
    }

    // Sets the provider of data for this object to be the consumer.
    private static final void chainDataProvider(DataProvider dataProvider, DataConsumer dataConsumer)
    {
        dataProvider.setDataConsumer(dataConsumer);
    }

    /**
     * initStack chains each protocol driver to write into the module before it, so outgoing data
     * from the winstation driver passes through the protocol drivers in reverse order and ends at
     * the transport.
     */
    private static final void chainWriteStream(WriteStreamUser writeStreamUser, WriteStream writeStream)
    {
        writeStreamUser.setWriteStream(writeStream);
    }

    /**
     * Wire the data path between the last protocol driver
     * and the winstation driver (taking intervening DataProviders
     * into account).
     *
     * @param dp the (last) {@link DataProvider} in the data path
     * @param wd the winstation driver to send the data
     * @param hte the high throughput extractor placed at the start of the path
     */
    private static final void wireDataPath(DataProvider dp, WinstationDriver wd, HighThroughputExtractor hte) {
        // Create the path
        WDStream ws = new WDStream();
        // The dispatcher wraps the winstation driver, and the WDStream at the end of the chain is
        // what the winstation driver reads from.
        WDDispatcher wdd = new WDDispatcher(wd);
        Expander expander = new Expander();

        // Link the path together
        hte.setDispatcher(wdd);
        // Resulting incoming path: last provider, extractor, expander, dispatcher, WDStream. With
        // a single RFrame protocol driver this is transport, RFrame, extractor, expander,
        // dispatcher, WDStream; the winstation driver also holds direct references to the
        // extractor and the expander.
        dp.setDataConsumer(hte);
        hte.setDataConsumer(expander);
        wd.setHighThroughputExtractor(hte);
        expander.setDataConsumer(wdd);
        wdd.setDataConsumer(ws);

        // Endpoints
        wd.setReadStream(ws);
        wd.setExpander(expander);

    }
    /**
     * Attach the WriteStream for the data path.
     *
     * @param ws the (start of) {@link WriteStream} for the data path
     * @param wd the winstation driver to send the data
     * @param hte the high throughput extractor of the data path
     */
    private static final void attachWriteStream(WriteStream ws, WinstationDriver wd, HighThroughputExtractor hte) {
        // The stream given here is the last protocol driver, or the transport itself when no
        // protocol driver was loaded, because initStack passes whatever ends its write chain.
        wd.setWriteStream(ws);
    }

    /**
     * Loads and initializes a module
     *
     * @param driverName name of class
     * @param profile properties
     * @return the module that was loaded or null if it was not loaded
     */
    private LoadableICAModule loadModule(String driverName, Profile profile) throws FatalModuleException, ModuleLoadException {
        // Returns null when CanLoad declines the module. Otherwise the class is loaded by name,
        // created through instantiateModule, given the session settings if it is a virtual driver,
        // and initialized with the profile.
        LoadableICAModule module = null;
        if (isModuleLoadable(driverName, profile, sessionInfo)) {
            try {
                Class<?> clazz = Class.forName(driverName);
                module = instantiateModule(clazz);
            } catch (ClassNotFoundException cnfe) {
                throw new ModuleLoadException(cnfe);
            } catch (ClassFormatError cfe) {
                throw new ModuleLoadException(cfe);
            }
            try {
                // Session settings are set before initialize runs, not after.
                if (module instanceof VirtualDriver)
                    ((VirtualDriver) module).setSessionInfo(this.sessionInfo);
                module.initialize(profile);
            } catch (RuntimeException t) {
                throw new FatalModuleException(t, module);
            } catch (ModuleException me) {
                throw new ModuleLoadException(me);
            }
        }
        return module;
    }

    /**
     * Exact, case-sensitive match on the short class name, scanning moduleTable in order; null
     * means the name is not listed.
     */
    private static ModuleDescriptor findModuleDescriptor(String className) {
        for (int i = 0; i < moduleTable.length; i++) {
            if (moduleTable[i].className.equals(className)) {
                return moduleTable[i];
            }
        }
        return null;
    }

    /**
     * Uses the no-argument constructor; a class that is not a LoadableICAModule fails the cast,
     * and that failure is reported as ModuleLoadException like the reflection errors.
     */
    private LoadableICAModule instantiateModule(Class<?> clazz) throws ModuleLoadException {
        LoadableICAModule module = null;
        try {
            module = (LoadableICAModule) clazz.newInstance();
        } catch (ClassCastException cce) {
            throw new ModuleLoadException(cce);
        } catch (IllegalArgumentException iae) {
            throw new ModuleLoadException(iae);
        } catch (IllegalAccessException iae) {
            throw new ModuleLoadException(iae);
        } catch (InstantiationException ie) {
            throw new ModuleLoadException(ie);
        }
        return module;
    }

    /**
     * Loads and initializes a protocol driver
     *
     * @param driverName name of class
     * @param info properties
     * @return the protocol driver that was loaded
     */
    private ProtocolDriver loadProtocolDriver(String driverName, Profile info) throws FatalModuleException, ModuleLoadException {
        // A declined protocol driver (null from loadModule) is turned into an error here, because
        // the data path cannot skip a configured protocol driver; initStack then raises
        // StackException.
        try {
            LoadableICAModule pdModule = loadModule(driverName, info);
            if (pdModule == null) {
                throw new ModuleLoadException(new Exception("Unable to load module for " + driverName));
            }
            return (ProtocolDriver) pdModule;
        } catch (ClassCastException cce) {
            throw new ModuleLoadException(cce);
        }
    }

    /**
     * Builds the driver stack and wires its data path.
     */
    private void initStack(String s, String s1, String as[], ChannelInfo achannelinfo[], Profile profile, AutoReconnector autoreconnector)
            throws FatalModuleException, ConnectCancelledException, StackException {
        // Logs the HDXoverUDP profile value, shown as "off" when it is absent.
        LogFacade.logDebug("ICAStack.makeStack", "udt mode is: " + Profile.ProfileValues.getString(profile, "HDXoverUDP", "off"));

        // If user cancelled the session while building the stack, exception
        if (cancelled) {
            throw new ConnectCancelledException();
        }
        // Create the winstation driver
        String winstationDriverClass = resolveDriverName(s1, profile);
        try {
            winstationDriver = loadWinstationDriver(winstationDriverClass, profile, autoreconnector);
        } catch (ModuleLoadException mle) {
            throw new StackException(
                    "Couldn't create the WinstationDriver ("
                            + winstationDriverClass + ")", mle, "EXC_FATAL_STACK",
                    true);
        }

        // If user cancelled the session while building the stack, exception
        if (cancelled) {
            throw new ConnectCancelledException();
        }

        // Create the transport driver object...
        String transportDriverClass = resolveDriverName(s, profile);
        try {
            transportDriver = loadTransportDriver(transportDriverClass, profile, autoreconnector);
        } catch (ModuleLoadException mle) {
            throw new StackException(
                    "Couldn't create the TransportDriver ("
                            + transportDriverClass + ")", mle, "EXC_FATAL_STACK",
                    true);
        }

        // If user cancelled the session while building the stack, exception
        if (cancelled) {
            throw new ConnectCancelledException();
        }

        // Create the protocol drivers...
        int protocolDriverNames = as.length;
        protocolDriverCount = protocolDriverNames;
        protocolDrivers = new ProtocolDriver[protocolDriverNames];
        for (int i = 0, nextPdIndex = 0; i < protocolDriverNames; i++, nextPdIndex++) {
            String protocolDriverClass = resolveDriverName(as[i], profile);
            if (protocolDriverClass == null || !protocolDriverClass.equals(NO_DRIVER_NAME)) {
                try {
                    protocolDrivers[nextPdIndex] = loadProtocolDriver(
                            protocolDriverClass, profile);
                } catch (ModuleLoadException mle) {
                    // The failing class name picks the error code: the SecureICA protocol driver
                    // reports the library-not-available code, and any other class reports the
                    // generic fatal stack code.
                    String error = "EXC_FATAL_STACK";
                    if (protocolDriverClass.equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver")) {
                        error = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
                    }
                    throw new StackException("Couldn't create a necessary ProtocolDriver ("
                            + protocolDriverClass + ")", mle, error, true);
                }
            } else {
                protocolDriverCount--;
                nextPdIndex--;
            }

            // If user cancelled the session while building the stack, exception
            if (cancelled) {
                throw new ConnectCancelledException();
            }
        }

        // Create the virtual Drivers...
        int channelCount = achannelinfo.length;
        virtualDriverCount = channelCount;
        virtualDrivers = new VirtualDriver[channelCount];
        for (int i = 0, nextVdIndex = 0; i < channelCount; i++, nextVdIndex++) {

                String virtualDriverClass = resolveDriverName(achannelinfo[i].driverName, profile);
            try {
                virtualDrivers[nextVdIndex] = loadVirtualDriver(
                        virtualDriverClass, profile, winstationDriver);
                // Keeps typed references to the drivers this class talks to directly; both the
                // older AudioVirtualDriver class name and the V2 name are stored as
                // AudioVirtualDriverV2.
                if(virtualDrivers[nextVdIndex] != null)
                {
                    if (virtualDriverClass.equals(TWIVirtualDriver.class.getName())) {
                        twiDriver = (TWIVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals("com.pelvaro.client.module.vd.audio.AudioVirtualDriver") || virtualDriverClass.equals(AudioVirtualDriverV2.class.getName())) {
                        audioDriver = (AudioVirtualDriverV2) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(TuiVirtualDriver.class.getName())) {
                        tuiDriver = (TuiVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(ClipboardVirtualDriver.class.getName())) {
                        clipboardDriver = (ClipboardVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(USBVirtualDriver.class.getName())) {
                        usbDriver = (USBVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(MultiMediaVirtualDriver.class.getName())) {
                        multimediaDriver = (MultiMediaVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(MRVirtualDriver.class.getName())) {
                        mrDriver = (MRVirtualDriver)virtualDrivers[nextVdIndex];
                    } else if(virtualDriverClass.equals(SCardVirtualDriver.class.getName())){
                        scardDriver = (SCardVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if(virtualDriverClass.equals(LocationAndSensorVirtualDriver.class.getName())) {
                        locationSensorDriver = (LocationAndSensorVirtualDriver)virtualDrivers[nextVdIndex];
                    }else if(virtualDriverClass.equals(ThinwireVirtualDriver.class.getName())) {
                        thinwireDriver = (ThinwireVirtualDriver)virtualDrivers[nextVdIndex];
                    }else if(virtualDriverClass.equals(MTVirtualDriver.class.getName())) {
                        multitouchDriver = (MTVirtualDriver)virtualDrivers[nextVdIndex];
                   } else if (virtualDriverClass.equals(ImeVirtualDriver.class.getName())) {
                        imeDriver = (ImeVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(EuemVirtualDriver.class.getName())) {
                        euemDriver = (EuemVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(Fido2VirtualDriver.class.getName())) {
                        fido2Driver = (Fido2VirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(NSAPVirtualDriver.class.getName())) {
                        nsapDriver = (NSAPVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(SupportabilityVirtualDriver.class.getName())) {
                        supportabilityDriver = (SupportabilityVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(ApppVirtualDriver.class.getName())) {
                        apppDriver = (ApppVirtualDriver) virtualDrivers[nextVdIndex];
                    } else if (virtualDriverClass.equals(DeviceTrustVirtualDriver.class.getName())) {
                        deviceTrustDriver = (DeviceTrustVirtualDriver) virtualDrivers[nextVdIndex];
                    }
                }

            } catch (ModuleLoadException mle) {
                if (achannelinfo[i].required) {
                    throw new StackException(
                            "Couldn't create a necessary VirtualDriver ("
                                    + virtualDriverClass + ")", mle, "EXC_FATAL_STACK",
                            true);
                } else {
                    virtualDriverCount--;
                    nextVdIndex--;
                }
            }

            // If user cancelled the session while building the stack, exception
            if (cancelled) {
                throw new ConnectCancelledException();
            }
        }

        // Create the sub-dependent virtual drivers, if any
        try {
            // Only ModuleLoadException is swallowed here, which stops the remaining dependents. A
            // FatalModuleException from a dependent's initialize still aborts the build.
            loadDependentDrivers(profile);
        } catch (ModuleLoadException mle) {
            // Dependent drivers are optional
        }
        // get channel count and names
        try {
            // Sends the live channel count, which includes dependents, and the distinct stream
            // names of the loaded drivers; any failure while building or sending the event is
            // ignored.
            Map<String, Object> vcmap = new HashMap<>();
            vcmap.put("virtualChannelCount", virtualDriverCount);
            vcmap.put("name", Arrays.stream(virtualDrivers)
                    .filter(SessionStack::isDriverLoaded)
                    .map(VirtualDriver::getStreamName)
                    .distinct()
                    .toArray(SessionStack::newStringArray));
            TapAnalytics.sendEventWithMap(TapEventName.FEATURE_HOSTCORE_64VCCHANNELS, vcmap);
        }catch (Exception e) {
            // Analytics failures are ignored
        }

        // Wire up the data chain
        DataProvider dp = transportDriver;
        // Incoming data goes from the transport through each protocol driver in configured order;
        // dp ends as the last one, or as the transport when none was loaded.
        for (int i = 0; i < protocolDriverCount; i++) {
            chainDataProvider(dp, protocolDrivers[i]);
            dp = protocolDrivers[i];
        }
        wireDataPath(dp, winstationDriver, highThroughputExtractor);
        WriteStream ws = transportDriver;
        // The outgoing chain is built the other way: protocol driver i writes into driver i-1, and
        // the first one writes into the transport.
        for (int i = 0; i < protocolDriverCount; i++) {
            chainWriteStream(protocolDrivers[i], ws);
            ws = protocolDrivers[i];
        }
        attachWriteStream(ws, winstationDriver, highThroughputExtractor);
        // Beyond the stream chain, the winstation driver also keeps a direct reference to the
        // transport.
        winstationDriver.setTransportDriver(transportDriver);

        // Find all the module that implement the Interfaces of interest
        registerModules();

        // Last cancel check, after wiring and registration, so a cancel that arrives during those
        // steps still stops the launch before startSession.
        if (cancelled) {
            throw new ConnectCancelledException();
        }

    }

    /**
     * Loads and initializes a transport driver
     *
     * @param driverName name of class
     * @param info properties
     * @return the transport driver that was loaded
     */
    private TransportDriver loadTransportDriver(String driverName, Profile info, AutoReconnector ar) throws FatalModuleException, ModuleLoadException {
        // Besides loading, the transport gets the auto-reconnector, the shared session state
        // notifier, the UI connection as its CGP reconnect notifier, the session settings and this
        // stack. A module of the wrong type surfaces as ModuleLoadException.
        try {
            LoadableICAModule td = loadModule(driverName, info);
            ((TransportDriver) td).registerAutoReconnector(ar);
            ((TransportDriver) td).addSessionStateListener(sessionStateNotifier);
            ((TransportDriver) td).setCgpReconnectNotifier(display.uiConnection);
            ((TransportDriver) td).setSessionInfo(sessionInfo);
            ((TransportDriver) td).setIcaStack(this);
            return (TransportDriver) td;
        } catch (ClassCastException cce) {
            throw new ModuleLoadException(cce);
        }
    }

    /**
     * Loads and initializes a virtual driver
     *
     * @param driverName name of class
     * @param info properties
     * @return the virtual driver that was loaded
     */
    private VirtualDriver loadVirtualDriver(String driverName, Profile info, WinstationDriver winstn) throws FatalModuleException, ModuleLoadException {
        // The driver is registered with the state notifier, this stack and the display. If CanLoad
        // declined it, loadModule returned null and the first call on it throws; that is rethrown
        // as ModuleLoadException, so initStack handles a declined optional channel the same way as
        // a failed one.
        LoadableICAModule vd = loadModule(driverName, info);
        try {
            ((VirtualDriver) vd).addSessionStateListener(sessionStateNotifier);
            ((VirtualDriver) vd).setStack(this);
            ((VirtualDriver) vd).setDisplay(display);
            return (VirtualDriver) vd;
        } catch (ClassCastException cce) {
            throw new ModuleLoadException(cce);
        } catch (RuntimeException rte) {
            throw new ModuleLoadException(rte);
        }
    }

    /**
     * Loads and initializes the root {@link WinstationDriver} module.
     *
     * @param driverName name of the class in the root module chain
     * @param info initialization properties
     * @throws FatalModuleException when the loaded module throws an unexpected exception
     * @throws ModuleLoadException when a module cannot be loaded (class not found, etc)
     */
    private WinstationDriver loadWinstationDriver(String driverName, Profile info, AutoReconnector ar) throws FatalModuleException, ModuleLoadException {

        try {
            // With the native setting on a non-x86 CPU, NativeCodeWD is constructed directly,
            // bypassing CanLoad and initialize(profile); otherwise the named class goes through
            // loadModule. Either way it then gets this stack, the display, the session settings
            // and the auto-reconnector.
            LoadableICAModule wd = (nativeWinstation && !CPUFeatureHelper.isX86()) ? new NativeCodeWD() : loadModule(driverName, info);
            ((WinstationDriver) wd).setICAStack(this);
            ((WinstationDriver) wd).setDisplay(display);
            ((WinstationDriver) wd).setCtxSessionInfo(sessionInfo);

            ((WinstationDriver) wd).registerAutoReconnector(ar);
            return (WinstationDriver) wd;
        } catch (ClassCastException cce) {
            throw new ModuleLoadException(cce);
        }
    }

    /*
     * Decodes a string using the server encoding.
     * Falls back to the platform default charset if the encoding is not supported.
     */
    private String decodeServerString(byte[] data, int offset, int length) {
        try {
            String serverEncoding = winstationDriver.getServerEncoding();
            return new String(data, offset, length, serverEncoding);
        } catch (UnsupportedEncodingException uee) {
            return new String(data, offset, length);
        }
    }

    /**
     * Closes the launch progress once and marks the stack as no longer live.
     */
    private void abortLaunch() {
        // The stackLive guard makes repeat calls, from a failed constructor or from
        // setDisplayState, do nothing after the first.
        if (stackLive)
        {
            SessionCallback sc = display.getCallbacks();
            if(sc != null)
                sc.onClosed();

            stackLive = false;
            // After the closed callback, the session UI controller's resizing is initialized with
            // true.
            SessionUiController.getInstance().initResizing(true);
        }
    }

    /**
     * Inserts before the first launcher of lower priority, so equal priorities keep arrival order.
     * With priorities [5, 3], a new 4 goes in at index 1, giving [5, 4, 3]; a new 3 is appended,
     * giving [5, 3, 3].
     */
    private void addAppLauncher(AppLauncher appLauncher) {
        int i;
        for (i = 0; i < appLaunchers.size(); i++) {
            AppLauncher l = (AppLauncher) appLaunchers.elementAt(i);
            if (l.getAppLauncherPriority() < appLauncher.getAppLauncherPriority())
                break;
        }
        appLaunchers.insertElementAt(appLauncher, i);
    }

    /**
     * Allows one DisplayQuery per stack, because registerModules would otherwise silently replace
     * it.
     */
    private void setDisplayQuery(DisplayQuery displayQuery) {
        if (this.displayQuery != null)
            throw new IllegalStateException("Already have a DisplayQuery");
        this.displayQuery = displayQuery;
    }

    /**
     * Each module is checked against all four interfaces independently, so one driver may fill
     * several roles. The scan covers the winstation driver, transport, protocol drivers and
     * virtual drivers (dependents included), because initStack calls it after
     * loadDependentDrivers.
     */
    private void registerModules() {
        ICAModule moduleTable[] = getAllModules();
        ICAModule amodule[] = moduleTable;
        for (int i = 0; i < amodule.length; i++) {
            ICAModule module = amodule[i];
            if (module instanceof AppLauncher) {
                addAppLauncher((AppLauncher) module);
            }
            if (module instanceof DisplayQuery) {
                setDisplayQuery((DisplayQuery) module);
            }
            if (module instanceof LogoutRequester) {
                setLogoutRequester((LogoutRequester) module);
            }
            if (module instanceof ResolutionChanger) {
                setResolutionChanger((ResolutionChanger) module);
            }
        }
    }

    /**
     * Layout is winstation driver, transport, live protocol drivers, live virtual drivers, then
     * the user interface. With 2 protocol and 5 virtual drivers the array has 10 entries and the
     * user interface is at index 9.
     */
    public ICAModule[] getAllModules() {
        ICAModule modules[] = new ICAModule[protocolDriverCount + 2 + virtualDriverCount + 1];
        modules[0] = winstationDriver;
        modules[1] = transportDriver;
        System.arraycopy(protocolDrivers, 0, modules, 2, protocolDriverCount);
        System.arraycopy(virtualDrivers, 0, modules, protocolDriverCount + 2, virtualDriverCount);
        modules[protocolDriverCount + 2 + virtualDriverCount] = userInterface;
        return modules;
    }

    private void setLogoutRequester(LogoutRequester logoutRequester) {
        this.logoutRequester = logoutRequester;
    }

    /**
     * Short class name paired with whether the package's CanLoad must be consulted; false means
     * the module is always loadable. Names not in the table are treated as needing CanLoad.
     */
    private static final ModuleDescriptor moduleTable[] = {
        new ModuleDescriptor("AudioVirtualDriver", true),
        new ModuleDescriptor("AudioVirtualDriverV2", true),
        new ModuleDescriptor("CDMVirtualDriver", true),
        new ModuleDescriptor("CTLVirtualDriver", false),
        new ModuleDescriptor("EncryptProtocolDriver", false),
        new ModuleDescriptor("ICA30WinstationDriver", false),
        new ModuleDescriptor("RFrameProtocolDriver", false),
        new ModuleDescriptor("SecureICAProtocolDriver", true),
        new ModuleDescriptor("SecureICA20ProtocolDriver", false),
        new ModuleDescriptor("TCPTransportDriver", false),
        new ModuleDescriptor("ThinwireVirtualDriver", false),
        new ModuleDescriptor("TWIVirtualDriver", false),
        new ModuleDescriptor("TuiVirtualDriver", false),
        new ModuleDescriptor("ClipboardVirtualDriver", true),
        new ModuleDescriptor("MultiMediaVirtualDriver", true),
        new ModuleDescriptor("MRVirtualDriver", false),
        new ModuleDescriptor("LocationAndSensorVirtualDriver", false),
        new ModuleDescriptor("MTVirtualDriver", true),
        new ModuleDescriptor("SCardVirtualDriver", true),
        new ModuleDescriptor("ImeVirtualDriver", true),
        new ModuleDescriptor("USBVirtualDriver", true),
        new ModuleDescriptor("EuemVirtualDriver", true),
        new ModuleDescriptor("Fido2VirtualDriver", true),
        new ModuleDescriptor("NSAPVirtualDriver", true),
        new ModuleDescriptor("SupportabilityVirtualDriver", true),
        new ModuleDescriptor("ApppVirtualDriver", true),
        new ModuleDescriptor("DeviceTrustVirtualDriver", true)
    };

    /**
     * Level 0 gives the NO_DRIVER_NAME sentinel, so no encryption protocol driver is loaded. Any
     * other level prefixes "com.pelvaro.client.module." to the class name that SecureConfiguration
     * reports for the profile.
     */
    private String getEncryptionDriverName(Profile profile)
    {
        int encryptionId = SecureConfiguration.getEncryptionLevel(profile);
        return encryptionId != 0 ? ("com.pelvaro.client.module." + SecureConfiguration.getEncryptionDriverClassName(profile))
                : NO_DRIVER_NAME;
    }

    /**
     * Indexes the loaded drivers by class name so a dependent that is already present is shared,
     * not loaded twice. The outer bound is re-read on each pass, so appended dependents get their
     * own dependents processed too.
     */
    private void loadDependentDrivers(Profile info) throws FatalModuleException, ModuleLoadException {
        Hashtable loadedVirtualDrivers = new Hashtable(virtualDriverCount);
        for (int i = 0; i < virtualDriverCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            loadedVirtualDrivers.put(vd.getClass().getName(), vd);
        }

        for (int i = 0; i < virtualDriverCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            String dependents[] = vd.getDependents();
            for (int j = 0; j < dependents.length; j++) {
                String className = dependents[j];
                VirtualDriver dependVD = (VirtualDriver) loadedVirtualDrivers.get(className);
                if (dependVD == null) {
                    dependVD = loadVirtualDriver(className, info, winstationDriver);
                    // Grows the array by 10 slots when it is full: 6 drivers in a 6-slot array
                    // move into a 16-slot array, with the first 6 copied over.
                    if (virtualDrivers.length <= virtualDriverCount) {
                        VirtualDriver newVirtualDrivers[] = new VirtualDriver[virtualDriverCount + 10];
                        System.arraycopy(virtualDrivers, 0, newVirtualDrivers, 0, virtualDriverCount);
                        virtualDrivers = newVirtualDrivers;
                    }
                    virtualDrivers[virtualDriverCount++] = dependVD;
                    loadedVirtualDrivers.put(dependVD.getClass().getName(), dependVD);
                }
                // Each driver is linked to its dependent whether that dependent was just loaded or
                // already in the stack.
                vd.addDependent(dependVD);
            }
        }
    }
	/**
	 * Stores the raw bytes, replacing any earlier value for the name. Only CTXSRVR wakes the
	 * observers, and every store then feeds the launch-success check.
	 */
	public void storeAttribute(String s, byte ab[])
	{
		attributes.put(s, ab);
		if(s.equals("CTXSRVR"))
            observerRegistry.notifyChange();

        logSessionDetails(s);
    }

    /**
     * Decodes up to the first zero byte with the server encoding; for example, bytes
     * 'S','R','V',0,'x' give the three-character string "SRV". Without a zero byte the whole array
     * is decoded, and an unknown name gives null.
     */
    public String getAttribute(String name)
    {
        byte[] value = (byte[])attributes.get(name);
        if (value == null) {
            return null;
        }
        int i = 0;
        for (int j = value.length; i < j; i++) {
            if (value[i] == 0) {
                return decodeServerString(value, 0, i);
            }
        }
        return decodeServerString(value, 0, value.length);
    }

    public WinstationDriver getWinstationDriver()
    {
        return winstationDriver;
    }

    /**
     * Forwards the activity focus to each non-null driver; empty slots left by stopVirtualDrivers
     * are skipped.
     */
    public void setFocusState(boolean focusState) {
        VirtualDriver avirtualdriver[] = virtualDrivers;
        if (avirtualdriver == null)
        {
            return;
        }
        for (VirtualDriver virtualdriver : avirtualdriver) {
            if (virtualdriver != null) {
                virtualdriver.setCurrentActivityFocusState(focusState);
            }
        }
    }

    /**
     * Stores the context and activity, then gives each loaded driver what it needs, some the
     * context, some the activity and some both. Drivers already cleared by their one-time init
     * call are skipped, so multitouchDriver.initialize runs only if this comes before
     * initializeMultitouchChannel.
     */
    public void setContextAndActivity(Context context, ReceiverViewActivity activity) {
        this.context= context;
        this.activity = activity;

        if(audioDriver != null ) {
            audioDriver.setContext(context);
            audioDriver.setActivityContext(activity);
        }

        if (clipboardDriver != null) {
             clipboardDriver.initialize(context);
        }


        if (usbDriver != null)
            usbDriver.initializeUsbVd(context);
        if (nsapDriver != null) {
            nsapDriver.setContextForNSAPVD(context);
        }

        if(scardDriver != null) {
            scardDriver.initialize(context);
        }

        if(thinwireDriver != null)
        {
            thinwireDriver.setContext(activity);
        }

        if(multimediaDriver != null)
        {
            multimediaDriver.initialize(context);
            multimediaDriver.setActivityContext(activity);
        }

        if (multitouchDriver != null) {
            multitouchDriver.initialize();
        }

        if(imeDriver != null) {
            imeDriver.setContext(context);
        }
        if (euemDriver != null) {
            euemDriver.setContext(context);
        }
        if (fido2Driver != null) {
            fido2Driver.setContext(context);
            fido2Driver.setActivityContext(activity);
        }
        if (locationSensorDriver != null) {
            locationSensorDriver.setActivityContext(activity);
        }

        if (supportabilityDriver != null) {
            supportabilityDriver.setContext(context);
        }
        if (apppDriver != null) {
            apppDriver.setContext(activity);
        }

        if (deviceTrustDriver != null) {
            deviceTrustDriver.setContext(activity);
        }
    }

    /**
     * Gets the server family (MPS) version.
     *
     * @return the server family, or -1 if no server version is known
     */
    public int getServerFamily() {
        return serverVersion != null ? serverVersion.getServerFamily() : -1;
    }

    /**
     * Refreshes only the activity-bound drivers. It does not update the activity field, so
     * setDisplayState keeps posting to the activity given to setContextAndActivity.
     */
    public void setActivity(ReceiverViewActivity activity)
    {
        if(virtualDrivers == null)
            return;

        if(audioDriver != null ) {

            audioDriver.setActivityContext(activity);
        }

        if(multimediaDriver != null)
        {
            multimediaDriver.setActivityContext(activity);
        }

        if (fido2Driver != null) {
            fido2Driver.setActivityContext(activity);
        }

        if (locationSensorDriver != null) {
            locationSensorDriver.setActivityContext(activity);
        }
        if (apppDriver != null) {
            apppDriver.setContext(activity);
        }

        if (deviceTrustDriver != null) {
            deviceTrustDriver.setContext(activity);
        }
    }

    public String getHostName()
    {
        // Host name is the SrId of the connection in the session settings, used in launch and
        // failure reporting.
        return sessionInfo.getConnection().getSrId();
    }

    /**
     * Returns true when the state is already newState (without dispatching) or after a dispatched
     * change; returns false only when the notifier calls the event redundant, leaving the state
     * untouched.
     */
    public boolean setDisplayState(int newState)
    {
        if(newState != displayState)
        {
            DisplayStateEvent evt = new DisplayStateEvent(this, newState);
            if(displayStateNotifier.isRedundant(evt))
                return false;

            displayState = newState;
            displayStateNotifier.dispatch(evt);

            // Entering 1 or 3 marks launch completion: logon metrics are stamped, the launch
            // controller resumes if it is active, and otherwise the launch progress is closed and
            // the resizing dialog suspended.
            if(displayState == 1 || displayState == 3){

                reportEuemLogonMetrics();

                if (LaunchController.instance.isActive())
                    LaunchController.instance.resumeLaunch();
                else {
                    abortLaunch();
                    ResizingDialogManager.Companion.setSuspended(true);
                }

                // Both tasks are posted to the activity's handler, so accessibility and layout run
                // there after dispatch, not inside this call.
                activity.getHandler().post(() -> registerAccessibility());
                activity.getHandler().post(() -> updateLayout());
            }
        }
        return true;
    }

    public int getDisplayState()
    {
        return displayState;
    }

    public int getState()
    {
        return sessionStateNotifier.getState();
    }

    /**
     * Makes the next updateDisplayState from state 1 move to state 3.
     */
    void markReady()
    {
        pendingReady = true;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    /**
     * Called by the winstation driver once the host answered the init-connect request: the protocol
     * drivers (framing, encryption) start on the packets that follow.
     */
    public void connectionEstablished() {
        // Sets sessionReady before enabling the protocol drivers, so isSessionReady already
        // reports true by the time they start on the following packets.
        sessionReady = true;
        enableProtocolDrivers();
    }

    /**
     * The host ended the session with TERMINATE_DISCONNECT: the session stays on the host.
     */
    public void onTerminateDisconnect() {
        SessionInfo2.getInstance().setExitMethod(ExitMethod.disconnect);
    }

    /**
     * 32-bpp (V2) icons are offered whenever the seamless driver is loaded.
     */
    public boolean isTwiIcon32BppSupported() {
        return twiDriver != null;
    }

    /**
     * Must be called before the display reaches state 1 or 3, since EUEM metrics and the keyboard
     * snackbar read from this callback.
     */
    public void setStackCallback(IcaSessionManager icaStackCallback)
    {
        stackCallback = icaStackCallback;
    }

    /**
     * One-shot: the TUI driver gets the callback and its field is cleared, so later calls do
     * nothing.
     */
    public void setLogonDialogCallback(LogonDialogHost logondialogcallback)
    {
        if(tuiDriver != null)
        {
            tuiDriver.setLogonDialogCallback(logondialogcallback);
            tuiDriver = null;
        }
    }

    /**
     * Delegates to the winstation driver, which owns the virtual streams.
     */
    public VirtualStream getVirtualStream(String s, int i, boolean flag)
    {
        return winstationDriver.getVirtualStream(s, i, flag);
    }

    public void setResolution(Size size, boolean tempOverrideContinuousReconnect, boolean callback)
    {
        if(resolutionChanger != null)
            resolutionChanger.setResolution(size, tempOverrideContinuousReconnect, callback);
    }

    /**
     * Expects a ServerVersionCap; any other Capability fails the cast with ClassCastException.
     */
    public void setServerCapability(Capability capabilityResponse)
    {
        serverVersion = (ServerVersionCap)capabilityResponse;
    }

    /**
     * One-shot like the logon dialog callback: the MR channel is initialized once and the field
     * cleared.
     */
    public void initializeMrChannel(Context context)
    {
        if(mrDriver != null)
        {
            mrDriver.initializeMrVcChannel(context);
            mrDriver = null;
        }
    }

    /**
     * Passes the session status to the extractor, to the transport only when it is a
     * TCPTransportDriver, and with the frame stats view to the thinwire driver.
     */
    public void setStats2(SessionStatus sessionstatus, FrameStatsView framestatsview)
    {
        if(highThroughputExtractor != null)
        {
            HighThroughputExtractor highthroughputextractor = highThroughputExtractor;
            highthroughputextractor.setStats(sessionstatus);
        }
        if(transportDriver instanceof TCPTransportDriver)
        {
            TCPTransportDriver tcptransportdriver = (TCPTransportDriver)transportDriver;
            tcptransportdriver.setStats(sessionstatus);
        }
        if (thinwireDriver != null)
            thinwireDriver.setStats(sessionstatus, framestatsview);
    }

    /**
     * Initializes the multitouch channel once with the host, then clears the field, so
     * setContextAndActivity and later calls skip it.
     */
    public void initializeMultitouchChannel(IMultitouchVirtualChannelHost host)
    {
        if(multitouchDriver != null)
        {
            multitouchDriver.initializeMtVcChannel(host);
            multitouchDriver = null;
        }
    }

    public void setSmartCardUse(boolean flag)
    {
        // Delegates the smart card flag straight to the winstation driver.
        winstationDriver.setUseSmartCardField(flag);
    }

    /**
     * One-shot: the sensor channel gets the context and host once, and the field is then cleared.
     */
    public void initializeSensChannel(Context context, ISensVirtualChannelHost host)
    {
        if(locationSensorDriver != null)
        {
            locationSensorDriver.initializeSensVirtualChannel(context, host);
            locationSensorDriver = null;
        }
    }

    /**
     * Synchronized with cancelSession, so a cancel either precedes this start and makes it throw,
     * or waits until it finishes. Each live virtual driver is started before the transport, so
     * channels are running before data flows.
     */
    public synchronized void startSession(boolean notify)
            throws ConnectCancelledException
    {
        SessionCallback sc = display.getCallbacks();

        if(cancelled)
            throw new ConnectCancelledException();

        for(int i = 0; i < virtualDriverCount; i++)
        {
            virtualDrivers[i].start();
        }

        // The native winstation driver is started in place of the transport, skipping the HCRT
        // metric, the progress monitor, the callbacks and transport.start.
        if (nativeWinstation) {
            ((NativeCodeWD)winstationDriver).start();
            return;
        }
        EuemUtils euemUtilsObj = EuemUtils.INSTANCE;
        euemUtilsObj.getEuemMetrics().put(euemUtilsObj.getMetric_key_HCRT(), String.valueOf(System.currentTimeMillis()));


        // The progress monitor is set even when sc is null; the connection callback fires only
        // when notify is true, followed by progress code 5.
        transportDriver.setProgressMonitor(sc);

        if(sc != null)
        {
            if(notify)
                sc.onConnectionChanged(true);
            sc.onCode(5, EngineStrings.getBundle().getString("ENG_PROGRESS_STARTING"));
        }

        transportDriver.start();
    }

    public boolean isSessionActive()
    {
        // CAS flag from the connection settings, passed along with launch success and failure
        // events.
        return sessionInfo.getConnection().isCasEnabled();
    }

    public boolean isResolutionChangeReady()
    {
        // False while no module has registered as ResolutionChanger.
        return resolutionChanger != null ? resolutionChanger.isResolutionChangeReady() : false;
    }

    /**
     * From 1: seamless mode gives 2, otherwise encryptionEnabled or pendingReady gives 3, and with
     * neither nothing changes. From 2 or 3 it goes back to 1. From 0, newState stays 0, which
     * setDisplayState sees as unchanged.
     */
    public void updateDisplayState()
    {
        int newState = 0;

        if(displayState == 1)
        {
            if(isTwiMode())
                newState = 2;
            else if(encryptionEnabled || pendingReady)
                newState = 3;
            else
                return;
        }
        else if(displayState == 2 ||
                displayState == 3)
        {
            newState = 1;
        }

        setDisplayState(newState);
    }

    public boolean isSslSecured()
    {
        // Delegates to the transport, which must already have been built.
        return transportDriver.isSSLSecured();
    }

    public boolean isTwiMode()
    {
        return twiMode;
    }

    /**
     * Looks up the CTL driver by class name; when it is not loaded, nothing is sent.
     */
    public void sendPnpEventHigh(int usbip)
            throws IOException
    {
        CTLVirtualDriver ctlvirtualdriver = (CTLVirtualDriver)findVirtualDriver(CTL_DRIVER_CLASS);
        if(ctlvirtualdriver != null) {
            ctlvirtualdriver.sendPnpEventRequest(0x8004, usbip);
        }
    }

    /**
     * Returns -1 when no CDM driver is loaded; otherwise returns the driver's own result.
     */
    public int updateDriveMapping(String s, String s1, String s2)
    {
        CDMVirtualDriver cdmvirtualdriver = (CDMVirtualDriver)findVirtualDriver(CDM_DRIVER_CLASS);
        return cdmvirtualdriver == null ? -1 : cdmvirtualdriver.updateDriveMappingInfo(s, s1, s2);
    }

    /**
     * This method will stop all the virtual drivers. Will attempt to join the respective threads for
     * a period of 500 msec. If this timeout passes, will interrupt the threads.
     */
    public void stopVirtualDrivers()
    {
        // This loop will attempt to softly join the threads for 500 msec.
        for(int i = 0; i < virtualDrivers.length; i++)
            if(virtualDrivers[i] != null)
            {
                try
                {
                    // Each live driver gets up to 500 ms here; an interrupt while waiting is
                    // ignored and the check below simply sees whether it finished.
                    virtualDrivers[i].join(500);
                }
                catch(InterruptedException _ex) { }
                // Finished drivers are nulled out, so the second pass touches only stragglers and
                // later lookups skip them; a driver that never ends can cost about 1000 ms in
                // total.
                if(virtualDrivers[i].isAlive() == false)
                    virtualDrivers[i] = null;
            }

        // For those that did not quit after 500 msec, interrupt the thread.
        // NOTE: The interrupted thread may actually still be alive.
        for(int i = 0; i < virtualDrivers.length; i++)
            if(virtualDrivers[i] != null)
            {
                // A driver still alive after this second wait stays in the array.
                virtualDrivers[i].interrupt();
                try
                {
                    virtualDrivers[i].join(500);
                }
                catch(InterruptedException _ex) { }

                if(virtualDrivers[i].isAlive() == false)
                    virtualDrivers[i] = null;
            }
    }

    /**
     * Tries the launchers in priority order and stops at the first that accepts. With no launchers
     * it throws; if every launcher declines, it returns silently.
     */
    public void launchApp(String s, String s1, AppLaunchInfo applaunchinfo, boolean flag)
    {
        if(appLaunchers.size() <= 0)
            throw new UnsupportedOperationException("No AppLauncher available");
        for(int i = 0; i < appLaunchers.size(); i++)
        {
            AppLauncher applauncher = (AppLauncher)appLaunchers.elementAt(i);
            if(applauncher.launchApp(s, s1, applaunchinfo, flag))
                return;
        }

    }

    @Override
    public void onSessionStateChanged(SessionStateEvent sessionStateEvent) {
        // Only a new session state of 3 affects the display: seamless mode picks 2,
        // encryptionEnabled picks 3, otherwise 1.
        if(sessionStateEvent.getNewState() == 3)
        {
            int newState;
            if(isTwiMode())
                newState = 2;
            else if(encryptionEnabled)
                newState = 3;
            else
                newState = 1;
            // If state 3 is rejected as redundant, state 1 is tried instead, so the
            // launch-completion work still gets a chance to run.
            if (!setDisplayState(newState) && newState == 3)
                setDisplayState(1);
        }
    }

    @Override
    public void actionPerformed(EventData eventData)
    {
        // Any action event, whatever its data, cancels the session.
        cancelSession();
    }

    public void requestLogout()
    {
        // Throws UnsupportedOperationException when no module registered as LogoutRequester.
        if(logoutRequester != null)
            logoutRequester.logoutRequest();
        else
            throw new UnsupportedOperationException("No LogoutRequester available");
    }

    public void addDisplayStateListener(DisplayStateListener displaystatelistener)
    {
        displayStateNotifier.addListener(displaystatelistener);
    }

    void addObserver(Observer observer)
    {
        // Observers are notified only when CTXSRVR is stored.
        observerRegistry.addObserver(observer);
    }

    void addSessionStateListener(SessionStateListener sessionstatelistener)
    {
        sessionStateNotifier.addListener(sessionstatelistener);
    }

    /**
     * Sets the flag that initStack and startSession check. If the transport is already running,
     * the winstation driver is told to end writing.
     */
    synchronized void cancelSession()
    {
        cancelled = true;
        if(transportDriver != null && transportDriver.isAlive())
        {
            winstationDriver.endWriting(null);
        }
    }

    public void onClose()
    {
    }

    public void reportError(String s, Throwable throwable)
    {
        // Sends the failure to the event handler, then records the failure status, reason and code
        // on SessionInfo2 before sending the session-start analytics event.
        sessionLogger.sendSessionFailure(isSessionActive(), getHostName(), context, s, throwable);
        SessionInfo2.getInstance().setSuccessStatus(false);

        // Messages longer than 99 characters are cut to their first 99, so a 150-character message
        // keeps 99; shorter or null messages are stored as they are.
        if (throwable.getMessage()!=null && throwable.getMessage().length() > 99) {
            SessionInfo2.getInstance().setFailureReason(throwable.getMessage().substring(0, 99));
        } else {
            SessionInfo2.getInstance().setFailureReason(throwable.getMessage());
        }
        SessionInfo2.getInstance().setFailureCode(s);
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_START, SessionInfo2.getInstance().toAnalyticsJson());
    }

    public void sendPnpEventLow(int usbip)
            throws IOException
    {
        // Same lookup as sendPnpEventHigh but with the other request code; nothing is sent without
        // a CTL driver.
        CTLVirtualDriver ctlvirtualdriver = (CTLVirtualDriver)findVirtualDriver(CTL_DRIVER_CLASS);
        if(ctlvirtualdriver != null) {
            ctlvirtualdriver.sendPnpEventRequest(0x8000, usbip);
        }
    }

    /**
     * Registers the chain with the winstation driver first, then keeps it for getHidDispatcher and
     * releaseHidDispatcher.
     */
    void setHidDispatcher(InputChain inputchain)
    {
        winstationDriver.registerHIDDispatcher(inputchain);
        hidDispatcher = inputchain;
    }

    public void enableProtocolDrivers()
    {
        // Only the live protocol drivers are enabled; the null slots past protocolDriverCount are
        // never touched.
        for(int i = 0; i < protocolDriverCount; i++)
            protocolDrivers[i].setEnabled(true);

        
    }

    /**
     * Reports with a null failure code, then forwards to the display channel with the flag
     * inverted.
     */
    public void handleError(Throwable throwable, boolean flag)
    {
        reportError(null, throwable);
        display.channel.reportError(throwable, !flag);
    }

    public IcaSessionManager getStackCallback() {
        return stackCallback;
    }

    public void resetProtocolDrivers()
    {
        // Resets each live protocol driver in data-path order.
        for(int i = 0; i < protocolDriverCount; i++)
            protocolDrivers[i].reset();

    }

    public ClipboardVirtualDriver getClipboardDriver() {
        // Null when no clipboard channel was loaded.
        return clipboardDriver;
    }
    
    public void removeDisplayStateListener(DisplayStateListener displaystatelistener)
    {
        displayStateNotifier.removeListener(displaystatelistener);
    }

    public Context getContext() {
        return context;
    }

    public int removeDriveMapping(String s)
    {
        // Returns -1 when no CDM driver is loaded.
        CDMVirtualDriver cdmvirtualdriver = (CDMVirtualDriver)findVirtualDriver(CDM_DRIVER_CLASS);
        return cdmvirtualdriver == null ? -1 : cdmvirtualdriver.removeDriveMappingInfo(s);
    }

    void removeObserver(Observer observer)
    {
        observerRegistry.deleteObserver(observer);
    }

    public String getServerName() {
        // Decoded CTXSRVR attribute; null until the host stores it.
        return getAttribute("CTXSRVR");
    }

    public String getDomain() {
        // Decoded CTXDOMN attribute; null until the host stores it.
        return getAttribute("CTXDOMN");
    }

    void removeSessionStateListener(SessionStateListener sessionstatelistener)
    {
        sessionStateNotifier.removeListener(sessionstatelistener);
    }

    public InputChain getHidDispatcher()
    {
        return hidDispatcher;
    }

    void releaseHidDispatcher()
    {
        // A second call, or a call before setHidDispatcher, does nothing; otherwise the chain is
        // unlinked and the reference dropped.
        if(hidDispatcher == null)
        {
            return;
        }
        else
        {
            hidDispatcher.unlinkChain2();
            hidDispatcher = null;
            return;
        }
    }

    public AudioVirtualDriverV2 getAudioDriver() {
        // Null when neither audio driver class was loaded.
        return audioDriver;
    }
}
