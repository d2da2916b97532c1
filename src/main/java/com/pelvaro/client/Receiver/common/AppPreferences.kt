package com.pelvaro.client.Receiver.common

/**
 * Key-value settings of the app; the secure variants keep the value encrypted at rest.
 */
interface AppPreferences {
    fun setSecureString(key: String, value: String?)
    fun getSecureString(key: String, defaultValue: String?): String?
    fun putBoolean(key: String, value: Boolean)
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun getString(key: String, defaultValue: String?): String?
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getLong(key: String, defaultValue: Long): Long
    fun remove(key: String)
}
