package com.pelvaro.client.module.vd.mobilevc;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public interface IMobileVirtualChannelHost {

    /**
     * Get supported orientations (for control bar update)
     */
    int getSupportedOrientations();

    /**
     * Get orientation information (for control bar update)
     */
    OrientationInformation getOrientationInfo();

    /**
     * Set supported orientation (from host to client)
     */
    void setSupportedOrientations(int value);

    /**
     * Set orientation
     */
    void setOrientationInfo(OrientationInformation orientationInfo);

    /**
     * Get supported input remapping modes
     */
    int getSupportedInputRemapMask();

    /**
     * Get the button target
     */
    int getButtonTarget(int identifier);

    /**
     * Set the button target (from host to client)
     */
    void setButtonTarget(int value);

    /**
     * Get applicable scroll mode
     */
    int getScrollMode();

    /**
     * Set scrollMode
     */
    void setScrollMode(int value);

    /**
     * Get default scroll mode
     */
    int getDefaultScrollMode();

    /**
     * Get (local) viewport information
     */
    ViewportInfo getViewportInfo();

    /**
     * if xOrigin or yOrigin has changed, send a message to the server
     * Set (local) viewport information
     * /param viewport viewportWidth should be unadjusted (i.e. should not be multiplied by scale),
     *                 viewportOriginX.xOrigin and viewportOriginX.yOrigin should be 0, 0
     */
    void setViewportInfo(ViewportInfo viewport);

    /**
     * Get viewport origin information
     */
    ViewportOriginInfo getViewportOriginInfo();

    /**
     * Set (local) viewport info
     */
    void setViewportOriginInfo(ViewportOriginInfo viewportOriginInfo);

    /**
     * Get scroll mask
     */
    int getSupportedScrollModes();

    /**
     * Get picker control state
     */
    int getPickerControlState();
    /**
     * Get Supported Orientations (for control bar update)
     */
    int getSupportedOrientationsMask();

    /**
     * Get orientation mask (for window update)
     */
    int getOrientationMask();

    /**
     * Get device input information
     */
    DeviceInputInformation getDeviceInputInformation();

    /**
     * Get device display information
     */
    MrVcDisplayInfo getDisplayInfo();

    /**
     * Get keyboard state information
     */
    KeyboardStateInformation getKeyboardStateInformation();

    //
    // Remote command - customizable UI
    //

    /**
     * Show the requested picker control
     */
    void showPickerControl(MRVCCmdPickerControlShowRequest req);

    /**
     * Hide the specified picker control
     */
    void hidePickerControl(int transactionId);

    /**
     * display virtual keyboard
     * @param inputLanguage should be ignored for now
     * @param textFieldRect clicked text field region in zoomed screen frame
     */
    void showKeyboard(int inputLanguage, Rect textFieldRect);
    /**
     * Hide the onscreen keyboard if it is showing
     */
    void hideKeyboard();

    /**
     * Set the context for voice/data calls
     * Whenever phone calls are made - set the context from when call is made for future reference ( call Disconnect , etc..)
     */
    void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest req);

    /**
     * Initiate device audio capture
     */
    void captureAudioRequest(MRVCCmdCaptureAudioRequest req);

    /**
     * Initiate device video capture
     */
    void captureVideoRequest(MRVCCmdCaptureVideoRequest req);

    /**
     * Initiate device capture of a picture, returning the capture data in the response callback
     */
    void capturePictureRequest(MRVCCmdCapturePictureRequest req);

    /**
     * Send a request to cancel, or remove a cancelled, active device audio or video capture
     */
    void captureRemoveRequest(long requestId);

    /**
     * Send a request to save the camera image and remove image data.
     * @param captureId
     * @return true on success; false otherwise.
     */
    boolean removeCameraPicture(int captureId);

    /**
     * Send a request to remove captured files that have already been sent up to the XenMobile Server.
     * @param removeFiles
     * @return true on success; false otherwise.
     */
    boolean removeFilteredCapture(CapturedFiles removeFiles);

    /**
     * Returns where the camera image with this ID is stored.
     */
    public String getCameraImageFileLocation(int imageId);

    /**
     * Size of the stored camera image with this ID.
     */
    public long getCameraPictureSize(int imageId);

    /**
     * Requests a picture to be taken for this identifier.
     */
    public void cameraPictureTakeRequest(int identifier);

    /**
     * Overload of removeCameraPicture driven by a host remove request rather than a capture ID.
     */
    public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest req);

    /**
     * Set the callback to update to be triggered when the viewport origin or visible viewport rectangle is changed
     */
    void setMrVcEventsCallback(IMrVcEventsCallback cb);

    /**
     * Make a phone call to the specified number
     */
    void makePhoneCall(MRVCCmdPhoneCallRequest req);

    /**
     * Send an SMS to the specified number
     */
    void sendSms(MRVCCmdMessageSmsSendRequest req);
    /**
     * Device default values used by the mobile virtual channel.
     */
    DeviceDefaults getDeviceDefaults();

}
