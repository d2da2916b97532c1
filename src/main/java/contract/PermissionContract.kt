package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.content.ContextCompat

/**
 * Contract for requesting a single runtime permission, represented by [String].
 */
class PermissionContract : ResultContract<String, Boolean>() {

  override fun createIntent(context: Context, input: String): Intent {
    // The input is the permission name.
    return buildIntent(context, input)
  }

  override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? {
    return checkPermission(context, input)
  }

  /**
   * Build the intent for requesting for permission for the given [input] string.
   */
  fun buildIntent(context: Context, input: String): Intent {
    return Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
      .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, arrayOf(input))
  }

  /**
   * Check whether the permission has been granted. If it is, it would return "true" as the state
   * of that permission.
   */
  fun checkPermission(context: Context, input: String): SynchronousResult<Boolean>? {
    // Only a granted state returns a synchronous result. In every other case null is returned, so
    // the request intent gets launched.
    val result= ContextCompat.checkSelfPermission(context, input)
    return if (result == PackageManager.PERMISSION_GRANTED) {
      SynchronousResult(true)
    } else {
      null
    }
  }

  override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
    // A cancelled result or a missing intent counts as not granted.
    return if (intent != null && resultCode == Activity.RESULT_OK) {
      val grantResults =
        intent.getIntArrayExtra(
          "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        )
      var granted = false
      // A null or empty array leaves granted false. The first granted entry is enough to return
      // true.
      if (grantResults != null) {
        for (result in grantResults) {
          if (result == PackageManager.PERMISSION_GRANTED) {
            granted = true
            break
          }
        }
      }
      granted
    } else {
      false
    }
  }
}
