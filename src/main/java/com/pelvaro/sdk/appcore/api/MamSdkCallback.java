package com.pelvaro.sdk.appcore.api;

/**
 * Receives the outcome of an asynchronous MAM SDK call (enroll, refresh of policies, resources,
 * client properties or STA ticket, gateway logon, unenroll). CallbackDispatcher calls onSuccess
 * when the results carry no exception, onFailure otherwise.
 */
public abstract class MamSdkCallback {

    public abstract void onSuccess(MamSdkResults results);

    public abstract void onFailure(MamSdkResults results);
}
