/*
 * View contract for managed app configuration: it receives discovery sign-in data and the
 * configuration result, exposes the ManagedAppConfiguration and is given the MamSdk. The start,
 * stop and cleared callbacks do nothing by default.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;

public interface ManagedConfigView extends ErrorListener {
    void onDiscoveryData(DiscoverySignInData discoverySignInData);

    void setErrorVisible(boolean isSecureHubInstalled);

    void setMamSdk(MamSdk mamSdk);

    ManagedAppConfiguration getManagedConfig();

    void onConfigResult(boolean success, String text);

    default void onConfigStop() { }

    default void onConfigStart() { }

    default void onConfigCleared() { }
}
