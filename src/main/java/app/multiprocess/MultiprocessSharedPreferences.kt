/*
 * Reads and writes a named preference set through a content provider, so several processes share
 * the same values. Each call builds a request Uri with MultiprocessPreferenceHelper and hands it
 * to the context's ContentResolver: reads use query, while writes and removals use insert on an
 * "update" Uri. Strings can be stored encrypted with Base64 encoding and decrypted on read when
 * asked. If no Uri, resolver or cursor is available, getters return defaults or empty results and
 * writers return null.
 */
package app.multiprocess

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import app.crypto.Encryptor
import app.crypto.KeystoreEncryption
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.util.LogFacade as AppLogger

/**
 * SharedPreference implementation to read and write data from UIHDX process
 *
 * @param context Context used to access the application
 * @param name Name of the shared preference.
 */
open class MultiprocessSharedPreferences(private val context: Context, private val name: String) {
    private val cipher: Encryptor = KeystoreEncryption.getInstance()

    /**
     * Reverses encrypt by Base64-decoding without line wraps, decrypting, and building a String
     * from the bytes; null input gives null, and any exception is logged and becomes null.
     */
    private fun decrypt2(data: String?): String? {
        return data?.let {
            try {
                String(cipher.decrypt(Base64.decode(it, Base64.NO_WRAP)))
            } catch (e: Exception) {
                AppLogger.i(TAG, "error in decrypting data")
                null
            }
        }
    }

    /**
     * Encrypts the string's bytes and Base64-encodes them without line breaks, so the result fits
     * in a string value; null input or any failure yields null.
     */
    private fun encrypt(data: String?): String? {
        return data?.let {
            try {
                Base64.encodeToString(cipher.encrypt(it.toByteArray()), Base64.NO_WRAP)
            } catch (e: Exception) {
                AppLogger.i(TAG, "error in encrypting data")
                null
            }
        }
    }

    /**
     * Builds a "query" Uri from the key and the type tag the getter passes; the caller owns the
     * returned cursor and closes it with use.
     */
    private fun queryValue(key: String, type: String): Cursor? {
        val uri =
            MultiprocessPreferenceHelper.buildUri(context, "query", name, key, type)
        return uri?.let {
            context.contentResolver?.query(it, null, null, null, null)
        }
    }

    /**
     * Writes go through insert on a Uri that carries only the preference name; the key and value
     * travel in the ContentValues.
     */
    private fun updateValues(values: ContentValues): Uri? {
        val uri =
            MultiprocessPreferenceHelper.buildUri(context, "update", name, null, null)
        return uri?.let {
            context.contentResolver?.insert(it, values)
        }
    }

    open fun contains(key: String): Boolean {
        val uri =
            MultiprocessPreferenceHelper.buildUri(context, "contains", name, key, null)
        uri?.let {
            context.contentResolver?.query(it, null, null, null, null)
                ?.use {
                    // True only if the provider returned at least one row; a null Uri, resolver or
                    // cursor ends at false below.
                    return it.moveToFirst()
                }
        }
        return false
    }

    open fun getAll(): Map<String, Any> {
        val uri = MultiprocessPreferenceHelper.buildUri(context, "query", name, null, null)
        val result = mutableMapOf<String, Any>()
        uri?.let {
            // Values come back in the cursor's extras Bundle, not in rows; entries with a null
            // value are skipped.
            context.contentResolver?.query(it, null, null, null, null)?.use { cursor ->
                cursor.extras?.let { extras ->
                    extras.keySet()?.map { key ->
                        extras.get(key)?.let { result[key] = it }
                    }
                }
            }
        }
        return result
    }

    open fun getAllDecrypted(isEncryptionNeeded: Boolean): Map<String, Any> {
        val uri = MultiprocessPreferenceHelper.buildUri(context, "query", name, null, null)
        val result = mutableMapOf<String, Any>()
        uri?.let {
            context.contentResolver?.query(it, null, null, null, null)?.use { cursor ->
                cursor.extras?.let { extras ->
                    extras.keySet()?.map { key ->
                        extras.get(key)?.let {
                            // Only String values are decrypted, and a failed decryption keeps the
                            // stored string, so plain and encrypted strings can mix in one map.
                            if (it is String && isEncryptionNeeded) {
                                result[key] = decrypt2(it) ?: it
                            } else {
                                result[key] = it
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    open fun getBoolean(key: String, defValue: Boolean): Boolean {
        // A null cursor falls back to defValue; otherwise the helper reads the value or defValue
        // from the cursor. The other getters follow this pattern with their own type tag.
        return queryValue(key, "boolean")?.use {
            MultiprocessPreferenceHelper.getBooleanValue(it, defValue)
        } ?: defValue
    }

    open fun getFloat(key: String, defValue: Float): Float {
        return queryValue(key, "float")?.use {
            MultiprocessPreferenceHelper.getFloatValue(it, defValue)
        } ?: defValue
    }

    open fun getInt(key: String, defValue: Int): Int {
        return queryValue(key, "integer")?.use {
            MultiprocessPreferenceHelper.getIntValue(it, defValue)
        } ?: defValue
    }

    open fun getLong(key: String, defValue: Long): Long {
        return queryValue(key, "long")?.use {
            MultiprocessPreferenceHelper.getLongValue(it, defValue)
        } ?: defValue
    }

    open fun getString(key: String, def: String): String? {
        // The elvis covers both a null cursor and a null helper result, and def is non-null, so
        // this never actually returns null.
        return queryValue(key, "string")?.use {
            MultiprocessPreferenceHelper.getStringValue(it, def)
        } ?: def
    }

    open fun putBoolean(key: String?, value: Boolean): Uri? {
        ContentValues().apply {
            put(key, value)
        }.let {
            return updateValues(it)
        }
    }

    open fun putFloat(key: String?, value: Float): Uri? {
        ContentValues().apply {
            put(key, value)
        }.let {
            return updateValues(it)
        }
    }

    open fun putInt(key: String?, value: Int): Uri? {
        ContentValues().apply {
            put(key, value)
        }.let {
            return updateValues(it)
        }
    }

    open fun putLong(key: String?, value: Long): Uri? {
        ContentValues().apply {
            put(key, value)
        }.let {
            return updateValues(it)
        }
    }

    open fun putString(key: String?, value: String): Uri? {
        ContentValues().apply {
            put(key, value)
        }.let {
            return updateValues(it)
        }
    }

    open fun putEncryptedString(key: String, value: String?): Uri? {
        ContentValues().apply {
            // For a null value or a failed encryption, encrypt returns null and the key is sent
            // with a null value.
            put(key, encrypt(value))
        }.let {
            return updateValues(it)
        }
    }

    open fun remove(key: String?): Uri? {
        ContentValues().apply {
            // Removal is sent as a null value for the key through the same insert path the puts
            // use.
            putNull(key)
        }.let {
            return updateValues(it)
        }
    }

    companion object {
        private const val TAG = "MultiprocessSharedPreferences"
    }
}
