// Stand-in for the MicroVPN SDK's tunnel helper (com.pelvaro.mvpn.helper.MicroVPNTunnelHelper, shortened member
// names as the first commit calls them), which the first commit calls but does not ship. It keeps the tunnel's last
// known state where the SDK keeps it (secure storage, "TunnelState", not persisted), the Messengers that wait for
// the tunnel's start, and the gateway session cookie; the mode and the "latest mode" check follow the managing MAM
// client's tunnel configuration, and the trust managers are the MITM proxy's.
package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.mvpn.mitm2.ClientCertSocketFactory;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;

public final class MicroVPNTunnelHelper {
    private static final String KEY_TUNNEL_STATE = "TunnelState";
    private static final Map<String, Messenger> messengers = new LinkedHashMap<>();
    private static String sessionCookie;

    private MicroVPNTunnelHelper() {
    }

    /** The tunnel's last known state, or null. */
    public static TunnelState A(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, TunnelState.CREATOR, KEY_TUNNEL_STATE,
                SecureStorageAPI.FLAG_DO_NOT_PERSIST);
    }

    /** Whether the tunnel runs: its MITM socket listens. */
    public static boolean E(Context context) {
        TunnelState state = A(context);
        return state != null && state.isMitmSocketListening();
    }

    /** Whether the managing client runs the tunnel in the SDK app mode (the latest mode). */
    public static boolean F(Context context) {
        TunnelConfiguration configuration = TunnelConfiguration.getInstance(context);
        return configuration != null && configuration.isSDKAppMode();
    }

    /** Records the tunnel's state. */
    public static void g(Context context, TunnelState state) {
        SecureStorageAPI.getInstance().putJsonObject(context, KEY_TUNNEL_STATE, state, SecureStorageAPI.FLAG_DO_NOT_PERSIST);
    }

    /** Sends the message to each registered Messenger; one whose process is gone is dropped. */
    public static synchronized void j(Message message) {
        for (Map.Entry<String, Messenger> entry : messengers.entrySet().toArray(new Map.Entry[0])) {
            try {
                entry.getValue().send(Message.obtain(message));
            } catch (RemoteException e) {
                messengers.remove(entry.getKey());
            }
        }
    }

    /** Sets the gateway session cookie; null when the session ends. */
    public static synchronized void k(String cookie) {
        sessionCookie = cookie;
    }

    /** Registers the Messenger that the tunnel's start is reported to, one for each process. */
    public static synchronized void m(String processName, Messenger messenger) {
        messengers.put(processName, messenger);
    }

    /** The network stack that the tunnel runs through; Apache HTTP unless the configuration says otherwise. */
    public static VpnSdkMode s() {
        Context context = MamSdk.getAppContext();
        TunnelConfiguration configuration = context == null ? null : TunnelConfiguration.getInstance(context);
        VpnSdkMode mode = configuration == null ? null : configuration.getVpnSdkMode();
        return mode == null ? VpnSdkMode.APACHE_HTTP : mode;
    }

    /** The trust managers of the connections through the MITM proxy (null: the platform's). */
    public static TrustManager[] x(Context context) {
        return ClientCertSocketFactory.getTrustManagers();
    }
}
