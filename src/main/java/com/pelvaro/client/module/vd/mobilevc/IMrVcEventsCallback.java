/*
 * Declares the notifications a controller sends back to the object registered through
 * IMobileDeviceController.setMrVcEventsCallback. Every method returns void, so all data goes out
 * as parameters, and several pair an event with the original request object and a status or id.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public interface IMrVcEventsCallback {
    void sendEventButtonTargetChanged(int button, int buttonTarget);

    /**
     * The audio and picture events take type before captureId, but sendVideoCapturedEvent takes
     * captureId first, so callers must match each signature's order.
     */
    void sendAudioCapturedEvent(int type, int captureId, CapturedFiles ev, CapturedAudioProperties captureAudioProperties);

    void sendPictureCapturedEvent(int type, int captureId, CapturedFiles ev, CapturedPictureProperties captureAPicturerop);

    void sendCameraPictureRemovedEvent(MRVCCmdCameraPictureRemoveRequest req, int captureId);

    void sendEventKeyboardStateChanged(int reason);

    void sendVideoCapturedEvent(int captureId, int type, CapturedFiles capturedFiles, CapturedVideoProperties videoProperties);

    void sendCaptureMediaRemovedEvent(int type, int captureId);

    void sendEventVdoContextSwitched(int highLevelstate, int originalState, int x, int y, int scaleX100);

    void sendInputPaneSizeChangedEvent();

    void sendBatteryStateChangedEvent(int level, int state);

    /**
     * Width is an int and height a long, so an int height passed here widens to long implicitly.
     */
    void sendCameraPictureTakenEvent(int type, int id, int width, long height, String imageFile);

    void sendEventViewportChanged(ViewportInfo viewInfo);

    void sendEventViewportOriginChanged(ViewportOriginInfo viewportInfo);

    void sendEventScrollModeChanged();

    void sendEventOrientationChanged();

    void sendEventPickerControlStateChanged(int state, int itemCount, int itemSelect, int itemRecommended);

    void sendEventSupportedOrientationChanged();

    void sendButtonPressedEvent(int i);

    void sendEventDisplaySettingsChanged();

    /**
     * The original request travels with the status, letting the receiver match the event to its
     * phone call request.
     */
    void sendEventPhoneCallStarted(MRVCCmdPhoneCallRequest req, int sendStatus);

    void sendEventSmsStarted(MRVCCmdMessageSmsSendRequest req, int sendStatus);

    void sendEventUserNotified(int type, int param);
}
