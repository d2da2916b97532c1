/*
 * Builds and owns the chain of session drivers. It loads a winstation driver, a transport driver,
 * protocol drivers and virtual drivers from profile entries, first passing each class through an
 * optional per-package CanLoad gate. Inbound data runs from the transport driver through each
 * protocol driver into a high-throughput extractor, an expander and a dispatcher, ending in a
 * WDStream that the winstation driver reads. Outbound data runs back from the winstation driver
 * through the protocol drivers to the transport driver. Once built, callers start the connection,
 * hand over the Android context and channel callbacks, and drive display mode changes, which
 * listeners may veto. A volatile disconnect flag is checked between build stages, and a set flag
 * aborts the build with ConnectCancelledException.
 */
package com.pelvaro.client.session;

import android.content.Context;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.CasAnalytics.CasEventHandlerHDX;
import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.FeatureFlag.HdxFeatureFlagManager;
import com.pelvaro.client.Localization;
import com.pelvaro.client.Platform;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.CGPReconnectNotifier;
import com.pelvaro.client.gui.ProgressMonitor;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.gui.StatsDisplayOpenGl;
import com.pelvaro.client.gui.StatsDisplayTw;
import com.pelvaro.client.gui.logondialog.LogonDialogHost;
import com.pelvaro.client.icaprofile.ProfileSupport;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.io.hid.HIDDispatcher;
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
import com.pelvaro.client.module.vd.audio.AudioVirtualDriver;
import com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver;
import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.multitouch.MTVirtualDriver;
import com.pelvaro.client.module.vd.scard.SCardVirtualDriver;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.tui.TuiVirtualDriver;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.vcsdk.PartnerServiceHelper;
import com.pelvaro.client.module.vd.vcsdk.PartnerVirtualDriver;
import com.pelvaro.client.module.wd.HighThroughputExtractor;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WDDispatcher;
import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.ica30.NativeCodeWD;
import com.pelvaro.client.util.LocalizableException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

/**
 * The stack listens to its own session state so that changedState can pick the first display mode
 * when the state reaches 3. It also listens to the progress monitor, and any action from it closes
 * the connection.
 */
public class ICAStack implements SessionStateListener, CtxActionListener
{
    
    /**
     * These are keys into clientData. Storing the server-name key counts as the login signal, and
     * the three values together are sent once as session logon details.
     */
    private static final String CLIENT_DATA_SERVERNAME = "CTXSRVR";
    private static final String CLIENT_DATA_USERNAME = "CTXUSRN";
    private static final String CLIENT_DATA_DOMAIN = "CTXDOMN";
    
    private CGPReconnectNotifier m_userNotifier;

    private static final int VD_GROWTH_FACTOR = 10;

    /**
     * Sentinel returned for the "Encrypt" alias when the encryption level is 0. makeStack compares
     * it with ==, so only this distinct object marks a protocol driver to skip; an equal string
     * from anywhere else would not match.
     */
    private static final String NULL_CLASS_NAME = new String();
    /**
     * Looked up by simple class name in testCanLoad. A true flag runs the driver package's CanLoad
     * gate and a false flag skips it. Names that are not in the table are gated as well.
     */
    private static final DriverLoadingInfo[] builtinDrivers = {
            new DriverLoadingInfo("AudioVirtualDriver", true),
            new DriverLoadingInfo("CDMVirtualDriver", true),
            new DriverLoadingInfo("CTLVirtualDriver", false),
            new DriverLoadingInfo("EncryptProtocolDriver", false),
            new DriverLoadingInfo("ICA30WinstationDriver", false),
            new DriverLoadingInfo("RFrameProtocolDriver", false),
            new DriverLoadingInfo("SecureICAProtocolDriver", true),
            new DriverLoadingInfo("TCPTransportDriver", false),
            new DriverLoadingInfo("ThinwireVirtualDriver", false),
            new DriverLoadingInfo("TWIVirtualDriver", false),
            new DriverLoadingInfo("TuiVirtualDriver", false),
            new DriverLoadingInfo("ClipboardVirtualDriver", true),
            new DriverLoadingInfo("MultiMediaVirtualDriver", true),
            new DriverLoadingInfo("MRVirtualDriver", false),
            new DriverLoadingInfo("LocationAndSensorVirtualDriver", false),
            new DriverLoadingInfo("MTVirtualDriver", true),
            new DriverLoadingInfo("SCardVirtualDriver", true),
            new DriverLoadingInfo("ImeVirtualDriver", true)
    };

    /**
     * One forwarder fans session events out from the transport driver, every virtual driver,
     * partner drivers and this stack. The display forwarder lets listeners veto mode changes and
     * then tells them the change happened. The login observable fires when server-name client data
     * is stored.
     */
    private SessionStateForwarder stateForwarder = new SessionStateForwarder();
    private DisplayStateForwarder displayForwarder = new DisplayStateForwarder();
    private LoggedInObservable loginObserver = new LoggedInObservable();

    private WinstationDriver winstationDriver;
    private TransportDriver transportDriver;
    private HighThroughputExtractor highThroughput;

    private Display display;
    private UserInterface uiModule;

    /**
     * Both arrays can be longer than their counts. Only the first pdCount or vdCount entries are
     * live, and the gaps come from skipped drivers or from growth in
     * resolveVirtualDriverDependencies.
     */
    private ProtocolDriver[] protocolDrivers;
    private VirtualDriver[] virtualDrivers;

    private int pdCount;
    private int vdCount;

    private HIDDispatcher hidDispatcher;
    private DisplayQuery displayQuery;
    /**
     * Kept in order from highest to lowest launcher priority by registerAppLauncher.
     */
    private Vector appLaunchers = new Vector();
    private LogoutRequester logoutRequester;
    private ResolutionChanger resChanger;
    private TWIVirtualDriver m_seamlessVd;
    private AudioVirtualDriver m_audioVd;
    private ClipboardVirtualDriver m_clipboardVd;
    /**
     * The mobile, multitouch, sensor and TUI references are set to null after their one-time
     * initializers run. Any later call that depends on them quietly does nothing.
     */
    private MRVirtualDriver m_mobileVirtualChannel;
    private TuiVirtualDriver m_tuiVirtualDriver;
    private MultiMediaVirtualDriver m_MultiMediaVd;
    private SCardVirtualDriver m_scardVd;

	private ThinwireVirtualDriver m_thinwireVd;
    private MTVirtualDriver m_multitouchVirtualChannel;
    private LocationAndSensorVirtualDriver m_locationAndSensorVirtualChannel;
	private ImeVirtualDriver m_imeVirtualChannel;
    /**
     * Read once for each stack. When true, the winstation driver is a NativeCodeWD, and
     * startConnection starts that driver instead of the transport driver.
     */
    private final boolean usingNativeStack = ReceiverConfigManager
            .getConfig().GetNativeStack();

    /**
     * Starts at 0. From 0, toggleDisplayMode leaves the mode unchanged, and the first real mode
     * comes from changedState.
     */
    private int displayMode = 0;
    private boolean twiMode;
    private boolean fullScreen;
    /**
     * Volatile because closeConnection sets it while makeStack or startConnection may be running.
     * The build polls it after each stage.
     */
    private volatile boolean disconnectRequested = false;
    private boolean allowFullScreen = false;
    private boolean twiLoggedOn = false;
    private String m_serverName = null;
    private String m_userName = null;
    private String m_domain = null;
    /**
     * One-shot guard so the session details are passed to the analytics handler at most once.
     */
    private boolean toSendEventData = true;
    private Context m_context;

    private Hashtable clientData = new Hashtable();
    private List<PartnerVirtualDriver> m_ValidPartnerVDs = new ArrayList<PartnerVirtualDriver>();
    
    private CasEventHandlerHDX casEventHandler = new CasEventHandlerHDX();
    private String sessionSharingKey;

    /**
     * Shows the progress monitor, then builds the whole stack. If the build fails, the monitor is
     * dismissed before the exception is rethrown. uiModule is assigned only after makeStack
     * returns, so code that runs during the build sees it as null.
     */
    ICAStack(String TDClass, String WDClass, String[] PDClasses,
            DriverID[] VDClasses, UserInterface ui, ReadableICAProfile profile,
            Display display, AutoReconnector reconnector)
            throws LocalizableException, ConnectCancelledException
    {
        this.display = display;
        highThroughput = new HighThroughputExtractor();

        ProgressMonitor progress = display.getProgressMonitor();
        if (progress != null) {
            progress.addListener(this);
            // Cancelling is turned off while classes load. startConnection can turn it back on
            // once the connection starts.
            progress.setCancelEnabled(false);
            progress.showMonitor();
            String message = Localization.Messages
                    .getString("ENG_PROGRESS_BUILDING");
            progress.updateProgress(1, message);
        }
        // makeStack takes care of loading all of the classes
        try {
            // Both checked failure types dismiss the progress display first, so the monitor does
            // not stay on screen after a failed build.
            makeStack(TDClass, WDClass, PDClasses, VDClasses,
                    profile, reconnector);
            uiModule = ui;
        } catch (LocalizableException ex) {
            dismissProgress();
            throw ex;
        } catch (ConnectCancelledException ex) {
            dismissProgress();
            throw ex;
        }
        // Registers this stack with its own forwarder, next to the drivers' listeners, so
        // changedState runs when the session state changes.
        addSessionStateListener(this);
        // TWI mode needs both the profile flag and platform support. A profile with TWIMode=true
        // on a platform that cannot do TWI leaves twiMode false.
        twiMode = ReadableICAProfile.Property.getBoolean(profile, "TWIMode",
                false)
                && Platform.canDoTWI();
        fullScreen = ProfileSupport.isFullScreen(profile);
        sessionSharingKey = ReadableICAProfile.Property.getString(profile, "SessionSharingKey", null);
    }

    /**
     * Lets toggleDisplayMode move from mode 1 to mode 3 even when the profile does not ask for
     * full screen.
     */
    void setAlwaysSupportFullscreen() {
        allowFullScreen = true;
    }

    /**
     * Makes dismissProgress run once. It is cleared on the first call, and later calls from
     * setDisplayMode or from the constructor's error paths do nothing.
     */
    private volatile boolean progressOn = true; // Starts out on.

    // hide the splash screen or progress bar if it exists
    private void dismissProgress() {
        // Only shutdown once; may be called more than once.
        if (progressOn) {
            ProgressMonitor p = display.getProgressMonitor();
            if (p != null) {
                p.dismissProgress();
            }
            progressOn = false;
        }
    }

    // Create the stack objects so we can hook events and callbacks to them
    private void makeStack(String TDClass, String WDClass,
            String[] PDClasses, DriverID[] VDClasses,
            ReadableICAProfile profile, AutoReconnector reconnector)
            throws LocalizableException, ConnectCancelledException
    {
        // Logs the HDXoverUDP profile value, or "off" when the entry is missing. Only logging
        // depends on it here.
        Log.v("ICAStack.makeStack", "udt mode is: "
                + ReadableICAProfile.Property.getString(profile, "HDXoverUDP", "off"));
        if (disconnectRequested) {
            throw new ConnectCancelledException();
        }
        // ********** Winstation Driver **********
        String WDClassName = getClassName(WDClass, profile);
        {

            try {
                // Any ModuleLoadException is wrapped in a StackException with the
                // "EXC_FATAL_STACK" key, because a stack cannot run without its winstation driver.
                winstationDriver = makeWinstationDriver(
                        WDClassName, profile, reconnector);
            } catch (ModuleLoadException ex) {
                throw new StackException("Couldn't create the WinstationDriver ("
                        + WDClassName + ")", ex, "EXC_FATAL_STACK");
            }
        }
        if (disconnectRequested) {
            throw new ConnectCancelledException();
        }

        // ********** Transport Driver **********
        String TDClassName = getClassName(TDClass, profile);
        try {
            // The transport driver also cannot be missing, so its load failures are fatal in the
            // same way.
            transportDriver = makeTransportDriver(
                    TDClassName, profile, reconnector);
        } catch (ModuleLoadException ex) {
            throw new StackException("Couldn't create the TransportDriver ("
                    + TDClassName + ")", ex, "EXC_FATAL_STACK");
        }
        if (disconnectRequested) {
            throw new ConnectCancelledException();
        }

        // ********** Protocol Drivers **********
        pdCount = PDClasses.length;
        protocolDrivers = new ProtocolDriver[pdCount];
        // i walks the configured names and j is the next free slot. A skipped name steps j back
        // once, so the loop's ++j leaves it in place, and pdCount shrinks. Example: for
        // {"RFrame","Encrypt"} at encryption level 0, RFrame fills slot 0, the sentinel leaves j
        // at 1, and pdCount ends at 1 with slot 1 null.
        for (int i = 0, j = 0, limit = pdCount; i < limit; ++i, ++j) {
            String PDClassName = getClassName(PDClasses[i], profile);
            if (PDClassName == NULL_CLASS_NAME) {
                // patch the count down
                --j;
                --pdCount;
            } else {
                try {
                    protocolDrivers[j] = makeProtocolDriver(
                            PDClassName, profile);
                } catch (ModuleLoadException ex) {
                    String message = "EXC_FATAL_STACK";
                    // A failed load of the SecureICA driver gets its own message key, so the user
                    // sees a library-availability error instead of the generic one.
                    if (PDClassName
                            .equals("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver")) {
                        message = "EXC_SICA_LIBRARY_NOT_AVAILABLE";
                    }
                    throw new StackException(
                            "Couldn't create a necessary ProtocolDriver ("
                                    + PDClassName + ")", ex, message);
                }
            }
            if (disconnectRequested) {
                throw new ConnectCancelledException();
            }
        }
        // ********** Virtual Drivers **********
        vdCount = VDClasses.length;
        virtualDrivers = new VirtualDriver[vdCount];

        // Uses the same two-index scheme as the protocol drivers. Unlike protocol drivers, a
        // virtual driver that fails to load is dropped unless its DriverID marks it essential.
        for (int i = 0, j = 0, limit = vdCount; i < limit; ++i, ++j) {
            String VDClassName = getClassName(VDClasses[i].driverName,
                    profile);
            try {
                virtualDrivers[j] = makeVirtualDriver(VDClassName,
                                                      profile, winstationDriver);
                if (virtualDrivers[j] != null) {
                    // Keeps typed references by exact class name. setContext and the one-time
                    // channel initializers later use them, and a driver loaded under any other
                    // name is never cached.
                    if (VDClassName
                            .equals("com.pelvaro.client.module.vd.twi.TWIVirtualDriver")) {
                            m_seamlessVd = (TWIVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.audio.AudioVirtualDriver")) {
                            m_audioVd = (AudioVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.tui.TuiVirtualDriver")) {
                            m_tuiVirtualDriver = (TuiVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver")) {
                            m_clipboardVd = (ClipboardVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver")) {
                            m_MultiMediaVd = (MultiMediaVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver")) {
                            m_mobileVirtualChannel = (MRVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.scard.SCardVirtualDriver")) {
                            m_scardVd = (SCardVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver")) {
                            m_locationAndSensorVirtualChannel = (LocationAndSensorVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver")) {
                            m_thinwireVd = (ThinwireVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.multitouch.MTVirtualDriver")) {
                        m_multitouchVirtualChannel = (MTVirtualDriver)virtualDrivers[j];
                    } else if (VDClassName
                            .equals("com.pelvaro.client.module.vd.ime.ImeVirtualDriver")) {
                        m_imeVirtualChannel = (ImeVirtualDriver) virtualDrivers[j];
                    }

                }
            } catch (ModuleLoadException ex) {
                // The essential flag decides between failing the whole stack and shrinking vdCount
                // to carry on without this driver.
                if (VDClasses[i].essential) {
                    throw new StackException(
                            "Couldn't create a necessary VirtualDriver ("
                                    + VDClassName + ")", ex,
                            "EXC_FATAL_STACK");
                }
                // patch the count down
                --j;
                --vdCount;
            }
            if (disconnectRequested) {
                throw new ConnectCancelledException();
            }
        }

        try {
            // Runs after all configured drivers exist, so a dependency that is already loaded is
            // reused. A ModuleLoadException leaves the resolver at once, so dependencies after the
            // failing one in that pass are not added.
            resolveVirtualDriverDependencies(profile);
        } catch (ModuleLoadException ex) {
            // a dependent VD that can't be loaded is not fatal
        }

        //Invoke Initialize on VC sdk partner VDs
        Collection<PartnerVirtualDriver> partnerVirtualDrivers = PartnerServiceHelper.getPartnerVirtualDrivers();
        // A partner driver whose initialize throws ModuleException is logged and skipped. The
        // others are wired like built-in drivers and appended after the live entries. Example:
        // with vdCount 5 and two valid partners, a new seven-slot array replaces virtualDrivers
        // and vdCount becomes 7. Partners are added after dependency resolution, so their own
        // dependencies are never resolved.
        if (!partnerVirtualDrivers.isEmpty()) {
            for (PartnerVirtualDriver partnerVD : partnerVirtualDrivers) {
                try {
                    //let's try to initialize each instance of partner VD with profile
                    partnerVD.initialize(profile);
                } catch (ModuleException e) {
                    Log.w("[ICAStack]","partnerVD.initialize(profile) throw exception!",e);
                    continue;
                }

                //on the next step do the same vd actions like for internal vd
                //e.g. addSessionStateListener(), setStack() and setDisplay()
                partnerVD.addSessionStateListener(stateForwarder);
                partnerVD.setStack(this);
                partnerVD.setDisplay(display);
                m_ValidPartnerVDs.add(partnerVD);
            }
            //add new partner vds...
            VirtualDriver[] newVirtualDrivers = new VirtualDriver[vdCount + m_ValidPartnerVDs.size()];
            System.arraycopy(virtualDrivers,0,newVirtualDrivers,0,vdCount);
            for (int i = 0; i < m_ValidPartnerVDs.size(); ++i) {
                newVirtualDrivers[vdCount] = m_ValidPartnerVDs.get(i);
                ++vdCount;
            }
            virtualDrivers = newVirtualDrivers;
        }

        // ********** Link the drivers up **********
        // Link driver inputs
        {
            // Each stage becomes the data consumer of the one before it. With two protocol
            // drivers, the chain is TD → PD0 → PD1 → extractor. With none, the transport driver
            // feeds the extractor directly.
            DataProvider head = transportDriver;
            // network link
            for (int i = 0; i < pdCount; i++) {

                DataConsumer next = protocolDrivers[i];
                linkInput(head, next);
                head = protocolDrivers[i];
            }
            // link up winstation driver
            linkWinstationDriverInput(head, winstationDriver,
                    highThroughput);
        }

        // link driver outputs
        {
            // Outbound links run the other way. PD0 writes into the transport driver, PD1 writes
            // into PD0, and the winstation driver writes into the last protocol driver, or into
            // the transport driver when there are none.
            WriteStream tail = transportDriver;
            // connect protocol driver outputs
            for (int i = 0; i < pdCount; i++) {
                WriteStreamUser next = protocolDrivers[i];
                linkOutput(next, tail);
                tail = protocolDrivers[i];
            }
            // link up winstation driver
            linkWinstationDriverOutput(tail, winstationDriver,
                    highThroughput);
        }
        // registerDriverHooks reads getICAModules while uiModule is still null, because the
        // constructor has not assigned it yet. So only the drivers are scanned for hooks.
        winstationDriver.setTransportDriver(transportDriver);
        registerDriverHooks();
        if (disconnectRequested) {
            throw new ConnectCancelledException();
        }
    }

    /**
     * Delegates to the transport driver, so it is valid only after the stack has been built.
     */
    public String getAddress() {
        return transportDriver.getAddress();
    }

    // convert built-in class names
    private String getClassName(String name, ReadableICAProfile profile) {
        // Trimming lets padded profile entries match the aliases. The name must not be null.
        name = name.trim();
        return getCitrixClassName(name, profile);
    }

    private String getCitrixClassName(String name,
                                      ReadableICAProfile profile) {
        // Maps the short aliases used in profiles to full driver class names. Any other string,
        // including a name that is already a full class name, maps to null. Example: "Thinwire3.0"
        // maps to the thinwire driver class, and "Encrypt" depends on the profile.
        return "ICA 3.0".equals(name) ? "com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver"
                : "TCP/IP".equals(name) ? "com.pelvaro.client.module.td.tcp.TCPTransportDriver"
                : "RFrame".equals(name) ? "com.pelvaro.client.module.pd.rframe.RFrameProtocolDriver"
                : "Audio".equals(name) ? "com.pelvaro.client.module.vd.audio.AudioVirtualDriver"
                : "CTL".equals(name) ? "com.pelvaro.client.module.vd.cvc.CTLVirtualDriver"
                : "CDM".equals(name) ? "com.pelvaro.client.module.vd.cdm.CDMVirtualDriver"
                : "Thinwire3.0".equals(name) ? "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver"
                : "TWI".equals(name) ? "com.pelvaro.client.module.vd.twi.TWIVirtualDriver"
                : "Encrypt".equals(name) ? getEncryptionDriverClassName(profile)
                : "MRVC".equals(name) ? "com.pelvaro.client.module.vd.mobilevc.MRVirtualDriver"
                : "SENSVC".equals(name) ? "com.pelvaro.client.module.vd.sens.LocationAndSensorVirtualDriver"
                : "TUI".equals(name) ? "com.pelvaro.client.module.vd.tui.TuiVirtualDriver"
                : "Clipboard".equals(name) ? "com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver"
                : "SCard".equals(name) ? "com.pelvaro.client.module.vd.scard.SCardVirtualDriver"
                : "Multimedia".equals(name) ? "com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver"
                : "MTVC".equals(name) ? "com.pelvaro.client.module.vd.multitouch.MTVirtualDriver"
                : "IME".equals(name) ? "com.pelvaro.client.module.vd.ime.ImeVirtualDriver"
                : null;
    }

    private String getEncryptionDriverClassName(ReadableICAProfile profile) {
        // Level 0 returns the sentinel, so makeStack leaves the encryption protocol driver out.
        // Any other level joins the module package prefix to the relative name that
        // SecureConfiguration gives.
        int encryptionLevel = SecureConfiguration
                .getEncryptionLevel(profile);

        String className = encryptionLevel == 0 ? NULL_CLASS_NAME
                : "com.pelvaro.client.module."
                + SecureConfiguration.getEncryptionDriverClassName(profile);
        return className;
    }

    // link a driver stage to the next one
    private final static void linkInput(DataProvider previous,
                                        DataConsumer next) {
        // Sets up a one-way link; the matching write path is built separately in linkOutput.
        previous.setDataConsumer(next);
    }

    private final static void linkOutput(WriteStreamUser previous,
                                         WriteStream next) {
        previous.setWriteStream(next);
    }

    // connecting up the winstation driver is special:
    // HighThroughputExtractor -> Expander -> WDDispatcher -> WDStream,
    // which the winstation driver reads from
    private final static void linkWinstationDriverInput(
            DataProvider head, WinstationDriver winstationDriver,
            HighThroughputExtractor highThroughput) {
        // input
        WDStream wdStream = new WDStream();
        // Each call makes a new WDStream, dispatcher and expander. The winstation driver keeps
        // references to the extractor, the expander and the read stream, and the extractor keeps
        // the dispatcher.
        WDDispatcher wdDispatcher = new WDDispatcher(winstationDriver);

        Expander expander = new Expander();
        highThroughput.setDispatcher(wdDispatcher);

        head.setDataConsumer(highThroughput);
        highThroughput.setDataConsumer(expander);
        winstationDriver.setHighThroughputExtractor(highThroughput);
        expander.setDataConsumer(wdDispatcher);
        wdDispatcher.setDataConsumer(wdStream);
        winstationDriver.setReadStream(wdStream);

        winstationDriver.setExpander(expander);
    }

    /**
     * Output needs no extra stages. The winstation driver writes straight into the tail of the
     * protocol chain, with no extractor or expander on that side.
     */
    private final static void linkWinstationDriverOutput(
            WriteStream tail, WinstationDriver winstationDriver,
            HighThroughputExtractor highThroughput) {
        // output
        winstationDriver.setWriteStream(tail);
    }

    // make the stack objects from their classes. handles class
    // initialization. may fail
    private WinstationDriver makeWinstationDriver(String classname,
                                                  ReadableICAProfile profile, AutoReconnector reconnector)
            throws ModuleLoadException, ModuleException,
            JavaLibraryNotFoundException {

        // On the native stack, the class name and profile are ignored and NativeCodeWD is built
        // directly, so module.initialize is not called for it. Otherwise the class goes through
        // the CanLoad gate and is initialized in loadModule. A module that is not a
        // WinstationDriver becomes a ModuleLoadException.
        LoadableICAModule module;
        if (usingNativeStack)
            module = new NativeCodeWD();
        else {
            module = loadModule(classname, profile);
        }

        try {
            WinstationDriver wd = (WinstationDriver) module;
            wd.setICAStack(this);
            wd.setDisplay(display);
            wd.registerAutoReconnector(reconnector);
            return wd;
        } catch (ClassCastException ex) {
            throw new ModuleLoadException(ex);
        }
    }

    private TransportDriver makeTransportDriver(String classname,
            ReadableICAProfile profile, AutoReconnector reconnector)
            throws ModuleLoadException, ModuleException,
            JavaLibraryNotFoundException {
        // Besides the reconnector, the transport driver gets the shared state forwarder and the
        // display canvas as its CGP reconnect notifier, so connection events reach both the
        // listeners and the canvas.
        LoadableICAModule module = loadModule(classname, profile);

        try {
            TransportDriver td = (TransportDriver) module;
            td.registerAutoReconnector(reconnector);
            td.addSessionStateListener(stateForwarder);
            td.setCgpReconnectNotifier(this.display.canvas);
            return td;
        } catch (ClassCastException ex) {
            throw new ModuleLoadException(ex);
        }
    }

    private ProtocolDriver makeProtocolDriver(String classname,
            ReadableICAProfile profile) throws ModuleLoadException,
            ModuleException, JavaLibraryNotFoundException {
        LoadableICAModule module = loadModule(classname, profile);

        // When CanLoad declines, loadModule returns null. This null is turned into a
        // ModuleLoadException, so a declined protocol driver is fatal in makeStack.
        if (module == null) {
            throw new ModuleLoadException(
                    new Exception("Unable to load module for " + classname));
        }

        try {
            ProtocolDriver pd = (ProtocolDriver) module;
            return pd;
        } catch (ClassCastException ex) {
            throw new ModuleLoadException(ex);
        }
    }

    private VirtualDriver makeVirtualDriver(String classname,
                                            ReadableICAProfile profile,
                                            WinstationDriver winstationDriver) throws ModuleLoadException,
            ModuleException, JavaLibraryNotFoundException {
        // Runtime failures from the cast or from the setup calls are also turned into
        // ModuleLoadException. That lets makeStack drop a non-essential driver instead of ending
        // with an unchecked exception.
        LoadableICAModule module = loadModule(classname, profile);

        VirtualDriver vd;
        try {
            vd = (VirtualDriver) module;

            vd.addSessionStateListener(stateForwarder);
            vd.setStack(this);
            vd.setDisplay(display);

            return vd;
        } catch (ClassCastException ex) {
            throw new ModuleLoadException(ex);
        } catch (RuntimeException ex) {
            throw new ModuleLoadException(ex);
        }
    }

    private LoadableICAModule loadModule(String classname,
                                         ReadableICAProfile profile) throws ModuleLoadException,
            ModuleException, JavaLibraryNotFoundException {
        // Returns null, without creating an instance, when testCanLoad returns false. Otherwise it
        // builds the class with its no-argument constructor and initializes it with the profile. A
        // RuntimeException there becomes a FatalModuleException that carries the module, and a
        // ModuleException becomes a ModuleLoadException.
        LoadableICAModule module = null;

        if (testCanLoad(classname, profile)) {
            try {
                module = makeLoadableICAModule(Class.forName(classname));
            } catch (ClassNotFoundException ex) {
                throw new ModuleLoadException(ex);
            } catch (ClassFormatError ex) {
                throw new ModuleLoadException(ex);
            }
            try {
                module.initialize(profile);
            } catch (RuntimeException ex) {
                throw new FatalModuleException(ex, module);
            } catch (ModuleException ex) {
                throw new ModuleLoadException(ex);
            }
        }
        return module;
    }

    /**
     * Linear search by simple class name. It returns null for a name that is not in
     * builtinDrivers, and testCanLoad then applies the CanLoad gate anyway.
     */
    private static DriverLoadingInfo lookupDriverLoadingInfo(
            String baseClassName) {
        int i;
        for (i = 0; i < ICAStack.builtinDrivers.length; i++) {
            if (ICAStack.builtinDrivers[i].m_driverName
                    .equals(baseClassName)) {
                return ICAStack.builtinDrivers[i];
            }
        }
        return null;
    }

    private static boolean testCanLoad(String classname,
                                       ReadableICAProfile profile) throws ModuleLoadException {
        // The simple class name is the part after the last dot. Example:
        // ".vd.audio.AudioVirtualDriver" in the module package gives "AudioVirtualDriver", whose
        // flag is true, so the class "CanLoad" in that same package is loaded and asked. A driver
        // whose flag is false returns true without any gate.
        String baseClassName = classname.substring(classname
                .lastIndexOf(".") + 1);
        DriverLoadingInfo driverLoadingInfo = lookupDriverLoadingInfo(baseClassName);

        // If the driver does not include a CanLoad class, the CanLoad
        // test has already passed.
        // Else, do the CanLoad class-on-class driver loading test.
        // Return the test result.

        boolean loadable = true;

        if (driverLoadingInfo == null || driverLoadingInfo.m_hasCanLoad) {
            String packageName = classname.substring(0, classname
                    .lastIndexOf("."));

            if (packageName == null || packageName.length() == 0) {
                // The classname has no package and therefore cannot
                // be a CanLoad driver class.
                throw new ModuleLoadException(classname);
            }

            String canLoadClassName = packageName + ".CanLoad";
            try {
                Class<?> canLoadClass = Class.forName(canLoadClassName);
                // newInstance needs an accessible no-argument constructor on the CanLoad class. A
                // class that does not extend BaseCanLoad is rejected.
                Object objCanLoad = canLoadClass.newInstance();
                if (!(objCanLoad instanceof BaseCanLoad)) {
                    throw new ModuleLoadException(classname);
                }
                BaseCanLoad canLoad = (BaseCanLoad) objCanLoad;
                // Note that the order of the two canLoad tests in the
                // if() statement below is important: isLoadable() is
                // only checked when shouldLoad() is true.
                if (!canLoad.shouldLoad(profile)) {
                    loadable = false;
                } else {
                    if (!canLoad.isLoadable()) {
                        // A DetailedCanLoad that gives a reason turns the failure into a
                        // JavaLibraryNotFoundException carrying that reason. Without a reason, the
                        // result is a plain ModuleLoadException naming the driver.
                        if (canLoad instanceof DetailedCanLoad) {
                            String reason = ((DetailedCanLoad) canLoad)
                                    .getReasonForFailure();
                            if (reason != null) {
                                throw new JavaLibraryNotFoundException(
                                        reason);
                            }
                        }
                        throw new ModuleLoadException(classname);
                    }
                }
            } catch (ClassFormatError ex) {
                throw new ModuleLoadException(ex);
            } catch (Exception ex) {
                throw new ModuleLoadException(ex);
            } catch (NoClassDefFoundError ex) {
                throw new ModuleLoadException(ex);
            }
        }
        return loadable;
    }

    private LoadableICAModule makeLoadableICAModule(Class moduleClass)
            throws ModuleLoadException {
        try {
            // Reflection failures and a class that is not a LoadableICAModule all become
            // ModuleLoadException, so callers handle a single failure type.
            Object instance = moduleClass.newInstance();
            return (LoadableICAModule) instance;
        } catch (ClassCastException ex) {
            throw new ModuleLoadException(ex);
        } catch (IllegalArgumentException ex) {
            throw new ModuleLoadException(ex);
        } catch (IllegalAccessException ex) {
            throw new ModuleLoadException(ex);
        } catch (InstantiationException ex) {
            throw new ModuleLoadException(ex);
        }
    }

    // some virtual drivers depend on other virtual drivers, even if
    // not explicitly configured
    private void resolveVirtualDriverDependencies(
            ReadableICAProfile profile) throws ModuleLoadException,
            ModuleException, JavaLibraryNotFoundException {

        // The table is keyed by full class name, so a dependency named by several drivers is
        // created once and shared. A newly created driver is appended and vdCount grows, so the
        // outer loop visits it too and resolves its own dependencies. Example: four drivers in a
        // full four-slot array plus one missing dependency gives a 14-slot array, with the new
        // driver at index 4 and vdCount 5.
        Hashtable lookup = new Hashtable(vdCount);

        for (int i = 0; i < vdCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            lookup.put(vd.getClass().getName(), vd);
        }
        for (int i = 0; i < vdCount; i++) {
            VirtualDriver vd = virtualDrivers[i];
            String[] prereqs = vd.getDependents();

            for (int pre = 0; pre < prereqs.length; pre++) {

                String classname = prereqs[pre];
                VirtualDriver newVD = (VirtualDriver) lookup
                        .get(classname);

                if (newVD == null) {
                    // Drivers created here skip the typed-reference caching in makeStack, so
                    // setContext and the one-time initializers never see them.
                    newVD = makeVirtualDriver(classname, profile,
                                              winstationDriver);

                    if (virtualDrivers.length <= vdCount) {
                        VirtualDriver[] newVirtualDrivers = new VirtualDriver[vdCount
                                + VD_GROWTH_FACTOR];
                        System.arraycopy(virtualDrivers, 0,
                                newVirtualDrivers, 0, vdCount);
                        virtualDrivers = newVirtualDrivers;
                    }
                    virtualDrivers[vdCount] = newVD;
                    ++vdCount;
                    lookup.put(newVD.getClass().getName(), newVD);
                }
                vd.addDependent(newVD);
            }
        }
    }

    // obtain the array of modules
    public ICAModule[] getICAModules() {
        // + 2 for winstation driver and transport driver
        // + 1 for UI module
        int totalModules = pdCount + 2 + vdCount + 1;
        // The order is winstation driver, transport driver, live protocol drivers, live virtual
        // drivers, then the UI module in the last slot. Example: with pdCount 2 and vdCount 5 the
        // array has 10 slots. A new array is built on each call.
        ICAModule[] modules = new ICAModule[totalModules];

        int offset = 0;
        modules[offset++] = winstationDriver;
        modules[offset++] = transportDriver;
        System.arraycopy(protocolDrivers, 0, modules, offset, pdCount);
        offset += pdCount;
        System.arraycopy(virtualDrivers, 0, modules, offset, vdCount);
        offset += vdCount;
        // complete the module list
        modules[modules.length - 1] = uiModule;
        return modules;
    }

    public void resetProtocolDrivers() {
        for (int i = 0; i < pdCount; i++) {
            protocolDrivers[i].reset();
        }
    }

    public void enableProtocolDrivers() {
        for (int i = 0; i < pdCount; i++) {
            protocolDrivers[i].setEnabled(true);
        }
    }

    // all classes are ready, initialized and loaded. Now start the
    // virtual drivers and the connection
    public synchronized void startConnection(boolean allowCancel)
            throws ConnectCancelledException {
        // Synchronized with closeConnection, so a disconnect cannot land between the flag check
        // and the start. Virtual drivers start before any traffic can flow. Then either the native
        // winstation driver or the transport driver starts the connection.
        ProgressMonitor progress = display.getProgressMonitor();

        if (disconnectRequested) {
            throw new ConnectCancelledException();
        }

        for (int i = 0; i < vdCount; i++) {
            virtualDrivers[i].start();
        }

        if (usingNativeStack)
            ((NativeCodeWD) winstationDriver).start();
        else {
            
            transportDriver.setProgressMonitor(progress);
            if (progress != null) {
                // Cancelling is turned on only at the caller's request. The progress update is
                // shown either way.
                if (allowCancel)
                    progress.setCancelEnabled(true);
                {
                    String message = Localization.Messages
                            .getString("ENG_PROGRESS_STARTING");
                    progress.updateProgress(5, message);
                }
            }
            transportDriver.start();
        }

    }

    public void connectionClosed() {
    }

    /**
     * The loop covers the whole array, spare slots included. Each driver gets 500 ms to finish,
     * and a finished driver's slot is set to null. Stragglers are then interrupted and get another
     * 500 ms, so one slow driver can take about a second. Interrupts while waiting are ignored,
     * and the null slots stay in virtualDrivers afterwards.
     */
    public void waitForVDs() {
        // wait until all VD's have shut down
        for (int i = 0; i < virtualDrivers.length; i++) {
            if (virtualDrivers[i] != null) {
                try {
                    virtualDrivers[i].join(500);
                } catch (InterruptedException e) {
                    // no matter
                }

                if (!virtualDrivers[i].isAlive())
                    virtualDrivers[i] = null;
            }
        }

        // post-mortem stage to clean up a VD that wouldn't stop running
        for (int i = 0; i < virtualDrivers.length; i++) {
            if (virtualDrivers[i] != null) {
                virtualDrivers[i].interrupt();

                try {
                    virtualDrivers[i].join(500);
                } catch (InterruptedException e) {
                    // no matter
                }

                if (!virtualDrivers[i].isAlive())
                    virtualDrivers[i] = null;

            }
        }
    }

    // called by modules that hit trouble
    public void reportCondition(Throwable cause, boolean warn) {
        // The dialog flag is the opposite of warn, so calls that are not warnings pass true.
        display.dialogs.showExceptionDialog(cause, !warn);
    }

    void addSessionStateListener(SessionStateListener listener) {
        stateForwarder.addSessionStateListener(listener);
    }

    void removeSessionStateListener(SessionStateListener listener) {
        stateForwarder.removeSessionStateListener(listener);
    }

    // Mark the disconnect as requested and, if the transport driver is
    // still running, end writing through the winstation driver.
    synchronized void closeConnection() {
        // The flag is set first, so a build or start in progress stops at its next check.
        // endWriting runs only while the transport driver is still alive.
        disconnectRequested = true;

        if (transportDriver != null && transportDriver.isAlive()) {
            winstationDriver.endWriting(null);
        }
    }

    // hand the HID dispatcher to the winstation driver
    void registerHIDDispatcher(HIDDispatcher hid) {
        // The winstation driver gets the dispatcher before this stack stores it, for
        // getHIDDispatcher.
        winstationDriver.registerHIDDispatcher(hid);
        this.hidDispatcher = hid;
    }

    // stop responding to the HID
    void deregisterHIDDispatcher() {
        // Safe to call more than once, because the null check makes later calls do nothing until a
        // new dispatcher is registered.
        if (hidDispatcher != null) {
            hidDispatcher.unlinkChain();
            hidDispatcher = null;
        }
    }

    public HIDDispatcher getHIDDispatcher() {
        return hidDispatcher;
    }

    public WinstationDriver getWinstationDriver() {
        return winstationDriver;
    }

    public ImeVirtualDriver getImeVirtualDriver() { return m_imeVirtualChannel; }

    /**
     * Delegates entirely to the winstation driver; the stack keeps no record of the streams it
     * hands out.
     */
    public VirtualStream getVirtualStream(String registryKeyName,
            int bufferSize, boolean raw) {
        return winstationDriver.getVirtualStream(registryKeyName, bufferSize,
                raw);
    }

    
    /**
     * One module may fill several roles. A second DisplayQuery throws IllegalStateException. For
     * logout and resolution changes, each later module replaces the earlier one, so the last one
     * in getICAModules order wins.
     */
    private void registerDriverHooks() {
        ICAModule[] array = getICAModules();
        int i;
        ICAModule m;
        for (i = 0; i < array.length; i++) {
            m = array[i];
            if (m instanceof AppLauncher) {
                registerAppLauncher((AppLauncher) m);
            }
            if (m instanceof DisplayQuery) {
                registerDisplayQuery((DisplayQuery) m);
            }
            if (m instanceof LogoutRequester) {
                registerLogoutRequester((LogoutRequester) m);
            }
            if (m instanceof ResolutionChanger) {
                registerResolutionChanger((ResolutionChanger) m);
            }
        }
    }

    // put the highest priority app launchers first
    private void registerAppLauncher(AppLauncher h) {
        // This is an insertion sort by descending priority. The scan stops only at a strictly
        // lower priority, so ties keep their registration order. Example: for priorities [5,3], a
        // new 4 goes to index 1 and a new 3 goes to the end.
        int i;
        AppLauncher l;
        for (i = 0; i < appLaunchers.size(); i++) {
            l = (AppLauncher) appLaunchers.elementAt(i);
            if (l.getAppLauncherPriority() < h.getAppLauncherPriority()) {
                break;
            }
        }
        appLaunchers.insertElementAt(h, i);
    }

    public void launchApp(String appName, String longParams,
            AppLaunchCallback callback) throws UnsupportedOperationException {
        // Launchers are tried in priority order until one reports success. If none do, the method
        // returns quietly. Only an empty launcher list throws.
        if (appLaunchers.size() <= 0) {
            throw new UnsupportedOperationException("No AppLauncher available");
        } else {
            for (int i = 0; i < appLaunchers.size(); i++) {
                AppLauncher l = (AppLauncher) appLaunchers.elementAt(i);
                boolean launched = l.launchApp(appName, longParams, callback);
                if (launched) {
                    break;
                }
            }
        }
    }

    private void registerLogoutRequester(LogoutRequester m) {
        logoutRequester = m;
    }

    private void registerResolutionChanger(ResolutionChanger m) {
        resChanger = m;
    }

    public void logoutRequest() throws UnsupportedOperationException {
        // Uses whichever LogoutRequester registerDriverHooks saw last. Without one, this throws.
        if (logoutRequester == null) {
            throw new UnsupportedOperationException(
                    "No LogoutRequester available");
        } else {
            logoutRequester.logoutRequest();
        }
    }

    public boolean isSSLSecured() {
        return transportDriver.isSSLSecured();
    }

    public int getSSLStrength() {
        return transportDriver.getSSLStrength();
    }

    private void registerDisplayQuery(DisplayQuery q) {
        // Only one DisplayQuery is allowed. getColorMode depends on it being registered.
        if (displayQuery == null) {
            displayQuery = q;
        } else {
            throw new IllegalStateException("Already have a DisplayQuery");
        }
    }

    public int getColorMode() {
        return displayQuery.getColorMode();
    }

    public boolean twiOn() {
        return twiMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean setDisplayMode(int mode) {
        // Asking for the current mode dispatches nothing and returns true. A true result from
        // preDisplayChange means a listener vetoed, so the mode is kept and false is returned.
        // Example: going from 1 to 3 with no veto sets mode 3, tells listeners, dismisses the
        // progress display once and returns true.
        boolean denied = false;
        if (mode != displayMode) {
            DisplayStateEvent changeEvent = new DisplayStateEvent(this, mode);
            if (displayForwarder.preDisplayChange(changeEvent)) {
                denied = true;
            } else {
                displayMode = mode;
                displayForwarder.dispatchEvent(changeEvent);
                if (displayMode == 1
                        || displayMode == 3) {
                    dismissProgress();
                }
            }
        }
        return !denied;
    }

    public void setResolution(CtxDimension rez, boolean adjust) {
        // Quietly does nothing when no module implemented ResolutionChanger.
        if (resChanger != null) {
            resChanger.setResolution(rez, adjust);
        }
    }

    public void toggleTwModeRequest() {
        if (resChanger != null) {
            resChanger.toggleTwModeRequest();
        }
    }

    public void toggleDisplayMode() {
        // From mode 1, TWI goes to mode 2, and a full-screen profile or setAlwaysSupportFullscreen
        // goes to mode 3. From modes 2 and 3, the next mode is 1. From any other mode nextMode
        // stays 0.
        int nextMode = 0;
        switch (displayMode) {
        case 1:
            if (twiOn()) {
                nextMode = 2;
            } else if (fullScreen || allowFullScreen) {
                nextMode = 3;
            } else {
                return; // Can't do anything
            }
            break;
        case 2:
        case 3:
            nextMode = 1;
            break;
        }
        setDisplayMode(nextMode);
    }

    public void changedState(SessionStateEvent evt) {
        int newState = evt.getNewState();
        // On state 3 the first mode is 2 for TWI, 3 for a full-screen profile and 1 otherwise.
        // Only a vetoed mode 3 falls back to 1; a vetoed mode 2 stays where it was.
        if (newState == 3) {
            int initialMode = twiOn() ? 2
                    : (fullScreen ? 3
                            : 1);
            if (!setDisplayMode(initialMode)) {
                // If the fullscreen mode was refused, fall back to mode 1.
                if (initialMode == 3) {
                    setDisplayMode(1);
                }
            }
        }
    }

    public void addDisplayStateListener(DisplayStateListener listener) {
        displayForwarder.addDisplayStateListener(listener);
    }

    public void removeDisplayStateListener(DisplayStateListener listener) {
        displayForwarder.removeDisplayStateListener(listener);
    }

    public CtxDimension getInitialSessionSize() {
        // A TWI session has no fixed session size, so null is returned instead of asking the
        // canvas.
        return twiOn() ? null : display.canvas.getInitialSessionSize();
    }

    void addLoginObserver(Observer o) {
        loginObserver.addObserver(o);
    }

    void removeLoginObserver(Observer o) {
        loginObserver.deleteObserver(o);
    }

    public void setClientData(String key, byte[] data) {
        // The raw bytes are stored, and a repeated key replaces the old value. Each time the
        // server-name key is set, loggedIn fires again. The analytics step runs after storing, so
        // it reads the new value back.
        clientData.put(key, data);
        if (key.equals(CLIENT_DATA_SERVERNAME)) {
            loginObserver.loggedIn();
        }
        setEventDetailsSessionLogon(key);
    }

    private void setEventDetailsSessionLogon(String key){
        try{
            // Any exception is logged and dropped, so analytics never makes setClientData fail.
            // Each of the three values is recorded as its key arrives. Details are sent once, when
            // all three and an srid are present.
            if (HdxFeatureFlagManager.getInstance().IsFeatureEnabled(m_context.getString(R.string.rfandroid_analytics),false)
            && m_context != null && isCasEnabledStore() ){
                if (key.equals(CLIENT_DATA_SERVERNAME)) {
                    m_serverName = getServerName();
                } else if (key.equals(CLIENT_DATA_DOMAIN)) {
                    m_domain = getDomain() ;
                } else if (key.equals(CLIENT_DATA_USERNAME)) {
                    m_userName = getUserName();
                }

                if(m_serverName != null && m_domain != null && m_userName != null && toSendEventData && getSrid() != null) {
                    casEventHandler.setSessionDetails(sessionSharingKey,m_context, getSrid(), m_serverName,m_domain,m_userName);
                    toSendEventData = false;
                }
            }
        }
        catch(Exception e){
            Log.e("ICAStack","Exception while generating session logon details (servername, domain and username)");
        }
    }
    public void setContext(Context context) {
        // Should run after construction, because it uses the typed driver references set in
        // makeStack. If initializeMtVcChannel has already run, the multitouch reference is null
        // and its initialize is skipped here.
        this.m_context = context;
        if (m_audioVd != null)
            m_audioVd.setContext(context);
        if (m_clipboardVd != null)
            m_clipboardVd.initialize(context);
        if (m_scardVd !=null)
            m_scardVd.initialize(context);
		if(m_thinwireVd != null)
            m_thinwireVd.setContext(context);
        if(m_MultiMediaVd != null) {
            m_MultiMediaVd.initialize(context);
        }
        if(m_multitouchVirtualChannel != null) {
            m_multitouchVirtualChannel.initialize();
        }

        if(m_imeVirtualChannel != null) {
            m_imeVirtualChannel.setContext(context);
        }

        for (PartnerVirtualDriver partnerVd : m_ValidPartnerVDs) {
            //provide context to partner virtual drivers
            partnerVd.setContext(m_context);
        }
    }

    public void setUseSmartCardFieldInWinStationDriver(boolean useSCReaderList) {
        winstationDriver.setUseSmartCardField(useSCReaderList);
    }

    public boolean isCasEnabledStore() {
        // The context must be a ReceiverViewActivity; any other Context fails the cast. With no
        // context set, the result is false.
        return (m_context != null) ?((ReceiverViewActivity)m_context).isCasEnabledStore():false;
    }

    public String getSrid() {
        // Returns null until setContext has been called; it also casts the context to
        // ReceiverViewActivity.
        return ((m_context != null)?((ReceiverViewActivity)m_context).getSrid():null);
    }

    public Context getContext() {
        return m_context;
    }
    public String getUserName() {
        return getClientDataString(CLIENT_DATA_USERNAME);
    }

    public String getDomain() {
        return getClientDataString(CLIENT_DATA_DOMAIN);
    }

    public String getServerName() {
        return getClientDataString(CLIENT_DATA_SERVERNAME);
    }
    private String getClientDataString(String key) {
        // Returns null for a key that was never set. Example: bytes {'a','b',0,'c'} decode only
        // the first two bytes.
        byte[] bytes = (byte[]) clientData.get(key);
        if (bytes != null) {
            // the data may be \0 terminated; cut it at the first \0,
            // or use the whole buffer if there is none
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    return readServerEncodedString(bytes, 0, i);
                }
            }
            return readServerEncodedString(bytes, 0, bytes.length);
        }
        return null;
    }

    public boolean isReliable() {
        return this.transportDriver.isReliable();
    }

    public void setTWILoggedOn() {
        twiLoggedOn = true;
    }

    public boolean getTWILoggedOn() {
        return twiLoggedOn;
    }
    
    private String readServerEncodedString(byte[] b, int offset, int length) {
        try {
            // Decodes with the winstation driver's server encoding. When the platform does not
            // support that encoding name, it falls back to the default charset.
            String encoding = winstationDriver.getServerEncoding();
            return new String(b, offset, length, encoding);
        } catch (UnsupportedEncodingException ex) {
            return new String(b, offset, length);
        }
    }

    void setPauseDisplay(boolean pause) {
        winstationDriver.setPauseDisplay(pause);
    }

    public void actionPerformed(CtxActionEvent evt) {
        // Any action from the progress monitor, which this stack joined in its constructor, closes
        // the connection.
        closeConnection();
    }


    // We need context to initialize this.
    public void initializeMrVcChannel(Context context){
        // One-shot: the reference is cleared after the first call, so later calls do nothing. The
        // same pattern holds for the multitouch, sensor and logon-dialog setters below.
        if (m_mobileVirtualChannel != null) {
            m_mobileVirtualChannel.initializeMrVcChannel(context);
            //initialize only once...
            m_mobileVirtualChannel = null;
        }
    }

    public void initializeMtVcChannel(IMultitouchVirtualChannelHost multitouchVcCallback) {
        // Clearing this reference also stops a later setContext from initializing the multitouch
        // driver.
        if (m_multitouchVirtualChannel != null) {
            m_multitouchVirtualChannel.initializeMtVcChannel(multitouchVcCallback);
            //initialize only once...
            m_multitouchVirtualChannel = null;
        }
    }

    public void initializeSensVirtualChannel(Context context, ISensVirtualChannelHost sensVcCallback) {
        if (m_locationAndSensorVirtualChannel != null) {
            m_locationAndSensorVirtualChannel.initializeSensVirtualChannel(context, sensVcCallback);
            //initialize only once...
            m_locationAndSensorVirtualChannel = null;
        }
    }

    public void setLogonDialogCallback(LogonDialogHost logonDialogCallback) {
        if (m_tuiVirtualDriver != null) {
            m_tuiVirtualDriver.setLogonDialogCallback(logonDialogCallback);
            //initialize only once...
            m_tuiVirtualDriver = null;
        }
    }
    public VirtualDriver getVirtualDriver(String strClassnameFullyQualified) {
        // Matches the full class name without regard to case, across the whole array, and skips
        // null slots such as those left by waitForVDs. The first match wins.
        if(virtualDrivers != null ) {
            for (VirtualDriver vDriver : virtualDrivers) {
                if(vDriver != null && vDriver.getClass().getName().equalsIgnoreCase(strClassnameFullyQualified)) {
                    return vDriver;
                }
            }
            return null;
        }
        return null;
    }
    /**
     * Set stats for Transport Driver, Thinwire VD and Highthroughput.
     * @param stats thinwire stats display
     * @param statsOpenGl OpenGL stats display
     */
    public void setStats(StatsDisplayTw stats, StatsDisplayOpenGl statsOpenGl) {
        // Transport statistics are set only for a TCP transport driver. The thinwire driver gets
        // both displays, and each target is skipped when absent.
        if (null != highThroughput)
        {
            highThroughput.setStats(stats);
        }

        if(null != transportDriver)
        {
            if (transportDriver instanceof TCPTransportDriver)
            {
                ((TCPTransportDriver)transportDriver).setStats(stats);
            }
        }
        if (m_thinwireVd != null)
            m_thinwireVd.setStats(stats, statsOpenGl);
    }
}
