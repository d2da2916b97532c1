/*
 * Describes a store by its type, its store URL components, and an optional gateway URL and auth
 * domain. Equality and hashing cover all four fields.
 */
package com.pelvaro.gacsclientlib

import com.pelvaro.gacsclientlib.enums.GacsStoreType
import com.pelvaro.network.authDelegate.UrlComponents

data class GacsStore(
    private val storeType: GacsStoreType,
    private val storeUrlComponents: UrlComponents,
    private val gatewayUrlComponents: UrlComponents? = null,
    private val authDomain: String? = null
) {
    /**
     * Compares all four fields, so two stores that differ only in a null versus a set authDomain
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GacsStore) return false

        if (storeType != other.storeType) return false
        if (storeUrlComponents != other.storeUrlComponents) return false
        if (gatewayUrlComponents != other.gatewayUrlComponents) return false
        if (authDomain != other.authDomain) return false

        return true
    }

    /**
     * A null gateway or auth domain contributes 0 to the hash, so equal stores that both have
     * nulls still hash the same.
     */
    override fun hashCode(): Int {
        var result = storeType.hashCode()
        result = 31 * result + storeUrlComponents.hashCode()
        result = 31 * result + (gatewayUrlComponents?.hashCode() ?: 0)
        result = 31 * result + (authDomain?.hashCode() ?: 0)
        return result
    }
}
