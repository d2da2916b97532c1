/*
 * Defines the operations the app needs from its app-management layer: certificate fetch and
 * revocation, URL translation, cookie refresh, login, event callbacks and tunnel settings. Callers
 * get an implementation from MamGatewayProvider, so they don't depend on the concrete adapter.
 */
package app.mam;

import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

public interface MamGateway {
    void onStatusChange(android.content.Context context, com.pelvaro.mvpn.helper.b_2 status);

    void unregisterEventCallback(MamSdkEvent.EventCallback callback);

    Bundle revokeCert(android.content.Context context, boolean flag, String argument);

    List getAgfqdnList(android.content.Context context);

    Bundle getCert(android.content.Context context, boolean flag);

    void registerEventCallback(MamSdkEvent.EventCallback callback);

    TunnelConfiguration getTunnelConfiguration();

    boolean isManaged();

    boolean isAppLocked();

    Bundle getTranslatedUrl(android.content.Context context, String url, boolean flag, boolean secondFlag);

    void refreshAaaCookie(android.content.Context context, Handler handler, MamSdkCallback callback);

    void login(android.content.Context context, Handler handler);

    /**
     * Lets callers tell implementations apart; MamSdkAdapter always returns the fixed MAMSDK
     * constant.
     */
    com.pelvaro.mvpn.h.i_2 getTunnelType();
}
