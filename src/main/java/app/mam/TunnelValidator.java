/*
 * Decides whether the micro VPN tunnel may start and reports refusals. validateAndStart runs
 * ordered checks, and on the first failure it logs a localized message and passes the matching
 * status to startTunnel. startTunnel hands the process name and messenger to the tunnel helper,
 * reads the current TunnelState and dispatches a START_TUNNEL event carrying the state and status.
 */
package app.mam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;

import res.Strings;
import app.tunnel.TunnelEventData;
import app.tunnel.TunnelEventDispatcher;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.logging.api.Logger;

public abstract class TunnelValidator {

	private static final Logger logger = Logger.getLogger("MVPN-Validator");

	/**
	 * The event goes out whatever the status, including null when a caller passes none.
	 */
	public static void startTunnel(Context context, Messenger messenger, ResponseStatusCode responseStatusCode) {
		String processName = ProcessUtils.getCurrentProcessName(context);
		MicroVPNTunnelHelper.m(processName, messenger);

		TunnelState state = MicroVPNTunnelHelper.A(context);
		TunnelEventDispatcher.dispatchEvent2(com.pelvaro.mvpn.event.SessionEventType.START_TUNNEL, new TunnelEventData(context, state, responseStatusCode));
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr = null;
		if (context != null) {
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (connMgr == null) {
			return false;
		}
		NetworkInfo nwinfo = connMgr.getActiveNetworkInfo();
		return nwinfo != null && nwinfo.isConnected();
	}

	/**
	 *  Checks whether the tunnel may be started; if not, reports the failure status and returns false.
	 */
	public static boolean validateAndStart(Context context, TunnelConfiguration tunnelConfiguration, Messenger messenger, MamGateway mamGateway) {

		ResponseStatusCode responseStatusCode = null;

		// Network is checked first, so with no connection the result is NO_NETWORK_CONNECTION even
		// for an unmanaged or locked app.
		if (!isNetworkConnected(context)) {
			AppLogger.logger.error(ProcessUtils.getStringSafe(context, Strings.token_no_network_connection));
			responseStatusCode = ResponseStatusCode.NO_NETWORK_CONNECTION;
		} else {

			// A null gateway counts as unmanaged and yields FOUND_NON_MANAGED_APP.
			if (mamGateway != null && mamGateway.isManaged()) {
				if (!MicroVPNTunnelHelper.F(context)) {
					logger.warning(ProcessUtils.getStringSafe(context, Strings.token_not_latest_mode));
					responseStatusCode = ResponseStatusCode.FOUND_LEGACY_MODE;
				} else if (!tunnelConfiguration.isWebSSO()) {
					responseStatusCode = ResponseStatusCode.FOUND_NON_WEBSSO_MODE;
				} else if (MicroVPNTunnelHelper.E(context)) {
					AppLogger.logger.warning(ProcessUtils.getStringSafe(context, Strings.token_tunnel_already_running));
					responseStatusCode = ResponseStatusCode.TUNNEL_ALREADY_RUNNING;
				} else if (mamGateway.isAppLocked()) {
					AppLogger.logger.error(ProcessUtils.getStringSafe(context, Strings.token_app_is_locked));
					responseStatusCode = ResponseStatusCode.APP_LOCKED;
				} else {
					// On success nothing is dispatched, and the caller is expected to carry on
					// with starting the tunnel itself.
					return true;
				}
			} else {
				AppLogger.logger.error(ProcessUtils.getStringSafe(context, Strings.token_app_is_not_mdx_managed));
				responseStatusCode = ResponseStatusCode.FOUND_NON_MANAGED_APP;
			}
		}
		// Reached only on failure, so responseStatusCode is always set here and the START_TUNNEL
		// event carries the reason.
		startTunnel(context, messenger, responseStatusCode);

		return false;

	}


}
