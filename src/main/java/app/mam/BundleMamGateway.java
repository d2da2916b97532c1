/*
 * Adapts a Bundle and a service handle to MamGateway. The AG FQDN list and the app-lock flag are
 * read straight from the Bundle given at construction. Certificate, tunnel, URL translation,
 * cookie and login calls go unchanged to the service handle. Event callbacks are kept in a list,
 * and each status change is turned into a string and sent to every registered one. isManaged
 * always answers true, and the tunnel type is fixed.
 */
package app.mam;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gateway that the managing Secure Hub handed as a Bundle: the app's MAM state comes from the bundle, and what
 * needs the hub goes through its service handle.
 */
public class BundleMamGateway implements MamGateway {

    private final Bundle bundle;
    private final com.pelvaro.mvpn.helper.a_2 serviceHandle;
    /**
     * Copy-on-write, so onStatusChange can iterate while another thread adds or removes callbacks.
     * Duplicates are kept: a callback added twice is called twice, and one remove drops only one
     * copy.
     */
    private final List<MamSdkEvent.EventCallback> callbacks = new CopyOnWriteArrayList<>();

    public BundleMamGateway(Bundle bundle, com.pelvaro.mvpn.helper.a_2 serviceHandle) {
        this.bundle = bundle;
        this.serviceHandle = serviceHandle;
    }

    @Override
    public void onStatusChange(Context context, com.pelvaro.mvpn.helper.b_2 status) {
        for (MamSdkEvent.EventCallback callback : callbacks) {
            // String.valueOf turns a null status into the text "null" rather than throwing, and
            // otherwise uses the status's toString.
            callback.onEvent(String.valueOf(status));
        }
    }

    @Override
    public void unregisterEventCallback(MamSdkEvent.EventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public Bundle revokeCert(Context context, boolean flag, String argument) {
        return serviceHandle.revokeCert(context, flag, argument);
    }

    @Override
    public List getAgfqdnList(Context context) {
        // Bundle returns null when there is no AGFQDNList entry or the value is not a string
        // ArrayList.
        return bundle.getStringArrayList("AGFQDNList");
    }

    @Override
    public Bundle getCert(Context context, boolean flag) {
        return serviceHandle.getCert(context, flag);
    }

    @Override
    public void registerEventCallback(MamSdkEvent.EventCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration() {
        return serviceHandle.getTunnelConfiguration();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isAppLocked() {
        // A missing key reads as false, so a bundle without isAppLocked counts as unlocked.
        return bundle.getBoolean("isAppLocked");
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String url, boolean flag, boolean secondFlag) {
        return serviceHandle.getTranslatedUrl(context, url, flag, secondFlag);
    }

    @Override
    public void refreshAaaCookie(Context context, Handler handler, MamSdkCallback callback) {
        serviceHandle.refreshAaaCookie(context, handler, callback);
    }

    @Override
    public void login(Context context, Handler handler) {
        serviceHandle.login(context, handler);
    }

    @Override
    public com.pelvaro.mvpn.h.i_2 getTunnelType() {
        return com.pelvaro.mvpn.h.i_2.SECUREHUB;
    }
}
