/*
 * Lists four service environments: commercial and government, each with production and staging.
 */
package com.pelvaro.gacsclientlib

enum class GacsEnvironment {
    COMMERCIAL_PRODUCTION,
    COMMERCIAL_STAGING,
    GOVERNMENT_PRODUCTION,
    GOVERNMENT_STAGING,
}
