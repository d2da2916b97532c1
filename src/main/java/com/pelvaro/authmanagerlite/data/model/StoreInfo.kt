package com.pelvaro.authmanagerlite.data.model

/**
 * Store URL together with its optional auth domain.
 */
data class StoreInfo(
    val storeUrl: String,
    val authDomain: String?
)
