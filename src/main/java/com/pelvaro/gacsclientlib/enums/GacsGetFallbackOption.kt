package com.pelvaro.gacsclientlib.enums

/**
 * Describes the fallback option to be used in case of failed synchronous
 * fetches.
 */
public enum class GacsGetFallbackOption {
    /**
     * Return the cached settings if they aren't expired, return null
     * otherwise.
     */
    NO_FALLBACK,

    /**
     * Return expired cached document in case of expiry (fetch error, invalid response).
     */
    RETURN_EXPIRED_ON_EXPIRY,

    /**
     * Synchronously fetch expired cached document, using non-interactive
     * delegate. Settings can be returned in case the sync fetch is successful.
     */
    SYNC_SILENT,

    /**
     * Synchronously fetch expired cached document, using interactive
     * delegate. Settings can be returned in case the sync fetch is successful.
     */
    SYNC_INTERACTIVE,
}
