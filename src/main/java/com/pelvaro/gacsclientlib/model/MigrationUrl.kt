package com.pelvaro.gacsclientlib.model

import java.time.Instant

/**
 * The representation of a single migration URL used by StoreFront on-prem
 * stores.
 *
 * @property [storeFrontValidUntil] A timestamp for determining validity
 * @property [url] The deployment url for the store
 */
public data class MigrationUrl (
    val storeFrontValidUntil: Instant,
    val url: String,
)
