/*
 * Implements AppPreferences over an injected private SharedPreferences, with secure variants that
 * encrypt through the injected EncryptionService and store the result as Base64 text. Plain
 * getters read prefs directly. Every writer goes through one shared editor and calls apply, so
 * changes are written asynchronously. setSecureString pairs with getSecureString through encrypt
 * and decrypt.
 */
package com.pelvaro.client.Receiver.common

import android.content.SharedPreferences
import android.util.Base64
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class SharedPreferencesHelper : AppPreferences, KoinComponent {
    private val prefs: SharedPreferences by inject(named("androidPrivateSharedPreference"))
    /**
     * Calling edit here resolves the lazy prefs injection at construction, so Koin must already
     * provide that SharedPreferences.
     */
    private val editor = prefs.edit()
    private val keyStore : EncryptionService by inject()
    private val logger : Logger2 by inject()
    private val tag : String = "SharedPreferencesHelper"

    override fun setSecureString(key: String, value: String?) {
        val encryptedValue = encrypt(value)
        // If value is null or encryption fails, null is stored, which SharedPreferences treats as
        // removing the key.
        editor.putString(key, encryptedValue).apply()
    }

    override fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    override fun putString(key: String, value: String?) {
        editor.putString(key, value).apply()
    }

    @Suppress("ReturnCount")
    override fun getString(key: String, defaultValue: String?) : String? {
        return prefs.getString(key, defaultValue)
    }

    override fun getLong(key: String, defaultValue: Long) : Long {
        return prefs.getLong(key, defaultValue)
    }

    override fun putInt(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    override fun putLong(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    @Suppress("ReturnCount")
    override fun getSecureString(key: String, defaultValue: String?) : String? {
        // A missing key yields defaultValue, which is also passed through decrypt rather than
        // returned as is.
        val encryptedValue = prefs.getString(key, defaultValue)

        return decrypt(encryptedValue)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    override fun remove(key: String) {
        editor.remove(key).apply()
    }

    @Suppress("TooGenericExceptionCaught")
    fun encrypt(value: String?): String? {
        return try {
            if (value == null)
                null
            else
                Base64.encodeToString(keyStore.encrypt(value.toByteArray()), Base64.NO_WRAP)
        } catch (e : Exception) {
            logger.logInfo(tag, "error in encrypting data")
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun decrypt(value: String?): String? {
        return try {
            if (value == null)
                null
            else {
                val bytes = Base64.decode(value, Base64.NO_WRAP)
                val decryptedBytes = keyStore.decrypt(bytes)
                String(decryptedBytes)
            }
        } catch (e : Exception) {
            logger.logInfo(tag, "error in decrypting data")
            null
        }
    }
}
