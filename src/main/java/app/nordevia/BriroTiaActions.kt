package app.nordevia

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * What the session screen asks of the document scanner: its toolbar button, and the permission and
 * settings results that come back to that screen.
 */
interface BriroTiaActions {
    fun onToolbarClick(appCompatActivity: AppCompatActivity)

    fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        appCompatActivity: AppCompatActivity,
    )

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        appCompatActivity: AppCompatActivity,
    )

    fun dismissPermissionDialogs()
}
