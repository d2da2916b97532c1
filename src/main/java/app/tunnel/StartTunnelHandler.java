/*
 * Handles a tunnel start as a lazily created singleton. It passes the event's context and state to
 * the tunnel helper, reports to analytics, then forwards a message whose code is the event's
 * status code value.
 */
package app.tunnel;

import app.mam.AnalyticsBridge;
import app.mam.AppLogger;

import android.os.Message;

import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;

public class StartTunnelHandler extends HubStore {
    protected static StartTunnelHandler instance;

    private StartTunnelHandler() {}

    public static synchronized StartTunnelHandler getInstance() {
        if (instance==null) {
            instance = new StartTunnelHandler();
        }
        return instance;
    }

    /**
     * Static, so a start message can be built without the instance. It logs the status value the
     * message carries.
     */
    public static Message createStartMessage(TunnelEventData tunnelEventData) {
        AppLogger.logger.info("Start Tunnel Status = " + tunnelEventData.getStatusCode().getValue());
        return Message.obtain(null, tunnelEventData.getStatusCode().getValue());
    }

    public void handleStartTunnel(TunnelEventData tunnelEventData) {
        MicroVPNTunnelHelper.g(tunnelEventData.getContext(), tunnelEventData.getState());
        AnalyticsBridge.reportTunnelState(tunnelEventData);
        MicroVPNTunnelHelper.j(createStartMessage(tunnelEventData));
    }
}
