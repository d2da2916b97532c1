package app.mam;

import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.logging.api.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * The MVPN side's shared logger; logger and log are the same one.
 */
public final class AppLogger {
    public static final Logger logger = Logger.getLogger("MVPN");
    public static final Logger log = logger;
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private AppLogger() {
    }

    /** The state of a tunnel that does not run. */
    public static TunnelState getDefaultTunnelState() {
        return TunnelState.builder().id(System.currentTimeMillis()).build();
    }
}
