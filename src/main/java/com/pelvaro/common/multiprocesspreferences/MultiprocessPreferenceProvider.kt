/*
 * Exposes this process's named SharedPreferences files to other processes through a
 * ContentProvider, and routes each request by the shape of its URI path. onCreate stores the
 * context and calls initialize, which registers four patterns on a UriMatcher kept in the
 * companion object and shared by every instance; no route matches before that. Writes arrive
 * through insert, which puts or removes keys, and through delete, which clears a file. Reads
 * arrive through query, which returns a single typed value, a presence flag or all entries in
 * cursor extras. update always throws, so every write has to go through insert.
 */
package com.pelvaro.common.multiprocesspreferences

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper

class MultiprocessPreferenceProvider : ContentProvider() {

    companion object {
        /**
         * The integer codes below are what match returns for a registered pattern; any other URI
         * gives NO_MATCH.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        //Query for a value in SharedPreferences. It should be /query/(String : prefsName)/(String : key)/(String : type)
        private const val QUERY = 65536

        //Update values in SharedPreferences. It should be /update/(String: prefsName)
        private const val UPDATE = 131072

        //Check if SharedPreferences contains key. It should be /contains/(String : prefsName)/(String : key)
        private const val CONTAINS = 196608

        //Get all the values in SharedPreferences. It should be /query/(String: prefsName)
        private const val GET_ALL = 262144
    }

    private var context: Context? = null
    private var authority: String? = null

    /**
     * The authority comes from MultiprocessPreferenceHelper.getAuthority; if it is null or empty,
     * nothing is registered, so every URI gives NO_MATCH and each operation ends in its
     * unsupported-uri exception.
     */
    internal fun initialize() {
        authority = MultiprocessPreferenceHelper.getAuthority(context)
        if (!TextUtils.isEmpty(authority)) {
            uriMatcher.addURI(authority, "query/*/*/*", QUERY)
            uriMatcher.addURI(authority, "update/*", UPDATE)
            uriMatcher.addURI(authority, "contains/*/*", CONTAINS)
            uriMatcher.addURI(authority, "query/*", GET_ALL)
        }
    }

    /**
     * Uses the update route: a delete on /update/name clears every key of that file in one apply
     * and returns 0 however many keys were removed; selection arguments are ignored.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uriMatcher.match(uri) == UPDATE) {
            // pathSegments[0] is the route word, so index 1 is the preferences name.
            val prefsName = uri.pathSegments[1]
            val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            prefs?.edit()?.clear()?.apply()
            return 0
        } else {
            throw IllegalArgumentException("Unsupported uri $uri")
        }
    }

    /**
     * Returns the same item type for any URI, matched or not, built from the current authority.
     */
    override fun getType(uri: Uri): String {
        return "vnd.android.cursor.item/vnd.$authority.item"
    }

    /**
     * Applies every entry of values to one editor and commits once, so the whole batch is written
     * in a single commit.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uriMatcher.match(uri) == UPDATE) {
            val prefsName = uri.pathSegments[1]
            val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

            val editor = prefs?.edit()
            if (editor != null) {
                for (entry in values?.valueSet().orEmpty()) {
                    val key = entry.key
                    val value = entry.value

                    when (value) {
                        // A null value removes the key, so one insert can set some keys and delete
                        // others; any type outside the five listed throws before commit, and
                        // nothing is written.
                        null -> editor.remove(key)
                        is String -> editor.putString(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Long -> editor.putLong(key, value)
                        is Int -> editor.putInt(key, value)
                        is Float -> editor.putFloat(key, value)
                        else -> throw IllegalArgumentException("Unsupported type $uri")
                    }
                }
                // commit is used instead of apply so that the outcome is known before returning;
                // on success, the returned URI carries the entry count, for example three values
                // give .../update/app_prefs/3.
                val commitSuccess = editor.commit()
                if (commitSuccess) {
                    return ContentUris.withAppendedId(uri, (values?.size() ?: 0).toLong())
                }
            }
            // Reached when the context is null or commit reports failure.
            return null
        } else {
            throw IllegalArgumentException("Unsupported uri $uri")
        }
    }

    override fun onCreate(): Boolean {
        context = getContext()
        initialize()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var cursor: MatrixCursor? = null

        when (uriMatcher.match(uri)) {
            QUERY -> {
                val prefsName = uri.pathSegments[1]
                val key = uri.pathSegments[2]
                val type = uri.pathSegments[3]

                val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                if (prefs != null) {
                    // The single column is named after the key; a missing key returns this cursor
                    // with zero rows, which tells absence apart from a stored value.
                    cursor = MatrixCursor(arrayOf(key))
                    if (!prefs.contains(key))
                        return cursor
                    @Suppress("MoveVariableDeclarationIntoWhen")
                    val rowBuilder = cursor.newRow()
                    // The type segment picks the getter; booleans are stored in the row as 1 or 0.
                    when (type) {
                        "string" -> rowBuilder.add(prefs.getString(key, null))
                        "boolean" -> rowBuilder.add(if (prefs.getBoolean(key, false)) 1 else 0)
                        "long" -> rowBuilder.add(prefs.getLong(key, 0))
                        "integer" -> rowBuilder.add(prefs.getInt(key, 0))
                        "float" -> rowBuilder.add(prefs.getFloat(key, 0f))
                        else -> throw IllegalArgumentException("Unsupported type $uri")
                    }
                }
            }
            CONTAINS -> {
                val prefsName = uri.pathSegments[1]
                val key = uri.pathSegments[2]

                val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                if (prefs != null) {
                    // An absent key leaves the cursor null rather than empty, so callers must
                    // check for a null cursor.
                    if (prefs.contains(key)) {
                        cursor = MatrixCursor(arrayOf(key))
                        cursor.newRow().add(true)
                    }
                }
            }
            GET_ALL -> {
                val prefsName = uri.pathSegments[1]
                val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val prefsMap = prefs?.all
                if (prefsMap != null && prefsMap.isNotEmpty()) {
                    // A cursor with no columns or rows serves only to carry the Bundle; a missing
                    // or empty file returns null instead.
                    cursor = MatrixCursor(arrayOf<String>())
                    val extras = Bundle()
                    for (entry in prefsMap.entries) {
                        val key = entry.key
                        val value = entry.value
                        // A stored value of any other type, such as a string set, falls into else
                        // and makes the whole call throw.
                        when (value) {
                            is String -> extras.putString(key, value)
                            is Boolean -> extras.putBoolean(key, value)
                            is Long -> extras.putLong(key, value)
                            is Int -> extras.putInt(key, value)
                            is Float -> extras.putFloat(key, value)
                            else -> throw IllegalArgumentException("Unsupported type found for : $key")
                        }
                    }
                    cursor.extras = extras
                }
            }
            else -> throw IllegalArgumentException("Unsupported uri $uri")
        }
        // Null when QUERY has no context, when CONTAINS finds no key, or when GET_ALL finds an
        // empty or missing file.
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Update operation is not supported. Please use insert to update values")
    }

}
