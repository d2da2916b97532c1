package com.pelvaro.client.Receiver.util

/**
 * The managed-policy values kept in AppPreferences2, such as managePolicyType, which the store list
 * reads.
 */
class ManagePolicyStore(private val preferences: AppPreferences2) {
    operator fun set(key: String, value: Int) = preferences.putInt(key, value)

    fun remove(key: String) = preferences.remove(key)
}
