/*
 * Launches the system file picker and turns its result into the Uri array that a WebView
 * file-chooser callback expects. launchFileChooser builds a content request that allows several
 * files and hands it to a caller-supplied starter together with the request code. The caller must
 * route the matching activity result to handleActivityResult, which answers a non-null callback
 * exactly once, with the chosen Uris or with null.
 */
package com.pelvaro.client.Receiver.ui.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.pelvaro.client.Receiver.common.AppLogger as Logger

class FileUploadHelper {
    private val tag = "HandleIntentUtil"
    
    /**
     * A single data Uri takes priority over clipData; clipData with items gives the multi-file
     * array, and any other outcome, including cancel, reports null. A null callback makes the
     * method do nothing.
     */
    fun handleActivityResult(resultCode: Int, intent: Intent?, callback: ValueCallback<Array<Uri>?>?) {
        // Validate the selected files and provide the Uris
        if (resultCode == Activity.RESULT_OK && callback != null) {
            when {
                intent != null && intent.data != null -> {
                    Logger.logInfo(tag, "file upload data obtained, single file selected")
                    val singleFileUris = arrayOf(intent.data!!)
                    callback.onReceiveValue(singleFileUris)
                }

                intent != null && intent.clipData != null && intent.clipData!!.itemCount > 0 -> {
                    val fileCount = intent.clipData!!.itemCount
                    Logger.logInfo(tag, "file upload data obtained, multiple file selected: $fileCount")
                    // Copies clip items by index, from 0 to fileCount - 1, into a new array; three
                    // picked files produce a three-element array in picker order.
                    val multipleFileUris = Array<Uri>(fileCount) { i: Int -> intent.clipData!!.getItemAt(i).uri }
                    callback.onReceiveValue(multipleFileUris)
                }

                else -> {
                    Logger.logInfo(tag, "file upload data obtained, no file selected")
                    callback.onReceiveValue(null)
                }
            }
        } else if (callback != null) {
            Logger.logInfo(tag, "file upload data obtained, result not valid: $resultCode")
            callback.onReceiveValue(null)
        }
    }

    fun launchFileChooser(requestCode: Int, startActivityForResult: (Intent, Int) -> Unit) {
        Logger.logInfo(tag, "launching intent to select files for upload")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any MIME type is accepted; EXTRA_LOCAL_ONLY asks the picker for files already on the
        // device.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, requestCode)
    }
}
