/*
 * Pulls diagnostic logs and logging settings from other apps through their content providers and
 * keeps copies in this app's private log directory. Each instance is bound to one target package
 * and builds content URIs whose authority is that package name plus a fixed suffix. fetchAppLogs
 * creates such an instance, copies the compressed logs it exposes into a local file named after
 * the provider's display name, and then asks the provider to delete them. fetchDependentAppLogs
 * reads a list of further packages from an info text file inside an already fetched zip and runs
 * fetchAppLogs for each one. The suspend methods move provider reads, updates and deletes onto the
 * IO dispatcher and report failure by logging and returning a default value.
 */
package com.pelvaro.client.Receiver.logger.providers

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils

import com.pelvaro.client.Receiver.logger.FetchLogException
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.utils.StreamUtils as IoUtils
import com.pelvaro.client.Receiver.util.AppLogger

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.io.FilenameUtils

/**
 * Holds a resolver taken from the given context and the target package. packageName may be null,
 * but then buildUri throws: the delete methods let that exception escape, while fetchAppLogParams
 * and updateLogSettings catch it.
 */
class MAMAppLogProvider(applicationContext: Context, private val packageName: String?) {

    private val contentResolver: ContentResolver

    private val context: Context

    companion object LogFileHelper {

        /**
         * Copies the single document behind fileUri into the log directory under its display name
         * and returns the new file. Returns null when the directory is unavailable, the name
         * column is missing or any step fails, and on failure the partly written file is deleted.
         * The source document is left in place.
         */
        fun copyLogsFromUri(context: Context, fileUri: Uri): File? {
            val logDirectory = getLogDirectory(context) ?: return null

            var successor: File? = null
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(fileUri, null, null, null, null)

                // A null or empty cursor is turned into an exception so it takes the same logging
                // and cleanup path as I/O errors.
                if (cursor == null || !cursor.moveToFirst()) {
                    throw FetchLogException("Unable to fetch logs from Application")
                }

                var nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Returning here still runs the finally block, so the cursor is closed.
                if (nameIndex < 0) {
                    return null
                }
                val currentLog = cursor.getString(nameIndex)

                inputStream = context.contentResolver.openInputStream(fileUri)
                // getName strips any directory part, so a display name like "../a/log.zip" becomes
                // "log.zip" inside the log directory. An existing file with that name is
                // overwritten.
                successor = File(logDirectory, FilenameUtils.getName(currentLog))
                outputStream = FileOutputStream(successor)
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // The also block records each read count, or 0 when the stream is null. A null
                // stream therefore ends the loop on its first pass and leaves an empty file.
                // Copying stops at -1 or at a zero-length read.
                while (inputStream?.read(buffer).also { bytesRead = it ?: 0 } != -1) {
                    if (bytesRead <= 0) {
                        break
                    }
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
            } catch (e: Exception) {
                AppLogger.error("MAMAppLogProvider", "Exception when adding screenshots : ", e)
                // successor is still null if the failure came before the file was named, so
                // nothing is deleted then.
                successor?.delete()
                successor = null
            } finally {
                IoUtils.closeQuietly(inputStream)
                IoUtils.closeQuietly(outputStream)
                cursor?.close()
            }

            return successor
        }

        /**
         * Returns one local file for each listed dependent package whose logs could be fetched.
         * Blank names and failed fetches are skipped, so the list may be shorter than the package
         * list, or empty.
         */
        fun fetchDependentAppLogs(context: Context, appLog: File): ArrayList<File> {
            val dependediApps = readDependentAppsFile(appLog)
            val dependentAppLogs = ArrayList<File>()
            if (dependediApps != null) {
                for (dependedApp in dependediApps) {
                    if (!TextUtils.isEmpty(dependedApp)) {
                        val log = fetchAppLogs(context, dependedApp!!)
                        if (log != null) {
                            dependentAppLogs.add(log)
                            AppLogger.info("MAMAppLogProvider", "MDX app logs fetched successfully for $dependedApp")
                        } else {
                            AppLogger.warn("MAMAppLogProvider", "MDX app logs fetching failed for $dependedApp")
                        }
                    }
                }
            }
            return dependentAppLogs
        }

        private fun readDependentAppsFile(appLogFile: File): Array<String?>? {
            val dependentApps: Array<String?>? = extractDependentApps(appLogFile)

            // A lone "none" entry, in any case, means no dependencies; for example, the line
            // "DependentOnApps=NONE" yields null here.
            if (dependentApps != null && dependentApps.size == 1 && dependentApps[0].equals("none", true)) {
                return null
            } else {
                return dependentApps
            }
        }

        /**
         * Extracts dependent applications from the zip file.
         * @param file The zip file.
         * @return Dependent applications.
         */
        private fun extractDependentApps(file: File): Array<String?>? {
            var pkgNames: Array<String?>? = null
            try {
                // Every non-directory entry whose name contains the info file name is read. The
                // break below only leaves the line loop, so a later matching entry overwrites
                // pkgNames.
                ZipFile(file).use { zip ->
                    val zipEnumeration = zip.entries()
                    while (zipEnumeration.hasMoreElements()) {
                        val entry = zipEnumeration.nextElement()
                        if (!entry.isDirectory) {
                            val fileName = entry.name
                            if (fileName.contains("Device_And_AppInfo.txt")) {
                                BufferedReader(InputStreamReader(zip.getInputStream(entry))).use { buf ->
                                    var line: String?
                                    while (buf.readLine().also { line = it } != null) {
                                        if (TextUtils.isEmpty(line)) {
                                            continue
                                        } else {
                                            val tags = line!!.lowercase(Locale.US)
                                            // The key is matched case-insensitively anywhere in
                                            // the line, but the split below uses the original
                                            // line, so the values keep their case.
                                            if (tags.contains("dependentonapps")) {
                                                val list = line!!.split("=".toRegex()).toTypedArray()
                                                // Lines without exactly one "=" are skipped.
                                                // "DependentOnApps=a.b,c.d" gives ["a.b", "c.d"],
                                                // while "a,,b" keeps an empty middle entry, and
                                                // spaces after commas are kept.
                                                if (list.size != 2) {
                                                    continue
                                                } else {
                                                    pkgNames = list[1].split(",".toRegex()).toTypedArray()
                                                    // Only the first matching line is used
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any zip or read error is logged, and whatever was found before it is returned,
                // which is usually null.
                AppLogger.error("MAMAppLogProvider", "extractDependentAppsPackageNames", e)
            }

            return pkgNames
        }

        /**
         * Check and create the directory if doesn't exist.
         * @return MDXLog directory, otherwise null if it can't be created
         */
        fun getLogDirectory(context: Context?): File? {
            // getDir creates the directory when it is absent, and mkdir is a second attempt if it
            // still does not exist. A null context gives null.
            val logDirectory: File? = context?.getDir("MDXLogs", Context.MODE_PRIVATE)
            if (logDirectory != null && (logDirectory.exists() || logDirectory.mkdir())) {
                return logDirectory
            } else {
                AppLogger.warn("MAMAppLogProvider", "MDXLog folder creation error")
                return null
            }
        }

        /**
         * Copies one package's compressed logs into the log directory and then deletes them at the
         * source. Returns null on any failure, and the source is kept in that case. When the
         * provider has no display name column, the copy is skipped, the source is still deleted
         * and null is returned.
         */
        fun fetchAppLogs(context: Context, packageName: String): File? {
            //Check and create the directory if doesn't exist.
            val directory = getLogDirectory(context) ?: return null

            var successor: File? = null

            // This extra instance is used only to build the package's compressed logs URI.
            val logProvider = MAMAppLogProvider(context, packageName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var cursor: Cursor? = null
            val logUri = logProvider.compressedLogsUri

            try {
                cursor = context.contentResolver.query(logUri, null, null, null, null)

                if (cursor == null || !cursor.moveToFirst()) {
                    throw FetchLogException("Unable to fetch logs from Application")
                }

                var nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    var currentLog = cursor.getString(nameIndex)

                    inputStream = context.contentResolver.openInputStream(logUri)
                    successor = File(directory, FilenameUtils.getName(currentLog))
                    outputStream = FileOutputStream(successor)
                    val buffer = ByteArray(4096)
                    var actualLength: Int
                    // Same copy loop as in copyLogsFromUri: a null stream ends it at once, leaving
                    // an empty file.
                    while (inputStream?.read(buffer).also { actualLength = it ?: 0 } != -1) {
                        if (actualLength <= 0) {
                            break
                        }
                        outputStream.write(buffer, 0, actualLength)
                    }
                    outputStream.flush()
                }
            } catch (e: Exception) {
                AppLogger.error("MAMAppLogProvider", "Error when fetching all logs for $packageName ", e)
                successor?.delete()
                // Returning from catch skips the delete step after the try, so the provider keeps
                // its logs; finally still closes the streams and cursor.
                return null
            } finally {
                IoUtils.closeQuietly(inputStream)
                IoUtils.closeQuietly(outputStream)
                cursor?.close()
            }

            // The managed app's compressed logs are removed once they have been read
            MAMAppLogProvider(context, packageName).deleteCompressedLogs()
            return successor
        }
    }

    /**
     * Both fields are set here from the constructor argument, and every provider call below goes
     * through contentResolver.
     */
    init {
        context = applicationContext
        contentResolver = context.getContentResolver()
    }

    fun buildUri(path: String): Uri {
        if (packageName == null) {
            throw IllegalStateException("PackageName cannot be null!")
        }
        val builder = Uri.Builder()
        builder.scheme("content")
        builder.authority("$packageName.com.citrix.managedApp.Diag")
        builder.path(path)
        return builder.build()
    }

    val compressedLogsUri: Uri
        get() = buildUri("compressedLogs")

    /**
     * Runs on the calling thread, unlike deleteLogs. The row count from delete is ignored, so true
     * only means the provider did not throw. A null packageName throws before the try.
     */
    fun deleteCompressedLogs(): Boolean {
        val uri: Uri? = buildUri("compressedLogs")
        return try {
            contentResolver.delete(uri!!, null, null)
            true
        } catch (e: Exception) {
            AppLogger.error("MAMAppLogProvider", "deleteCompressedLogs", e)
            false
        }
    }

    val loggingParamsUri: Uri
        get() = buildUri("loggingParams")

    /**
     * Asks the provider to delete its log files on the IO dispatcher. True and false mean the same
     * as in deleteCompressedLogs.
     */
    suspend fun deleteLogs(): Boolean {
        return withContext(Dispatchers.IO) {
            val uri: Uri? = buildUri("logFiles")
            try {
                contentResolver.delete(uri!!, null, null)
                true
            } catch (e: Exception) {
                AppLogger.error("MAMAppLogProvider", "deleteLogs", e)
                false
            }
        }
    }

    /**
     * Fetches the the log level and log output values from the managed app using content provider.
     * @return Log settings.
     */
    suspend fun  fetchAppLogParams(): LogSettings {
        return withContext(Dispatchers.IO) {
            val logSettings = LogSettings()
            try {
                // use closes the cursor after only the first row is read.
                contentResolver.query(loggingParamsUri, null, null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        val logLevelIndex = cursor.getColumnIndex("DefaultLoggerLevel")
                        val logOutputIndex = cursor.getColumnIndex("DefaultLoggerOutput")

                        // Both columns must exist, or the defaults from LogSettings() are returned
                        // unchanged.
                        if (logLevelIndex >= 0 && logOutputIndex >= 0) {
                            val MdxLogLevel = cursor.getString(logLevelIndex)
                            AppLogger.verbose("MAMAppLogProvider", "Level from cursor " + MdxLogLevel)
                            // Values arrive as strings and are parsed. A null or non-numeric value
                            // throws and is caught below, so if the level parses but the output
                            // does not, only logLevel is changed.
                            logSettings.logLevel = Integer.parseInt(MdxLogLevel!!)
                            val MdxLogLevelOuput = Integer.parseInt(cursor.getString(logOutputIndex))
                            logSettings.logTargets = MdxLogLevelOuput
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.error("MAMAppLogProvider", "Error when fetching app log parameters : ", e)
            }
            logSettings
        }
    }

    /**
     * Updates the the log level and log output values to the managed app using content provider.
     * @param logSettings Log level & output.
     * @return true if success otherwise false.
     */
    suspend fun  updateLogSettings(logSettings: LogSettings): Boolean {
        // Returns true whenever update does not throw, however many rows the provider reports as
        // changed.
        return withContext(Dispatchers.IO) {
            val values = ContentValues()
            values.put("DefaultLoggerLevel", logSettings.logLevel)
            values.put("DefaultLoggerOutput", logSettings.logTargets)
            try {
                contentResolver.update(loggingParamsUri, values, null, null)
                true
            } catch (e: Exception) {
                AppLogger.error("MAMAppLogProvider", "updateLogSettings", e)
                false
            }
        }
    }

    /**
     * Exposes the resolver taken from the constructor's context.
     */
    fun  getContentResolver(): ContentResolver {
        return contentResolver
    }
}
