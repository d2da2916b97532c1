/*
 * Wraps a base socket in a CGP tunnel socket and runs the reconnect loop when the link drops,
 * reporting each stage to the reconnect notifier. The socket-taking connect picks one of two
 * tunnel socket types by feature flag and waits for the tunnel. It returns the tunnel, or closes
 * it and forces fallback. reconnect keeps opening new base sockets, by a parallel race or a plain
 * TCP proxy chain, until one opens or the timeout passes. It then sends the attempt count to
 * analytics. Server callbacks change the reconnect timeout and the stored address. openSocket
 * reads the proxySocket that connect set, so it needs connect to have run first.
 */
package app.proxy;

import app.resources.ResourceIds;
import app.cgp.CgpSocket;
import app.cgp.CgpSocket2;
import app.cgp.ChannelCallback;
import app.cgp.ConnectionHandler;
import results.ParallelResult;

import audio.FeatureFlags;

import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.td.tcp.TCPTransportDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.gui.ReconnectStatusEvent;
import com.pelvaro.hdx.client.gui.application.ReconnectionCoordinator;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.hdx.client.io.net.ip.Fallback;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.ProxyChain;
import com.pelvaro.hdx.client.io.net.ip.ProxySettings;
import com.pelvaro.hdx.client.io.net.ip.SocketFactory;
import com.pelvaro.hdx.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.hdx.client.util.ObjectSupplier;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.LaunchType;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class CgpProxy extends AbstractProxy implements ConnectionHandler, ChannelCallback {

    /**
     * Set by connect and read by openSocket to cancel or store the pending UDP connection future.
     */
    CgpSocket2 proxySocket = null;

    private ProxySettings cgpSocketConfig;
    private ObjectSupplier tcpConfig;
    private ObjectSupplier udtConfig;
    private ObjectSupplier fallbackConfig;
    private boolean reconnectDisabled;
    private Fallback fallbackController;
    /**
     * The service name as UTF-8 bytes, passed to the tunnel socket; stays null when the name is
     * null or empty.
     */
    private byte[] addressBytes;
    private CGPReconnectNotifier reconnectNotifier;
    /**
     * 180000 ms is three minutes; onStatus replaces it, and every status event carries the current
     * value.
     */
    private int reconnectTimeoutMs = 180000;
    /**
     * Zero means no throttled update has been sent yet, so the first call always notifies.
     */
    private long lastNotifyTime;
    TCPTransportDriver transportDriver;
    AutoReconnector autoReconnector;
    private final SessionSettings sessionInfo;

    public CgpProxy(String address,
                    int port,
                    ObjectSupplier tcpConfig,
                    ConnectionListener listener,
                    String cgpServiceName,
                    Fallback fallbackCoordinator,
                    ObjectSupplier udtConfig,
                    ObjectSupplier fallbackConfig,
                    ProxySettings cgpSocketConfig) {

        super(new HostPort(address, port));
        this.cgpSocketConfig = cgpSocketConfig;
        this.tcpConfig = tcpConfig;
        this.udtConfig = udtConfig;
        this.fallbackConfig = fallbackConfig;
        this.reconnectNotifier = listener.getCgpReconnectNotifier();
        // The listener must also be a TCPTransportDriver; any other listener makes this cast throw
        // ClassCastException.
        TCPTransportDriver transportDriver = (TCPTransportDriver) listener;
        this.autoReconnector = transportDriver.getAutoReconnector();
        sessionInfo = transportDriver.getSessionInfo();
        this.fallbackController = fallbackCoordinator;
        if (!ClientUtil.isNullOrEmpty(cgpServiceName)) {
            try {
                this.addressBytes = cgpServiceName.getBytes(PlatformUtils.getCharsetName("UTF8"));
            } catch (UnsupportedEncodingException e) {
                // If the UTF-8 charset name is rejected, the platform default charset encodes the
                // name instead.
                this.addressBytes = cgpServiceName.getBytes();
            }
        }
        this.transportDriver = transportDriver;
        if (ShieldHelper.getInstance().isLeaseLaunch()) {
            ShieldHelper.getInstance().reportSessionLaunch();
            SessionInfo2.getInstance().setLaunchType(LaunchType.Lease);
        }
    }

    private void notifyUpdateStatus(IOException exception) {
        this.reconnectNotifier.onCgpReconnect2(new ReconnectStatusEvent(CGPReconnectNotifier.Status.UPDATE, reconnectTimeoutMs, exception));
    }

    /**
     * If both UDT and fallback configs are present, any UDP future left from an earlier attempt is
     * cancelled before a parallel race starts. Per the log, the race returns a future when the TCP
     * socket won; it is kept on proxySocket so the next attempt can cancel it. Without both
     * configs, a plain base socket is opened over the TCP proxy chain.
     */
    private Socket openSocket() throws IOException {
        Socket tunneledSocket;
        if (udtConfig != null && fallbackConfig != null) {
            if (proxySocket.getUdpFuture() != null) {
                proxySocket.getUdpFuture().cancel(true);
            }
            ParallelResult parallelSocketResult = SocketFactory.awaitParallelSocket(
                    (ProxyChain) udtConfig.get(), (ProxyChain) fallbackConfig.get(), target, null, true,
                    null, cgpSocketConfig);

            tunneledSocket = (Socket) parallelSocketResult.socket;
            if (parallelSocketResult.future != null) {
                LogFacade.logVerbose("Network","TCPSocketFactory baseSocket " +
                        " UDTSocket future is set bcz tcpSocket is returned");
                proxySocket.setUdpFuture((CompletableFuture) parallelSocketResult.future);
            }

        } else {
            tunneledSocket = SocketFactory.connectBaseSocket(target, (ProxyChain) tcpConfig.get(), null);
        }

        return tunneledSocket;
    }

    /**
     * Sends UPDATE at most once per 6000 ms: a first call at time T sends, a call at T+4000 is
     * dropped, and a call at T+7000 sends and resets the clock.
     */
    private void notifyUpdateThrottled(IOException exception) {
        long currentTime = System.currentTimeMillis();
        if (lastNotifyTime == 0L || currentTime - lastNotifyTime > 6000L) {
            lastNotifyTime = currentTime;
            this.reconnectNotifier.onCgpReconnect2(new ReconnectStatusEvent(CGPReconnectNotifier.Status.UPDATE, reconnectTimeoutMs, exception));
        }
    }

    @Override
    public void connect() {
        this.reconnectNotifier.onCgpReconnect2(new ReconnectStatusEvent(CGPReconnectNotifier.Status.FAILED, reconnectTimeoutMs, null));
    }

    @Override
    public Socket reconnect(IOException ex) {
        Socket tunneledSocket = null;
        reconnectNotifier.onCgpReconnect2(new ReconnectStatusEvent(CGPReconnectNotifier.Status.STARTED, reconnectTimeoutMs, ex));
        long start = System.currentTimeMillis();
        // Starts at 1 and is raised before each attempt, so success on the first try reports a
        // count of 2.
        int tryCount = 1;
        if (!ReconnectionCoordinator.INSTANCE.isSRFeatureEnabled())
            notifyUpdateThrottled(ex);
        else {
            notifyUpdateStatus(ex);
        }
        while ((tunneledSocket == null && (System.currentTimeMillis() - start < reconnectTimeoutMs)) || tunneledSocket == null && ex instanceof SocketTimeoutException) {
            try {
                tryCount++;
                // With the SR feature off, each attempt may repeat the UPDATE, subject to the
                // 6-second throttle; with it on, only the single pre-loop update is sent.
                if (!ReconnectionCoordinator.INSTANCE.isSRFeatureEnabled())
                    notifyUpdateThrottled(ex);
                if (delays.ConnectionDelays.isParallelConnectEnabled()) {
                    tunneledSocket = openSocket();
                } else {
                    tunneledSocket = TCPSocketFactory.connectProxyChain(target, (ProxyChain) tcpConfig.get(), null);
                }
            } catch (Exception ce) {
                LogFacade.logError("CGPProxy", "Error message : " + LogFacade.describeThrowable(ce));
            }
        }
        reportReconnectResult(tryCount, tunneledSocket != null);
        return tunneledSocket;
    }

    @Override
    public boolean shouldRetry(Exception ex) {
        return !reconnectDisabled && (
                ex instanceof SocketTimeoutException ||
                        ex instanceof SocketException ||
                        ex instanceof UnknownHostException) &&
                !(ex instanceof BindException);
    }

    @Override
    public void disconnect() {
        if (CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getStatus())) != null) {
            synchronized (EuemInfo.class) {
                EuemInfo.AUTO_RECONNECT_COUNT = EuemInfo.AUTO_RECONNECT_COUNT + 1;
                CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(sessionInfo.getStatus())).
                        sendAuto_Reconnect_Packet(EuemInfo.AUTO_RECONNECT_COUNT, 1);
            }
        }
        this.reconnectNotifier.onCgpReconnect2(new ReconnectStatusEvent(CGPReconnectNotifier.Status.SUCCEEDED, reconnectTimeoutMs, null));
    }

    @Override
    public void onMessage(byte[] msg) {
        // The bytes are decoded with the platform default charset; message "hostA" with port 2598
        // stores "hostA:2598".
        String message = new String(msg);
        int port = TCPTransportDriver.getHostPort(autoReconnector.getProfile());
        // store the received address together with the profile's host port
        autoReconnector.getProfile().setProperty("Address", message + ":" + port);
    }

    @Override
    public void onStatus(int status) {
        reconnectTimeoutMs = status * 1000;
    }

    @Override
    public Socket connect(Socket baseSocket, HostPort svcAddress, ConnectionListener reliabilityCallback) throws IOException {
        LogFacade.logVerbose("Network","CGPProxy.connect() START");
        Socket tunneledSocket = null;
        try {
            String cgpSocketFlag = SessionManager.getInstance().getContext().getString(ResourceIds.cgpSocketFeatureKey);
            if (FeatureFlags.getInstance().isEnabled(cgpSocketFlag, Boolean.FALSE)) {
                proxySocket = new CgpSocket(baseSocket, this, this, addressBytes, true);
            } else {
                proxySocket = new CgpSocket2(baseSocket, "127.0.0.1", svcAddress.port, this, this, addressBytes);
            }
            if (proxySocket.awaitTcpServiceTunnel()) {
                tunneledSocket = proxySocket;

                if (reliabilityCallback != null) {
                    // Registers this proxy as the reliability handler, so the transport can later
                    // call reconnect and shouldRetry on it.
                    reliabilityCallback.reliabilitySet(this);
                }
            } else {
                // no tunnel was set up
                proxySocket.close();
                // Forcing fallback lets the caller switch route after this method returns null.
                fallbackController.setForceFallback();
                return null;
            }
        } catch (IOException ex) {
            if(ShieldHelper.getInstance().isLeaseLaunch())
                ShieldHelper.getInstance().reportSessionFailure("4001");
            LogFacade.logError("Network","CGPProxy.connect() received IO Exception while creating cgpsocket");
            throw new ProxyException("PRXY_TUNNEL_ERROR", ex, "PRXY_CGP_ERROR");
        }
        LogFacade.logVerbose("Network","CGPProxy.connect() END");
        return tunneledSocket;
    }

    public void disableReconnect() {
        // Once set, shouldRetry returns false for every later exception.
        this.reconnectDisabled = true;
    }

    public TCPTransportDriver getTransportDriver() {
        return transportDriver;
    }

    /**
     * Returns false when building or sending the analytics event throws, and true otherwise.
     */
    protected boolean reportReconnectResult(int retryCount, boolean status) {
        JSONObject json = new JSONObject();
        try {
            json.put("triedCount", retryCount);
            json.put("successStatus", status);
            TapAnalytics.sendEventWithObject(TapEventName.FEATURE_HOSTCORE_SESSION_RELIABILITY, json);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
