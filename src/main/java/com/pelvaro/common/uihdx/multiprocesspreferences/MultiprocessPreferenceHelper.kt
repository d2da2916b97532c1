package com.pelvaro.common.uihdx.multiprocesspreferences

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import app.multiprocess.MultiprocessSharedPreferences
import com.pelvaro.common.multiprocesspreferences.MultiprocessPreferenceProvider

/**
 * Builds the URIs of MultiprocessPreferenceProvider and reads its answers, so that every process
 * of the app shares one set of preferences.
 */
object MultiprocessPreferenceHelper {
    @Volatile
    private var authority: String? = null

    @JvmStatic
    fun getPreferences(context: Context, name: String): MultiprocessSharedPreferences =
        MultiprocessSharedPreferences(context, name)

    @JvmStatic
    fun getInstance(context: Context, name: String): MultiprocessSharedPreferences = getPreferences(context, name)

    /**
     * The authority that the manifest gives MultiprocessPreferenceProvider; null when the app
     * declares no such provider.
     */
    @JvmStatic
    fun getAuthority(context: Context?): String? {
        context ?: return null
        authority?.let { return it }
        val providers = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return providers?.firstOrNull { it.name == MultiprocessPreferenceProvider::class.java.name }
            ?.authority?.also { authority = it }
    }

    /**
     * content://<authority>/<operation>/<name>[/<key>[/<type>]]; null without a provider.
     */
    @JvmStatic
    fun buildUri(context: Context, operation: String, name: String, key: String?, type: String?): Uri? {
        val authority = getAuthority(context) ?: return null
        val builder = Uri.Builder().scheme("content").authority(authority).appendPath(operation).appendPath(name)
        key?.let { builder.appendPath(it) }
        type?.let { builder.appendPath(it) }
        return builder.build()
    }

    // The provider answers a query with one column and one row, or no row when the key is unset.
    @JvmStatic
    fun getBooleanValue(cursor: Cursor, defValue: Boolean): Boolean =
        if (cursor.moveToFirst()) cursor.getInt(0) == 1 else defValue

    @JvmStatic
    fun getFloatValue(cursor: Cursor, defValue: Float): Float = if (cursor.moveToFirst()) cursor.getFloat(0) else defValue

    @JvmStatic
    fun getIntValue(cursor: Cursor, defValue: Int): Int = if (cursor.moveToFirst()) cursor.getInt(0) else defValue

    @JvmStatic
    fun getLongValue(cursor: Cursor, defValue: Long): Long = if (cursor.moveToFirst()) cursor.getLong(0) else defValue

    @JvmStatic
    fun getStringValue(cursor: Cursor, defValue: String): String? =
        if (cursor.moveToFirst()) cursor.getString(0) else defValue
}
