/*
 * Declares the native entry points of the configuration client, with bodies supplied by loaded
 * native code. From the parameter types, the flow is as follows: a discovery document fetch, then
 * finalizing configuration with its handle, and then public-document fetches and settings queries
 * made with the resulting client handle. Every call other than nativeInit is asynchronous and
 * reports back through its callback object.
 */
package com.pelvaro.gacsclientlib

import com.pelvaro.gacsclientlib.callbacks.GacsAreSettingsOverridableCallback
import com.pelvaro.gacsclientlib.callbacks.GacsFetchDiscoveryDocumentCallback
import com.pelvaro.gacsclientlib.callbacks.GacsFetchPublicDocumentCallback
import com.pelvaro.gacsclientlib.callbacks.GacsGetHandleCallback
import com.pelvaro.gacsclientlib.callbacks.GacsGetSettingCallback
import com.pelvaro.gacsclientlib.enums.GacsChannel
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate

object GacsJNIFunctions {
    /**
     * The cache path and the three timing values in seconds are handed straight to native code.
     */
    external fun nativeInit(
        deviceId: String,
        osVersion: String,
        productName: String,
        productVersion: String,
        subProductName: String,
        documentCachePath: String,
        discDocRefreshOffsetSeconds: Int,
        pubDocSyncIntervalSeconds: Int,
        privateDocSyncIntervalSeconds: Int,
        classLoader: ClassLoader?
    )

    external fun nativeAsyncFetchDiscoveryDocument(
        email: String?,
        gacsRoot: String?,
        httpHeaders: Map<String, String?>?,
        callback: GacsFetchDiscoveryDocumentCallback?
    )

    /**
     * Takes the discovery document handle and delivers the resulting client handle through
     * GacsGetHandleCallback.
     */
    external fun nativeFinalizeConfigurationAndGetHandleAsync(
        discDocHandle: GacsClientHandle?,
        store: GacsStore?,
        user: GacsUser?,
        httpHeaderProvider: ICtxHttpHeaderProviderService?,
        delegate: ICtxAuthenticatingHttpDelegate?,
        callback: GacsGetHandleCallback?
    )

    external fun nativeAsyncFetchPublicDocument(
        gacsClientHandle: GacsClientHandle?,
        store: GacsStore?,
        httpHeaders: Map<String, String?>?,
        channel: GacsChannel?,
        callback: GacsFetchPublicDocumentCallback?,
    )

    external fun nativeAreSettingsOverridableForCategoryAsync(
        gacsClientHandle: GacsClientHandle?,
        category: String?,
        getSettingOptions: GacsGetSettingOptions?,
        callback: GacsAreSettingsOverridableCallback?
    )

    /**
     * Returns all settings as JSON through the callback, filtered by the given options.
     */
    external fun nativeGetAllSettingsAsJsonAsync(
        gacsClientHandle: GacsClientHandle?,
        getSettingOptions: GacsGetSettingOptions?,
        callback: GacsGetSettingCallback?
    )

    /**
     * Runs the first time the object is used, so every native function is bound before its first
     * call. The libraries load in the listed order. If one cannot be found, loadLibrary throws
     * UnsatisfiedLinkError and the object fails to initialize.
     */
    init {
        System.loadLibrary("crypto")
        System.loadLibrary("ssl")
        System.loadLibrary("cck")
        System.loadLibrary("gacsclientlib")
    }
}
