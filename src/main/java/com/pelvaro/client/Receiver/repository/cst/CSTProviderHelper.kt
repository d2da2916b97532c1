/*
 * Helpers for per-store values: Base64 text round-tripped through the cipher from
 * AndroidKeystoreCipher, conversion of encrypted result cursors, and an asynchronous update sent
 * to the store data provider. encrypt produces unwrapped Base64 of the ciphertext, decrypt
 * reverses it, and decryptInt adds integer parsing on top.
 */
package com.pelvaro.client.Receiver.repository.cst

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Base64

import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object CSTProviderHelper {
    private val accessTypes = arrayOf("CdmAccess", "MicrophoneAccess", "LocationAccess", "CameraAccess")

    /**
     * Null input gives an empty string without using the cipher. A null decryption result throws.
     */
    fun decrypt(encryptedBase64: String?): String =
            if (encryptedBase64 != null) {
                val encodedKey = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                val decryptedString = cipher.decrypt(encodedKey)!!
                String(decryptedString)
            } else {
                ""
            }

    fun decryptInt(encryptedBase64: String?): Int? {
        // Null or blank text maps to null, while decrypted text that is not a whole number throws
        // NumberFormatException.
        if (encryptedBase64.isNullOrBlank())
            return null
        return decrypt(encryptedBase64).toInt()
    }

    fun encrypt(text: String?): String =
            Base64.encodeToString(cipher.encrypt(text?.toByteArray()), Base64.NO_WRAP)

    // Copies the decrypted integer values of the first column into a new cursor and closes the source
    fun Cursor?.toMatrixCursor(): Cursor {
        val retCursor = MatrixCursor(arrayOf("CST_Value_Column"))
        // use closes the source cursor even when a decryption throws. A null or empty source
        // yields a result with no rows.
        use {
            if (it != null && it.moveToFirst()) {
                do {
                    retCursor.addRow(arrayOf(decryptInt(it.getString(0))))
                } while (it.moveToNext())
            }
        }

        return retCursor
    }

    /**
     * The cipher is fetched from the singleton on every access instead of being stored.
     */
    val cipher: EncryptionService
        get() = AndroidKeystoreCipher.getInstance()

    fun getAccessTypes() = accessTypes

    fun updateCstValueAsync(context: Context, cstData: CSTStoreListData, cstColumnName: String, cstValue: Int, dispatcher: CoroutineDispatcher = Dispatchers.Default): Job =
            CoroutineScope(dispatcher).launch {
                val databaseTableUri = "content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/" +
                        if (cstData.isDirectICAStore) "DirectICAStore" else "AddedStore"

                val uri = Uri.parse(databaseTableUri).buildUpon().appendQueryParameter("StoreParameter", cstData.storeUrl)
                        .appendQueryParameter("CSTColumnParameter", cstColumnName)
                        .appendQueryParameter("CSTValueParameter", cstValue.toString()).build()

                context.contentResolver.update(uri, ContentValues(), null, null)
            }

    enum class StoreType {
        ADDED_STORE, DIRECT_ICA_STORE
    }
}
