package com.pelvaro.devicetrust

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import contract.IntentContract
import contract.PermissionContract

/**
 * Activity that handles unified permission requests with explanatory dialogs.
 *
 * Uses an activity result contract for permission requests and shows dialogs based on
 * ShouldShowRequestPermissionRationale.
 *
 * Flow:
 * 1. Extract permission and dialog text from Intent
 * 2. Show explanation dialog with chosen explanatory text
 * 3. On confirmation, launch permission request contract
 * 4. Handle result with Settings dialog logic
 * 5. Communicate result back to PermissionController
 */
class PermissionRequestActivity : AppCompatActivity() {

    /**
     * ActivityResultContract for launching settings.
     */
    private val settingsLauncher = registerForActivityResult(IntentContract()) {
        // Re-check permission status after settings return
        val isGrantedAfterSettings = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        // Any return from settings is accepted, because the result code carries no permission
        // state and only a fresh check does.
        finishWithResult(isGrantedAfterSettings)
    }

    /**
     * ActivityResultContract for requesting permissions.
     */
    private val permissionLauncher = registerForActivityResult(PermissionContract()) { isGranted: Boolean ->
        if (isGranted) {
            finishWithResult(true)
        } else {
            // A rationale is still allowed, so the denial was not permanent
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // When a rationale is still allowed, the denial is reported as final for this
                // request without offering Settings.
                finishWithResult(false)
            } else {
                // Permanently denied: show settings redirect dialog
                showSettingsRedirectDialog()
            }
        }
    }

    private lateinit var permission: String
    private lateinit var explanationText: String
    private lateinit var settingsText: String

    /**
     * Centralized dialog builder to eliminate duplicate dialog configuration.
     *
     * @return AlertDialog.Builder ready for title, message and button setup
     */
    private fun createDialog(): AlertDialog.Builder {
        return AlertDialog.Builder(this)
    }

    /**
     * Completes the permission request and communicates result back to caller.
     *
     * @param granted Whether the permission was granted
     */
    private fun finishWithResult(granted: Boolean) {
        // The controller is notified before finish so that blocked callers are released even if
        // the activity is torn down.
        PermissionController.onPermissionResult(granted)

        finish()
    }

    /**
     * Opens app settings page for manual permission configuration.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI opens this app's own details page rather than the general settings
            // list.
            data = Uri.fromParts("package", packageName, null)
        }

        settingsLauncher.launch(intent)
    }

    /**
     * Requests the system permission using the permission contract.
     */
    private fun requestPermissionFromSystem() {
        permissionLauncher.launch(permission)
    }

    /**
     * Shows the initial explanatory dialog before requesting permission.
     */
    private fun showInitialExplanationDialog() {
        createDialog()
            .setTitle(R.string.permission_required)
            .setMessage(explanationText)
            .setPositiveButton(R.string.grant_permission) { _, _ ->
                requestPermissionFromSystem()
            }
            .setNegativeButton(R.string.not_now) { _, _ ->
                finishWithResult(false)
            }
            .setCancelable(true)
            .setOnCancelListener {
                // A back press counts as a denial so that every way out of the dialog still
                // completes the queued request.
                finishWithResult(false)
            }
            .create()
            .apply {
                // Taps outside the dialog are ignored so that only the buttons or a back press end
                // the request, and each path reports a result.
                setCanceledOnTouchOutside(false)
                show()
            }
    }

    /**
     * Shows the settings redirect dialog when permission was permanently denied.
     */
    private fun showSettingsRedirectDialog() {
        createDialog()
            .setTitle(R.string.permission_required)
            .setMessage(settingsText)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                openAppSettings()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                finishWithResult(false)
            }
            .setCancelable(true)
            .setOnCancelListener {
                finishWithResult(false)
            }
            .create()
            .apply {
                // A stray tap outside cannot close the dialog, so the controller never misses a
                // result.
                setCanceledOnTouchOutside(false)
                show()
            }
    }

    /**
     * Activity lifecycle method. Extracts permission and dialog text from Intent and shows appropriate dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extract permission and dialog texts from Intent
        val extractedPermission = intent.getStringExtra("permission")
        if (extractedPermission == null) {
            // A missing permission extra is still reported so that the controller's latch is
            // released and the queue does not stall.
            finishWithResult(false)
            return
        }

        permission = extractedPermission
        // Absent texts fall back to the app's default string resources.
        explanationText = intent.getStringExtra("explanationText")
            ?: getString(R.string.permission_required_default)
        settingsText = intent.getStringExtra("settingsText")
            ?: getString(R.string.permission_settings_redirect)

        // Recreating the activity, for example on rotation, runs this again and shows the
        // explanation dialog a second time.
        showInitialExplanationDialog()
    }
}
