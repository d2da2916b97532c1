/*
 * Checks, requests and explains runtime permissions for microphone, camera and location on behalf
 * of an Activity. The has* checks go through ContextCompat. requestPermission marks a request as
 * in progress on GuiSessionGate before asking the system. showRedirectToPermissionSettingsDialog
 * offers a dialog that opens this app's settings page or, on decline, reports to PermissionRouter.
 * The label strings tie callers to the matching dialog, and the request codes let result callbacks
 * tell requests apart.
 */
package com.pelvaro.hdx.client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.receiver.ReceiverViewUtils
import app.resources.ResourceIds
import com.pelvaro.client.module.vd.MultiMedia.CameraPermissionHelper
import com.pelvaro.client.module.vd.audio.MicrophonePermissionHelper
import com.pelvaro.client.module.vd.sens.LocationPermissionHelper
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.util.PermissionRouter
import session.GuiSessionGate

object AndroidPermissionHelper {
    /**
     * Distinct codes passed with permission requests; only the microphone, camera and default
     * codes are used here.
     */
    const val MICROPHONE_REQUEST_CODE = 1001
    const val DEFAULT_REQUEST_CODE = 1002
    const val LOCATION_REQUEST_CODE = 1003
    const val CAMERA_REQUEST_CODE = 1004
    /**
     * Compared case-sensitively in showRedirectToPermissionSettingsDialog to choose the dialog;
     * callers get them through the getters at the end.
     */
    private const val MICROPHONE_LABEL = "Microphone"
    private const val LOCATION_LABEL = "Location"
    private const val CAMERA_LABEL = "Camera"

    /**
     * JvmStatic lets Java call these as static methods on AndroidPermissionHelper.
     */
    @JvmStatic
    fun hasMicrophonePermission(activity: Activity): Boolean {
        return areAllPermissionsGranted(activity, arrayOf(Manifest.permission.RECORD_AUDIO))
    }

    @JvmStatic
    fun hasCameraPermission(activity: Activity): Boolean {
        return areAllPermissionsGranted(activity, arrayOf(Manifest.permission.CAMERA))
    }

    @JvmStatic
    fun hasLocationPermission(activity: Activity): Boolean {
        return areAllPermissionsGranted(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @JvmStatic
    fun hasBackgroundLocationPermission(activity: Activity): Boolean {
        return areAllPermissionsGranted(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        )
    }

    // Result reflects the last permission checked
    private fun areAllPermissionsGranted(context: Activity, permissions: Array<String>): Boolean {
        // Starts false, so an empty array reports not granted.
        var allGranted = false
        for (permission in permissions) {
            allGranted =
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        return allGranted
    }

    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    @JvmStatic
    fun requestPermission(activity: Activity, permission: String?) {
        // Set before any request so GuiSessionGate sees a request in progress while the system
        // prompt is up; this method never resets it.
        GuiSessionGate.setPermissionRequestInProgress(true)

        // Kotlin's equals on a nullable String gives false for null, so a null permission, like
        // any other than RECORD_AUDIO or CAMERA, goes to the location request with
        // DEFAULT_REQUEST_CODE.
        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            activity.requestPermissions(
                arrayOf(permission),
                MICROPHONE_REQUEST_CODE
            )
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            activity.requestPermissions(
                arrayOf(permission),
                CAMERA_REQUEST_CODE
            )
        } else {
            ReceiverViewUtils.requestLocationPermission(activity, DEFAULT_REQUEST_CODE)
        }
    }

    @JvmStatic
    fun showRedirectToPermissionSettingsDialog(activity: Activity, s: String) {
        val packageName = activity.packageName
        // One intent is shared by whichever dialog shows; its package URI is only set when the
        // user taps the positive button.
        val goToSettingsIntent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity from getting onUserLeaveHint
        // when settings opens.
        if (GuiSessionGate.shouldLaunchWithoutUserAction()) {
            goToSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }

        // A label matching none of the three shows no dialog.
        if (s.equals(MICROPHONE_LABEL)) {
            PermissionDialog.showDialog(
                activity,
                activity.getString(ResourceIds.microphoneDialogTitle),
                activity.getString(ResourceIds.microphoneDialogMessage),
                activity.getString(ResourceIds.settingsDialogPositiveButton),
                activity.getString(ResourceIds.settingsDialogNegativeButton),
                {
                    // A package URI points the settings screen at this app's details page.
                    goToSettingsIntent.setData(
                        Uri.fromParts(
                            "package",
                            packageName,
                            null
                        )
                    )
                    activity.startActivity(goToSettingsIntent)
                    // Records on the microphone helper that settings was opened from here.
                    MicrophonePermissionHelper.isReturnedFromSettingsScreen = true
                },
                {
                    // The activity must be a ReceiverViewActivity, or this cast throws
                    // ClassCastException when the user declines.
                    PermissionRouter.getInstance().applyMicrophonePermission(0, (activity as ReceiverViewActivity).getSessionController().getSession())
                }
            )
        } else if (s.equals(CAMERA_LABEL)) {
            PermissionDialog.showDialog(
                activity,
                activity.getString(ResourceIds.cameraDialogTitle),
                activity.getString(ResourceIds.cameraDialogMessage),
                activity.getString(ResourceIds.settingsDialogPositiveButton),
                activity.getString(ResourceIds.settingsDialogNegativeButton),
                {
                    goToSettingsIntent.setData(
                        Uri.fromParts(
                            "package",
                            packageName,
                            null
                        )
                    )
                    activity.startActivity(goToSettingsIntent)
                    // Same flow as the microphone branch, with the camera helper flag and router
                    // call.
                    CameraPermissionHelper.isReturnedFromSettingsScreen = true
                },
                {
                    PermissionRouter.getInstance().applyCameraPermission(0, (activity as ReceiverViewActivity).getSessionController().getSession())
                }
            )
        } else if (s.equals(LOCATION_LABEL)) {
            PermissionDialog.showDialog(
                activity,
                activity.getString(ResourceIds.locationDialogTitle),
                activity.getString(ResourceIds.locationDialogMessage),
                activity.getString(ResourceIds.settingsDialogPositiveButton),
                activity.getString(ResourceIds.settingsDialogNegativeButton),
                {
                    goToSettingsIntent.setData(
                        Uri.fromParts(
                            "package",
                            packageName,
                            null
                        )
                    )
                    activity.startActivity(goToSettingsIntent)
                    LocationPermissionHelper.isReturnedFromSettingsScreen = true
                },
                {
                    // Unlike the other two branches, the location decline passes the session
                    // launcher rather than the session.
                    PermissionRouter.getInstance().applyLocationPermission(0, (activity as ReceiverViewActivity).getSessionLauncher())
                }
            )
        }
    }

    /**
     * Read-only access to the private labels, so callers can pass the exact strings this object
     * compares against.
     */
    val cameraLabel: String
        get() = CAMERA_LABEL

    val locationLabel: String
        get() = LOCATION_LABEL

    val microphoneLabel: String
        get() = MICROPHONE_LABEL
}
