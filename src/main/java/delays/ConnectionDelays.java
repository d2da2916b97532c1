package delays;

import android.content.Context;

import app.multiprocess.MultiprocessSharedPreferences;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;

/**
 * The parallel-connect switch and the connect and reconnect delays that the user sets in the advanced
 * preferences (the "HDX" preferences that PreferencesStorage keeps), for the socket code that has no
 * Context at hand. The preferences hold the delays in seconds, 0 for none; they are handed on in
 * milliseconds.
 */
public final class ConnectionDelays {
    private ConnectionDelays() {
    }

    private static MultiprocessSharedPreferences settings() {
        Context context = SessionManager.getInstance().getContext();
        return MultiprocessPreferenceHelper.getPreferences(context, "HDX");
    }

    public static boolean isParallelConnectEnabled() {
        return settings().getBoolean("parallelConnect", true);
    }

    public static long getTcpDelayUi() {
        return settings().getLong("tcpDelayConnect", 0) * 1000L;
    }

    public static long getTcpReconnectDelayUi() {
        return settings().getLong("tcpDelayReconnect", 0) * 1000L;
    }

    public static long getUdpDelayUi() {
        return settings().getLong("updDelayConnect", 0) * 1000L;
    }

    public static long getUdpReconnectDelayUi() {
        return settings().getLong("udpDelayReconnect", 0) * 1000L;
    }
}
