/*
 * Exposes the first file of the compressed-log directory, which MAMAppLogProvider.getLogDirectory
 * locates, to other apps through one content URI. A static UriMatcher maps the CompressedAppLogs
 * path to code 1. getType, query and openFile act only on that code and return null for any other
 * URI. query describes the file as a single cursor row of name and size, and openFile hands out a
 * read-only descriptor to the same file. Insert, delete and update change nothing.
 */
package com.pelvaro.client.Receiver.logger.providers

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.pelvaro.client.Receiver.util.AppLogger
import java.io.File
import java.io.FileNotFoundException

class WorxHomeLogProvider : ContentProvider() {
    /**
     * Cached in onCreate so that query and openFile can pass it to getLogDirectory.
     */
    private var context: Context? = null
    override fun onCreate(): Boolean {
        context = getContext()

        return true
    }

    override fun getType(uri: Uri): String? {
        // A matched URI reports a zip MIME type, and every other URI reports none.
        return when (uriMatcher!!.match(uri)) {
            1 -> {
                "application/zip"
            }

            else -> {
                null
            }
        }
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        // The provider is read-only, so inserts are ignored and no URI is returned.
        return null
    }

    override fun delete(uri: Uri, s: String?, strings: Array<String>?): Int {
        // Nothing is deleted, so the reported row count is always zero.
        return 0
    }

    override fun update(
        uri: Uri,
        contentValues: ContentValues?,
        s: String?,
        strings: Array<String>?
    ): Int {
        // Nothing is updated, so the reported row count is always zero.
        return 0
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return when (uriMatcher!!.match(uri)) {
            1 -> {
                val compressedDirectory =
                    MAMAppLogProvider.getLogDirectory(context) ?: return null

                // listFiles returns null when the path is not a readable directory, and that case
                // is handled the same way as an empty one.
                val files = compressedDirectory.listFiles()

                if (files == null || files.size == 0) {
                    return null
                }

                var columnsToReturn = projection

                // A caller that asks for no columns gets display name and size by default.
                if (columnsToReturn == null) {
                    columnsToReturn =
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
                }

                // The cursor always has exactly one row, describing files[0] only, even when the
                // directory holds several files.
                val result = MatrixCursor(columnsToReturn)
                result.newRow().apply {
                    for (column in columnsToReturn) {
                        // Column names are matched ignoring case, and only DISPLAY_NAME and SIZE
                        // receive values.
                        if (column.equals(
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                ignoreCase = true
                            )
                        ) add(files[0].name)
                        else if (column.equals(
                                MediaStore.MediaColumns.SIZE,
                                ignoreCase = true
                            )
                        ) add(files[0].length().toInt())
                    }
                }
                result
            }

            else -> {
                AppLogger.info(TAG, "Unknown path queried. Returning null")
                return null
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        AppLogger.warn(TAG, "open file $uri $mode ")
        // The requested mode is only logged. A matched URI always opens read-only.
        when (uriMatcher!!.match(uri)) {
            1 -> {
                val compressedDirectory: File =
                    MAMAppLogProvider.getLogDirectory(context)
                        ?: return null

                val files = compressedDirectory.listFiles()

                if (files == null || files.size == 0) {
                    return null
                }

                try {
                    return ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY)
                } catch (e: FileNotFoundException) {
                    // A file that vanishes between listing and opening is logged, and control
                    // falls through to return null.
                    AppLogger.error(TAG, "MDX Compressed log file not found", e)
                }
            }
        }
        return null
    }

    companion object {
        private val TAG: String = "WorxHomeLogProvider"
        /**
         * The code is used when the path is registered below, but the when branches compare
         * against the literal 1.
         */
        private val COMPRESSED_LOGS_CONTENT_URI_CODE: Int = 1
        private var uriMatcher: UriMatcher? = null

        init {
            // Any URI that is not added below matches NO_MATCH, which is -1.
            uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            uriMatcher!!.addURI(
                "com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider",
                "CompressedAppLogs", COMPRESSED_LOGS_CONTENT_URI_CODE
            )
        }

        /**
         * Builds the same authority and path that were registered with the matcher, so the
         * returned Uri matches code 1.
         */
        fun getContentUri(): Uri {
            val builder: Uri.Builder = Uri.Builder()
            builder.scheme(ContentResolver.SCHEME_CONTENT)
            builder.authority("com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider")
            builder.path("CompressedAppLogs")
            return builder.build()
        }
    }
}
