package crop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

/**
 * Hands a captured picture to the device's crop screen, which writes the cropped page to the output
 * uri and answers with request code 203.
 */
object CropLauncher {
    const val REQUEST_CODE = 203

    @JvmStatic
    fun launch(activity: Activity, source: Uri, output: Uri) {
        val intent =
            Intent("com.android.camera.action.CROP")
                .setDataAndType(source, "image/*")
                .putExtra("crop", "true")
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
