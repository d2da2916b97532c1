/*
 * Gathers diagnostic files for a support bundle and can zip them for sending. collectLogFiles
 * first adds the MDX app logs for a named user and their dependent logs. It then writes version,
 * filtered system properties and a configuration dump into the core SDK's support bundle, and adds
 * that bundle's zip. zipLogFiles packs a file list into Logs.zip in the log directory and deletes
 * each source file. getDeviceInfo and getMemoryInfo build formatted text from Build fields,
 * package info and ActivityManager.
 */
package com.pelvaro.client.Receiver.logger.utils

import androidx.preference.PreferenceManager
import resources.ResourceIds
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.core.api.CoreSdk
import com.pelvaro.worx.sdk.CtxLog
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale
import java.util.TreeMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SupportBundleHelper {
    /**
     * The SDK instance is resolved once, when this object is first used, and all the bundle
     * writers below share it.
     */
    private val coreSDK: CoreSdk = CitrixApplication.getInstance().coreSdk

    @JvmStatic
    fun collectLogFiles(context: Context, userName: String?): List<File> {
        val finalFileArray = mutableListOf<File>()
        /*
         * If user id is not empty trying to collect logs of his/her MDX
         */
        var supportBundles: File? = null
        if (!TextUtils.isEmpty(userName)) {
            // The !! is safe here because of the emptiness check above. A null result skips the
            // dependent logs as well, and only the failure is logged.
            supportBundles = MAMAppLogProvider.fetchAppLogs(context, userName!!)
            if (supportBundles != null) {
                finalFileArray.add(supportBundles)
                MAMAppLogProvider.fetchDependentAppLogs(context, supportBundles).forEach {
                    finalFileArray.add(it!!) }
            } else {
                AppLogger.info("SupportBundleHelper", " MDX log fetching failed")
            }
        }
        // The bundle entries are written before the zip is fetched so that the zip can include
        // them. The zip is added only when it exists on disk.
        addAllSupportInfo(context)
        val supportBundle = coreSDK.loggingGetSupportBundleZip()

        //Add Support Bundle zip to finalFileArray
        if (supportBundle != null && supportBundle.exists()) {
            finalFileArray.add(supportBundle)
        }
        return finalFileArray
    }

    @JvmStatic
    fun addAllSupportInfo(context: Context) {
        //Add Version or timestamp to the supportBundle
        addVersionToBundle(context, coreSDK)

        //Dump the properties
        addPropertiesToSupportBundle(coreSDK)

        //Dump all confugration to the support Bundle
        addDbAndSharedPreferencesToSupportBundle(context, coreSDK)
    }

    /**
     * Writes Configuration.txt, which holds the shared-preference dump, the store summary from the
     * database and one line of store URL and auth domain.
     */
    fun addDbAndSharedPreferencesToSupportBundle(context: Context, coreSDK: CoreSdk) {
        val sharedPreferencesDump = getSharedPreferencesDump(context)
        val storeSummary = ReceiverSqliteHelper.getInstance()
                .getStoreSummary(context)

        val sb = StringBuilder().apply {
            append(context.getString(ResourceIds.preferencesSectionTitle)).append(sharedPreferencesDump)
            append(context.getString(ResourceIds.storeSummarySectionTitle)).append(storeSummary)
        }
        @Suppress("UNCHECKED_CAST")
        val activeStoreInfo = AuthSDK.getActiveStoreInfo() as Observable<StoreInfo?>
        // Only an emission delivered before sb is read below gets into the file. On error the
        // store line is still written, with both values set to null.
        activeStoreInfo.subscribe({ store: StoreInfo? ->
            sb.append(context.getString(ResourceIds.storeInfoFormat, store?.storeUrl, store?.authDomain))
        }) {
            sb.append(context.getString(ResourceIds.storeInfoFormat, null, null))
        }
        coreSDK.loggingAddToSupportBundle("Configuration.txt", sb.toString().toByteArray())
    }

    fun addPropertiesToSupportBundle(coreSDK: CoreSdk) {
        val result = try {
            // Runs the shell getprop command and keeps each output line, name and value, unless it
            // matches a filter. An IOException leaves Properties.txt empty instead of failing.
            Runtime.getRuntime().exec("getprop").inputStream.bufferedReader().useLines { lines ->
                lines.filterNot { isFilteredProperty(it) }.joinToString("\n")
            }
        } catch (ex: IOException) {
            AppLogger.error("SupportBundleHelper", "Error when getting properties : ", ex)
            ""
        }
        coreSDK.loggingAddToSupportBundle("Properties.txt", result.toByteArray())
    }

    /**
     * The match is case-insensitive and uses substrings anywhere in the line. For example, a line
     * containing "ro.serialno" matches SERIALNO and is dropped, and so is any line whose name or
     * value contains "mac".
     */
    private fun isFilteredProperty(property: String) : Boolean {
        return when {
            property.uppercase(Locale.getDefault()).contains("IMEI", true) -> true
            property.uppercase(Locale.getDefault()).contains("MAC", true) -> true
            property.uppercase(Locale.getDefault()).contains("PLATFORM", true) -> true
            property.uppercase(Locale.getDefault()).contains("TIMEZONE", true) -> true
            property.uppercase(Locale.getDefault()).contains("OPERATOR", true) -> true
            property.uppercase(Locale.getDefault()).contains("VENDORINFO", true) -> true
            property.uppercase(Locale.getDefault()).contains("ISO-COUNTRY", true) -> true
            property.uppercase(Locale.getDefault()).contains("SERIALNO", true) -> true
            property.uppercase(Locale.getDefault()).contains("BOOTLOADER", true) -> true
            else -> false
        }
    }

    /**
     * Removing the old CWAVersion.txt first keeps a single, current version entry when this runs
     * more than once. A null versionName is written as "0.0".
     */
    fun addVersionToBundle(context: Context, coreSDK: CoreSdk) {
        //Remove current CWAVersion.txt from support bundle
        CtxLog.removeFromSupportBundle("CWAVersion.txt")

        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val appVersion = pInfo.versionName ?: "0.0"

        val version = context.getString(
            ResourceIds.versionInfoFormat,
            appVersion, pInfo.longVersionCode,
            "release", true,
            context.packageName
        ).toByteArray(Charset.defaultCharset())
        // Add version data to the support bundle.
        coreSDK.loggingAddToSupportBundle("CWAVersion.txt", version)
    }


    /**
     * Dumps each preference file as "file.key=value" lines, for example "HDX.someKey=1". A file
     * with no entries produces "HDX=empty", and a blank line follows each file.
     */
    fun getSharedPreferencesDump(context: Context): String {
        val stringBuilder = StringBuilder()
        val singleLine = '='
        val multiLinePrefix = '.'
        // The TreeMap sorts the files by name, case-sensitively, so names starting with an
        // uppercase letter come before "default". The repeated "FeatureFlagData.xml" maps to one
        // key and is dumped only once.
        val sharedPreferencesMap: MutableMap<String?, SharedPreferences?> = TreeMap()
        val defaultPrefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferencesMap["default"] = defaultPrefs
        val sharedPreferences = arrayOf(
                "CitrixAppData",
                "ClearFeatureFlag",
                "com.pelvaro.receiver.mdm_preferences",
                "FeatureFlagData.xml",
                "CtxLogPreference",
                "CTXLOG_DEVICE_AND_APP_INFO_PREF",
                "FeatureFlagData.xml",
                "HDX",
                "HDXFeatureFlagData"
        )
        for (sharedPreferenceId in sharedPreferences) {
            sharedPreferencesMap[sharedPreferenceId] = context.getSharedPreferences(sharedPreferenceId, Context.MODE_PRIVATE)
        }
        val it: Iterator<String?> = sharedPreferencesMap.keys.iterator()
        while (it.hasNext()) {
            val spKey = it.next()
            val prefs = sharedPreferencesMap[spKey]
            val sharedPreferencesContentMap = prefs?.all
            if (sharedPreferencesContentMap != null && sharedPreferencesContentMap.isNotEmpty()) {
                for (key in sharedPreferencesContentMap.keys) {
                    // A null-valued key is written as the literal "null" in the same format.
                    if (sharedPreferencesContentMap[key] != null) {
                        stringBuilder.append(spKey).append(multiLinePrefix).append(key).append(singleLine)
                                .append(sharedPreferencesContentMap[key]).append("\n")
                    } else {
                        stringBuilder.append(spKey).append(multiLinePrefix).append(key).append(singleLine).append("null\n")
                    }
                }
            } else {
                stringBuilder.append(spKey).append(singleLine).append("empty\n")
            }
            stringBuilder.append('\n')
        }
        return stringBuilder.toString()
    }

    fun getDeviceInfo(context: Context): String {
        // Build the version string
        val pm = context.packageManager
        val packageName = context.applicationInfo?.packageName
        val pInfo = packageName?.let { pm?.getPackageInfo(it, 0) }
        // The version is versionName and versionCode joined by a dot, for example "2.1" and 45
        // give "2.1.45". It is empty when the package name is null, and the parts read "null" if
        // the package info is missing.
        val version = if (packageName != null) "" + pInfo?.versionName + "." + pInfo?.longVersionCode else ""
        val deviceInfo = StringBuilder()


        // With no package manager, the result is an empty string and no memory info is added.
        pm?.let {
            val isMulti = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
            val isMultiDist = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)

            deviceInfo.append(
                    context.getString(ResourceIds.deviceInfoFormat, version, "\n",
                            Build.BOARD, Build.BRAND, Build.SUPPORTED_ABIS, Build.DEVICE, Build.DISPLAY, Build.FINGERPRINT, Build.HARDWARE, Build.ID,
                            Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TYPE, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE,
                            Build.VERSION.SDK_INT,context.getString(if (isMulti) ResourceIds.yesLabel else ResourceIds.noLabel),
                            context.getString(if (isMultiDist) ResourceIds.yesLabel else ResourceIds.noLabel)
                    ))
            deviceInfo.append(getMemoryInfo(context))
        }

        return deviceInfo.toString()
    }

    fun getMemoryInfo(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // largeMemoryClass is the approximate heap limit in megabytes for an app that asks for a
        // large heap. The yes label passed with it is fixed and is not queried.
        val memClass = activityManager.largeMemoryClass

        return context.getString(ResourceIds.memoryInfoFormat, memClass, context.getString(ResourceIds.yesLabel)).toString()
    }

    /**
     * This method is used to combine all filtered Log Files into a zip file and return file object
     *
     * @param context Context
     */
    @JvmStatic
    fun zipLogFiles(context: Context?, filesToBeZipped: List<File>?): File? {
        // A null or empty list returns null, and no zip is created.
        if (filesToBeZipped == null || filesToBeZipped.isEmpty())
            return null
        var logsZip: File? = null
        // A null context throws here. A missing log directory returns null before any file is
        // touched.
        val parentDir = MAMAppLogProvider.getLogDirectory(context!!) ?: return null
        var zipStream: ZipOutputStream? = null
        try {
            // The name is fixed, so each call overwrites the previous Logs.zip in the same
            // directory.
            logsZip = File(parentDir, "Logs.zip")
            zipStream = ZipOutputStream(FileOutputStream(logsZip))
            for (fileToBeZipped in filesToBeZipped) {

                var inStream: FileInputStream? = null
                try {
                    inStream = FileInputStream(fileToBeZipped)
                    AppLogger.warn("SupportBundleHelper", "Zipping file: ${fileToBeZipped.name}")
                    // Entries use only the file name, so two inputs with the same name from
                    // different folders would clash in the archive.
                    zipStream.putNextEntry(ZipEntry(fileToBeZipped.name))
                    StreamUtils.copyStreamInt(inStream, zipStream)
                } catch (ioEx: IOException) {
                    AppLogger.info(
                        "SupportBundleHelper",
                        "IOException while reading zip file : " + fileToBeZipped.name + " : " + ioEx.message
                    )
                } finally {
                    // closeEntry runs even after a read error, so a file that failed to read still
                    // leaves an entry in the archive.
                    zipStream.closeEntry()
                    StreamUtils.closeQuietly(inStream)
                }

                // Each source file is deleted after its turn, including when reading it failed, so
                // the caller must not expect the inputs to remain.
                AppLogger.verbose("SupportBundleHelper",
                        "File " + fileToBeZipped.name + " deletion " + if (fileToBeZipped.delete()) "Successful" else "failed")
            }
            zipStream.finish()
        } catch (ioEx: IOException) {
            // On a zip-level failure the partial archive is deleted and null is returned. Source
            // files processed before the failure have already been deleted.
            AppLogger.info("SupportBundleHelper", "IOException while creating zip file: " + ioEx.message)
            if (logsZip != null) {
                AppLogger.verbose("SupportBundleHelper",
                        "File " + logsZip.name + " deletion " + if (logsZip.delete()) "Successful" else "failed")
                logsZip = null
            }
        } finally {
            // Closing here also closes the underlying FileOutputStream, on both the success and
            // the failure paths.
            StreamUtils.closeQuietly(zipStream)
        }
        return logsZip
    }
}
