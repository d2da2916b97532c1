/*
 * Opens an ICA session's transport over either plain TCP or UDT-based EDT, then moves bytes
 * between that socket and the driver stack. initialize must run first: it stores the profile,
 * seeds the potential output buffer length from startMSS and builds a supplier that creates UDT
 * sockets tuned from the profile. connect then reads host and port from the profile, chooses UDT
 * or TCP through a fallback counter, opens the socket and its streams, and drops the profile.
 * After that, pumpData feeds received packets to dataArrived and sendData writes outgoing ones,
 * taking an unreliable path only over a CgpSocket that wraps a UDTSocket. close and stopReceiving
 * tear down the streams and the socket.
 */
package com.pelvaro.client.module.td.tcp;

import app.receiver.ReceiverConfigHolder;

import android.content.Context;

import com.pelvaro.hdx.client.icaprofile.IcaProfile;

import com.pelvaro.client.module.ModuleParameters;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.hdx.client.io.net.ip.Fallback;
import com.pelvaro.hdx.client.io.net.ip.FallbackCounter;
import com.pelvaro.hdx.client.io.net.ip.MinDelayFallbackCounter;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.io.net.ip.SocketFactory;
import com.pelvaro.hdx.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.hdx.client.io.net.ip.ThrowingSupplier;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.session.SessionStateEvent;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.LogThrottled;
import com.pelvaro.hdx.client.util.NetProtocol;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import app.cgp.CgpSocket;
import app.cgp.CgpSocket2;
import app.proxy.CgpProxy;
import app.analytics.AnalyticsTracker;
import finish.FinishRequestState;
import features.FeatureSwitches;

public final class TCPTransportDriver extends TransportDriver implements ConnectionListener {
    /**
     * Passed to MinDelayFallbackCounter in connect, which wraps the fallback counter that decides
     * between UDT and TCP.
     */
    private static final int CONNECT_DELAY = 1000;
    /**
     * Timeout given to the FallbackCounter only when the UDT setting is "preferred"; the "on" and
     * "off" settings use the boolean constructor instead.
     */
    private static final int CONNECT_FALLBACK_TIMEOUT = 10000;
    public static final int DEFAULT_PORT = 1494;
    private static final int EDT_OVERHEAD = 16;
    private static final int IPV4_OVERHEAD = 20;
    private static final int IPV6_OVERHEAD = 40;
    private static final int MAX_ICA_PACKET = 4240;
    private static final ModuleParameters TCPTD_MODULE_PARAMETERS;
    private static final int TCP_OVERHEAD = 20;
    private static final int TD_MAX_UDTMSS = 530;
    private static final int TD_MIN_UDTMSS = 1500;
    private static final int TD_OUTBUFLENGTH = 1500;
    private static final int TD_OUTBUFLENGTH_MTUD = 1024;
    private static final String TAG = "TCPTransportDriver";
    private static final int UDP_OVERHEAD = 8;
    /**
     * Set by reliabilitySet; setStopped uses it to disable proxy reconnects once the driver stops.
     */
    private CgpProxy cgpProxy;
    private byte[] clientAddress;
    /**
     * Holds the connection profile from initialize until connect has read host, port and UDT
     * settings; connect then sets it to null, so the startMSS getters are only meaningful before
     * that point.
     */
    volatile Profile icaProfile;
    private volatile InputStream input;
    /**
     * Becomes true after the first successful read and stays true; pumpData uses it to tell a lost
     * connection apart from one that never delivered data.
     */
    private boolean m_bBytesArrived;
    /**
     * True only when the socket's class is exactly java.net.Socket and not a subclass or wrapper;
     * it gates the read timing logs in pumpData.
     */
    private boolean m_bStackBottom;
    private SessionStatus m_stats;
    private volatile OutputStream output;
    private Boolean mSearchStrategy;
    private Socket socket;
    /**
     * Built in initialize and handed to both socket factories, which call it when they need a UDT
     * instance.
     */
    private volatile ThrowingSupplier m_udtSupplier;
    /**
     * Candidate output buffer size that is adjusted step by step and only becomes visible through
     * setMTU. With the default startMSS of 1024: initialize gives 1024 - 40 = 984, applyUdtSetting
     * takes 4 more for any setting except "off" (980), and connect takes 20 more for an IPv6 peer
     * (960).
     */
    private int gPotentialOutBufLength;
    /**
     * Progress value for the first connectAttempt callback; connectAttempt resets it to 0 so later
     * attempts only change the label.
     */
    private int nextConnectProgress = 0;
    private String serverAddress = null;
    /**
     * Returned by getOutBufLength; it stays at 1500 until setMTU copies gPotentialOutBufLength
     * into it.
     */
    private int outbufLength = TD_OUTBUFLENGTH;

    Context androidContext;

    @Override
    public String getAddress() {
        return serverAddress;
    }
    /**
     * Strips a trailing ":port" by cutting at the last colon (code 58): "host:2598" gives "host",
     * and a string without a colon comes back unchanged.
     */
    private static String getAddress(String hostStr) {
        int pos = hostStr.lastIndexOf(58);
        if (pos < 0) {
            return hostStr;
        }
        return hostStr.substring(0, pos);
    }

    static {
        TCPTD_MODULE_PARAMETERS = new ModuleParameters("TCP/IP", 5, 1, 2, null, null, null, 0, 1);
    }

    public TCPTransportDriver() {
        super(TCPTD_MODULE_PARAMETERS, "ICA Transport Driver - TCP");
    }

    /**
     * Unreliable receive needs three things: EDT lossy mode enabled, a CgpSocket, and a UDTSocket
     * beneath it. pumpData casts the input stream to CgpInputStream only when this returns true.
     */
    private boolean canUseUnReliableReceive() {
        if (ClientUtil.isEdtLossyEnabled()) {
            Socket socket = this.socket;
            return (socket instanceof CgpSocket) && (((CgpSocket) socket).getSocket() instanceof UDTSocket);
        }
        return false;
    }

    private static String getHostAddress(Profile icaDataIn) {
        String address = icaDataIn.getProperty("Address");
        return getAddress(address);
    }

    /**
     * Port resolution runs in three steps and each returns as soon as it has a positive value.
     * First comes the port inside "Address" ("srv:2598" gives 2598), then the top-level
     * ICAPortNumber, then the global TCP/IP ICAPortNumber, which falls back to 1494.
     */
    public static int getHostPort(Profile icaDataIn) {
        String addrport = icaDataIn.getProperty("Address");
        int port = getPort(addrport);
        if (port > 0) {
            return port;
        }
        int port2 = Profile.ProfileValues.getInt(icaDataIn, "ICAPortNumber", 10, 0);
        if (port2 > 0) {
            return port2;
        }
        String value = Profile.ProfileValues.key("global", "TCP/IP", "ICAPortNumber");
        int i = Profile.ProfileValues.getInt(icaDataIn, value, 10, 1494);
        return i;
    }

    /**
     * Returns 0 for "no usable port": no colon, a colon as the last character ("srv:"), or digits
     * that do not parse. getHostPort treats 0 as a signal to try its next source.
     */
    private static int getPort(String hostStr) {
        String portStr;
        int pos = hostStr.lastIndexOf(58);
        if (pos < 0 || pos >= hostStr.length() - 1) {
            portStr = null;
        } else {
            String portStr2 = hostStr.substring(pos + 1);
            String portStr3 = portStr2;
            portStr = portStr3;
        }
        if (portStr == null) {
            return 0;
        }
        try {
            int port = Integer.parseInt(portStr);
            return port;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Builds the socket through SocketFactory. A null result together with a pending finish
     * request triggers exactly one retry, which clears that request and takes the host from the
     * auto-reconnector's profile while keeping the same port.
     */
    private Socket newSocketFactory(final String host, final int port, Fallback fallback, String hdxOverUDP) throws IOException {
        Socket tempSocket = SocketFactory.createSocket(host, port, this.connectionConfig, this, fallback, this.m_udtSupplier, hdxOverUDP.equalsIgnoreCase("preferred"));
        if (tempSocket == null) {
            if (FinishRequestState.isPending()) {
                FinishRequestState.reset();
                LogFacade.debug("Network", "received null socket so calling again");
                tempSocket = SocketFactory.createSocket(getHostAddress(this.autoReconnector.getProfile()), port, this.connectionConfig, this, fallback, this.m_udtSupplier, hdxOverUDP.equalsIgnoreCase("preferred"));
            }
        }
        return tempSocket;
    }

    /**
     * Sends a SessionStateEvent with state 2 once connect has set up both streams; it does nothing
     * when no listener is registered.
     */
    private void notifyConnected() {
        if (this.stateListener == null) {
            return;
        }
        SessionStateEvent event = new SessionStateEvent(this, 2);
        this.stateListener.onSessionStateChanged(event);
    }

    /**
     * Same null-then-retry-once logic as newSocketFactory, but through TCPSocketFactory.connect;
     * connect picks between the two according to a feature switch.
     */
    private Socket oldSocketFactory(String host, int port, Fallback fallback, String hdxOverUDP) throws IOException {
        Socket tempSocket = TCPSocketFactory.connect(host, port, this.connectionConfig, this, fallback, this.m_udtSupplier, hdxOverUDP.equalsIgnoreCase("preferred"));
        if (tempSocket == null) {
            if (FinishRequestState.isPending()) {
                FinishRequestState.reset();
                LogFacade.debug("Network", "received null socket so calling again");
                tempSocket = TCPSocketFactory.connect(getHostAddress(this.autoReconnector.getProfile()), port, this.connectionConfig, this, fallback, this.m_udtSupplier, hdxOverUDP.equalsIgnoreCase("preferred"));
            }
        }
        return tempSocket;
    }

    /**
     * Packs a 20-byte address buffer. Bytes 0 and 1 hold socket.getPort() big-endian, bytes 2 to 5
     * hold the local IPv4 address, and the rest stay zero. For example, port 1494 gives 0x05,
     * 0xD6. connect later formats bytes 2 to 5 as a dotted quad for the stats.
     */
    private final void setClientAddress() {
        int clientPort = this.socket.getPort();
        byte[] addr = new byte[20];
        addr[0] = (byte) (clientPort >>> 8);
        addr[1] = (byte) clientPort;
        System.arraycopy(ClientUtil.getLocalIpv4Address(), 0, addr, 2, 4);
        this.clientAddress = addr;
    }

    /**
     * Takes the unreliable path only when the caller asks for IcaTransportUnreliable and the
     * receive-side conditions also hold (lossy mode on, CgpSocket over UDTSocket); any other
     * request is sent reliably.
     */
    private boolean shouldUseUnreliableSend(QosCapability.QosType qosReliability) {
        if (ClientUtil.isEdtLossyEnabled() && QosCapability.QosType.IcaTransportUnreliable == qosReliability) {
            Socket socket = this.socket;
            return (socket instanceof CgpSocket) && (((CgpSocket) socket).getSocket() instanceof UDTSocket);
        }
        return false;
    }

    /**
     * A top-level startMSS wins. Otherwise the user WFClient startMSS is used, and 1024 applies if
     * neither is set. This value goes into the UDT socket options.
     */
    int getUserStartMss() {
        return Profile.ProfileValues.getInt(
                this.icaProfile,
                "startMSS",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "startMSS"),
                        10,
                        1024));
    }

    /**
     * Same lookup as getUserStartMss except the fallback key is the global TCP/IP section;
     * initialize uses it to seed gPotentialOutBufLength.
     */
    int getGlobalStartMss() {
        return Profile.ProfileValues.getInt(
                this.icaProfile,
                "startMSS",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("global", "TCP/IP", "startMSS"),
                        10,
                        1024));
    }

    @Override
    protected void close() throws IOException {
        // The input is closed before the output, and a failure on one still lets the other be
        // attempted. If both throw, the output's exception is the one rethrown.
        IOException firstException = null;
        try {
            if (input != null) {
                LogFacade.debug("Network", "TCPTransportDriver.close() input is non null");
                input.close();
            }
        } catch (IOException e) {
            firstException = e;
        } catch (java.lang.UnsupportedOperationException e) {
        }
        try {
            if (output != null) {
                LogFacade.debug("Network", "TCPTransportDriver.close() output is non null");
                output.close();
            }
        } catch (IOException e) {
            firstException = e;
        } catch (java.lang.UnsupportedOperationException e) {
        }
        // Both fields are cleared even after a failure, so a later pumpData sees a null input and
        // ends with EOFException.
        input = null;
        output = null;
        if (firstException != null) {
            throw firstException;
        }
    }

    @Override
    protected final void connect() throws IOException {


        LogFacade.beginPhase("TDConnect");

        LogFacade.logInfoFeature("TCPTransportDriver", "HDXSessionLaunch", "Attempting network socket connecting");


        String host;
        int port;
        SessionInfo2.getInstance().getTimings().setConnectStartTime(System.currentTimeMillis());

        // Host and port must be read here, because icaProfile is set to null near the end of this
        // method.
        port = getHostPort(icaProfile);
        host = getHostAddress(icaProfile);

        nextConnectProgress = 35;  // this delayed progress update is not always used


        IcaProfile reconnectProfile = null;
        if (null != autoReconnector) {
            reconnectProfile = autoReconnector.getProfile();
            if (null != reconnectProfile) {
                // Writes the resolved host:port and fixed browser settings into the auto-reconnect
                // profile, so a reconnect goes straight to the address this attempt used.
                reconnectProfile.setProperty("Address", host + ":" + port);
                reconnectProfile.setProperty("BrowserProtocol", "HTTPonTCP");
                reconnectProfile.setProperty("HttpBrowserAddress", "!");
            }
        }

        Fallback fallback;
        String hdxSetting = Profile.ProfileValues.getString3(this.icaProfile, "HDXoverUDP", "off");

        LogFacade.debug("Network", "HDXOverUDP:" + hdxSetting);

        String udtSetting;
        // WfAndroidEdt overrides HDXoverUDP, which itself defaults to "off". The resulting string
        // ("off", "on" or "preferred") drives everything that follows.
        udtSetting = Profile.ProfileValues.getString3(this.icaProfile, "WfAndroidEdt", hdxSetting);
        applyUdtSetting(udtSetting);

        FallbackCounter fallbackCounter;
        if (udtSetting.equalsIgnoreCase("preferred")) {
            // preferred mode, 10 seconds timeout, falls back to TCP if times out
            fallbackCounter = new FallbackCounter(CONNECT_FALLBACK_TIMEOUT);
        } else {
            fallbackCounter = new FallbackCounter(udtSetting.equalsIgnoreCase("on"));
        }

        // Wraps the chosen counter with the 1000 ms minimum delay and a logger; the anonymous
        // toString only rewrites the counter's text into readable log output.
        fallback = Fallback.Factory.create(
                new MinDelayFallbackCounter(fallbackCounter, CONNECT_DELAY) {
                    @Override
                    public String toString() {
                        return super.toString()
                                .replaceFirst(":true:", ": try UDT, ")
                                .replaceFirst(":false:", ": try TCP, ")
                                .replaceFirst("]", "ms remaining]");
                    }
                },
                LogHelper.createLogger(4, 64L, "UseUDT."));



        LogFacade.beginStep("TDConnect", "TCPSocketFactory.makeSocket");
        String protocolName;

        if (FeatureSwitches.isNewSocketFactoryEnabled())
            socket = newSocketFactory(host, port, fallback, udtSetting);
        else {
            socket = oldSocketFactory(host, port, fallback, udtSetting);
        }

        LogFacade.endStep("TDConnect", "TCPSocketFactory.makeSocket");
        SessionInfo2.getInstance().getTimings().setConnectEndTime(System.currentTimeMillis());
        LogFacade.debug("Network", "*********** TCPSocketFactory.makeSocket(multiple params) Returned socket");
        // IPv6 peers lose a further 20 bytes (40 - 20). The IPv6 header size was already
        // subtracted in initialize, so this step adds the difference between the two headers.
        if (socket.getInetAddress() instanceof Inet6Address) {
            this.gPotentialOutBufLength -= IPV6_OVERHEAD - IPV4_OVERHEAD;
            SessionInfo2.getInstance().setProtocolVersion("IPv6");
        }
        // If the fallback had to force TCP (for example after the preferred-mode timeout), the
        // reconnect profile is set to HDXoverUDP off, so a reconnect skips UDT.
        if (reconnectProfile != null && fallback.isForcedFallback()) { // eg. for preferred
            LogFacade.debug("Network", "TCPSocketFactory.makeSocket(multiple params) updated ica file to force TCP");
            reconnectProfile.setProperty("HDXoverUDP", "off");
        }

        // getAsBoolean true means the fallback settled on UDT, which is reported as EDT; false
        // means TCP.
        if (fallback.getAsBoolean()) {
            protocolName = "EDT";
        } else {
            protocolName = "TCP";
        }
        if (protocolName.equals("EDT"))
        {
            SessionInfo2.getInstance().setNetProtocol(NetProtocol.EDT);
            AnalyticsTracker.getInstance().trackEvent("ICA_Connections", "Protocol", "EDT");
        }
        else if(protocolName.equals("TCP"))
        {
            SessionInfo2.getInstance().setNetProtocol(NetProtocol.TCP);
            AnalyticsTracker.getInstance().trackEvent("ICA_Connections", "Protocol", "TCP");
        }

        LogFacade.logInfoFeature("TCPTransportDriver", "HDXSessionLaunch",
                String.format("Network socket connected successfully, protocol: %s, port: %s, fallback: %s, udt setting: %s"
                        , protocolName
                        , port
                        , fallback.isForcedFallback()
                        , udtSetting));

        // Safe to drop here because the UDT supplier captured its settings as final locals in
        // initialize and no longer reads the profile.
        icaProfile = null; // don't need it any more!
        // Must run before the stats block below, which reads bytes 2 to 5 of clientAddress.
        setClientAddress();
        LogFacade.debug("Network", "*********** TCPTransportDriver.connect is End. Creating input& output Stream");
        input = socket.getInputStream();
        m_bStackBottom = socket.getClass() == Socket.class;
        output = socket.getOutputStream();
        LogFacade.debug("Network", "*********** TCPTransportDriver.connect is End. Created input& output Stream");
        notifyConnected();
        LogFacade.endPhase("TDConnect");
        // Stats reporting is best effort: a null m_stats or any other failure is swallowed, so the
        // established connection is kept.
        try {
            m_stats.setServerAddress(socket.getInetAddress().getHostAddress() + ":" + port);
            m_stats.setProtocol(protocolName);
            m_stats.setAddress(String.format("%d.%d.%d.%d",
                    clientAddress[2] & 0xff, clientAddress[3] & 0xff, clientAddress[4] & 0xff, clientAddress[5] & 0xff));
        } catch (Exception e) {

        }
    }

    @Override
    public void connectAttempt(String nextAddress) {
        // The first attempt after connect starts carries progress 35 along with the "contacting"
        // text; later attempts only replace the label.
        String message = MessageFormat.format(EngineStrings.getBundle().getString("ENG_PROGRESS_CONTACTING"), new Object[]{nextAddress});
        if (nextConnectProgress != 0) {
            updateProgress(nextConnectProgress, message);
            nextConnectProgress = 0;
        } else {
            updateProgressLabel(message);
        }
    }

    @Override
    public void connectFailed() {

    }

    /**
     * Shows a progress label looked up by resource key in the engine string bundle.
     */
    public void connectInit(String key) {
        updateProgressLabel(EngineStrings.getBundle().getString(key));
    }

    @Override
    public void connectSuccess() {
    }

    /**
     * Any setting except "off" marks UDT as enabled for FinishRequestState and reserves 4 bytes of
     * the potential buffer; "preferred" also records the preference.
     */
    void applyUdtSetting(String udtSetting) {
        if (!udtSetting.equalsIgnoreCase("off")) {
            FinishRequestState.setUdtEnabled();
            if (udtSetting.equalsIgnoreCase("preferred"))
                FinishRequestState.setUdtPreferred();
            this.gPotentialOutBufLength -= 4;
        }
    }

    @Override
    public CGPReconnectNotifier getCgpReconnectNotifier() {
        return this.m_notifier;
    }

    @Override
    public final byte[] getClientAddress() {
        return this.clientAddress;
    }

    @Override
    public final int getClientAddressFamily() {
        return 2;
    }

    public ThrowingSupplier getM_udtSupplier() {
        return this.m_udtSupplier;
    }

    @Override
    public final int getOutBufLength() {
        return this.outbufLength;
    }

    @Override
    public final int getSSLStrength() {
        // Reports strength 128 when the connection is CGP-routed and -1 otherwise.
        return isSSLSecured() ? 128 : -1;
    }

    public SessionSettings getSessionInfo() {
        return this.sessionInfo;
    }

    public Socket getSocket() {
        return this.socket;
    }

    @Override
    public void initialize(final Profile icaDataIn) {
        // A null profile is rejected up front because every step below reads from it.
        if (icaDataIn == null)
            throw new IllegalArgumentException();

         if (SessionManager.getInstance() != null) {
            androidContext = SessionManager.getInstance().getContext();
        }

        // ProxySettings built from the profile becomes connectionConfig, which both socket
        // factories and isSSLSecured use.
        connectionConfig = new ProxySettings(icaDataIn);

        icaProfile = icaDataIn;
        this.gPotentialOutBufLength = getGlobalStartMss();
        LogFacade.debug("MTU-Discovery", "PotentialOutBufLength initial is " + this.gPotentialOutBufLength);
        // The IPv6 header size is subtracted at the start no matter which address family the peer
        // has; connect only adjusts further for IPv6 peers.
        this.gPotentialOutBufLength -= IPV6_OVERHEAD;
        final int udtMss = getUserStartMss();
        LogFacade.debug("MTU-Discovery", "udt mss initial is " + udtMss);
        // The UDT buffer sizes and timeout follow the same lookup: a top-level key, then the user
        // WFClient key, then 0. A value of 0 makes udt_socket skip that option.
        final int udtRcvBuf = Profile.ProfileValues.getInt(
                this.icaProfile,
                "udtRCVBUF",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "udtRCVBUF"),
                        10,
                        0));
        final int udtSndBuf = Profile.ProfileValues.getInt(
                this.icaProfile,
                "udtSNDBUF",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "udtSNDBUF"),
                        10,
                        0));
        final int udtUdpRcvBuf = Profile.ProfileValues.getInt(
                this.icaProfile,
                "udtUDPRCVBUF",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "udtUDPRCVBUF"),
                        10,
                        0));
        final int udtUdpSndBuf = Profile.ProfileValues.getInt(
                this.icaProfile,
                "udtUDPSNDBUF",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "udtUDPSNDBUF"),
                        10,
                        0));
        final int udtNsgHafTimeout = Profile.ProfileValues.getInt(
                this.icaProfile,
                "udtNSGHAFTimeout",
                10,
                Profile.ProfileValues.getInt(
                        this.icaProfile,
                        Profile.ProfileValues.key("user", "WFClient", "udtNSGHAFTimeout"),
                        10,
                        0));
        // Each getOrThrow call creates and starts a new UDT_JNI instance, and a startup failure
        // comes back as an IOException for the socket factory.
        this.m_udtSupplier = new ThrowingSupplier() {
            @Override
            public UDT_JNI getOrThrow() throws IOException {
                UDT_JNI udt = new UDT_JNI() {
                    public void on_discovery_compelete() {
                        // The discovery callback assumes the stack's winstation driver is an
                        // ICA30WinstationDriver and hands completion to it.
                        ICA30WinstationDriver driver = (ICA30WinstationDriver) TCPTransportDriver.this.icaStack.getWinstationDriver();
                        driver.OnDiscoveryCompleted();
                    }

                    // applies the configured non-zero UDT socket options
                    @Override
                    public UDTSOCKET udt_socket(int af, int eType, int reliable) throws UDTException {
                        LogFacade.debug("MTU-Discovery", "td udt_setsockopt mss called");
                        UDTSOCKET sock = super.udt_socket(af, eType, reliable);
                        if (udtSndBuf != 0) {
                            super.udt_setsockopt(sock, 0, 6, udtSndBuf);
                        }
                        if (udtRcvBuf != 0) {
                            super.udt_setsockopt(sock, 0, 7, udtRcvBuf);
                        }
                        if (udtMss != 0) {
                            super.udt_setsockopt(sock, 0, 0, udtMss);
                        }
                        if (udtUdpRcvBuf != 0) {
                            super.udt_setsockopt(sock, 0, 10, udtUdpRcvBuf);
                        }
                        if (udtUdpSndBuf != 0) {
                            super.udt_setsockopt(sock, 0, 9, udtUdpSndBuf);
                        }
                        if (udtNsgHafTimeout != 0) {
                            super.udt_setsockopt(sock, 0, 16, udtNsgHafTimeout);
                        }
                        // The reliability option is applied only when QoS unreliable mode is
                        // supported, with the value QosCapability supplies.
                        if (QosCapability.Companion.isUnReliableSupported()) {
                            super.udt_setsockopt(sock, 0, 28, QosCapability.Companion.getReliableQosInf());
                        }
                        return sock;
                    }
                };
                try {
                    udt.udt_startup();
                    LogFacade.debug("MTU-Discovery", "udt_startup  called");
                    return udt;
                } catch (UDT_JNI.UDTException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    @Override
    public final boolean isSSLSecured() {
        return this.connectionConfig.isCgpRouted();
    }

    @Override
    public boolean openSubChannel() {
        LogFacade.debug("Edt Lossy", "EDT Lossy - opening SubChannel");
        if (this.socket instanceof UDTSocket) {
            LogFacade.debug("Edt Lossy", "EDT Lossy - instance is of UDTSocket & setting sock option");
            ((UDTSocket) this.socket).openSubchannel();
        } else if (this.socket instanceof CgpSocket2 && ((CgpSocket2) this.socket).getSocket() instanceof UDTSocket) {
            CgpSocket2 cgpSocket = (CgpSocket2) this.socket;
            LogFacade.debug("Edt Lossy", "EDT Lossy - instance is of UDTSocket & setting sock option");
            ((UDTSocket) cgpSocket.getSocket()).openSubchannel();
        } else {
            LogFacade.debug("Edt Lossy", "EDT Lossy - openSubChannel - instance is not UDTSocket");
        }
        return true;
    }

    @Override
    protected void pumpData() throws Exception {
        try {
            if (this.input == null) {
                throw new EOFException("Connection ended");
            }
            // A new 4240-byte buffer is allocated on each call, so dataArrived receives an array
            // that later reads do not overwrite.
            byte[] buf = new byte[MAX_ICA_PACKET];
            if (this.m_bStackBottom) {
                if (LogHelper.shouldLog(4, 65536L)) {
                    LogHelper.info(65536L, "NET: pumpData() - bytes available: " + this.input.available());
                    LogHelper.info(65536L, "NET: Read Before: " + System.nanoTime());
                }
            }
            // A one-element array serves as an out-parameter. It starts as reliable and only
            // readWithQos can change it; a plain read always reports reliable.
            QosCapability.QosType[] reliability = new QosCapability.QosType[]{QosCapability.QosType.IcaTransportReliable};
            int bytesRead;
            if (canUseUnReliableReceive()) {
                bytesRead = ((CgpSocket.CgpInputStream) this.input).readWithQos(buf, 0, MAX_ICA_PACKET, reliability);
                LogThrottled.INSTANCE.logDebug("TCPTransportDriver.pumpData", "Network", "TCPTransportDriver.pumpData() - reliability: " + reliability[0], 100000L);
            } else {
                bytesRead = this.input.read(buf, 0, MAX_ICA_PACKET);
            }
            if (this.m_bStackBottom) {
                if (LogHelper.shouldLog(4, 65536L)) {
                    LogHelper.info(65536L, "NET: Read After: " + System.nanoTime());
                }
            }
            // A negative count means end of stream, which ends pumping with EOFException.
            if (bytesRead < 0) {
                LogFacade.logErrorFeature(TAG, "Network", "TCPTransportDriver pumpData: EOF encountered, connection ended unexpectedly.");
                throw new EOFException("Connection ended");
            }
            this.m_bBytesArrived = true;
            if (this.m_stats != null) {
                this.m_stats.addBytesReceived(bytesRead);
            }
            if (LogHelper.shouldLog(3, 64L)) {
                LogHelper.debug(64L, "TcpTransportDriver.pumpData() - received " + bytesRead + " bytes");
            }

            dataArrived(buf, 0, bytesRead, reliability[0]);
        } catch (Exception e) {
            // Lingering only happens after at least one read has succeeded; a connection that
            // fails before any data arrives rethrows at once.
            if (this.m_bBytesArrived) {
                LogFacade.logWarningFeature(TAG, "Network", "TCP connection lost unexpectedly. Attempting to handle the disconnection.");

                if (ReceiverConfigHolder.getSettings().getLingerOnDisconnectValue()) {
                    LogFacade.logWarningFeature(TAG, "Network", "Lingering enabled for debugging purposes. Connection will remain open.");
                    // When the linger setting is on, the thread keeps sleeping instead of
                    // rethrowing. An interrupt restores the thread's interrupt flag, and any other
                    // exception from sleep ends the method without rethrowing.
                    while (true) {
                        try {
                            Thread.sleep(10000000L);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        } catch (Exception e2) {
                            return;
                        }

                    }
                }

            }
            throw e;
        }
    }

    @Override
    public void reliabilitySet(CgpProxy proxy) {
        // A non-null proxy marks the transport as reliable and is kept so setStopped can turn off
        // its reconnects.
        this.reliable = proxy != null;
        this.cgpProxy = proxy;
    }

    @Override
    protected void sendData(byte[] out, int start, int len, QosCapability.QosType qosReliability) throws IOException {
        // Bytes are counted before the write, so a write that then fails is still included in the
        // sent total.
        if (this.m_stats != null) {
            this.m_stats.addBytesSent(len);
        }
        if (LogHelper.shouldLog(3, 64L)) {
            LogHelper.debug(64L, "TcpTransportDriver.pumpData() - sending " + len + " bytes");
        }



        if (shouldUseUnreliableSend(qosReliability)) {
            LogThrottled.INSTANCE.logDebug("tcptransportunrelsend", "Network", "TCPTransportDriver.sendData unreliable, len:" + len, 1000L);
            // This cast is valid only because shouldUseUnreliableSend has already confirmed a
            // CgpSocket over a UDTSocket.
            CgpSocket.CgpOutputStream bos = (CgpSocket.CgpOutputStream) this.output;
            bos.writeWithReliability(out, start, len, qosReliability);
        } else {
            LogThrottled.INSTANCE.logDebug("tcptransportrelsend", "Network", "TCPTransportDriver.sendData reliable, len:" + len + " reliability:" + qosReliability, 1000L);
            this.output.write(out, start, len);
        }

        // The stream is flushed after every write, reliable or not, so no data waits in a buffer
        // between calls.
        this.output.flush();
    }

    @Override
    public final void setMTU() {
        // Publishes the buffer length computed during initialize, applyUdtSetting and connect;
        // before this call getOutBufLength reports 1500.
        this.outbufLength = this.gPotentialOutBufLength;
    }

    @Override
    public void setSessionInfo(SessionSettings info) {
        this.sessionInfo = info;
    }

    public void setStats(SessionStatus stats) {
        this.m_stats = stats;
    }

    @Override
    protected void setStopped() {
        super.setStopped();
        if (null != this.cgpProxy)
            this.cgpProxy.disableReconnect();
    }

    public void setgPotentialOutBufLength(int gPotentialOutBufLength) {
        this.gPotentialOutBufLength = gPotentialOutBufLength;
    }

    @Override
    protected boolean shouldReconnect(Throwable t) {
        // BindException is checked first because it is a subclass of SocketException and would
        // otherwise count as reconnectable.
        if (t instanceof BindException) {
            return false;
        }
        return (t instanceof SocketException) || (t instanceof UnknownHostException) || (t instanceof SocketTimeoutException);
    }

    @Override
    public void sslOverheadSet(int bytes) {
        this.sslOverhead = bytes;
    }

    /**
     * Finds the UDTSocket either directly or inside a CgpSocket2. Discovery starts only when the
     * server capability flag and the socket's boolean option are both true; otherwise it only
     * logs.
     */
    public void startmtuDiscovery() {
        UDTSocket udtSocket = null;
        if (this.socket instanceof UDTSocket) {
            udtSocket = (UDTSocket) this.socket;
        } else if (this.socket instanceof CgpSocket2) {
            CgpSocket2 cgpSocket = (CgpSocket2) socket;
            if (cgpSocket.getSocket() instanceof UDTSocket) {
                udtSocket = ((UDTSocket) cgpSocket.getSocket());
            }
        }
        if (udtSocket != null) {
            if (isMtuDiscoveryEnabledInCapByServer && udtSocket.getBooleanOption()) {
                udtSocket.completeMtuNegotiation();
                LogFacade.debug("MTU-Discovery", "discovery  triggered ,  search strategy triggered from receiver " + udtSocket.getBooleanOption());
                TapAnalytics.sendEventWithValue(TapEventName.FEATURE_HOSTCORE_EDT_MTU_DISCOVERY,"version","1");
            } else {
                LogFacade.debug("MTU-Discovery", "isMtuDiscoveryEnabledInCapByServer is false, discovery not triggered");
            }
        } else {
            LogFacade.debug("MTU-Discovery", "but socket is of TCP or null");
        }
    }

    @Override
    public void stopReceiving(Throwable exRx) {
        // The socket is read into a local before calling super, then closed; close errors are
        // ignored because the receiver is stopping anyway.
        Socket s = this.socket;
        super.stopReceiving(exRx);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            } catch (UnsupportedOperationException e2) {
            }
        }
    }
}
