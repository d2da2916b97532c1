package com.pelvaro.authmanagerlite.userinfo.contracts

/**
 * Implemented by callers waiting for the application to report its active store URL.
 */
interface ActiveStoreCallback {
    /**
     * Gets invoke on the active store url callback from application
     * @param storeUrl Active store url from application
     */
    fun onStoreUrlFetchResponse(storeUrl: String)
}
