/*
 * Runs the Android runtime-permission flow: it checks whether a permission is granted, can show a
 * rationale dialog before issuing the system request from an activity or a fragment, and offers a
 * dialog that opens this app's system settings page. askForPermission chooses between a direct
 * request and showRationaleThenRequest, which builds its dialog with createPermissionDialog and
 * runs the request as a callback only after a positive click. showSettingsDialog stands apart and
 * routes its two buttons to openAppSettings or dismissDialog.
 */
package com.pelvaro.client.Receiver.ui.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog
import com.pelvaro.client.Receiver.ui.dialogs.ConfirmDialog
import org.koin.core.KoinComponent
import resources.R

class AndroidPermissionHelper: KoinComponent {
    val requestCode = 1001

    /**
     * Only READ_MEDIA_IMAGES gets the extra icon and layout; every permission gets the shared
     * message and alert icon.
     */
    private fun createPermissionDialog(activity: Activity, permission: String): ConfirmDialog {
        val permissionDialog = ConfirmDialog(activity, activity.layoutInflater).apply {
            if (permission == Manifest.permission.READ_MEDIA_IMAGES) {
                setIcon(R.string.ic_photo_storage)
                setLayoutResource(R.string.permission_info)
            }
            setMessageResource(R.string.permission_message)
            setIconResource(R.string.icon_alert)
        }
        return permissionDialog
    }

    /**
     * Targets this app's own details screen through a "package:<name>" URI, then closes the
     * dialog; which is ignored.
     */
    private fun openAppSettings(activity: Activity, packageName: String, dialog: DialogInterface, which: Int) {
        val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        activity.startActivity(settingsIntent)
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Only the first permission decides whether the rationale appears, but the whole array is
     * requested; for example [CAMERA, RECORD_AUDIO] with a rationale due for CAMERA shows one
     * dialog and then requests both. An empty array returns without requesting anything.
     */
    fun askForPermission(activity: Activity, requestCode: Int, permissions: Array<out String>, shouldShowRationale: Boolean) {
        val permission = permissions.getOrNull(0) ?: return
        if (shouldShowRationale && shouldShowRationale(activity, permission)) {
            showRationaleThenRequest(activity, permission) {
                // The request is deferred into the dialog's positive button, so a negative click
                // leaves the permission unrequested and no result callback follows.
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    fun askForPermission(fragment: Fragment, requestCode: Int, permissions: Array<out String>, shouldShowRationale: Boolean) {
        val permission = permissions.getOrNull(0) ?: return
        // A fragment with no attached activity skips the rationale and requests directly;
        // requesting through the fragment delivers the result to the fragment rather than to its
        // activity.
        if (shouldShowRationale && fragment.activity != null && shouldShowRationale(fragment.requireActivity(), permission)) {
            fragment.requireActivity().let {
                showRationaleThenRequest(it, permission) {
                    fragment.requestPermissions(permissions, requestCode)
                }
            }
        } else {
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    fun hasPermission(activity: Activity, permissionName: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED

    /**
     * Answers true when the user has denied this permission before but has not blocked further
     * prompts.
     */
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * cta runs only on the positive button, after the dialog is dismissed; neutral and plain view
     * clicks do nothing.
     */
    fun showRationaleThenRequest(
        activity: Activity,
        permission: String,
        cta: () -> Unit
    ) {
        val permissionDialog = createPermissionDialog(activity, permission)
        val dialogListener = object : BaseDialog.ButtonListener {
            override fun onClick(view: View) {}
            
            override fun onPositiveClick(p0: DialogInterface?, p1: Int) {
                permissionDialog.dismissDialog()
                cta.invoke()
            }
            
            override fun onNeutralClick(p0: DialogInterface?, p1: Int) {}
            
            override fun onNegativeClick(p0: DialogInterface?, p1: Int) {
                permissionDialog.dismissDialog()
            }
        }
        permissionDialog.showDialog(dialogListener, true)
    }

    fun showSettingsDialog(activity: Activity, titleResId: Int, messageResId: Int) {
        val packageName = activity.packageName
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setTitle(titleResId)
            setMessage(messageResId)
            setPositiveButton(activity.getString(R.string.settings)) { dialog, which ->
                openAppSettings(activity, packageName, dialog, which)
            }
            setNegativeButton(activity.getString(R.string.cancel)) { dialog, which ->
                dismissDialog(dialog, which)
            }
        }
        val dialog: Dialog = builder.create()
        // Touches outside the dialog do not close it, so the user must pick Settings or Cancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
