/*
 * Layers a TLS socket from the CCK socket factory over a base socket, configured from a CgpRoute.
 * connect records a TLS version label in session info and maps the route's protocol flag to a
 * factory mask. The mask table depends on the TLS upgrade flag. It then sets chain building,
 * trace, trust and smartcard options on the factory, creates the socket and sends transport start,
 * fail and success events. A static flag limits DialogManager.initSslClass to the first
 * construction in the process.
 */
package app.proxy;

import app.receiver.ReceiverConfigHolder;

import app.analytics.AnalyticsTracker;

import app.analytics2.CasEventHandler;

import android.content.Intent;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocket;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.common.uihdx.util.Utils;
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.io.net.ip.CgpRoute;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class SslProxy extends AbstractProxy {

    private final CgpRoute config;
    private final ConnectionListener reliabilityCallback;
    private static boolean initialized = false;


    public SslProxy(CgpRoute config, String label, ConnectionListener reliabilityCallback) {
        // When the route marks its host as overridden, the label is used as the host name; the
        // port always comes from the route.
        super(new HostPort(config.isHostOverridden() ? label : config.getHost(), config.getPort()));

        if (!initialized) {
            DialogManager.initSslClass();
        }
        initialized = true;

        this.config = config;
        this.reliabilityCallback = reliabilityCallback;
    }

    /**
     * Maps the route's protocol flag to the mask passed to
     * CitrixSSLSocketFactory.setProtocolVersion().
     *
     * @param protocol route protocol flag
     * @return protocol mask for setProtocolVersion()
     */
    static int selectProtocolMask(int protocol) {
        if (ClientUtil.isTlsUpgradeEnabled()) {
            LogFacade.logInfoFeature("SSLProxy", "SSL", "TLS 1.2 upgrade flag is enabled. Using updated protocol bitmask logic.");
            return tls12ProtocolMask(protocol);
        }
        return legacyProtocolMask(protocol);
    }

    /**
     * Mapping used when the TLS upgrade flag is disabled.
     */
    public static int legacyProtocolMask(int protocol) {
        // Any flag not listed, including 0, falls to 7.
        switch (protocol) {
            case 0x0002: return 6;
            case 0x0004: return 4;
            case 0x0008: return 8;
            case 0x0010: return 3;
            default:     return 7;
        }
    }

    /**
     * Mapping used when the TLS upgrade flag is enabled.
     */
    public static int tls12ProtocolMask(int protocol) {
        // Only 0x0004 and 0x0008 keep their own masks; 0x0002, 0x0010 and any other flag become
        // 12.
        switch (protocol) {
            case 0x0004:
                return 4;
            case 0x0008:
                return 8;
            default:
                return 12;
        }
    }

    @Override
    public Socket connect(Socket baseSocket, HostPort targetHost, ConnectionListener reliabilityCallback) {
        int protocol = config.getProtocol();

        // Flag 4 records TLSv1.2, 2 or 16 record TLSv1.1, and every other value, including 8 and
        // 0, records TLSv1.3.
        switch (protocol) {
            case 4 : SessionInfo2.getInstance().setTlsVersion("TLSv1.2");
                break;
            case 2:
            case 16: SessionInfo2.getInstance().setTlsVersion("TLSv1.1");
                break;
            default:
                SessionInfo2.getInstance().setTlsVersion("TLSv1.3");
        }
        config.setTarget(targetHost);

        int newProtocol = selectProtocolMask(protocol);
        LogFacade.logWarningFeature("SSLProxy", "SSL", "Attempting to connect to host: " + targetHost.host + " with TLS protocol bitmask: 0x" + Integer.toHexString(newProtocol));

        // Create a socket factory
        CitrixSSLSocketFactory sslSocketFactory = CitrixSSLSocketFactory.getSocketFactory();
        // Server chain building is used only when the route asks for it; otherwise the OS builds
        // the chain.
        if (config.isServerChainBuilding()) {
            sslSocketFactory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER);
        } else {
            sslSocketFactory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_OS);
        }


            // Trust-all is switched on only in the internal flavor, and only when the current
            // activity's intent carries IsCertificateTrusted set to true.
            if (Utils.Companion.isInternalFlavor()) {
                Intent intent = ActivityHolder.getInstance().getActivity().getIntent();
                if (intent.getBooleanExtra("IsCertificateTrusted", false)) {
                    LogFacade.logWarningFeature("SSLProxy", "SSL", "Trusting all certificates as this is an internal build for testing purposes.");
                    sslSocketFactory.setTrustAll(true);
                }
            }

            if (ReceiverConfigHolder.getSettings().getSslSdkDebugValue()) {
                CCK.enableTraces(true);
            }
        SSLSocket sslSocket;
        try {
            // A protocol flag of 0 leaves the factory's own protocol setting, although the
            // computed mask is still logged.
            if (protocol != 0) {
                sslSocketFactory.setProtocolVersion(newProtocol);
            }

        // The selector is loaded by name, so a build without the class still connects. Any
        // reflection failure is logged and the socket is made without a selector. Because this
        // block sits inside the outer try, a CitrixSSLException from setProtocolVersion skips
        // selector setup entirely.
        try {
            Class<?> smartcardCertificateSelectorClass = Class.forName("com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector");
            Constructor<?> constructor = smartcardCertificateSelectorClass.getConstructor();
            Object clientCertificateSelector = constructor.newInstance();
            if (clientCertificateSelector instanceof ClientCertificateSelector) {
                sslSocketFactory.setClientCertificateSelector((ClientCertificateSelector) clientCertificateSelector);
            } else {
                LogFacade.logErrorFeature("SSLProxy", "SSL", "SmartcardCertificateSelector instance is not of type ClientCertificateSelector. Obtained object: " + clientCertificateSelector);
            }
        } catch (ClassNotFoundException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "SmartcardCertificateSelector class not found. Smartcard support may not be available. Exception: " + LogFacade.describeThrowable(e));
        } catch (NoSuchMethodException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "Constructor for SmartcardCertificateSelector not found. Exception: " + LogFacade.describeThrowable(e));
        } catch (IllegalAccessException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "Illegal access while trying to instantiate SmartcardCertificateSelector. Exception: " + LogFacade.describeThrowable(e));
        } catch (IllegalArgumentException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "Illegal argument passed while trying to instantiate SmartcardCertificateSelector. Exception: " + LogFacade.describeThrowable(e));
        } catch (InvocationTargetException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "Invocation target exception occurred while trying to instantiate SmartcardCertificateSelector. Exception: " + LogFacade.describeThrowable(e));
        } catch (InstantiationException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "Failed to instantiate SmartcardCertificateSelector. Exception: " + LogFacade.describeThrowable(e));
        } catch (ClassCastException e) {
            LogFacade.logErrorFeature("SSLProxy", "SSL", "SmartcardCertificateSelector instance is not of the expected type. Exception: " + LogFacade.describeThrowable(e));
        }
        } catch (CitrixSSLException e) {
            // The exception is only logged, so socket creation below still runs with whatever the
            // factory already holds.
            LogFacade.logErrorFeature("SSLProxy", "SSL", "CitrixSSLException occurred while setting protocol version: " + LogFacade.describeThrowable(e));
        }
        try {
            CasEventHandler.getInstance().sendTransportConnect("Start", "Transport.Connect.Start", "Starting SSL connection.");
            LogFacade.logInfoFeature("SSLProxy","Transport.Connect.Start", "Starting SSL connection.");
            // Port 0 is passed with autoClose true, so closing the TLS socket also closes the base
            // socket. An IOException is reported as a failed transport event and rethrown
            // unchecked.
            sslSocket = (SSLSocket) sslSocketFactory.createSocket(baseSocket, targetHost.host, 0, true);
        } catch (IOException e) {
            CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.Fail", "Failed to connect.");
            LogFacade.logErrorFeature("SSLProxy","Transport.Connect.Fail", "Failed to connect. : " + e.getMessage());
            throw new RuntimeException(e);
        }
        if(reliabilityCallback != null) {
            // The overhead goes to the callback passed into connect, not to the one given to the
            // constructor.
            reliabilityCallback.sslOverheadSet(CitrixSSLSocket.getProtocolOverhead(sslSocket));
        }
        CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.Success", "Connected successfully via SSL.");
        LogFacade.logInfoFeature("SSLProxy","Transport.Connect.Success", "Connected successfully via SSL.");

        reportTls13Success();
        return sslSocket;
    }

    /**
     * Fires an analytics event only when the route's protocol flag is 8; whether the handshake
     * used TLS 1.3 is not checked.
     */
    void reportTls13Success() {
        if (config.getProtocol() == 8) {
            // 8 is the route's protocol flag for TLS 1.3
            AnalyticsTracker.getInstance().trackEvent("Tls1_3_success_event", "Success");
        }
    }
}
