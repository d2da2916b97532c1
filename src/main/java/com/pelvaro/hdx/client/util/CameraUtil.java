/*
 * Static helpers for the webcam feature. They place the camera-switch button, compute the image
 * rotation from the camera sensor and the display rotation, and keep the chosen camera id in
 * default shared preferences. They forward camera switches to the multimedia driver's webcam
 * player when both exist, and post the camera list to the session UI on the activity's handler.
 */
package com.pelvaro.hdx.client.util;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Surface;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class CameraUtil {



    public static final Boolean TRUE_VALUE = true;

    public CameraUtil() {
    }
    
    public static void positionFab(FloatingActionButton cameraSwitchFab, Resources resources) {
        // position the button near the bottom center of the screen
        int height = resources.getDisplayMetrics().heightPixels;
        int width = resources.getDisplayMetrics().widthPixels;
        // Offsets are fixed pixel counts that are not density-scaled, so on a 1080x1920 screen the
        // button lands at x=490, y=1695.
        cameraSwitchFab.setX(width / 2 - 50);
        cameraSwitchFab.setY(height - 225);
    }

    // Gets the rotation of the selected camera's image relative to the current display rotation
    public static int getCameraOrientation(Context context, String cameraId){
        // Camera id "2" skips the sensor lookup and reports no rotation.
        if (cameraId.equals("2")) {
            return 0;
        } else {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // If the camera cannot be queried, the catch below swallows CameraAccessException
                // and the method returns 0.
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // Compensate the sensor orientation for the device's current rotation.
                int deviceRotation = getDisplayRotation(context);
                // Adding 360 before the modulo keeps the result in 0..359 when the display
                // rotation is larger than the sensor angle. For example, sensor 90 and display 270
                // give (90-270+360)%360 = 180.
                int totalRotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - deviceRotation + 360) % 360;


                return totalRotation;
            } catch (CameraAccessException c) {
            }
        }
        return 0;
    }

    public static int getDisplayRotation(Context context) {
        int rotation = 0;
        WindowManager windowSvc = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window service the rotation defaults to 0 degrees.
        if (windowSvc == null)
            return rotation;
        switch (windowSvc.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    // Helper methods for saving, retrieving and switching the cameraId
    public static String getSavedCameraId(Context context) {
        // Defaults to "1" when no id has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Camera_Id", "1");
    }

    public static void saveCameraId(Context context, String cameraId) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Camera_Id", cameraId).apply();
    }
    
    public static void switchCamera2() {
        // Does nothing when the driver or its webcam player does not exist yet.
        if(MultiMediaVirtualDriver.getInstance() != null && MultiMediaVirtualDriver.getInstance().getWebcamPlayer() != null) {
            MultiMediaVirtualDriver.getInstance().getWebcamPlayer().switchCamera();
        }
    }

    public static void switchToCamera2(String cameraId) {
        if (MultiMediaVirtualDriver.getInstance() != null && MultiMediaVirtualDriver.getInstance().getWebcamPlayer() != null) {
            MultiMediaVirtualDriver.getInstance().getWebcamPlayer().switchToCamera(cameraId);
        }
    }

    public static void postCameraListToUi(final boolean isCameraOn, Context context, List list) {
        // The context must be a ReceiverViewActivity, or the cast throws ClassCastException.
        final ReceiverViewActivity activity = (ReceiverViewActivity)context;
        // The controller is read now on the caller's thread, while the update itself runs later on
        // the activity's handler.
        final SessionContext sessionUiController2 = activity.getSessionUiController();
        activity.getHandler().post(() -> postCameraList(sessionUiController2, isCameraOn, list));
    }

    private static void postCameraList(SessionContext sessionUiController2, boolean isCameraOn, List list) {
        sessionUiController2.updateItems(isCameraOn, list);
    }
}
