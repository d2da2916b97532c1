/*
 * Exposes a SQLite store of SSO tokens, OIDC tokens, URL challenges, user-store records and
 * user/auth-domain pairs through ContentProvider URIs, under an authority built from the package
 * name. initUris must run before any URI is matched, because the static UriMatcher and the public
 * Uri fields are filled only there; onCreate does this after starting Koin and resolving
 * dependencies from its root scope. Each insert, query, update and delete first checks the caller
 * with the trusted-package checker, maps the URI to a table through the matcher, and works on one
 * lazily opened writable database. Token and OIDC data columns are encrypted on insert and
 * decrypted into a MatrixCursor on query. The user auth domain table is the parent row that token,
 * OIDC and user-info rows reference with cascading deletes.
 */
package com.pelvaro.authmanagerlite.sso

import sqlutil.PlaceholderBuilder
import logging.Logger2
import app.security2.DbUtils
import app.security2.ProcessNameProvider
import app.security2.TrustedPackageChecker
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Binder
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.AMLKoinProvider
import com.pelvaro.authmanagerlite.IAMLClientDependency
import crypto.CryptoProvider
import org.koin.core.qualifier.named

/**
 * As a Koin component, getKoin() resolves the logger, crypto provider, trusted-package checker,
 * placeholder builder and DbUtils from the root scope that onCreate sets up.
 */
class TokenContentProvider : ContentProvider(), AMLKoinComponent {

    /**
     * Column names of the token table; TOKEN maps to the column "data", which insert encrypts and
     * query decrypts.
     */
    object TokensColumn {
        const val ID = "_id"
        const val REALM = "realm"
        const val USER_AUTH_ID = "userAuthId"
        const val SERVICE_HINT_URL = "service"
        const val CHALLENGE = "challenge"
        const val TOKEN = "data"
        const val TOKEN_TYPE = "tokenType"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * Columns of the OIDC table. OIDC_DATA has the same name "data" as TokensColumn.TOKEN, so
     * isEncryptedColumn treats both alike, including in the SSO join where both appear.
     */
    object OIDCTokenColumn {
        const val ID = "_id"
        const val OIDC_CLIENT_ID = "clientId"
        const val OIDC_SCOPE = "scope"
        const val USER_AUTH_ID = "userAuthId"
        const val OIDC_DATA = "data"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
    }

    /**
     * Columns of the URL challenge table, which is unique on SERVICE_URL, so inserting a URL again
     * replaces its challenge.
     */
    object UrlChallengeColumn {
        const val ID = "_id"
        const val SERVICE_URL = "serviceUrl"
        const val CHALLENGE = "challenge"
    }

    /**
     * Columns of the parent auth domain table, whose _id each token, OIDC and user-info row stores
     * as userAuthId. USER_INFO is the column "userId", the same key insert reads the login user
     * from.
     */
    object UserAuthDomainColumn {
        const val ID = "_id"
        const val AUTH_DOMAIN_URL = "authDomain"
        const val USER_INFO = "userId"
    }

    /**
     * Columns of the user-info table. IS_ACTIVE_USER and IS_ACTIVE_STORE hold the ACTIVE_* or
     * INACTIVE_* strings written by updateActiveUser, updateActiveStore and updateInActiveStore.
     */
    object UserInfoColumn {
        const val ID = "_id"
        const val STORE_URL = "storeUrl"
        const val DISPLAY_NAME = "displayName"
        const val USER_AUTH_ID = "userAuthId"
        const val IS_ACTIVE_USER = "isActiveUser"
        const val IS_ACTIVE_STORE = "isActiveStore"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * Opens the database file at the path DbUtils resolves and creates the five tables on first
     * run.
     */
    class TokenDBHelper(context: Context?, databaseName: String?, databaseVersion: Int) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
        override fun onConfigure(db: SQLiteDatabase?) {
            super.onConfigure(db)
            // SQLite leaves foreign keys off on each new connection. Turning them on here is what
            // makes the ON DELETE CASCADE clauses remove token, OIDC and user-info rows when their
            // auth domain row is deleted.
            db?.setForeignKeyConstraintsEnabled(true)
        }
        
        /**
         * Runs only when no database file exists, so the full schema is created at
         * DATABASE_VERSION and onUpgrade is not called for that database.
         */
        override fun onCreate(db: SQLiteDatabase) {
            createTable(db, CREATE_DSAUTH_TOKEN_TABLE)
            createTable(db, CREATE_OIDC_TOKEN_TABLE)
            createTable(db, CREATE_URL_CHALLENGE_TABLE)
            createTable(db, CREATE_USER_INFO_TABLE)
            createTable(db, CREATE_USER_AUTH_INFO_TABLE)
        }

        private fun createTable(db: SQLiteDatabase, createTable: String) {
            db.execSQL(createTable)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only a database older than version 2 is changed: it gets the URL challenge table.
            // Example: an upgrade from 1 to 2 creates UrlChallengeData, while an upgrade from 2 to
            // 3 does nothing here.
            if (oldVersion < newVersion && oldVersion < 2) {
                createTable(db, CREATE_URL_CHALLENGE_TABLE)
            }
        }
    }

    /**
     * These are filled from the Koin root scope in onCreate; touching any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var logger: Logger2
    private lateinit var cryptoProvider: CryptoProvider
    private lateinit var trustedAppsProvider: TrustedPackageChecker
    private lateinit var tokenProviderUtils: PlaceholderBuilder
    private lateinit var dbUtils: DbUtils

    /**
     * Opened on first use by getDatabase and reused by every operation afterward; the helper that
     * opened it is kept alongside it.
     */
    private var database: SQLiteDatabase? = null
    private var tokenDbHelper: TokenDBHelper? = null
    /**
     * Double-checked lazy open. The outer null test skips the lock once the database exists, and
     * the inner test stops two threads that both passed the outer check from each building a
     * helper. It always opens for writing because insert, update and delete share this handle.
     */
    private fun getDatabase(): SQLiteDatabase {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    // The file name goes through DbUtils.resolveDbPath, so that helper, not the
                    // default database directory, decides where the file lives.
                    tokenDbHelper = TokenDBHelper(context, dbUtils.resolveDbPath(DATABASE_NAME), DATABASE_VERSION)
                    database = tokenDbHelper?.writableDatabase
                }
            }
        }
        return database!!
    }

    /**
     * Koin must be started first because initDBUtils and initDependencies both read its root
     * scope. initDBUtils also fills the URI matcher, which every later data call depends on.
     */
    override fun onCreate(): Boolean {
        context?.let {
            AMLKoinProvider.initKoinWithContext(it.applicationContext)
        }
        initDBUtils()
        initDependencies()
        logger.debug(TAG, "!@ provider oncreate for process : " + ProcessNameProvider.getProcessName(context!!.applicationContext))
        return false
    }

    /**
     * Each dependency is resolved by its declared type alone, with no qualifier or parameters.
     */
    private fun initDependencies() {
        logger =  getKoin().rootScope.get(qualifier = null, parameters = null)
        cryptoProvider = getKoin().rootScope.get(qualifier = null, parameters = null)
        trustedAppsProvider = getKoin().rootScope.get(qualifier = null, parameters = null)
        tokenProviderUtils = getKoin().rootScope.get(qualifier = null, parameters = null)
    }

    /**
     * The authority comes from the package name DbUtils returns; the !! makes onCreate throw if
     * that name is null. If initUris has already run, for example through the Context overload,
     * the call is ignored and the earlier authority stays.
     */
    private fun initDBUtils() {
        dbUtils = getKoin().rootScope.get(qualifier = null, parameters = null)
        val authority = dbUtils.resolvePackageName(context)!!
        initUris(authority)
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Sends the row to the table its URI matches. Before the final insert it finds or creates the
     * parent auth domain row from the "authDomain" and "userId" values, records store state for
     * token and OIDC inserts, and encrypts the data column. It returns the URI with the new row id
     * appended, or null for an untrusted caller or an unmatched URI.
     */
    override fun insert(uri: Uri, givenValues: ContentValues?): Uri? {
        // Only the reference is copied, so the caller's ContentValues is the object the removes
        // and puts below change.
        var values = givenValues
        var uriForInsertedElement: Uri? = null
        if (isCallerTrusted(uri)) {
            logger.debug(TAG, "!@ caller  trusted to insert...")
            val db = getDatabase()
            val tableName: String
            // Set only for token and OIDC inserts; rows for the other tables are stored as given.
            var encryptedColumn: String? = null

            val isOidc = uriMatcher.match(uri) == OIDC_TYPE
            val isToken = uriMatcher.match(uri) == TOKEN_TYPE
            val isUrlChallenge = uriMatcher.match(uri) == URL_CHALLENGE_TYPE
            val isUserInfo = uriMatcher.match(uri) == USER_INFO_TYPE
            val isUserAuthDomain = uriMatcher.match(uri) == USER_AUTH_DOMAIN_TYPE
            // A URI that matches but is not insertable, such as logout or ssoTokens, reaches the
            // last else and returns null without logging.
            if (uriMatcher.match(uri) != NO_MATCH) {
                if(isToken) {
                    tableName = TOKEN_TABLE
                    encryptedColumn = TokensColumn.TOKEN
                } else if (isOidc) {
                    tableName = OIDC_TABLE
                    encryptedColumn = OIDCTokenColumn.OIDC_DATA
                } else if (isUrlChallenge) {
                    tableName = URL_CHALLENGE_TABLE
                } else if(isUserInfo) {
                    tableName = USER_INFO_TABLE
                } else if(isUserAuthDomain) {
                    tableName = USER_AUTH_DOMAIN_TABLE
                } else {
                    return null
                }
            } else {
                logger.error(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}...")
                return null
            }

            // The login user comes from the "userId" key. A missing or empty value becomes
            // DUMMY_USER_ID, so loginUserId is never null from here on. Example: values with no
            // userId pair the auth domain with "dummyuserid".
            var loginUserId: String? = values?.getAsString(UserAuthDomainColumn.USER_INFO)
            if(loginUserId.isNullOrEmpty()) {
                loginUserId = DUMMY_USER_ID
            }

            // Only token, OIDC and user-info rows link to an auth domain. If the caller already
            // supplies userAuthId, the lookup is skipped.
            if (isToken || isOidc || isUserInfo) {
                var userAuthId: String? = values?.getAsString(USER_AUTH_INFO)
                if (userAuthId.isNullOrEmpty()) {
                    // Without an authDomain value, the row is inserted without a userAuthId.
                    val authDomain = values?.getAsString(UserAuthDomainColumn.AUTH_DOMAIN_URL)
                    if (!authDomain.isNullOrEmpty()) {
                        val cValues = ContentValues()
                        // An oldAuthDomain value asks for a rename. The row found under the old
                        // URL for this user is updated to the new URL, so it keeps its _id and its
                        // child rows keep their link.
                        val allValues = values?.getAsString(OLD_AUTH_DOMAIN)
                        val allInfo = values?.getAsString(UserAuthDomainColumn.AUTH_DOMAIN_URL)
                        cValues.put(UserAuthDomainColumn.AUTH_DOMAIN_URL, allInfo)
                        // -1 means no existing row; fetchUserAuthInfo returns -1 when nothing
                        // matches.
                        var userdomainid = 0
                        if (allValues.isNullOrEmpty()) {
                            // allInfo is the same authDomain value already checked as non-empty
                            // above.
                            userdomainid = fetchUserAuthInfo(loginUserId, allInfo!!)
                        } else {
                            userdomainid = fetchUserAuthInfo(loginUserId, allValues)

                            if(userdomainid != -1) {
                                db.update(USER_AUTH_DOMAIN_TABLE, cValues, "${UserAuthDomainColumn.ID} =?", arrayOf(userdomainid.toString()))
                            }
                        }

                        // These keys name auth-domain columns, not columns of the target table, so
                        // they are removed before the final insert.
                        values?.remove(UserAuthDomainColumn.AUTH_DOMAIN_URL)
                        values?.remove(UserAuthDomainColumn.USER_INFO)
                        values?.remove(OLD_AUTH_DOMAIN)
                        // With no matching row for this user and domain, a new auth domain row is
                        // inserted and its row id becomes the link.
                        if (userdomainid == -1) {
                            cValues.put(UserAuthDomainColumn.USER_INFO, loginUserId)
                            userdomainid = db.insert(USER_AUTH_DOMAIN_TABLE, null, cValues).toInt()

                        }
                        values?.put(USER_AUTH_INFO, userdomainid)
                    }
                }
            }

            // A storeUrl on a token or OIDC insert also writes a user-info row for that store. The
            // row reads userAuthId after the block above has set it, so it points at the same auth
            // domain row. UNIQUE(userAuthId, storeUrl) ON CONFLICT REPLACE makes a repeated pair
            // replace the earlier row.
            if ((isToken || isOidc) && !values?.getAsString(UserInfoColumn.STORE_URL).isNullOrEmpty()) {
                val cValues = ContentValues()
                val storeUrlValue = values?.getAsString(UserInfoColumn.STORE_URL)
                val isActiveUserValue = values?.getAsString(UserInfoColumn.IS_ACTIVE_USER)
                val isActiveStoreValue = values?.getAsString(UserInfoColumn.IS_ACTIVE_STORE)
                val userAuthId = values?.getAsString(UserInfoColumn.USER_AUTH_ID)

                cValues.put(UserInfoColumn.STORE_URL, storeUrlValue)
                cValues.put(UserInfoColumn.IS_ACTIVE_STORE, isActiveStoreValue)
                cValues.put(UserInfoColumn.IS_ACTIVE_USER, isActiveUserValue)
                cValues.put(UserInfoColumn.USER_AUTH_ID, userAuthId)
                db.insert(USER_INFO_TABLE, null, cValues)
                // These are user-info columns, not token or OIDC columns, so they are removed
                // before the token or OIDC row is inserted.
                values?.remove(UserInfoColumn.STORE_URL)
                values?.remove(UserInfoColumn.IS_ACTIVE_USER)
                values?.remove(UserInfoColumn.IS_ACTIVE_STORE)

                // The order matters. First all of this user's rows are flagged as the active user.
                // Then every row with this store URL is set active, and every row with a different
                // store URL is set inactive, so the given store ends up as the active one.
                updateActiveUser(loginUserId!!)
                //Set new active store
                updateActiveStore(storeUrlValue)
                updateInActiveStore(storeUrlValue)
            }
            else {
                values?.remove(UserInfoColumn.STORE_URL)
                values?.remove(UserInfoColumn.IS_ACTIVE_USER)
                values?.remove(UserInfoColumn.IS_ACTIVE_STORE)
            }

            // Only the single data column is encrypted; every other value is stored as given.
            if (!encryptedColumn.isNullOrEmpty()) {
                encryptColumnData(encryptedColumn, values)
            }

            // db.insert returns -1 on failure, and that value is appended to the URI as is.
            uriForInsertedElement = ContentUris.withAppendedId(uri, db.insert(tableName, null, values))
        } else {
            logger.error(TAG, "!@ caller not trusted to insert...")
        }
        return uriForInsertedElement
    }

    /**
     * Collects the _id of every auth domain row for the login user, as strings so they can be used
     * directly as selection arguments.
     */
    private fun fetchAuthIdList(loginUserId: String) : ArrayList<String> {
        var id = ArrayList<String>()

        val selectionArgs = arrayOf(loginUserId)
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.setTables(USER_AUTH_DOMAIN_TABLE)
        queryBuilder.query(
            getDatabase(),
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.USER_INFO} =?",
            selectionArgs, null, null, null).use {
            while (it != null && it.moveToNext()) {
                id.add(it.getInt(0).toString())
            }
        }

        return id
    }

    /**
     * Flags the user-info rows of all the user's auth domains as active. The size check skips the
     * update when the user has no auth domain rows, so no empty IN list is built. Rows of other
     * users are not changed here.
     */
    private fun updateActiveUser(loginUserId: String) {
        val userAuthDomainList = fetchAuthIdList(loginUserId)
        if(userAuthDomainList.size > 0) {
            val cValues = ContentValues()
            cValues.put(UserInfoColumn.IS_ACTIVE_USER, ACTIVE_USER)
            getDatabase().update(
                USER_INFO_TABLE,
                cValues,
                "${UserInfoColumn.USER_AUTH_ID} IN ( ${
                    tokenProviderUtils.buildPlaceholders(
                        userAuthDomainList.size
                    )
                } )",
                userAuthDomainList.toTypedArray()
            )
        }
    }

    /**
     * Marks every user-info row with this store URL as the active store, whichever user the row
     * belongs to.
     */
    private fun updateActiveStore(storeUrlValue: String?) {
        val cValues = ContentValues()
        cValues.put(UserInfoColumn.IS_ACTIVE_STORE, ACTIVE_STORE)
        val selectionArgs = arrayOf(storeUrlValue)
        getDatabase().update(USER_INFO_TABLE, cValues, "${UserInfoColumn.STORE_URL} =?", selectionArgs)
    }

    /**
     * In SQL, a row whose storeUrl is NULL does not satisfy "!=", so such rows keep their current
     * flag.
     */
    private fun updateInActiveStore(storeUrlValue: String?) {
        val cValues = ContentValues()
        cValues.put(UserInfoColumn.IS_ACTIVE_STORE, INACTIVE_STORE)
        val selectionArgs = arrayOf(storeUrlValue)
        getDatabase().update(USER_INFO_TABLE, cValues, "${UserInfoColumn.STORE_URL} !=?", selectionArgs)
    }

    /**
     * Replaces the plain value in the same ContentValues with the crypto provider's output, so the
     * encrypted text is what gets inserted.
     */
    private fun encryptColumnData(columnName: String?, values: ContentValues?) {
        val value = values?.get(columnName) as String
        values.put(columnName, cryptoProvider.encrypt(value))
    }

    /**
     * Picks a table and default projection from the URI, then runs either a plain query or the SSO
     * join for the ssoTokens URI. Token, OIDC and SSO results are returned as a decrypted copy. It
     * returns null for an untrusted caller or an unmatched URI.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        var returnedCursor: Cursor? = null
        if (isCallerTrusted(uri)) {
            logger.debug(TAG, "!@ caller trusted to query..")
            val db = getDatabase()
            val queryBuilder = SQLiteQueryBuilder()
            val defaultProjection: Array<out String>
            var isJoinQuery = false

            val matchedType = uriMatcher.match(uri)
            if (matchedType != NO_MATCH) {
                when (matchedType) {
                    TOKEN_TYPE -> {
                        // Only token and user-info queries use a projection passed by the caller;
                        // the other types always use their fixed projection.
                        defaultProjection = projection ?: TOKEN_QUERY_PROJECTION
                        queryBuilder.tables = TOKEN_TABLE
                    }
                    OIDC_TYPE -> {
                        defaultProjection = OIDC_QUERY_PROJECTION
                        queryBuilder.tables = OIDC_TABLE
                    }
                    URL_CHALLENGE_TYPE -> {
                        defaultProjection = URL_CHALLENGE_QUERY_PROJECTION
                        queryBuilder.tables = URL_CHALLENGE_TABLE
                    }
                    USER_INFO_TYPE -> {
                        defaultProjection = projection ?: USER_INFO_QUERY_PROJECTION
                        queryBuilder.tables = USER_INFO_TABLE
                    }
                    // Both URIs read the same table with the same projection; the nouserinfo URI
                    // is handled exactly like the plain one here.
                    USER_AUTH_DOMAIN_TYPE, USER_AUTH_DOMAIN_NO_USER_TYPE -> {
                        defaultProjection = USER_AUTH_DOMAIN_QUERY_PROJECTION
                        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE
                    }
                    USER_INFO_GET_ACTIVE_STORE_TYPE -> {
                        defaultProjection = USER_INFO_STORE_URL_QUERY_PROJECTION
                        queryBuilder.tables = USER_INFO_TABLE
                    }
                    // No table is set on the builder here, because GET_SSO_TOKENS names its own
                    // tables.
                    SSO_TOKENS_TYPE -> {
                        isJoinQuery = true
                        defaultProjection = SSO_TOKENS_QUERY_PROJECTION
                    }
                    else -> return null
                }
            } else {
                logger.error(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}...")
                return null
            }

            if (!isJoinQuery) {
                // Grouping and having are not offered; only the caller's selection, arguments and
                // sort order are passed through.
                returnedCursor = queryBuilder.query(
                    db,
                    defaultProjection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
                )
            }
            else {
                // The caller's selection and sort order are not used here. selectionArgs supplies
                // the store URL bound to the single "?" in GET_SSO_TOKENS.
                returnedCursor = db.rawQuery(GET_SSO_TOKENS, selectionArgs)

            }
            // isDecryptedData lists the types whose columns are stored in plain text; every other
            // matched type goes through decryption.
            if (!isDecryptedData(matchedType)) {
                returnedCursor = getDecryptedDataInMatrixCursor(returnedCursor!!, defaultProjection)
            }
        } else {
            logger.error(TAG, "!@ caller not trusted to query...")
        }
        return returnedCursor
    }

    /**
     * Copies only the first row of the result into a MatrixCursor and decrypts its data columns;
     * an empty result returns the original cursor. Columns are read by position, so the projection
     * must list them in the order the query returned them. Example: a token query matching two
     * rows yields a one-row cursor holding the first row's decrypted data.
     */
    private fun getDecryptedDataInMatrixCursor(returnedCursor: Cursor, defaultProjection : Array<out String>?) : Cursor {
        if (returnedCursor.moveToFirst()) {
            return MatrixCursor(defaultProjection).also { newCursor ->
                var row = arrayOf<String>()
                if (defaultProjection != null) {
                    for ((index, column) in defaultProjection.withIndex()) {
                        var value = returnedCursor.getString(index)
                        // Null values are not decrypted and are stored as empty strings, so the
                        // new row never holds null.
                        if (isEncryptedColumn(column) && value != null) {
                            value = cryptoProvider.decrypt(value)
                        }
                        value = value ?: ""
                        row += value
                    }
                } else {
                    val value = returnedCursor.getString(0)
                    row += cryptoProvider.decrypt(value!!)
                }
                newCursor.addRow(row)
            }
        } else {
            return returnedCursor
        }
    }

    /**
     * True for the types whose results are stored unencrypted and returned as queried.
     */
    private fun isDecryptedData(matchedType: Int) : Boolean { 
            return  matchedType == USER_INFO_GET_ACTIVE_STORE_TYPE ||
            matchedType == URL_CHALLENGE_TYPE ||
            matchedType == USER_INFO_TYPE ||
            matchedType == USER_AUTH_DOMAIN_TYPE ||
            matchedType == USER_AUTH_DOMAIN_NO_USER_TYPE
    }

    /**
     * Handles only the three update URIs. For a trusted caller, any other URI, matched or not,
     * throws UnsupportedOperationException; an untrusted caller gets -1.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        if (isCallerTrusted(uri)) {
            logger.debug(TAG, "!@ caller trusted to update..")
            val db = getDatabase()
            when (uriMatcher.match(uri)) {
                USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE -> {
                    // The user id is removed from the values, so this URI can never change the
                    // userId column, only the domain and any other given columns.
                    values?.remove(UserAuthDomainColumn.USER_INFO)
                    return db.update(USER_AUTH_DOMAIN_TABLE, values, selection, selectionArgs)
                }
                USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE -> {
                    return db.update(USER_AUTH_DOMAIN_TABLE, values, selection, selectionArgs)
                }
                USER_INFO_UPDATE_ACTIVE_STORE_TYPE -> {
                    val storeUrl = selectionArgs?.get(0)
                    if (!storeUrl.isNullOrEmpty()) {
                        updateInActiveStore(storeUrl)
                    }
                    return db.update(USER_INFO_TABLE, values, selection, selectionArgs)
                }
                else -> {
                    throw UnsupportedOperationException()
                }
            }
        } else {
            logger.error(TAG, "!@ caller not trusted to update...")
        }
        return -1
    }

    /**
     * Returns the total number of rows removed across tables, or 0 for an untrusted caller or an
     * unmatched URI. SQLite's change count does not include rows removed by foreign key cascades,
     * so those are not counted.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        var deletedRow = 0

        if (isCallerTrusted(uri)) {
            logger.debug(TAG, "!@ caller trusted to delete..")

            val db = getDatabase()
            when (uriMatcher.match(uri)) {
                TOKEN_TYPE -> {
                    deletedRow = db.delete(TOKEN_TABLE, selection, selectionArgs)
                }
                OIDC_TYPE -> {
                    deletedRow = db.delete(OIDC_TABLE, selection, selectionArgs)
                }
                URL_CHALLENGE_TYPE -> {
                    deletedRow = db.delete(URL_CHALLENGE_TABLE, selection, selectionArgs)
                }
                USER_INFO_TYPE -> {
                    deletedRow = db.delete(USER_INFO_TABLE, selection, selectionArgs)
                }
                USER_AUTH_DOMAIN_TYPE -> {
                    deletedRow = db.delete(USER_AUTH_DOMAIN_TABLE, selection, selectionArgs)
                }
                // Clears the user domain and URL challenge tables; dependent rows are removed by cascade.
                CLEAN_DATABASE_TYPE -> {
                    deletedRow = db.delete(USER_AUTH_DOMAIN_TABLE, null, null) +
                            db.delete(URL_CHALLENGE_TABLE, null, null)
                }
                // Removes the auth domain given as the first selection argument and all URL challenges.
                AUTH_DOMAIN_CHANGED_TYPE -> {
                    val singleAuthDomainValue = selectionArgs?.get(0)
                    deletedRow = db.delete(USER_AUTH_DOMAIN_TABLE, "${UserAuthDomainColumn.AUTH_DOMAIN_URL} =? ", arrayOf(singleAuthDomainValue)) + db.delete(URL_CHALLENGE_TABLE, null, null)
                }
                // Logs out one store, given as the first selection argument. Its user-info rows
                // give the auth domain ids, and deleting those auth domain rows removes their
                // tokens, OIDC data and user-info rows by cascade. URL challenges are cleared in
                // every case. Example: store S with user-info rows for ids 3 and 5 deletes auth
                // domain rows 3 and 5.
                LOGOUT_TYPE -> {
                    val userAuthIdList = ArrayList<String>()
                    val storeUrl = selectionArgs?.get(0);
                    val queryBuilder = SQLiteQueryBuilder()
                    val selectionArgsData = arrayOf(storeUrl)
                    queryBuilder.tables = USER_INFO_TABLE
                    queryBuilder.query(
                        db, arrayOf(USER_AUTH_INFO), "${UserInfoColumn.STORE_URL} =? ",
                        selectionArgsData, null, null, null).use {
                        while (it != null && it.moveToNext()) {
                            userAuthIdList.add(it.getInt(0).toString())
                        }
                    }
                    deletedRow = db.delete(URL_CHALLENGE_TABLE, null, null)
                    // The client is notified only when at least one auth domain was found for the
                    // store.
                    if (userAuthIdList.size > 0) {
                        deletedRow += db.delete(
                            USER_AUTH_DOMAIN_TABLE,
                            "${UserAuthDomainColumn.ID} IN (${tokenProviderUtils.buildPlaceholders(userAuthIdList.size)})",
                            userAuthIdList.toTypedArray()
                        )
                        onAppLoggedOut(storeUrl);
                    }
                }
                else -> {
                    // Unmatched URIs are logged, and the method reports 0 deleted rows.
                    logger.error(TAG, "!@ unexpected uri ${uriMatcher.match(uri)}  \n $uri...")
                }
            }
        }

        else
        {
            logger.error(TAG, "!@ caller not trusted to delete...")
        }
        return deletedRow
    }

    /**
     * Tells the client dependency registered under the "amlClientDependencyWrapper" qualifier that
     * the store was logged out, unless the caller is this app's own package. Any exception,
     * including a missing Koin definition, is logged and not thrown, so delete still returns its
     * count.
     */
    private fun onAppLoggedOut(storeUrl: String?)
    {
        try {
            if (!trustedAppsProvider.isOwnPackage(context, callingPackageLocal)) {
                // Short delay before notifying the client dependency of the logout.
                Thread.sleep(500)
                val qualifier = named("amlClientDependencyWrapper")
                val amlCientDependency = getKoin().rootScope.get<IAMLClientDependency>(qualifier, null)
                amlCientDependency.onLoggedOut(storeUrl)
            }
        }
        catch (e: Exception) {
            logger.error(TAG, "!@ exception while calling onAppLoggedOut... $e")
        }
    }

    /**
     * The package of the current caller. If ContentProvider.callingPackage throws
     * SecurityException, the name is looked up from the binder calling UID instead.
     */
    private val callingPackageLocal : String?
        get() {
                return try {
                    callingPackage
                } catch (e: SecurityException) {
                    context?.packageManager?.getNameForUid(Binder.getCallingUid())
                }
            }

    /**
     * The trust decision is made by TrustedPackageChecker from the URI and the calling package. If
     * reading the package throws SecurityException, the check is retried with the UID-based
     * lookup.
     */
    private fun isCallerTrusted(uri: Uri): Boolean {
        return try {
            val providerCallingPackage = this.callingPackage
            logger.debug(TAG, "!@ callingPackage isCallerTrusted $providerCallingPackage")
            trustedAppsProvider.isTrustedCaller(context, uri, providerCallingPackage)
        } catch (e: SecurityException) {
            logger.error(TAG, "!@@ SecurityException in callingPackage... $e")
            isCallerTrustedUsingUid(uri)
        }
    }

    /**
     * Uses the package name mapped from the binder calling UID; a second SecurityException denies
     * access.
     */
    private fun isCallerTrustedUsingUid(uri: Uri): Boolean {
        return try {
            val packageName = context?.packageManager?.getNameForUid(Binder.getCallingUid())
            logger.debug(TAG, "!@ callingPackage isCallerTrustedUsingUid $packageName")
            trustedAppsProvider.isTrustedCaller(context, uri, packageName)
        } catch (e: SecurityException) {
            logger.error(TAG, "!@ SecurityException in callingPackage... $e")
            false
        }
    }

    /**
     * Returns the _id of the auth domain row for this URL and user, or -1 if there is none. The
     * UNIQUE(authDomain, userId) constraint allows at most one match, so reading the first row is
     * enough.
     */
    private fun fetchUserAuthInfo(loginUserId: String, allInfo: String) : Int {
        var id = -1

        val selectionArgs = arrayOf(allInfo, loginUserId)
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.setTables(USER_AUTH_DOMAIN_TABLE)
        queryBuilder.query(
            getDatabase(),
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.AUTH_DOMAIN_URL} =? AND ${UserAuthDomainColumn.USER_INFO} =?",
            selectionArgs, null, null, null
        ).use {
            id = if (it != null && it.moveToFirst()) {
                it.getInt(0)
            } else {
                -1
            }
        }

        return id
    }

    /**
     * Both constants are "data", so this is a single column-name check that covers the token and
     * OIDC tables.
     */
    private fun isEncryptedColumn(column: String) : Boolean = column == TokensColumn.TOKEN || column == OIDCTokenColumn.OIDC_DATA

    companion object {
        /**
         * Raising this value makes TokenDBHelper.onUpgrade run on existing databases.
         */
        const val DATABASE_VERSION = 2

        const val DATABASE_NAME = "aml.db"
        val TAG = "TokenContentProvider"

        const val TOKEN_TABLE = "AmlData"
        const val URL_CHALLENGE_TABLE = "UrlChallengeData"
        const val OIDC_TABLE = "OidcData"
        const val USER_INFO_TABLE = "UserInfoData"
        const val USER_AUTH_DOMAIN_TABLE = "UserDomainData"

        const val USER_AUTH_DOMAIN_PATH = "v1/userauthdomain"
        const val USER_AUTH_DOMAIN_NO_USER_PATH = "v1/userauthdomain/nouserinfo"

        // Database Info
        const val USER_AUTH_INFO = "userAuthId"
        const val STORE_URL_VALUE = "storeUrl"
        const val USER_PATH = "v1/userdetail"
        const val TOKEN_PATH = "v1/token"
        const val OIDC_PATH = "v1/oidc"
        const val URL_CHALLENGE_PATH = "v1/urlChallenge"

        const val LOGOUT_PATH = "v1/logout"
        const val AUTH_DOMAIN_CHANGED_PATH = "v1/authDomainChanged"
        const val CLEAN_DATABASE_PATH = "v1/cleanDatabase"
        const val SSO_TOKENS_PATH = "v1/ssoTokens"

        const val UPDATE_AUTH_DOMAIN_PATH = "v1/userauthdomain/updatedomain"
        const val UPDATE_USER_PATH = "v1/userauthdomain/updateuserid"
        const val USER_INFO_GET_ACTIVE_USER_PATH = "v1/userdetail/activeUser"
        const val USER_INFO_GET_ACTIVE_STORE_PATH = "v1/userdetail/activeStore"
        const val USER_INFO_UPDATE_ACTIVE_STORE_PATH = "v1/userdetail/updateActiveStore"

        /**
         * TOKEN_TYPE_PRIMARY is inlined into GET_SSO_TOKENS, so the SSO join returns only primary
         * tokens.
         */
        const val TOKEN_TYPE_PRIMARY = "0"
        const val TOKEN_TYPE_SECONDARY = "1"
        const val DUMMY_USER_ID = "dummyuserid"

        /**
         * Flag values written to the user-info active columns, stored as TEXT.
         */
        const val ACTIVE_STORE = "1"
        const val INACTIVE_STORE = "0"
        const val ACTIVE_USER = "1"
        const val INACTIVE_USER = "0"

        /**
         * Shared by every instance and filled once by initUris; any URI not added returns NO_MATCH
         * (-1).
         */
        private var uriMatcher: UriMatcher = UriMatcher(NO_MATCH)
        private const val TOKEN_TYPE = 1
        private const val OIDC_TYPE = 2
        private const val LOGOUT_TYPE = 3
        private const val USER_INFO_TYPE = 4
        private const val USER_AUTH_DOMAIN_TYPE = 5
        private const val USER_AUTH_DOMAIN_NO_USER_TYPE = 6
        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE = 7
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE = 8
        private const val USER_INFO_GET_ACTIVE_USER_TYPE = 9
        private const val USER_INFO_GET_ACTIVE_STORE_TYPE = 10
        private const val USER_INFO_UPDATE_ACTIVE_STORE_TYPE = 11
        private const val URL_CHALLENGE_TYPE = 12
        private const val AUTH_DOMAIN_CHANGED_TYPE = 13
        private const val CLEAN_DATABASE_TYPE = 14
        private const val SSO_TOKENS_TYPE = 15
        private const val NO_MATCH = -1

        private const val V1_PATH_PREFIX = "v1"
        private const val TOKEN_AUTHORITY_FORMAT = "%s.tokenprovider"
        private const val CONTENT_PROVIDER_PREFIX = "content://%s/"

        /**
         * AUTH_DOMAIN has the same value as UserAuthDomainColumn.AUTH_DOMAIN_URL. OLD_AUTH_DOMAIN
         * is the insert key that asks for an existing domain to be renamed.
         */
        const val AUTH_DOMAIN = "authDomain"
        const val OLD_AUTH_DOMAIN = "oldAuthDomain"

        private const val TOKEN_URI_FORMAT = CONTENT_PROVIDER_PREFIX + TOKEN_PATH
        private const val OIDC_URI_FORMAT = CONTENT_PROVIDER_PREFIX + OIDC_PATH
        private const val URL_CHALLENGE_URI_FORMAT = CONTENT_PROVIDER_PREFIX + URL_CHALLENGE_PATH
        private const val LOGOUT_URI_FORMAT = CONTENT_PROVIDER_PREFIX + LOGOUT_PATH
        private const val USER_ACCOUNT_FORMAT = CONTENT_PROVIDER_PREFIX + USER_PATH
        private const val USER_AUTH_DOMAIN_FORMAT = CONTENT_PROVIDER_PREFIX +
                USER_AUTH_DOMAIN_PATH
        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT = CONTENT_PROVIDER_PREFIX +
                UPDATE_AUTH_DOMAIN_PATH
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT = CONTENT_PROVIDER_PREFIX +
                UPDATE_USER_PATH
        private const val USER_AUTH_DOMAIN_NO_USER_FORMAT = CONTENT_PROVIDER_PREFIX +
                USER_AUTH_DOMAIN_NO_USER_PATH
        private const val USER_INFO_GET_ACTIVE_USER_FORMAT = CONTENT_PROVIDER_PREFIX +
                USER_INFO_GET_ACTIVE_USER_PATH
        private const val USER_INFO_GET_ACTIVE_STORE_FORMAT = CONTENT_PROVIDER_PREFIX +
                USER_INFO_GET_ACTIVE_STORE_PATH
        private const val USER_INFO_UPDATE_ACTIVE_STORE_FORMAT = CONTENT_PROVIDER_PREFIX +
                USER_INFO_UPDATE_ACTIVE_STORE_PATH
        private const val AUTH_DOMAIN_CHANGED_URI_FORMAT = CONTENT_PROVIDER_PREFIX +
                AUTH_DOMAIN_CHANGED_PATH
        private const val CLEAN_DATABASE_URI_FORMAT = CONTENT_PROVIDER_PREFIX +
                CLEAN_DATABASE_PATH
        private const val SSO_TOKENS_URI_FORMAT = CONTENT_PROVIDER_PREFIX +
                SSO_TOKENS_PATH

        /**
         * Public URIs set by initUris; reading any of them before it runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var AUTHORITY: String
        lateinit var TOKENS_URI: Uri
        lateinit var URL_CHALLENGE_URI: Uri
        lateinit var OIDC_URI: Uri
        lateinit var LOGOUT_URI: Uri
        lateinit var USER_INFO_URI: Uri
        lateinit var USER_AUTH_DOMAIN_URI: Uri
        lateinit var USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI: Uri
        lateinit var USER_AUTH_DOMAIN_UPDATE_USER_URI: Uri
        lateinit var USER_AUTH_DOMAIN_NO_USER_URI: Uri
        lateinit var USER_INFO_GET_ACTIVE_USER_URI: Uri
        lateinit var USER_INFO_GET_ACTIVE_STORE_URI: Uri
        lateinit var USER_INFO_UPDATE_ACTIVE_STORE_URI: Uri
        lateinit var AUTH_DOMAIN_CHANGED_URI: Uri
        lateinit var CLEAN_DATABASE_URI: Uri
        lateinit var SSO_TOKENS_URI: Uri

        /**
         * Default projections for query. The order of each must match the column positions that
         * getDecryptedDataInMatrixCursor reads.
         */
        private val TOKEN_QUERY_PROJECTION = arrayOf(TokensColumn.TOKEN)
        private val OIDC_QUERY_PROJECTION = arrayOf(OIDCTokenColumn.OIDC_DATA)
        private val URL_CHALLENGE_QUERY_PROJECTION = arrayOf(UrlChallengeColumn.CHALLENGE)
        private val USER_INFO_QUERY_PROJECTION = arrayOf(UserInfoColumn.USER_AUTH_ID,
            UserInfoColumn.STORE_URL, UserInfoColumn.DISPLAY_NAME,
            UserInfoColumn.IS_ACTIVE_STORE, UserInfoColumn.IS_ACTIVE_USER,
            UserInfoColumn.ID)
        private val USER_INFO_STORE_URL_QUERY_PROJECTION = arrayOf(UserInfoColumn.STORE_URL)
        private val USER_AUTH_DOMAIN_QUERY_PROJECTION = arrayOf(UserAuthDomainColumn.ID,
            UserAuthDomainColumn.USER_INFO,
            UserAuthDomainColumn.AUTH_DOMAIN_URL)

        /**
         * Same names in the same order as the SELECT list of GET_SSO_TOKENS, because the join
         * result is copied by position. "data" appears twice, once for each token table, and both
         * copies are decrypted.
         */
        private val SSO_TOKENS_QUERY_PROJECTION = arrayOf(UserAuthDomainColumn.AUTH_DOMAIN_URL, UserAuthDomainColumn.USER_INFO,
            UserInfoColumn.STORE_URL, UserInfoColumn.DISPLAY_NAME, TokensColumn.REALM, TokensColumn.SERVICE_HINT_URL, TokensColumn.CHALLENGE, TokensColumn.TOKEN,
            OIDCTokenColumn.OIDC_CLIENT_ID, OIDCTokenColumn.OIDC_SCOPE, OIDCTokenColumn.OIDC_DATA)


        /**
         * ON CONFLICT REPLACE on the unique key means inserting a token for an existing client,
         * scope and auth domain replaces the old row instead of failing.
         */
        const val CREATE_OIDC_TOKEN_TABLE =
            " CREATE TABLE $OIDC_TABLE (" +
                    "${OIDCTokenColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "${OIDCTokenColumn.OIDC_CLIENT_ID} TEXT, " +
                    "${OIDCTokenColumn.OIDC_SCOPE} TEXT, " +
                    "${OIDCTokenColumn.USER_AUTH_ID} TEXT, " +
                    "${OIDCTokenColumn.OIDC_DATA} TEXT, " +
                    "${OIDCTokenColumn.EXTRA1} TEXT, " +
                    "${OIDCTokenColumn.EXTRA2} TEXT, " +
                    "UNIQUE(" + OIDCTokenColumn.OIDC_CLIENT_ID + ", " + OIDCTokenColumn.OIDC_SCOPE + "," + OIDCTokenColumn.USER_AUTH_ID + ")" +
                    " ON CONFLICT REPLACE" +
                    ", FOREIGN KEY(${OIDCTokenColumn.USER_AUTH_ID}) " +
                    " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID})" +
                    " ON DELETE CASCADE" + " );"
        /**
         * Unique per realm, auth domain and service, so a new token for the same triple replaces
         * the old row.
         */
        const val CREATE_DSAUTH_TOKEN_TABLE =
                " CREATE TABLE $TOKEN_TABLE (" +
                        "${TokensColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "${TokensColumn.REALM} TEXT, " +
                        "${TokensColumn.USER_AUTH_ID} TEXT, " +
                        "${TokensColumn.SERVICE_HINT_URL} TEXT, " +
                        "${TokensColumn.CHALLENGE} TEXT, " +
                        "${TokensColumn.TOKEN} TEXT, " +
                        "${TokensColumn.TOKEN_TYPE} TEXT, " +
                        "${TokensColumn.EXTRA1} TEXT, " +
                        "${TokensColumn.EXTRA2} TEXT, " +
                        "${TokensColumn.EXTRA3} TEXT, " +
                        "UNIQUE(" + TokensColumn.REALM + "," + TokensColumn.USER_AUTH_ID + "," + TokensColumn.SERVICE_HINT_URL + ")" +
                        " ON CONFLICT REPLACE" +
                        ", FOREIGN KEY (${TokensColumn.USER_AUTH_ID}) " +
                        " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID})" +
                        " ON DELETE CASCADE" + " );"
        /**
         * Unique per auth domain and store URL; a repeated pair replaces the earlier row, along
         * with its active flags.
         */
        const val CREATE_USER_INFO_TABLE =
            " CREATE TABLE $USER_INFO_TABLE (" +
                    "${UserInfoColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "${UserInfoColumn.STORE_URL} TEXT, " +
                    "${UserInfoColumn.DISPLAY_NAME} TEXT, " +
                    "${UserInfoColumn.USER_AUTH_ID} TEXT, " +
                    "${UserInfoColumn.IS_ACTIVE_USER} TEXT, " +
                    "${UserInfoColumn.IS_ACTIVE_STORE} TEXT, " +
                    "${UserInfoColumn.EXTRA1} TEXT, " +
                    "${UserInfoColumn.EXTRA2} TEXT, " +
                    "${UserInfoColumn.EXTRA3} TEXT, " +
                    "UNIQUE(${UserInfoColumn.USER_AUTH_ID}, ${UserInfoColumn.STORE_URL})" +
                    " ON CONFLICT REPLACE" +
                    ", FOREIGN KEY (${UserInfoColumn.USER_AUTH_ID}) " +
                    " REFERENCES $USER_AUTH_DOMAIN_TABLE(${UserAuthDomainColumn.ID})" +
                    " ON DELETE CASCADE" + " ); "
        /**
         * This table has no foreign key, so cascades never touch it; the delete paths clear it
         * explicitly.
         */
        const val CREATE_URL_CHALLENGE_TABLE =
                " CREATE TABLE $URL_CHALLENGE_TABLE (" +
                        "${UrlChallengeColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "${UrlChallengeColumn.SERVICE_URL} TEXT, " +
                        "${UrlChallengeColumn.CHALLENGE} TEXT, " +
                        "UNIQUE(" + UrlChallengeColumn.SERVICE_URL + ")" +
                        " ON CONFLICT REPLACE);"
        /**
         * Parent table. Its unique pair lets fetchUserAuthInfo expect a single row. There is no ON
         * CONFLICT clause, so inserting a duplicate pair fails, and db.insert then returns -1.
         */
        const val CREATE_USER_AUTH_INFO_TABLE =
                " CREATE TABLE $USER_AUTH_DOMAIN_TABLE (" +
                        "${UserAuthDomainColumn.ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "${UserAuthDomainColumn.AUTH_DOMAIN_URL} TEXT, " +
                        "${UserAuthDomainColumn.USER_INFO} TEXT, " +
                        "UNIQUE(${UserAuthDomainColumn.AUTH_DOMAIN_URL}, ${UserAuthDomainColumn.USER_INFO})" +
                        ");"

        /**
         * Joins each auth domain to its primary tokens and to its user-info row for the bound
         * store URL, with OIDC rows optional through the LEFT JOIN. Each combination gives one
         * result row: an auth domain with 2 primary tokens and 3 OIDC rows yields 6 rows.
         */
        const val GET_SSO_TOKENS = " Select " +
                    "$USER_AUTH_DOMAIN_TABLE.authDomain, " +
                    "$USER_AUTH_DOMAIN_TABLE.userId, " +
                    "$USER_INFO_TABLE.storeUrl, " +
                    "$USER_INFO_TABLE.displayName, " +
                    "$TOKEN_TABLE.realm, " +
                    "$TOKEN_TABLE.service, " +
                    "$TOKEN_TABLE.challenge, " +
                    "$TOKEN_TABLE.data, " +
                    "$OIDC_TABLE.clientId, " +
                    "$OIDC_TABLE.scope, " +
                    "$OIDC_TABLE.data " +
                "FROM " +
                    USER_AUTH_DOMAIN_TABLE + " " +
                "INNER JOIN " +
                    TOKEN_TABLE +
                " ON " +
                    USER_AUTH_DOMAIN_TABLE + "." + UserAuthDomainColumn.ID +
                " = " +
                    TOKEN_TABLE  + "." + TokensColumn.USER_AUTH_ID + " " +
                "INNER JOIN " +
                    USER_INFO_TABLE  +
                " ON " +
                    USER_AUTH_DOMAIN_TABLE + "." + UserAuthDomainColumn.ID +
                " = " +
                    USER_INFO_TABLE + "." + UserInfoColumn.USER_AUTH_ID + " " +
                "LEFT JOIN " +
                    OIDC_TABLE +
                " ON " +
                    USER_AUTH_DOMAIN_TABLE +  "." + UserAuthDomainColumn.ID+ " " +
                "= " +
                    OIDC_TABLE + "." + OIDCTokenColumn.USER_AUTH_ID + " " +
                "WHERE " +
                    "$TOKEN_TABLE.${TokensColumn.TOKEN_TYPE}" +
                " = " +
                    TOKEN_TYPE_PRIMARY + " " +
                "AND " +
                    USER_INFO_TABLE + "." + UserInfoColumn.STORE_URL + " = ?"
        
        
        @Synchronized
        fun initUris(packageName: String) {
            if (!areUrisInitialized) {
                AUTHORITY = String.format(TOKEN_AUTHORITY_FORMAT, packageName)

                TOKENS_URI = Uri.parse(String.format(TOKEN_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, TOKEN_PATH, TOKEN_TYPE)
                OIDC_URI = Uri.parse(String.format(OIDC_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, OIDC_PATH, OIDC_TYPE)
                URL_CHALLENGE_URI = Uri.parse(String.format(URL_CHALLENGE_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, URL_CHALLENGE_PATH, URL_CHALLENGE_TYPE)
                LOGOUT_URI = Uri.parse(String.format(LOGOUT_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, LOGOUT_PATH, LOGOUT_TYPE)
                AUTH_DOMAIN_CHANGED_URI = Uri.parse(String.format(AUTH_DOMAIN_CHANGED_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, AUTH_DOMAIN_CHANGED_PATH, AUTH_DOMAIN_CHANGED_TYPE)
                CLEAN_DATABASE_URI = Uri.parse(String.format(CLEAN_DATABASE_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, CLEAN_DATABASE_PATH, CLEAN_DATABASE_TYPE)
                SSO_TOKENS_URI = Uri.parse(String.format(SSO_TOKENS_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, SSO_TOKENS_PATH, SSO_TOKENS_TYPE)
                USER_INFO_URI = Uri.parse(String.format(USER_ACCOUNT_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_PATH, USER_INFO_TYPE)
                USER_AUTH_DOMAIN_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_AUTH_DOMAIN_PATH, USER_AUTH_DOMAIN_TYPE)
                USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, UPDATE_AUTH_DOMAIN_PATH, USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE)
                USER_AUTH_DOMAIN_UPDATE_USER_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, UPDATE_USER_PATH, USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE)
                USER_AUTH_DOMAIN_NO_USER_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_NO_USER_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_AUTH_DOMAIN_NO_USER_PATH, USER_AUTH_DOMAIN_NO_USER_TYPE)
                USER_INFO_GET_ACTIVE_USER_URI = Uri.parse(String.format(USER_INFO_GET_ACTIVE_USER_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_INFO_GET_ACTIVE_USER_PATH, USER_INFO_GET_ACTIVE_USER_TYPE)
                USER_INFO_GET_ACTIVE_STORE_URI = Uri.parse(String.format(USER_INFO_GET_ACTIVE_STORE_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_INFO_GET_ACTIVE_STORE_PATH, USER_INFO_GET_ACTIVE_STORE_TYPE)
                USER_INFO_UPDATE_ACTIVE_STORE_URI = Uri.parse(String.format(USER_INFO_UPDATE_ACTIVE_STORE_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_INFO_UPDATE_ACTIVE_STORE_PATH, USER_INFO_UPDATE_ACTIVE_STORE_TYPE)

                // Set only after every matcher entry and URI has been created.
                areUrisInitialized = true
            }
        }

        /**
         * Entry point for code outside the provider. Koin must already be started, because
         * getKoin()!! throws otherwise. Whichever overload runs first fixes the authority, since
         * later calls are ignored.
         */
        @Synchronized
        fun initUris(context: Context) {
            val koin = AMLKoinProvider.getKoin()!!
            val logger = koin.rootScope.get<Logger2>(qualifier = null, parameters = null)
            logger.debug(TAG, "!@ initUris for process : "+ProcessNameProvider.getProcessName(context.applicationContext))
            initUris(context.packageName)
        }

        /**
         * Volatile, so a write made inside the synchronized initUris is seen by the next thread
         * that reads the flag.
         */
        @Volatile
        var areUrisInitialized = false
    }
}
