// Stand-in for the MicroVPN SDK's handle on the managing Secure Hub's MAM service (shortened name
// com.pelvaro.mvpn.helper.a_2, not in the first commit): what a gateway that Secure Hub handed as a Bundle asks the hub
// for. The hub is a managing app that this machine does not have; nothing here implements the handle.
package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

public interface a_2 {
    Bundle getCert(Context context, boolean refresh);

    Bundle revokeCert(Context context, boolean preventRevoke, String calledBy);

    Bundle getTranslatedUrl(Context context, String url, boolean remove, boolean refresh);

    TunnelConfiguration getTunnelConfiguration();

    void refreshAaaCookie(Context context, Handler handler, MamSdkCallback callback);

    void login(Context context, Handler handler);
}
