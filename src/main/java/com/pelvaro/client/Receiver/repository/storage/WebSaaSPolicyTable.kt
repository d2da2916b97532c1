/*
 * Maps WebSaaSPolicyDocument policies to rows of the WebSaaSPolicy SQLite table and back, with one
 * row per policy keyed by store id. getCreateTableSql builds the table definition for a given
 * schema version. addPolicies replaces all of a store's rows in one transaction through
 * insertPolicyRow, getPolicies rebuilds a document from those rows, and removePolicies deletes
 * them. Each BrowserCapabilities key has its own column, and getPolicies reads columns by
 * position, so its projection order must match the index reads. Rows reference StoreList(StoreId)
 * with ON DELETE CASCADE.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.repository.stores.documents.BrowserCapabilities
import com.pelvaro.client.Receiver.util.PackageUtil
import app.cache.WebSaaSPolicyDocument

class WebSaaSPolicyTable (private var dbHelper: SQLiteOpenHelper) {
    companion object{
        private const val TABLE_NAME = "WebSaaSPolicy"

        /**
         * tblVersion decides whether upload_v1 exists: version 17 gives 14 columns ending at
         * screencapture_v1, and version 18 or higher adds upload_v1 as a fifteenth. The cascade
         * takes effect only when SQLite foreign key enforcement is on for the connection.
         */
        fun getCreateTableSql(tblVersion: Int): String {

            return  "CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME + "(" +
                    WebSaaSPolicyTableColumn.STORE_ID + " STRING, " +
                    WebSaaSPolicyTableColumn.POLICY_ID + " STRING, " +
                    WebSaaSPolicyTableColumn.POLICY_NAME + " STRING, " +
                    WebSaaSPolicyTableColumn.PATTERNS + " STRING, " +

                    WebSaaSPolicyTableColumn.BROWSER_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.CLIPBOARD_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.PRINTING_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.TOOLBAR_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.DOWNLOAD_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.WATERMARK_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.PROXY_TRAFFIC_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.MOBILE_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.LOGGING_V1 + " STRING, " +

                    WebSaaSPolicyTableColumn.SCREEN_CAPTURE_V1 + " STRING" +
                            /* column added in table version 18 */
                            (if (tblVersion >= 18) {
                                ", " + WebSaaSPolicyTableColumn.UPLOAD_V1 + " STRING" }
                            else {""}) +
                    ", FOREIGN KEY (" + WebSaaSPolicyTableColumn.STORE_ID + ") REFERENCES " +
                    "StoreList(StoreId) ON DELETE CASCADE" +
                    ")"
        }
    }

    private val tag = "WebSaaSPolicyTable"

    /**
     * These are the SQL column names. They differ from the BrowserCapabilities keys used in the
     * in-memory capability map, which insertPolicyRow and getPolicies translate between.
     */
    internal class WebSaaSPolicyTableColumn {
        companion object {
            const val STORE_ID = "StoreId"
            const val POLICY_ID = "PolicyId"
            const val POLICY_NAME = "PolicyName"
            const val PATTERNS = "Patterns"
            const val BROWSER_V1 = "Browser_v1"
            const val CLIPBOARD_V1 = "Clipboard_v1"
            const val PRINTING_V1 = "printing_v1"
            const val TOOLBAR_V1 = "toolbar_v1"
            const val DOWNLOAD_V1 = "download_v1"
            const val WATERMARK_V1 = "watermark_v1"
            const val PROXY_TRAFFIC_V1 = "proxytraffic_v1"
            const val MOBILE_V1 = "mobile_v1"
            const val LOGGING_V1 = "keylogging_v1"
            const val SCREEN_CAPTURE_V1 = "screencapture_v1"
            const val UPLOAD_V1 = "upload_v1"
        }
    }

    /**
     * Builds one row for one policy. The pattern list is joined into a single string by
     * PackageUtil.joinPackages, which getPolicies reverses with splitPackages. Each capability
     * column takes the map value for its key, and a missing key stores null. The upload column is
     * filled from the FILE_UPLOAD_V1 key.
     */
    private fun insertPolicyRow(
        storeId: String, db: SQLiteDatabase,
        policy: WebSaaSPolicyDocument.Policy
    ) {
        val values = ContentValues()
        policy.webSaaSPolicy.capabilities.also { v ->
            values.put(WebSaaSPolicyTableColumn.STORE_ID, storeId)
            values.put(WebSaaSPolicyTableColumn.POLICY_ID, policy.policyId)
            values.put(WebSaaSPolicyTableColumn.POLICY_NAME, policy.policyName)
            values.put(WebSaaSPolicyTableColumn.PATTERNS, PackageUtil.joinPackages(ArrayList(policy.patterns)))
            values.put(WebSaaSPolicyTableColumn.BROWSER_V1, v[BrowserCapabilities.BROWSER_V1])
            values.put(WebSaaSPolicyTableColumn.CLIPBOARD_V1, v[BrowserCapabilities.CLIPBOARD_V1])
            values.put(WebSaaSPolicyTableColumn.PRINTING_V1, v[BrowserCapabilities.PRINTING_V1])
            values.put(WebSaaSPolicyTableColumn.TOOLBAR_V1, v[BrowserCapabilities.TOOLBAR_V1])
            values.put(WebSaaSPolicyTableColumn.DOWNLOAD_V1, v[BrowserCapabilities.DOWNLOAD_V1])
            values.put(WebSaaSPolicyTableColumn.WATERMARK_V1, v[BrowserCapabilities.WATERMARK_V1])
            values.put(WebSaaSPolicyTableColumn.PROXY_TRAFFIC_V1, v[BrowserCapabilities.PROXY_TRAFFIC_V1])
            values.put(WebSaaSPolicyTableColumn.MOBILE_V1, v[BrowserCapabilities.MOBILE_V1])
            values.put(WebSaaSPolicyTableColumn.LOGGING_V1, v[BrowserCapabilities.LOGGING_V1])
            values.put(WebSaaSPolicyTableColumn.SCREEN_CAPTURE_V1, v[BrowserCapabilities.SCREEN_CAPTURE_V1])
            values.put(WebSaaSPolicyTableColumn.UPLOAD_V1, v[BrowserCapabilities.FILE_UPLOAD_V1])
        }
        db.insert(TABLE_NAME, null, values)
    }

    /**
     * Replaces all of a store's policies and returns how many policies were inserted. For example,
     * a document with 3 policies replacing 5 old rows leaves 3 rows and returns 3. An empty policy
     * list clears the store's rows and returns 0. If an exception occurs, the transaction rolls
     * back and the exception reaches the caller.
     */
    fun addPolicies(storeId: String, policyDoc: WebSaaSPolicyDocument): Int {
        AppLogger.instance.logInfo(tag, "addWebSaaSPolicy started for store Id $storeId")
        val db = dbHelper.writableDatabase
        var count = 0
        db.beginTransaction()
        try {

            // Old rows are deleted inside the same transaction as the inserts, so a failure
            // partway through keeps the previous set of rows.
            db.delete(
                TABLE_NAME, WebSaaSPolicyTableColumn.STORE_ID + " = ?",
                arrayOf(storeId)
            )

            for (policy in policyDoc.policies) {
                insertPolicyRow(storeId, db, policy)
                count++
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        AppLogger.instance.logInfo(tag, "addWebSaaSPolicy is successfull")

        return count
    }

    /**
     * Returns null when the store has no rows. Otherwise it returns a document with one Policy per
     * row, in the order the cursor returns them, since the query has no ORDER BY.
     */
    fun getPolicies(
        storeId: String,
        secureBrowseAddress: String
    ): WebSaaSPolicyDocument? {
        AppLogger.instance.logInfo(tag, "getWebSaaSPolicy started for store Id $storeId")
        val db = dbHelper.writableDatabase
        var cursor: Cursor? = null
        var policyDoc: WebSaaSPolicyDocument? = null
        db.beginTransaction()
        try {
            // The projection order sets indexes 0 to 14 for the reads below. Index 0, the store
            // id, is selected but never read.
            cursor = db.query(
                TABLE_NAME,
                arrayOf(
                    WebSaaSPolicyTableColumn.STORE_ID,
                    WebSaaSPolicyTableColumn.POLICY_ID,
                    WebSaaSPolicyTableColumn.POLICY_NAME,
                    WebSaaSPolicyTableColumn.PATTERNS,
                    WebSaaSPolicyTableColumn.BROWSER_V1,
                    WebSaaSPolicyTableColumn.CLIPBOARD_V1,
                    WebSaaSPolicyTableColumn.PRINTING_V1,
                    WebSaaSPolicyTableColumn.TOOLBAR_V1,
                    WebSaaSPolicyTableColumn.DOWNLOAD_V1,
                    WebSaaSPolicyTableColumn.WATERMARK_V1,
                    WebSaaSPolicyTableColumn.PROXY_TRAFFIC_V1,
                    WebSaaSPolicyTableColumn.MOBILE_V1,
                    WebSaaSPolicyTableColumn.LOGGING_V1,
                    WebSaaSPolicyTableColumn.SCREEN_CAPTURE_V1,
                    WebSaaSPolicyTableColumn.UPLOAD_V1
                ),
                WebSaaSPolicyTableColumn.STORE_ID + " = ?",
                arrayOf(storeId),
                null,
                null,
                null
            )
            // moveToFirst returns false when no rows match, and policyDoc then stays null.
            if (cursor != null && cursor.moveToFirst()) {
                // The System section comes from the caller's address, not from the table.
                val system = WebSaaSPolicyDocument.System(secureBrowseAddress)
                val policies = arrayListOf<WebSaaSPolicyDocument.Policy>()

                do {
                    val policyId =
                        cursor.getString(1)
                    val policyName =
                        cursor.getString(2)
                    val patterns =
                        PackageUtil.splitPackages(cursor.getString(3))

                    val webSaaSPolicy = WebSaaSPolicyDocument.WebSaaSPolicy()
                    val capabilities = webSaaSPolicy.capabilities
                    // Null columns are skipped, so the rebuilt capability map only holds keys that
                    // had stored values. A key that was missing when saved therefore stays missing
                    // after loading.
                    val browser =
                        if (cursor.isNull(4)) null else cursor.getString(4)
                    if (browser != null)
                        capabilities[BrowserCapabilities.BROWSER_V1] = browser
                    val clipboard =
                        if (cursor.isNull(5)) null else cursor.getString(5)
                    if (clipboard != null)
                        capabilities[BrowserCapabilities.CLIPBOARD_V1] = clipboard
                    val printing =
                        if (cursor.isNull(6)) null else cursor.getString(6)
                    if (printing != null)
                        capabilities[BrowserCapabilities.PRINTING_V1] = printing
                    val toolbar =
                        if (cursor.isNull(7)) null else cursor.getString(7)
                    if (toolbar != null)
                        capabilities[BrowserCapabilities.TOOLBAR_V1] = toolbar
                    val download =
                        if (cursor.isNull(8)) null else cursor.getString(8)
                    if (download != null)
                        capabilities[BrowserCapabilities.DOWNLOAD_V1] = download
                    val watermark =
                        if (cursor.isNull(9)) null else cursor.getString(9)
                    if (watermark != null)
                        capabilities[BrowserCapabilities.WATERMARK_V1] = watermark
                    val proxyTraffic =
                        if (cursor.isNull(10)) null else cursor.getString(10)
                    if (proxyTraffic != null)
                        capabilities[BrowserCapabilities.PROXY_TRAFFIC_V1] = proxyTraffic
                    val mobile =
                        if (cursor.isNull(11)) null else cursor.getString(11)
                    if (mobile != null)
                        capabilities[BrowserCapabilities.MOBILE_V1] = mobile
                    val logging =
                        if (cursor.isNull(12)) null else cursor.getString(12)
                    if (logging != null)
                        capabilities[BrowserCapabilities.LOGGING_V1] = logging
                    val screenCapture =
                        if (cursor.isNull(13)) null else cursor.getString(13)
                    if (screenCapture != null)
                        capabilities[BrowserCapabilities.SCREEN_CAPTURE_V1] = screenCapture
                    val upload =
                        if (cursor.isNull(14)) null else cursor.getString(14)
                    if (upload != null)
                        capabilities[BrowserCapabilities.FILE_UPLOAD_V1] = upload

                    policies.add(
                        WebSaaSPolicyDocument.Policy(
                            policyId,
                            policyName,
                            patterns,
                            webSaaSPolicy
                        )
                    )
                } while (cursor.moveToNext())
                policyDoc = WebSaaSPolicyDocument(policies, system)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            // The cursor is closed after the transaction ends, on both the normal and the
            // exception path.
            cursor?.close()
        }
        return policyDoc
    }

    /**
     * Returns the number of rows deleted, which is 0 when the store had no policies.
     */
    fun removePolicies(storeId: String): Int {
        AppLogger.instance.logInfo(tag, "removeWebSaaSPolicy started for store Id $storeId")
        val db = dbHelper.writableDatabase
        var count = 0
        db.beginTransaction()
        try {
            count = db.delete(
                TABLE_NAME, WebSaaSPolicyTableColumn.STORE_ID + " = ?",
                arrayOf(storeId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        AppLogger.instance.logInfo(tag, "removeWebSaaSPolicy is successfull")
        return count
    }
}
