/*
 * Writes authentication token data into a content provider named after this app's own package, and
 * logs a store out of offline sessions when that store changes. addPrimaryTokenForStore builds the
 * content URI, gets ContentValues from buildTokenValues and inserts them. buildTokenValues
 * serializes a RequestTokenResponse to JSON, adding the expiry as epoch milliseconds from
 * ExpiryDateParser, and stores it next to flat columns. notifyStoreChanged passes the store URL
 * straight to AuthSDK.offlineLogout.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.pelvaro.auth.impl.TokenData
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.sdk.auth.api.AuthSDK
import com.google.gson.Gson
import java.text.SimpleDateFormat

class AmlTokenDataSource : StoreChangeListener {
    private val TAG = "AMLPrimaryDataSource";

    private val TOKEN_PROVIDER_AUTHORITY_FORMAT = "%s.tokenprovider"
    /**
     * Read from the application singleton when this object is constructed, so that instance must
     * already exist.
     */
    private var context: Context = CitrixApplication.getInstance()
    private val gson: Gson = Gson()


    override fun notifyStoreChanged(storeUrl: String) {
        AppLogger.verbose(TAG,"!@ called removeTokensForStore $storeUrl")

        AuthSDK.offlineLogout(storeUrl)
    }

    private fun buildTokenValues(storeUrl: String, data: TokenData): ContentValues {
        val elements = ContentValues()
        // A missing expiry becomes an empty string, which parseExpiryMillis treats as blank and
        // turns into -1.
        val expiry = data.value.expiryDate ?: ""
        val expiryMillis = ExpiryDateParser().parseExpiryMillis(expiry)
        // Other missing fields get fixed defaults: the issue date becomes an empty string and the
        // life span becomes "-1".
        val rt =
            RequestTokenResponse(
                data.tokenServiceUrl.canonicalUrlStr,
                data.value.issueDate ?: "",
                expiry,
                data.value.lifeSpan ?: "-1",
                data.value.value,
                expiryMillis,
                data.value.webLogOffUrl
            )
        val json = gson.toJson(rt)
        elements.put("storeUrl", storeUrl)
        elements.put("realm", data.protScope.serviceRealm)
        elements.put("service", data.tokenServiceUrl.canonicalUrlStr)
        // The domain is the third dot-separated part of the realm, and only when the realm has
        // exactly four parts; for example "a.b.corp.d" gives "corp", while "a.b.c" gives "".
        elements.put("authDomain", extractAuthDomain(data.protScope.serviceRealm))
        // These three flags are the same constants for every token written through this class.
        elements.put("tokenType", "0")
        elements.put("isActiveStore", "1")
        elements.put("isActiveUser", "1")
        elements.put("data", json)
        return elements
    }

    private fun extractAuthDomain(realm: String): String {
        val parts = realm.split(".")
        return if (parts.size == 4) {
            parts[2]
        } else {
            ""
        }
    }

    fun addPrimaryTokenForStore(storeUrl: String, data: TokenData) {
        AppLogger.verbose(TAG, "!@ called addPrimaryTokenForStore $storeUrl")

        val builder =
            Uri.Builder()
                .scheme("content")
                .authority(String.format(TOKEN_PROVIDER_AUTHORITY_FORMAT, context.packageName))
        builder.path("v1/token")
        val contentUri = builder.build()

        val values = buildTokenValues(storeUrl, data)
        // insert can return null; the result is only logged and never checked.
        val uri = context.contentResolver.insert(contentUri, values)
        AppLogger.verbose(TAG, "!@ inserted uri ${uri?.lastPathSegment}")

    }

    class ExpiryDateParser {

        /**
         * The trailing Z is matched as literal text, so the time is read in the formatter's
         * default time zone. Each parser owns its own SimpleDateFormat, and buildTokenValues
         * creates a new parser on every call.
         */
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        fun parseExpiryMillis(dateStr: String?): Long {
            // Null or blank input returns -1. A non-blank string that does not match the pattern
            // makes parse throw a ParseException.
            if (!dateStr.isNullOrBlank()) {
                val date = dateFormat.parse(dateStr)
                return date.time
            } else {
                return -1
            }
        }
    }
}
