/*
 * Runs a document-scanning flow: it checks permissions, captures a camera photo, hands it to a
 * crop screen and keeps each cropped bitmap as an item in a synchronized in-memory list. Each item
 * is also written as a JPEG file named after its item id, so the list can be restored from disk
 * later. On export, the list becomes either one PDF with a page per image or one JPEG file per
 * image in shared storage, after which the list and its files are cleared and a ConversionResult
 * is told the outcome. File writes, deletes, restores, exports and analytics calls all go through
 * one single-thread executor, so they run in the order they were queued. Activity and permission
 * results come back through the onActivityResult and on*PermissionResult overloads, which use
 * request codes to resume the matching step.
 */
package app.nordevia

import app.analytics.AnalyticsTracker
import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import callbacks.ConversionResult
import callbacks.StateCallback
import com.pelvaro.common.uihdx.brirotia.ui.activities.RapidScannerActivity
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import crop.CropLauncher
import settings.FormatOptions
import settings.Strings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

class BriroTiaManager : BriroTiaActions, BriroTiaController {
    /**
     * Set at construction only when cropped-bitmap files already exist;
     * loadCroppedItemsInBackground does nothing unless it is true and clears it after one pass, so
     * a manager restores from disk at most once.
     */
    private var isLoading = AtomicBoolean(false)
    /**
     * Created lazily by showProgressDialog and reset to null in showSaveDialogWithTitle, so each
     * export after a save dialog builds a fresh dialog for the current activity.
     */
    @Volatile private var progressDialog: ProgressDialog? = null
    /**
     * Every dialog field below is reset to null by its own dismiss and cancel listeners, so a
     * non-null value means a dialog that was created and not yet closed; the dismiss* methods rely
     * on this.
     */
    @Volatile var storagePermissionDialog: AlertDialog? = null
    @Volatile var exportPermissionDialog: AlertDialog? = null
    @Volatile private var discardDialog: AlertDialog? = null
    @Volatile var formatChooserDialog: AlertDialog? = null
    @Volatile private var cameraMissingDialog: AlertDialog? = null
    @Volatile var cameraPermissionDialog: AlertDialog? = null
    @Volatile var cameraDeniedDialog: AlertDialog? = null

    /**
     * Main-thread callers add and remove items while executor tasks iterate over them; the
     * exporters lock the list itself while looping because a synchronized list guards single
     * calls, not iteration.
     */
    private val croppedBriroTiaItems =
        Collections.synchronizedList(ArrayList<BriroTiaItem>())

    /**
     * Returns the live list object, so callers that change it change the manager's own state.
     */
    override val croppedItems: MutableList<BriroTiaItem>
        get() = croppedBriroTiaItems

    /**
     * A single worker means queued tasks never overlap: for example, the file write queued by
     * addCroppedBitmap always finishes before a later delete queued for the same item.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor(
            object : ThreadFactory {
                override fun newThread(r: Runnable): Thread {
                    val thread = Executors.defaultThreadFactory().newThread(r)
                    // Tasks without their own try block, such as file writes, deletes and the disk
                    // restore, end up here; the error is only logged, and the executor starts a
                    // new worker for the next task.
                    thread.setUncaughtExceptionHandler(
                        object : Thread.UncaughtExceptionHandler {
                            override fun uncaughtException(t: Thread, e: Throwable) {
                                AppLogger.logError(
                                    BriroTia.logTag,
                                    "Exception in Rapid Scan Conversion for " +
                                        t +
                                        " and Exception is " +
                                        e,
                                )
                            }
                        }
                    )
                    return thread
                }
            }
        )

    /**
     * Looks for files left on disk so the first loadCroppedItems call knows there is something to
     * restore.
     */
    init {
        isLoading.set(hasCroppedBitmaps())
    }

    override fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        appCompatActivity: AppCompatActivity,
    ) {
        // Only the code used by requestCameraAndStoragePermissions is handled; an empty
        // grantResults, as on an interrupted request, is treated as a denial.
        if (requestCode == BriroTia.baseCode) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // Runs the toolbar flow again, which now passes the camera check and moves on to
                // storage access and the scanner.
                this.onToolbarClick(appCompatActivity)
            } else {
                cameraDeniedDialog =
                    AlertDialog.Builder(appCompatActivity)
                        .setTitle(Strings.alertTitle)
                        .setMessage(Strings.cameraPermissionDeniedMessage)
                        .setPositiveButton(Strings.ok) { _, _ -> }
                        .apply {
                            setOnCancelListener { this@BriroTiaManager.cameraDeniedDialog = null }
                            setOnDismissListener { this@BriroTiaManager.cameraDeniedDialog = null }
                        }
                        .create()
                cameraDeniedDialog?.show()
            }
        }
    }

    override fun onExportPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        appCompatActivity: AppCompatActivity,
        conversionResult: ConversionResult,
    ) {
        // Only codeMid is handled, and every requested permission must be granted before the
        // export chooser is shown again.
        if (requestCode == BriroTia.codeMid) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                this.showExportChooser(appCompatActivity, conversionResult)
            } else {
                exportPermissionDialog =
                    AlertDialog.Builder(appCompatActivity)
                        .setTitle(Strings.alertTitle)
                        .setMessage(Strings.exportPermissionDeniedMessage)
                        .setPositiveButton(Strings.ok) { _, _ -> }
                        .apply {
                            setOnCancelListener { this@BriroTiaManager.exportPermissionDialog = null }
                            setOnDismissListener { this@BriroTiaManager.exportPermissionDialog = null }
                        }
                        .create()
                exportPermissionDialog?.show()
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        appCompatActivity: AppCompatActivity,
    ) {
        // codeHigh is the code ensureStorageAccess is given from onToolbarClick, so coming back
        // from the all-files settings screen retries the toolbar flow whatever the result code;
        // that flow checks access again.
        if (requestCode == BriroTia.codeHigh) {
            this.onToolbarClick(appCompatActivity)
        }
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        activity: AppCompatActivity,
        conversionResult: ConversionResult,
    ) {
        when (requestCode) {
            // codeLow is the code startCameraWithDelay uses; only RESULT_OK moves on to cropping,
            // because only then has the camera written temp.png.
            BriroTia.codeLow -> {
                if (resultCode == Activity.RESULT_OK) {
                    startCrop(activity)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AppLogger.logError(BriroTia.logTag, "User Cancelled the camera image capture operation")
                } else {
                    AppLogger.logError(
                        BriroTia.logTag,
                        "Unable to obtain Image from camera for ${BriroTia.codeLow} result is $resultCode",
                    )
                }
            }
            // Results with request code 203 are treated as the crop screen's result; only
            // RESULT_OK reads the cropped file.
            203 -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleCropResult(activity)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AppLogger.logError(BriroTia.logTag, "User Cancelled the cropping operation")
                } else {
                    AppLogger.logError(
                        BriroTia.logTag,
                        "Unable to complete cropping operation due to some error, Request Code= " +
                            requestCode +
                            ", resultcode= " +
                            resultCode,
                    )
                }
            }
            // codeTop is the code showExportChooser gives ensureStorageAccess, so coming back from
            // settings reopens the chooser, which checks access again.
            BriroTia.codeTop -> {
                this.showExportChooser(activity, conversionResult)
            }
        }
    }

    override fun launchCameraIfEmpty(activity: AppCompatActivity) {
        // Both checks must be empty; with crops saved on disk but not yet loaded, the camera stays
        // closed.
        if (croppedBriroTiaItems.size == 0 && !hasCroppedBitmaps()) {
            launchCamera(activity, true)
        }
    }

    /**
     * Prepares a private temp directory, deletes any old temp.png and tempCropped.jpeg so a stale
     * crop cannot be picked up by handleCropResult, and asks the camera app to write the full
     * photo to temp.png through a URI it may read and write.
     */
    private fun launchCamera(activity: AppCompatActivity, isAutoOpen: Boolean) {
        val invokeCameraIntent = this.createCameraIntent()
        val mediaStorageDir = File(activity.filesDir.toString() + "/briroTiaTemp")
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        val mediaFile = File("$mediaStorageDir/temp.png")
        if (mediaFile.exists()) {
            mediaFile.delete()
        }
        val croppedMediaFile = File("$mediaStorageDir/tempCropped.jpeg")
        if (croppedMediaFile.exists()) {
            croppedMediaFile.delete()
        }
        val outputUri: Uri = PlatformUtils.getFileUri(activity, mediaFile.absolutePath)
        invokeCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        invokeCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        invokeCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // When no installed app handles the capture intent, an alert is shown instead and nothing
        // is launched.
        if (invokeCameraIntent.resolveActivity(activity.packageManager) == null) {
            cameraMissingDialog =
                AlertDialog.Builder(activity)
                    .setTitle(Strings.alertTitle)
                    .setMessage(Strings.noCameraAppMessage)
                    .setPositiveButton(Strings.ok) { _, _ -> }
                    .apply {
                        setOnCancelListener { this@BriroTiaManager.cameraMissingDialog = null }
                        setOnDismissListener { this@BriroTiaManager.cameraMissingDialog = null }
                    }
                    .create()
            cameraMissingDialog?.show()
        } else {
            BriroTia.post {
                Toast.makeText(activity, activity.getString(Strings.openingCameraToast), Toast.LENGTH_SHORT)
                    .show()
            }
            // Auto-open from launchCameraIfEmpty waits 2000 ms before starting; an explicit
            // openCamera starts at once (0 ms).
            val delay = if (isAutoOpen) 2000L else 0L
            startCameraWithDelay(activity, invokeCameraIntent, delay)
        }
    }

    fun createCameraIntent(): Intent {
        // This action string has the same value as MediaStore.ACTION_IMAGE_CAPTURE.
        return Intent("android.media.action.IMAGE_CAPTURE")
    }

    fun startCameraWithDelay(
        activity: AppCompatActivity,
        invokeCameraIntent: Intent,
        delayMillis: Long,
    ): Boolean {
        // Returns whatever BriroTia.postDelayed returns; the photo result comes back under codeLow
        // to the five-argument onActivityResult.
        return BriroTia.postDelayed(
            { activity.startActivityForResult(invokeCameraIntent, BriroTia.codeLow) },
            delayMillis,
        )
    }

    override fun showExportChooser(
        appCompatActivity: AppCompatActivity,
        conversionResult: ConversionResult,
    ) {
        // Checks run in order: nothing to export, canExport, then storage access; a missing
        // permission shows the settings prompt and returns, and the chooser is reopened later
        // through codeTop.
        if (croppedBriroTiaItems.size == 0) return
        if (!canExport(appCompatActivity)) return
        if (!this.ensureStorageAccess(appCompatActivity, BriroTia.codeTop)) return
        val formats = appCompatActivity.resources.getStringArray(FormatOptions.formatNames)
        val builder =
            AlertDialog.Builder(appCompatActivity)
                .setTitle(appCompatActivity.getString(Strings.exportFormatTitle))
                .setItems(formats) { _, which ->
                    if (formats.isNotEmpty() && formats.size > which) {
                        val inputSelected = formats[which]
                        val pdf = appCompatActivity.getString(Strings.pdfOption)
                        val jpeg = appCompatActivity.getString(Strings.jpegOption)
                        this.showProgressDialog(appCompatActivity)
                        // The tapped label is compared case-insensitively with the PDF and JPEG
                        // option strings; only those two labels start an export.
                        if (inputSelected.equals(pdf, ignoreCase = true)) {
                            // Passes the live list, not a copy; the exporter locks it while
                            // reading and clears it only after writing succeeds.
                            this.exportPdf(croppedBriroTiaItems, conversionResult, appCompatActivity.filesDir)
                        } else if (inputSelected.equals(jpeg, ignoreCase = true)) {
                            this.exportJpeg(croppedBriroTiaItems, conversionResult, appCompatActivity.filesDir)
                        }
                    }
                }
                .apply {
                    setOnDismissListener { this@BriroTiaManager.formatChooserDialog = null }
                    setOnCancelListener { this@BriroTiaManager.formatChooserDialog = null }
                }
        formatChooserDialog = builder.create()
        formatChooserDialog?.show()
    }

    /**
     * Builds the dialog only once, then shows it if hidden; it is indeterminate, its number and
     * percent labels are nulled out, and it cannot be cancelled, so it stays until
     * showSaveDialogWithTitle dismisses it.
     */
    private fun showProgressDialog(activity: AppCompatActivity) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
            val message = activity.getString(Strings.convertingMessage)
            progressDialog!!.setMessage(message)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setProgressNumberFormat(null)
            progressDialog!!.setProgressPercentFormat(null)
            progressDialog!!.setCancelable(false)
        }
        if (progressDialog != null && progressDialog?.isShowing == false) {
            progressDialog?.show()
        }
    }

    /**
     * Closes any camera-permission, camera-denied or storage-permission dialog that is still
     * showing; each dismissal also resets its field through the listeners.
     */
    override fun dismissPermissionDialogs() {
        cameraPermissionDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        cameraDeniedDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        storagePermissionDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Closes any format-chooser, discard or export-permission dialog that is still showing.
     */
    override fun dismissFormatDialogs() {
        formatChooserDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        discardDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        exportPermissionDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Without camera permission it either shows a rationale dialog first or requests at once, and
     * the answer arrives in onPermissionsResult; with permission it requires all-files access,
     * using codeHigh, before opening the scanner activity.
     */
    override fun onToolbarClick(appCompatActivity: AppCompatActivity) {
        logAnalyticsEvent("toolbar_button_click")
        val isCameraPermissionGiven =
            ContextCompat.checkSelfPermission(appCompatActivity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (!isCameraPermissionGiven) {
            if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    appCompatActivity,
                    Manifest.permission.CAMERA,
                ) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        appCompatActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    )
            ) {
                cameraPermissionDialog =
                    AlertDialog.Builder(appCompatActivity)
                        .setTitle(Strings.alertTitle)
                        .setMessage(Strings.permissionRationaleMessage)
                        .setPositiveButton(Strings.proceed) { _, _ ->
                            requestCameraAndStoragePermissions(
                                isCameraPermissionGiven,
                                true,
                                appCompatActivity,
                            )
                        }
                        .setNegativeButton(Strings.cancel) { _, _ ->
                            AppLogger.logDebug(BriroTia.logTag, "User Cancelled giving permission, go away peacefully")
                        }
                        .apply {
                            setOnDismissListener { this@BriroTiaManager.cameraPermissionDialog = null }
                            setOnCancelListener { this@BriroTiaManager.cameraPermissionDialog = null }
                        }
                        .create()
                cameraPermissionDialog?.show()
            } else {
                requestCameraAndStoragePermissions(
                    isCameraPermissionGiven,
                    true,
                    appCompatActivity,
                )
            }
        } else {
            if (!this.ensureStorageAccess(appCompatActivity, BriroTia.codeHigh)) return
            this.launchScanner(appCompatActivity)
        }
    }

    private fun requestCameraAndStoragePermissions(
        cameraAccessGiven: Boolean,
        storageAccessGiven: Boolean,
        activity: AppCompatActivity,
    ) {
        // Adds just the permissions not yet held and requests them under BriroTia.baseCode, which
        // onPermissionsResult matches.
        val permissions: MutableList<String> =
            ArrayList()
        if (!cameraAccessGiven) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (!storageAccessGiven) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), BriroTia.baseCode)
    }

    private fun getCroppedBitmapsDir(): File {
        // This directory is under BriroTia.getScanDirectory(); hasCroppedBitmaps and the restore
        // read from it.
        return File(BriroTia.getScanDirectory().toString() + "/rapidScanTemp/RapidScanCroppedBitmaps/1")
    }

    override fun loadCroppedItems(briroTiaStateCallback: StateCallback) {
        // Queued behind any earlier writes and deletes on the same executor; the callback's
        // onLoaded runs on the executor thread.
        executor.execute { this.loadCroppedItemsInBackground(briroTiaStateCallback) }
    }

    private fun loadCroppedItemsInBackground(briroTiaStateCallback: StateCallback) {
        // Returns without calling onLoaded when no restore is pending.
        if (!isLoading.get()) return
        val mediaStorageDir = getCroppedBitmapsDir()
        if (
            mediaStorageDir.exists() &&
                mediaStorageDir.listFiles() != null &&
                mediaStorageDir.listFiles().isNotEmpty()
        ) {
            // The in-memory list is emptied before restoring so restored items are not added
            // twice.
            croppedBriroTiaItems.clear()
            for (f in mediaStorageDir.listFiles()!!) {
                // Each file is named after the id of its item
                val itemId = f.nameWithoutExtension.toInt()
                val fileData = f.readBytes()
                val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                // A file that does not decode to a bitmap throws at the !! in the same way.
                croppedBriroTiaItems.add(BriroTiaItem(bitmap!!, itemId))
            }
        }
        // Cleared whether or not any files were found, so later calls return at once.
        isLoading.set(false)
        briroTiaStateCallback.onLoaded()
    }

    override fun removeCroppedItemById(
        requestCode: Int,
        appCompatActivity: AppCompatActivity,
    ): Boolean {
        // The requestCode argument is compared with item ids; false is returned when no item has
        // that id.
        val toRemove = croppedBriroTiaItems.firstOrNull { it.itemId == requestCode }
        if (toRemove == null) return false
        // The item leaves the list right away, while its file is deleted later on the executor.
        this.removeCroppedItem(toRemove, appCompatActivity)
        return true
    }

    override fun showSaveDialog(
        response: Boolean,
        appCompatActivity: AppCompatActivity,
    ) {
        // Hands off to showSaveDialogWithTitle through BriroTia.post.
        BriroTia.post { this.showSaveDialogWithTitle(response, appCompatActivity) }
    }

    private fun showSaveDialogWithTitle(response: Boolean, appCompatActivity: AppCompatActivity) {
        // Closes and drops the progress dialog so the next export creates a new one.
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        var message =
            if (response) {
                // Fills the folder name into the success message; it is the same folder both
                // exporters write to.
                String.format(appCompatActivity.getString(Strings.savedToFolderMessage), "ExampleScannedDocuments")
            } else {
                appCompatActivity.getString(Strings.saveFailedMessage)
            }
        AlertDialog.Builder(appCompatActivity)
            .setMessage(message)
            .setPositiveButton(Strings.ok) { _, _ -> }
            .create()
            .show()
    }

    /**
     * Returns true only when the app already has all-files access; otherwise it shows a prompt
     * that opens the system settings page for this package under the given code and returns false
     * without waiting.
     */
    fun ensureStorageAccess(appCompatActivity: AppCompatActivity, code: Int): Boolean {
        if (Environment.isExternalStorageManager()) {
            return true
        }
        storagePermissionDialog =
            AlertDialog.Builder(appCompatActivity)
                .setTitle(Strings.alertTitle)
                .setMessage(Strings.allFilesAccessMessage)
                .setPositiveButton(Strings.proceed) { _, _ ->
                    val intent =
                        Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${appCompatActivity.applicationContext.packageName}"),
                        )
                    appCompatActivity.startActivityForResult(intent, code)
                }
                .setNegativeButton(Strings.cancel) { _, _ ->
                    AppLogger.logDebug(BriroTia.logTag, "User Cancelled giving permission, go away peacefully")
                }
                .apply {
                    setOnDismissListener { this@BriroTiaManager.storagePermissionDialog = null }
                    setOnCancelListener { this@BriroTiaManager.storagePermissionDialog = null }
                }
                .create()
        storagePermissionDialog?.show()
        return false
    }

    override fun openCamera(activity: AppCompatActivity) {
        // Explicit camera requests start without the auto-open delay.
        this.launchCamera(activity, false)
    }

    private fun exportPdf(
        itemsToConvert: List<BriroTiaItem>,
        conversionResult: ConversionResult,
        privateFilesDir: File,
    ) {
        // Runs on the executor so PDF building and file I/O stay off the caller's thread.
        executor.execute {
            try {
                val pdfBytes = this.buildPdfBytes(itemsToConvert)
                // Empty bytes count as a failure and nothing is written or cleared.
                if (pdfBytes.isEmpty()) {
                    conversionResult.onFailure()
                    return@execute
                }
                // Returns with no callback when saving reports false; a write error throws instead
                // and reaches the catch block.
                if (!this.savePdfToStorage(pdfBytes)) {
                    return@execute
                }
                this.logAnalyticsEvent("Created PDF with @number@ images".replace("@number@", itemsToConvert.size.toString()))
                // The list and private files are cleared only after the PDF is written, so on any
                // exception the items remain for another attempt.
                this.clearCroppedItems(privateFilesDir)
                conversionResult.onSuccess()
            } catch (e: Exception) {
                AppLogger.logError(BriroTia.logTag, "Exception in briroTiaConversionExecutor $e")
                conversionResult.onFailure()
            }
        }
    }

    private fun exportJpeg(
        itemsToConvert: List<BriroTiaItem>,
        conversionResult: ConversionResult,
        privateFilesDir: File,
    ) {
        executor.execute {
            try {
                // Output goes to the same shared folder as PDFs.
                val outputDir =
                    File(Environment.getExternalStorageDirectory().toString() + "/ExampleScannedDocuments")
                if (!outputDir.exists()) {
                    outputDir.mkdirs()
                }
                // Locks the synchronized list's own monitor, so adds and removes from other
                // threads wait until every item is written.
                synchronized(itemsToConvert) {
                    for (item in itemsToConvert) {
                        val bitmapImage = item.croppedBitmap
                        // Each file is named brirotia followed by a random number from 0 to 7999,
                        // at JPEG quality 90.
                        val newInt = SecureRandom().nextInt(8000)
                        val jpegFile = File(outputDir.toString() + "/brirotia" + newInt + ".jpeg")
                        val stream: OutputStream = FileOutputStream(jpegFile)
                        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                        stream.flush()
                        stream.close()
                    }
                }
                this.logAnalyticsEvent("Created JPEG with @number@ images".replace("@number@", itemsToConvert.size.toString()))
                this.clearCroppedItems(privateFilesDir)
                conversionResult.onSuccess()
            } catch (e: Exception) {
                AppLogger.logError(
                    BriroTia.logTag,
                    "Exception in briroTiaConversionExecutor for tryPersistJpegAsync with exception $e",
                )
                conversionResult.onFailure()
            }
        }
    }

    @Throws(IOException::class)
    fun buildPdfBytes(items: List<BriroTiaItem>): ByteArray {
        val pdfOutStream = ByteArrayOutputStream()
        val document = PDDocument()
        // Holds the list's lock for the whole loop so no item is added or removed mid-document.
        synchronized(items) {
            for (item in items) {
                val bitmapImage = item.croppedBitmap
                val bs = ByteArrayOutputStream()
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, bs)
                val inputStream: InputStream = ByteArrayInputStream(bs.toByteArray())
                val xImage =
                    JPEGFactory.createFromStream(document, inputStream)
                val rect =
                    PDRectangle(
                        xImage.width.toFloat(),
                        xImage.height.toFloat(),
                    )
                val page = PDPage(rect)
                document.addPage(page)
                val contents = PDPageContentStream(document, page)
                contents.drawImage(xImage, 0f, 0f)
                contents.close()
            }
        }
        // The document is saved to memory first, and exportPdf writes the bytes to disk
        // afterwards.
        document.save(pdfOutStream)
        document.close()
        return pdfOutStream.toByteArray()
    }

    /**
     * Writes to the shared folder as brirotia plus a random number from 0 to 6999 with the .pdf
     * extension; a write error throws IOException to exportPdf, and otherwise the result is true.
     */
    private fun savePdfToStorage(pdfBytes: ByteArray): Boolean {
        val outputDir = File(Environment.getExternalStorageDirectory().toString() + "/ExampleScannedDocuments")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val pdfStream: OutputStream =
            FileOutputStream(
                File(
                    outputDir.toString() +
                        "/brirotia" +
                        SecureRandom().nextInt(7000) +
                        ".pdf"
                )
            )
        pdfStream.write(pdfBytes)
        pdfStream.flush()
        pdfStream.close()
        return true
    }

    private fun removeCroppedItem(item: BriroTiaItem, activity: AppCompatActivity) {
        croppedBriroTiaItems.remove(item)
        deleteCroppedItemAsync(item, activity.filesDir)
    }

    /**
     * The list is cleared at once on the calling thread, while the files are deleted later on the
     * executor.
     */
    private fun clearCroppedItems(privateFilesDir: File) {
        croppedBriroTiaItems.clear()
        deleteCroppedDirAsync(privateFilesDir)
    }

    private fun deleteCroppedDirAsync(privateFilesDir: File) {
        executor.execute { this.deleteCroppedDir(privateFilesDir) }
    }

    private fun deleteCroppedDir(privateFilesDir: File) {
        val mediaStorageDir =
            File(privateFilesDir.toString() + "/rapidScanTemp/RapidScanCroppedBitmaps/1")
        // deleteRecursively removes the files and the directory itself; the path is built from the
        // private files directory passed in.
        mediaStorageDir.deleteRecursively()
        mediaStorageDir.delete()
    }

    /**
     * Used at construction and by launchCameraIfEmpty to find out whether saved crops exist on
     * disk.
     */
    private fun hasCroppedBitmaps(): Boolean {
        val mediaStorageDir = this.getCroppedBitmapsDir()
        return (mediaStorageDir.exists() &&
            mediaStorageDir.listFiles() != null &&
            mediaStorageDir.listFiles().isNotEmpty())
    }

    /**
     * Always returns true, so only list size and storage access limit showExportChooser.
     */
    fun canExport(activity: AppCompatActivity): Boolean {
        return true
    }

    fun launchScanner(activity: Context) {
        logAnalyticsEvent("brirotia_activity_launched")
        val intent = Intent(activity, RapidScannerActivity::class.java)
        activity.startActivity(intent)
    }

    fun logAnalyticsEvent(value: String) {
        // Tracking runs on the executor, after any work already queued there.
        executor.execute { AnalyticsTracker.getInstance().trackEvent("BriroTia", value) }
    }

    /**
     * Rebuilds the paths launchCamera used: the camera's temp.png is the crop source and
     * tempCropped.jpeg is where the crop screen must write.
     */
    private fun startCrop(activity: AppCompatActivity) {
        val tempDirPath = File(activity.filesDir.toString() + "/briroTiaTemp")
        val mediaFile = File("$tempDirPath/temp.png")
        val croppedMediaFile = File("$tempDirPath/tempCropped.jpeg")
        val imgUri: Uri = PlatformUtils.getFileUri(activity, mediaFile.absolutePath)
        val croppedUri: Uri = PlatformUtils.getFileUri(activity, croppedMediaFile.absolutePath)
        CropLauncher.launch(activity, imgUri, croppedUri)
    }

    private fun handleCropResult(activity: AppCompatActivity) {
        val tempDirPath = File(activity.filesDir.toString() + "/briroTiaTemp")
        val mediaFile = File("$tempDirPath/temp.png")
        val croppedMediaFile = File("$tempDirPath/tempCropped.jpeg")
        // Both temp files are deleted only after a successful decode; a missing or undecodable
        // crop leaves them in place.
        if (croppedMediaFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(croppedMediaFile.absolutePath)
            if (bitmap != null) {
                this.addCroppedBitmap(bitmap, activity)
                mediaFile.delete()
                croppedMediaFile.delete()
            }
        } else {
            AppLogger.logError(BriroTia.logTag, "Unable to find cropped Temp file ")
        }
    }

    private fun addCroppedBitmap(bitmap: Bitmap, appCompatActivity: AppCompatActivity) {
        // The id is a random integer from 0 to 76776; it becomes the file name, which the restore
        // parses back.
        val item = BriroTiaItem(bitmap, SecureRandom().nextInt(77777))
        croppedBriroTiaItems.add(item)
        // The item is in the list right away, and its file is written later on the executor.
        saveCroppedItemAsync(item, appCompatActivity.filesDir)
    }

    private fun saveCroppedItemAsync(item: BriroTiaItem, privateFilesDir: File) {
        executor.execute { this.writeCroppedItemFile(privateFilesDir, item) }
    }

    /**
     * Creates the directory if needed and writes the bitmap as a quality-100 JPEG named
     * <itemId>.ctxobj under the private files directory.
     */
    private fun writeCroppedItemFile(privateFilesDir: File, item: BriroTiaItem) {
        val mediaStorageDir =
            File(privateFilesDir.toString() + "/rapidScanTemp/RapidScanCroppedBitmaps/1")
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        val croppedFile =
            File("$mediaStorageDir/" + item.itemId + ".ctxobj")
        val stream = FileOutputStream(croppedFile)
        val bs = ByteArrayOutputStream()
        item.croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs)
        stream.write(bs.toByteArray())
        stream.flush()
        stream.close()
    }

    private fun deleteCroppedItemAsync(item: BriroTiaItem, privateFilesDir: File) {
        executor.execute { this.deleteCroppedItemFile(privateFilesDir, item) }
    }

    private fun deleteCroppedItemFile(privateFilesDir: File, item: BriroTiaItem) {
        val mediaStorageDir =
            File(privateFilesDir.toString() + "/rapidScanTemp/RapidScanCroppedBitmaps/1")
        val croppedFile = File("$mediaStorageDir/" + item.itemId + ".ctxobj")
        // Uses the same name pattern as writeCroppedItemFile; a file that does not exist is left
        // as is, and delete just returns false.
        croppedFile.delete()
    }
}
