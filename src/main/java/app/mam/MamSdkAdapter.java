/*
 * Implements MamGateway by passing almost every call straight to the MamSdk instance obtained at
 * construction, returning its results unchanged. It adds no caching or state of its own. The
 * exceptions are onStatusChange, which does nothing, and getTunnelType, which answers without
 * asking the SDK.
 */
package app.mam;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkEvent;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.List;

public class MamSdkAdapter implements MamGateway {

    private final MamSdk sdk;

    /**
     * Fails fast on a null context so sdk is never null. mamSdkArgs may be null, as
     * MamGatewayProvider.getInstance passes. Whether that is accepted depends on
     * MamSdk.getInstance.
     */
    public MamSdkAdapter(Context context, MamSdkArgs mamSdkArgs) {
        if(context != null) {
            this.sdk = MamSdk.getInstance(context, mamSdkArgs);
        } else {
            throw new IllegalArgumentException("context is null");
        }
    }


    /**
     * Status changes are ignored by this implementation, so callers get no effect from it.
     */
    @Override
    public void onStatusChange(Context context, com.pelvaro.mvpn.helper.b_2 status) {

    }

    @Override
    public void unregisterEventCallback(MamSdkEvent.EventCallback callback) {
        sdk.unregisterEventCallback(callback);
    }

    @Override
    public Bundle revokeCert(Context context, boolean flag, String argument) {
        return sdk.revokeCert(context, flag, argument);
    }

    @Override
    public List getAgfqdnList(Context context) {
        return sdk.getAGFQDNList(context);
    }

    @Override
    public Bundle getCert(Context context, boolean flag) {
        return sdk.getCert(context,flag);
    }

    @Override
    public void registerEventCallback(MamSdkEvent.EventCallback callback) {
        sdk.registerEventCallback(callback);
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration() {
        return sdk.getTunnelConfiguration();
    }

    @Override
    public boolean isManaged() {
        return sdk.isManaged();
    }

    @Override
    public boolean isAppLocked() {
        return sdk.isAppLocked();
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String url, boolean flag, boolean secondFlag) {
        return sdk.getTranslatedUrl(context, url, flag, secondFlag);
    }

    @Override
    public void refreshAaaCookie(Context context, Handler handler, MamSdkCallback callback) {
        sdk.refreshAAACCookie(context, handler, callback);
    }

    @Override
    public void login(Context context, Handler handler) {
        sdk.login(context, handler);
    }

    @Override
    public com.pelvaro.mvpn.h.i_2 getTunnelType() {
        // Returns a constant rather than querying the SDK, so the answer is the same whatever the
        // SDK's state.
        return com.pelvaro.mvpn.h.i_2.MAMSDK;
    }
}
