package app.nordevia

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import callbacks.ConversionResult
import callbacks.StateCallback

/**
 * What the scanner screen asks of the document scanner: the cropped pages, the camera, the export and
 * the results that come back to that screen.
 */
interface BriroTiaController {
    val croppedItems: MutableList<BriroTiaItem>

    fun loadCroppedItems(briroTiaStateCallback: StateCallback)

    fun launchCameraIfEmpty(activity: AppCompatActivity)

    fun openCamera(activity: AppCompatActivity)

    fun removeCroppedItemById(requestCode: Int, appCompatActivity: AppCompatActivity): Boolean

    fun showExportChooser(appCompatActivity: AppCompatActivity, conversionResult: ConversionResult)

    fun showSaveDialog(response: Boolean, appCompatActivity: AppCompatActivity)

    fun onExportPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        appCompatActivity: AppCompatActivity,
        conversionResult: ConversionResult,
    )

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        activity: AppCompatActivity,
        conversionResult: ConversionResult,
    )

    fun dismissFormatDialogs()
}
