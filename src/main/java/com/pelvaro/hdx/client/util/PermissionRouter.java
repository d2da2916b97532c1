/*
 * Turns permission outcomes into calls on the session's audio and multimedia drivers or on the
 * location dialog controller. The outcomes come from two sources: the system permission dialog,
 * and the user coming back from the settings screen. Each outcome becomes a status of 1 for
 * granted or 0 for denied and goes to one apply method per permission kind. On the dialog path, a
 * denial also stores a never-ask-again value. On the settings path, a grant clears that value.
 * Request codes owned by BriroTia are passed to it whole and not handled here.
 */
package com.pelvaro.hdx.client.util;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import app.receiver.PermissionDialogController;
import app.nordevia.BriroTia;

import com.pelvaro.client.module.vd.MultiMedia.CameraPermissionHelper;
import com.pelvaro.client.module.vd.audio.MicrophonePermissionHelper;
import com.pelvaro.client.module.vd.sens.LocationPermissionHelper;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionStack;

/**
 * Centralized utility that routes all permission results to the appropriate handlers.
 */
public class PermissionRouter {

    /**
     * Created on the first getInstance call and reused after that; it holds no state of its own.
     */
    private static PermissionRouter instance;

    public static PermissionRouter getInstance() {
        if (instance == null) {
            instance = new PermissionRouter();
        }
        return instance;
    }

    // =========================================================================
    // Return-from-settings handlers
    // Each handler checks its own helper's flag, resets it, then checks
    // the Android system permission state after the user may have changed it.
    // =========================================================================

    /**
     * Handle return from microphone permission settings screen.
     */
    public static void handleMicrophoneReturn(IcaSessionManager sessionManager, AppCompatActivity activity) {
        // The static flag on the helper gates this handler, so a resume that did not follow a
        // settings trip returns at once.
        if (!MicrophonePermissionHelper.isReturnedFromSettingsScreen) return;
        // The flag is cleared before anything else so that a later resume does not apply the same
        // result twice.
        MicrophonePermissionHelper.isReturnedFromSettingsScreen = false;
        int permissionStatus = 0;
        if (AndroidPermissionHelper.hasMicrophonePermission(activity)) {
            permissionStatus = 1;
            // Only a grant resets the stored never-ask-again value; a denial leaves whatever the
            // dialog path last saved.
            MicrophonePermissionHelper.saveNeverAskAgainValue(activity, false);
        }
        getInstance().applyMicrophonePermission(permissionStatus, sessionManager);
    }

    /**
     * Handle return from camera permission settings screen.
     */
    public static void handleCameraReturn(IcaSessionManager sessionManager, AppCompatActivity activity) {
        // Same gate-and-clear sequence as the microphone handler, using the camera helper's own
        // flag.
        if (!CameraPermissionHelper.isReturnedFromSettingsScreen) return;
        CameraPermissionHelper.isReturnedFromSettingsScreen = false;
        int permissionStatus = 0;
        if (AndroidPermissionHelper.hasCameraPermission(activity)) {
            permissionStatus = 1;
            CameraPermissionHelper.saveNeverAskAgainValue(activity, false);
        }
        getInstance().applyCameraPermission(permissionStatus, sessionManager);
    }

    /**
     * Handle return from location permission settings screen.
     */
    public static void handleLocationReturn(PermissionDialogController permissionDialogController, AppCompatActivity activity) {
        // Same gate-and-clear sequence, but the result goes to the dialog controller instead of
        // the session manager.
        if (!LocationPermissionHelper.isReturnedFromSettingsScreen) return;
        LocationPermissionHelper.isReturnedFromSettingsScreen = false;
        int permissionStatus = 0;
        if (AndroidPermissionHelper.hasLocationPermission(activity)) {
            permissionStatus = 1;
            LocationPermissionHelper.saveNeverAskAgainValue(activity, false);
        }
        getInstance().applyLocationPermission(permissionStatus, permissionDialogController);
    }

    // =========================================================================
    // Permission-dialog result handlers
    // =========================================================================

    /**
     * Handle the result of an Android system permission dialog.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                           PermissionDialogController permissionDialogController,
                                           IcaSessionManager sessionManager,
                                           AppCompatActivity activity) {
        // Request codes owned by BriroTia go only to BriroTia and are not handled here.
        if (BriroTia.BriroTiaCompanion.getCodes().contains(requestCode)) {
            // The whole arrays go to BriroTia unchanged, and nothing below runs for these codes.
            BriroTia.BriroTiaCompanion
                    .getBriroTiaInstance()
                    .onPermissionsResult(requestCode, permissions, grantResults, activity);
            return;
        }

        int permissionStatus;
        // permissions and grantResults are read as parallel arrays by the same index i.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // Only the location branch uses this 0 or 1 status; the other branch passes the raw
            // grant result and converts it itself.
            permissionStatus = grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            // The microphone, default and camera codes all dispatch by permission name, so a
            // default-code request for several permissions applies each one it recognizes. A
            // request code not listed here is ignored.
            if (requestCode == AndroidPermissionHelper.MICROPHONE_REQUEST_CODE ||
                    requestCode == AndroidPermissionHelper.DEFAULT_REQUEST_CODE ||
                    requestCode == AndroidPermissionHelper.CAMERA_REQUEST_CODE) {
                handlePermissionResult(permission, grantResults[i],
                        permissionDialogController,
                        sessionManager,
                        activity);
            } else if (requestCode == AndroidPermissionHelper.LOCATION_REQUEST_CODE) {
                // Every entry in a location request applies location again, so a request with two
                // entries notifies the controller twice, and the last entry's status is the last
                // one it sees.
                onLocationPermissionResult(permissionStatus, permissionDialogController);
            }
        }
    }

    private void onLocationPermissionResult(int permissionStatus, PermissionDialogController permissionDialogController) {
        applyLocationPermission(permissionStatus, permissionDialogController);
    }

    /**
     * Routes a single permission grant result to the correct apply method.
     */
    private void handlePermissionResult(String permission, int grantResult,
                                        PermissionDialogController permissionDialogController,
                                        IcaSessionManager sessionManager,
                                        AppCompatActivity activity) {
        // Permission names must match exactly; any other name, coarse location included, falls
        // through with no effect.
        if (permission.equals(android.Manifest.permission.RECORD_AUDIO)) {
            int permissionStatus = 0;
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 1;
            } else {
                // The stored never-ask-again value is the negation of what shouldShowRationale
                // reports for this permission after the denial.
                boolean neverAskAgain = !AndroidPermissionHelper.shouldShowRationale(activity, permission);
                MicrophonePermissionHelper.saveNeverAskAgainValue(activity, neverAskAgain);
            }
            // This is called on both grant and denial, so the driver always learns the outcome.
            applyMicrophonePermission(permissionStatus, sessionManager);
        } else if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            int permissionStatus = 0;
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 1;
            } else {
                boolean neverAskAgain = !AndroidPermissionHelper.shouldShowRationale(activity, permission);
                LocationPermissionHelper.saveNeverAskAgainValue(activity, neverAskAgain);
            }
            applyLocationPermission(permissionStatus, permissionDialogController);
        } else if (permission.equals(android.Manifest.permission.CAMERA)) {
            int permissionStatus = 0;
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 1;
            } else {
                boolean neverAskAgain = !AndroidPermissionHelper.shouldShowRationale(activity, permission);
                CameraPermissionHelper.saveNeverAskAgainValue(activity, neverAskAgain);
            }
            applyCameraPermission(permissionStatus, sessionManager);
        }
    }

    // =========================================================================
    // Centralized ApplyXXXPermission methods
    // All logic for applying audio, location, and camera permissions.
    // =========================================================================

    public void applyMicrophonePermission(int permissionStatus, IcaSessionManager sessionManager) {
        // If the session manager, its stack or the audio driver is missing, the status is dropped
        // without notice.
        if (sessionManager != null && sessionManager.getStackInstance() != null) {
            SessionStack mStack = sessionManager.getStackInstance();
            if (mStack.getAudioDriver() != null) {
                mStack.getAudioDriver().proceedWithAudioVDConfiguration(permissionStatus, true);
            }
        }
    }

    public void applyLocationPermission(int permissionStatus, PermissionDialogController permissionDialogController) {
        // The controller is not checked, so it must be non-null or this throws
        // NullPointerException.
        permissionDialogController.onPermissionsChanged(permissionStatus, true);
    }

    public void applyCameraPermission(int permissionStatus, IcaSessionManager sessionManager) {
        // As with audio, the status is dropped when the session manager, the stack or the
        // multimedia driver is null.
        if (sessionManager != null &&
                sessionManager.getStackInstance() != null &&
                sessionManager.getStackInstance().getMultimediaDriver() != null) {
            sessionManager.getStackInstance().getMultimediaDriver().proceedWithWebcamVDConfiguration(permissionStatus, true);
        }
    }
}
