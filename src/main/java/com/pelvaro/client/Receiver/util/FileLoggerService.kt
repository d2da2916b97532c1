/*
 * Appends timestamped event lines to a text file in the app's external files area while the
 * file-logger setting is on. logEvent and logEventAt prefix the text with a formatted time and
 * enqueue it as work for this JobIntentService, and each work item prints one line through the
 * PrintWriter field. onCreate opens the FileWriter, BufferedWriter and PrintWriter chain before
 * any work is handled, and onDestroy flushes and closes it.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.app.JobIntentService
import org.apache.commons.io.FilenameUtils
import app.receiver.ReceiverConfigHolder
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class FileLoggerService : JobIntentService() {
    private var fileWriter: FileWriter? = null
    private var bufferedWriter: BufferedWriter? = null
    private var printWriter: PrintWriter? = null
    private val logFilePrefix = "CWA-Event-Log"
    private val logFileExtension = ".txt"
    private val logDirectory = "Download" + java.io.File.separator + "CWA"
    companion object {
        private val TAG = "FileLogger"
        /**
         * Shared by both entry points; the trailing field is milliseconds, printed with at least
         * two digits.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SS")
        private val ACTION_LOG = "com.pelvaro.client.Receiver.action.log"
        private val EXTRA_DATA = "com.pelvaro.client.Receiver.extra.DATA"
        private fun formatTimestamp(time : Long) : String? {
            var formattedDate = dateFormat.format(Date(time))
            AppLogger.verbose(TAG,formattedDate)
            return formattedDate
        }
        private fun timestamp() : String {
            var formattedDate = dateFormat.format(Calendar.getInstance().time)
            AppLogger.verbose(TAG,formattedDate)
            return formattedDate
        }
        private fun isMounted(): Boolean {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED == state
        }
        private fun isMountedReadOnly(): Boolean {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED_READ_ONLY == state
        }
        /**
         * FileLogger is capable of logging only to external storage.
         * Please enable minimum storage which is required by the app to log to external storage "Download/CWA/".
         * @param context
         * @param data
         */
        fun logEvent(context: Context, data: String) {
            val settings = ReceiverConfigHolder.getSettings()
            // When the setting is off the event is dropped after a warning, so nothing reaches the
            // service.
            if (settings.getFileLoggerValue()) {
                val intent = Intent(context, FileLoggerService::class.java)
                intent.action = ACTION_LOG
                intent.putExtra(EXTRA_DATA, timestamp() + ": " + data)
                // JobIntentService needs one constant job ID per service class, so logEventAt
                // passes the same value.
                JobIntentService.enqueueWork(context, FileLoggerService::class.java, 100, intent)
            } else {
                AppLogger.warn(TAG,"FileLogger Disabled")
            }
        }
        /**
         * FileLogger is capable of logging only to external storage.
         * Please enable minimum storage which is required by the app to log to external storage "Download/CWA/".
         * @param context
         * @param data
         * @param time
         */
        fun logEventAt(context: Context, data: String, time:Long) {
            val settings = ReceiverConfigHolder.getSettings()
            if (settings.getFileLoggerValue()) {
                val intent = Intent(context, FileLoggerService::class.java)
                intent.action = ACTION_LOG
                // time is in epoch milliseconds and is formatted with the same pattern as the
                // current-time path.
                intent.putExtra(EXTRA_DATA, formatTimestamp(time) + ": " + data)
                JobIntentService.enqueueWork(context, FileLoggerService::class.java, 100, intent)
            } else {
                AppLogger.warn(TAG,"FileLogger Disabled")
            }
        }
    }

    private fun saveEvent(logKeyword: String?) {
        if (logKeyword != null) {
            AppLogger.verbose(TAG, "saveEvent:$logKeyword")
            println("saveEvent:$logKeyword")
            // This PrintWriter has no auto-flush and reports errors through checkError instead of
            // throwing, so written lines may stay buffered until onDestroy flushes them.
            printWriter?.println(logKeyword)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val logEvent = intent.getStringExtra(EXTRA_DATA)
        saveEvent(logEvent)
    }

    override fun onCreate() {
        super.onCreate()
        // Writing needs storage that is mounted read-write; otherwise the writers stay null and
        // every saveEvent call writes nothing.
        if (!isMounted() || isMountedReadOnly()) {
            val logStr = "Can't create event file due to unavailability of external storage"
            AppLogger.info(TAG, logStr)
            println(logStr)
            return
        }
        // getName keeps only the last segment of logDirectory, so the folder is CWA directly under
        // the app-specific external files directory.
        val dir = File(getExternalFilesDir(null),FilenameUtils.getName(logDirectory))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The stored suffix sits between prefix and extension; getName then strips any directory
        // part, so the file stays inside dir.
        val logFilename = FilenameUtils.getName(logFilePrefix + AppPreferences2.getInstance().getString("eventLogFileSuffix","") + logFileExtension)
        val eventLogFile = File(dir, logFilename)
        AppLogger.warn(TAG,"Event Log FilePath:"+eventLogFile.absolutePath)
        println("Event Log FilePath:" + eventLogFile.absolutePath)
        try {
            // Append mode keeps earlier lines when the service is created again.
            fileWriter = FileWriter(eventLogFile, true)
            bufferedWriter = BufferedWriter(fileWriter!!)
            printWriter = PrintWriter(bufferedWriter!!)
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Closing the BufferedWriter also closes the FileWriter beneath it; the null check
            // skips this when onCreate never opened the file.
            if (printWriter != null) {
                printWriter?.flush()
                bufferedWriter?.flush()
                bufferedWriter?.close()
            }
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }
}
