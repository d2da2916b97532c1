/*
 * Contract for single sign-on and device management setup. It starts and stops SSO with an
 * SSOHelper, reports whether SSO is enabled or active, sets MDM and managed mode, and shows an MDM
 * message. It also adds or configures policy stores with a StoreProvider.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.mdm.SSOHelper;
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore;
import com.pelvaro.client.Receiver.util.StoreUtil;

public interface SsoCallback {

    void startSso(String uri, SSOHelper ssoHelper);

    void setMdmEnabled(boolean returnId);

    void setManagedMode(boolean b);

    void setSsoCallback(StoreUtil storeNeedsReload);

    boolean isSsoEnabled();

    void showMdmMessage(Context applicationContext, String runningInsideCBX);

    void configureStore(String storeUrl, String storeName, String storeLabel, Boolean enabled, PolicyDummyStore.StoreProvider provider);

    void addPolicyStore(String storeUrl, String startedFrom, PolicyDummyStore.StoreProvider provider);

    void onSsoStart();

    boolean isSsoActive();

    void stopSso();
}
