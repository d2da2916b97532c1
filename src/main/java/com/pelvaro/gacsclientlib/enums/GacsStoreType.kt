/*
 * Names the three store kinds a client input can be classified as.
 */
package com.pelvaro.gacsclientlib.enums

/**
 * Describes InputType
 */
enum class GacsStoreType {
    STOREFRONT_ON_PREM,
    STOREFRONT_CLOUD,
    CUSTOM_PORTAL
}
