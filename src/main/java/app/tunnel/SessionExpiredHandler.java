/*
 * Handles a session-expiry event as a lazily created singleton. It logs, passes the event's
 * context and state to the tunnel helper, resets to the default tunnel state, stops the proxy that
 * matches the SDK mode, reports to analytics, and finally hands over a SESSION_EXPIRED message.
 */
package app.tunnel;

import app.mam.AnalyticsBridge;
import app.mam.AppLogger;
import gateway.ProxySession;

import android.os.Message;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

public class SessionExpiredHandler extends HubStore {

    protected static SessionExpiredHandler instance;

    private SessionExpiredHandler() {};

    public static synchronized SessionExpiredHandler getInstance() {
        if (instance==null) {
            instance = new SessionExpiredHandler();
        }
        return instance;
    }

    public void handleSessionExpired(TunnelEventData tunnelEventData) {
        AppLogger.logger.info("Session Expired!!!");
        MicroVPNTunnelHelper.g(tunnelEventData.getContext(), tunnelEventData.getState());
        // The message is built here but passed on only after the proxy is stopped and the state is
        // reported.
        final Message message = Message.obtain(null, ResponseStatusCode.SESSION_EXPIRED.getValue());
        MicroVPNTunnelHelper.k(null);
        MicroVPNTunnelHelper.g(tunnelEventData.getContext(), AppLogger.getDefaultTunnelState());
        // Every mode except APACHE_HTTP stops the gateway proxy session, while APACHE_HTTP stops
        // the interception proxy server instead.
        if (!MicroVPNTunnelHelper.s().equals(VpnSdkMode.APACHE_HTTP)) {
            ProxySession.stop();
        } else {
            com.pelvaro.mvpn.interception.ProxyServer.stop();
        }

        AnalyticsBridge.reportTunnelState(tunnelEventData);
        MicroVPNTunnelHelper.j(message);
    }

}
