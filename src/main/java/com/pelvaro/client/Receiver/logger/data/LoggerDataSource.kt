/*
 * Gathers the data for a log and feedback submission, doing the suspend work on Dispatchers.IO.
 * Picked content Uris become Image2 records in getImageInformation; calculateImageSize sums their
 * sizes, and addScreenShots copies them into the file list from getFinalLogFileList, which
 * attachFiles passes to the zip helper. A draft description round-trips through the
 * "android_resources" preference store under the package name plus "desc": saveInfo writes it and
 * getComposeData reads it back.
 */
package com.pelvaro.client.Receiver.logger.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils
import resources.ResourceIds
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.interactor.ServiceFactory2
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.logger.utils.StreamUtils
import com.pelvaro.client.Receiver.logger.utils.SupportBundleHelper
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import trust.CertificateChecker

private const val TAG = "LoggerDataSource"

class LoggerDataSource {
    companion object {
        /**
         * Single-entry array holding the support email constant from FeedbackActivity.
         */
        val feedbackTags = arrayOf(FeedbackActivity.SUPPORT_EMAIL)
    }

    /**
     * Application instance, used as Context for the resolver, package manager, preference and
     * resource lookups below.
     */
    private val context = CitrixApplication.getInstance() as Context
    private val interactor = ServiceFactory2()

    /**
     * A non-empty MIME type decides alone: it passes only if it contains "image". Otherwise the
     * stream header is decoded with inJustDecodeBounds, and the Uri passes on a positive width and
     * height; an IOException or a stream that cannot be opened gives false.
     */
    private fun isImage(uri: Uri): Boolean {
        val contentResolver = context.contentResolver
        val type = contentResolver.getType(uri)
        if (!TextUtils.isEmpty(type)) {
            return type?.contains("image") ?: false
        }

        var inputStream: InputStream? = null
        var validImage = false
        try {
            inputStream = contentResolver.openInputStream(uri)
            inputStream?.let {
                val bitmapOptions = BitmapFactory.Options()
                bitmapOptions.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
                if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
                    validImage = true
                }
            }
        } catch (e: IOException) {
            return false
        } finally {
            // Closes the stream on every path, including the early IOException return.
            StreamUtils.closeQuietly(inputStream)
        }

        return validImage
    }

    /**
     * Appends each copied image to the caller's fileList in place; an image whose copy returns
     * null is left out.
     */
    suspend fun addScreenShots(fileList: MutableList<File>, imageList: List<Image2>) =
        withContext(Dispatchers.IO) {
            imageList.forEach { image ->
                val uri = image.uri
                val screenShotFile =
                    MAMAppLogProvider.copyLogsFromUri(context, uri)
                screenShotFile?.let {
                    fileList.add(screenShotFile)
                }
            }
        }

    /**
     * A null or empty list gives 0; sizes 1200 and 800 give 2000.
     */
    suspend fun calculateImageSize(imageList: List<Image2>?): Long =
        withContext(Dispatchers.IO) {
            var totalFileSize = 0L
            imageList?.forEach { image -> totalFileSize += image.size }
            return@withContext totalFileSize
        }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed;
     * getInstalledApps catches it.
     */
    fun getAppInfo(packageName: String): InstalledApp {
        val packageManager = context.packageManager
        val applicationInfo: ApplicationInfo =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val appName = packageManager.getApplicationLabel(applicationInfo)
        val icon = packageManager.getApplicationIcon(packageName)
        return InstalledApp(appName.toString(), icon, packageName)
    }

    suspend fun getFinalLogFileList(selectedApp: String?): MutableList<File> =
        withContext(Dispatchers.IO) {
            // Only the app's own package is turned into null; any other value passes through.
            val appPackage = if (selectedApp == context.packageName) null else selectedApp
            return@withContext SupportBundleHelper.collectLogFiles(context, appPackage).toMutableList()
        }

    /**
     * Uris rejected by isImage, or whose query returns no cursor, are skipped; name and size come
     * from the cursor's first row.
     */
    suspend fun getImageInformation(imageList: Set<Uri>): List<Image2>  =
        withContext(Dispatchers.IO) {
            val finalImageList = mutableListOf<Image2>()
            val contentResolver = context.contentResolver

            imageList.forEach { uri ->
                if (!isImage(uri)) {
                    AppLogger.logInfo(TAG, "Non-image file obtained. Skipping it")
                    return@forEach
                }
                val cursor = contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    it.moveToFirst()
                    val sizeStr = it.getString(sizeIndex)
                    var imageSize = sizeStr?.toLong() ?: -1L

                    var imageName = it.getString(nameIndex)
                    // Without a display name the last path segment is used, e.g. /shots/a.png
                    // gives a.png.
                    if (imageName == null) {
                        val path = uri.path!!
                        imageName = path.lastIndexOf('/').let { index ->
                            if (index != -1) path.substring(index + 1) else path
                        }
                    }

                    // A missing size (-1) falls back to the descriptor's stat size, or 0 if no
                    // descriptor opens.
                    if (imageSize == -1L) {
                        val descriptor = contentResolver.openFileDescriptor(uri, "r")
                        imageSize = descriptor?.statSize ?: 0
                    }

                    val image = Image2(imageName, uri, imageSize)
                    finalImageList.add(image)
                }
            }
            return@withContext finalImageList
        }

    fun getInstalledApps(): List<InstalledApp> {
        val applicationList = mutableListOf<InstalledApp>()
        val multiprocessPreferences =
            MultiprocessPreferenceHelper.getInstance(
                context,
                "android_resources"
            )
        // Splitting on ";" into a set collapses duplicates; an unset value yields one empty entry,
        // which the loop skips.
        val appIDs = multiprocessPreferences.getString(
            "android_resource_list",
            ""
        ).orEmpty().split(";").toMutableSet()

        // The own package is always in the set, even when the stored list is empty.
        appIDs.add(context.packageName)

        // Unless the MDM mode is 2, only this app is offered.
        if (AndroidUtil.getMdmMode() != 2) {
            // Return just Self Package
            return mutableListOf(getAppInfo(context.packageName))
        }

        // A package is added only if it is installed and its certificate is trusted; any exception
        // is logged and skips just that package, so one bad entry does not abort the list.
        for (id in appIDs) {
            if (!TextUtils.isEmpty(id) && XMAdapter.getInstance().isPackageInstalled(context, id.trim())) {
                try {
                    val trusted = CertificateChecker.isTrusted(CitrixApplication.getInstance().context, id.trim())
                    if (!trusted) {
                        AppLogger.logWarning(TAG, "Ignoring $id as its certificate is not trusted")
                    } else {
                        applicationList.add(getAppInfo(id))
                    }
                } catch (e: Exception) {
                    AppLogger.logWarning(
                        TAG,
                        "Exception when getting application info for : $id"
                    )
                }
            }
        }

        AppLogger.logInfo(TAG, "Found ${applicationList.size} installed Northwind applications")

        return applicationList
    }

    /**
     * Restores the description saved by saveInfo, e.g. under key com.example.appdesc; the image
     * list always starts empty.
     */
    fun getComposeData(packageName: String): ComposeData {
        val descKey = "${packageName}desc"
        val multiprocessPreferences =
            MultiprocessPreferenceHelper.getInstance(
                context,
                "android_resources"
            )
        val desc =
            multiprocessPreferences.getString(descKey, "").orEmpty()

        // Subject and issue time come from the sEND_LOG and sCUSTOMER_FEEDBACK resource strings.
        return ComposeData(
            getAppInfo(packageName),
            getResourceString(ResourceIds.sEND_LOG),
            desc,
            getResourceString(ResourceIds.sCUSTOMER_FEEDBACK),
            mutableListOf<Image2>()
        )
    }

    /**
     * For a given resourceId, get it's string value
     */
    fun getResourceString(id: Int): String {
        return context.getString(id)
    }

    /**
     * Attach a list of files
     */
    fun attachFiles(fileList: MutableList<File>) {
        SupportBundleHelper.zipLogFiles(
            context,
            fileList
        )
    }

    /**
     * Save the description for a given app on this device
     */
    suspend fun saveInfo(composeData: ComposeData) = withContext(Dispatchers.IO) {
        // Uses the same key getComposeData reads, so the draft text is restored the next time the
        // form is built.
        val keyDesc = composeData.app.appPackage + "desc"
        val descPreferences = MultiprocessPreferenceHelper.getInstance(context, "android_resources")
        descPreferences.putString(keyDesc, composeData.description)
    }
}
