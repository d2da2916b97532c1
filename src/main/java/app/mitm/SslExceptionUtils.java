/*
 * Helpers used around MITM TLS connections: reading the tunnel's proxy id and port, resolving a
 * URI host to an address, and classifying SSLExceptions. handleClientCertException combines the
 * classifiers. It clears the stored certificate through AppCertManager when three things hold: the
 * exception counts as a client-certificate failure, its cause and message carry none of the
 * connection-drop markers, and the feature flag is enabled. The classifiers look only at exception
 * types and message text.
 */
package app.mitm;

import android.content.Context;
import android.os.Binder;

import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import app.cert.AppCertManager;
import app.cert.Logger2;

public abstract class SslExceptionUtils {

    private static Logger2 logger = Logger2.getInstance();

    /**
     * Lower-case substrings that containsErrorMarker matches against lower-cased text; finding one
     * stops handleClientCertException from clearing the certificate.
     */
    private static final String clientCertErrorMarkers[] = {"i/o error", "broken pipe", "closed by peer", "closed by peer"};

    /**
     * URI.getPort returns -1 when no port is given, so a URI without a port yields defaultPort and
     * one with ":8443" yields 8443.
     */
    public static int getPortOrDefault(int defaultPort, URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : defaultPort;
    }

    public static String getProxyId(Context context) {
        // Clearing the Binder calling identity makes the tunnel lookup run under this process's
        // identity, and the token restores the caller's identity afterwards. Returns null when
        // there is no tunnel state.
        long token = Binder.clearCallingIdentity();
        String proxyId = null;
        TunnelState tunnelState = MicroVPNTunnelHelper.A(context);
        if (tunnelState != null)
            proxyId = tunnelState.getProxyId();
        Binder.restoreCallingIdentity(token);
        return proxyId;
    }

    /**
     * Returns the textual IP address of the host through a name lookup, which can block. Returns
     * null for a null URI or a host that cannot be resolved.
     */
    public static String resolveHostAddress(URI uri) {
        String server;

        try {
            server = (uri != null) ? InetAddress.getByName(uri.getHost()).getHostAddress() : null;
        } catch (UnknownHostException uhe) {
            logger.errorWithThrowable("MVPN-MITM-LoggerUtils", "UnknownHostException", uhe);
            server = null;
        }
        return server;
    }

    /**
     * The return value says only whether the exception was classified as a client-certificate
     * failure, whether or not a certificate was cleared. isAppcert is passed to clearCert
     * unchanged.
     */
    public static boolean handleClientCertException(Context context, boolean isAppcert, SSLException se) {
        boolean isClientCertException = isClientCertException(se);
        if (isClientCertException) {
            logger.debug("MVPN-MITM-LoggerUtils", "Client cert exception");
            if (!SslExceptionUtils.hasErrorMarkerCause(se)) {
                FeatureFlagStatus featureFlag = FeatureFlagStatus.DISABLED;
                // Without a context the flag stays DISABLED, so nothing is cleared.
                if (context != null) {
                    featureFlag = FeatureFlagAPI.getFeatureFlag(context, "mitm.certificate.enable");
                }
                if (featureFlag == FeatureFlagStatus.ENABLED) {
                    AppCertManager.getInstance(context).clearCert(context, isAppcert, true);
                } else {
                    logger.debug("MVPN-MITM-LoggerUtils", "ENABLE_CERTIFICATE_REVOKE not on ");
                }
            }
        } else {
            logger.debug("MVPN-MITM-LoggerUtils", "Non-client cert exception");
        }
        return isClientCertException;
    }

    private static boolean containsErrorMarker(String message) {
        // A null message would throw NullPointerException here; hasErrorMarkerCause checks for
        // null before calling.
        String msg = message.toLowerCase();
        for (String err : clientCertErrorMarkers) {
            if (msg.contains(err))
                return true;
        }
        return false;
    }

    /**
     * True for any SSLProtocolException, and for any SSLException whose cause is null or is itself
     * an SSLException. Example: an SSLException wrapping an IOException returns false, while one
     * with no cause returns true.
     */
    public static boolean isClientCertException(SSLException se) {
        return ((se instanceof SSLProtocolException) ||
                (se instanceof SSLException &&
                        (se.getCause() == null ||
                                se.getCause() instanceof SSLException)) ||
                (se instanceof SSLHandshakeException &&
                        se.getCause() instanceof SSLProtocolException));
    }

    /**
     * Same identity handling as getProxyId; returns -1 when there is no tunnel state.
     */
    public static int getProxyPort(Context context) {
        long token = Binder.clearCallingIdentity();
        int proxyPort = -1;
        TunnelState tunnelState = MicroVPNTunnelHelper.A(context);
        if (tunnelState != null)
            proxyPort = tunnelState.getProxyPort();
        Binder.restoreCallingIdentity(token);
        return proxyPort;
    }

    /**
     * Checks the cause's toString, which includes its class name and message, before the
     * exception's own message. Example: the message "Broken pipe" lower-cases to contain "broken
     * pipe", so the method returns true.
     */
    public static boolean hasErrorMarkerCause(SSLException se) {
        if (se.getCause() != null) {
            if (containsErrorMarker(se.getCause().toString()))
                return true;
        }
        if (se.getMessage() != null) {
            if (containsErrorMarker(se.getMessage()))
                return true;
        }
        return false;
    }
}
