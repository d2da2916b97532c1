/*
 * Declares the contract a mobile device controller implements: getters and setters for input,
 * keyboard, orientation, viewport, display and scroll values; handlers that take MRVCCmd request
 * objects for capture, camera pictures, calls, SMS, pickers and context changes; and registration
 * of the IMrVcEventsCallback that receives events. Impl.wrapWithLogging places a decorator in
 * front of any implementation that writes each call to a LogHelper.LogSink, forwards it, and for
 * non-void methods also logs the result before returning it unchanged. NullMobileDeviceController
 * is one shared no-op implementation whose getters answer null, 0 or false and whose other methods
 * do nothing. Neither shown implementation keeps state between calls, so they impose no call
 * order.
 */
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
import com.pelvaro.hdx.client.LogHelper;

/**
 * Callers program against this type, so the logging decorator and the null controller can replace
 * a real controller without the caller changing.
 */
public interface IMobileDeviceController {

    /**
     * NullMobileDeviceController returns null here rather than a DeviceInputInformation with flags
     * 0, so a caller that may hold it must check for null before calling isSet.
     */
    DeviceInputInformation getDeviceInputInformation();

    DeviceDefaults getDeviceDefaults();

    /**
     * Keyed by a button argument, while setButtonTarget takes only a target value; the logging
     * wrapper leaves the button out of its first log line and records only the returned target.
     */
    int getButtonTarget(int button);

    void setButtonTarget(int buttonTarget);

    /**
     * The logging wrapper writes and passes back the delegate's boolean untouched, and the null
     * controller always answers false.
     */
    boolean removeFilteredCapture(CapturedFiles capturedFiles);

    /**
     * The null controller discards the callback without storing it, so nothing registered on it is
     * ever called back.
     */
    void setMrVcEventsCallback(IMrVcEventsCallback callback);

    void registerBatteryReceiver();

    /**
     * The logging wrapper prints the Rect through android.graphics.Rect.toString alongside the
     * request id.
     */
    void showKeyboard(int requestId, Rect rect);

    void hideKeyboard();

    KeyboardStateInformation getKeyboardStateInformation();

    /**
     * The id is a long, unlike the int request ids used by the camera picture methods below.
     */
    void captureRemoveRequest(long capAudioInt);

    OrientationInformation getOrientationInfo();

    void setOrientationInfo(OrientationInformation o);

    /**
     * This and the two other orientation getters, getSupportedOrientations and
     * getSupportedOrientationsMask, are separate calls; each is forwarded on its own, and the null
     * controller returns 0 for all three.
     */
    int getOrientationMask();

    void setSupportedOrientations(int o);

    int getSupportedOrientations();

    ViewportInfo getViewportInfo();

    void setViewportInfo(ViewportInfo viewInfo);

    void setViewportOriginInfo(ViewportOriginInfo viewportInfo);

    ViewportOriginInfo getViewportOriginInfo();

    int getScrollMode();

    MrVcDisplayInfo getDisplayInfo();

    /**
     * The null controller ignores the value, so after setScrollMode(2) a call to getScrollMode()
     * on it still returns 0.
     */
    void setScrollMode(int o);

    int getDefaultScrollMode();

    int getSupportedInputRemapMask();

    int getSupportedScrollModes();

    /**
     * The request object is handed over whole; the logging wrapper records it through its
     * toString.
     */
    void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest req);

    void hidePickerControl(int controlType);

    void makePhoneCall(MRVCCmdPhoneCallRequest req);

    void captureAudioRequest(MRVCCmdCaptureAudioRequest req);

    void captureVideoRequest(MRVCCmdCaptureVideoRequest req);

    void capturePictureRequest(MRVCCmdCapturePictureRequest req);

    /**
     * Takes a plain int source type instead of a request object, unlike the capture methods above.
     */
    void cameraPictureTakeRequest(int pictureSourceType);

    String getCameraImageFileLocation(int requestId);

    long getCameraPictureSize(int requestId);

    /**
     * Overloaded with the int form below; Java picks the overload from the argument type, so
     * passing a request runs this void form and passing an int id runs the form that returns a
     * boolean.
     */
    void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest req);

    boolean removeCameraPicture(int requestId);

    void sendSms(MRVCCmdMessageSmsSendRequest req);

    void showPickerControl(MRVCCmdPickerControlShowRequest req);

    int getPickerControlState();

    int getSupportedOrientationsMask();

    /**
     * The logging wrapper forwards this method without writing any log line.
     */
    void updateCoveredWindowState(boolean enable, Rect virtualKeyboardWindowRect);

    /**
     * A class nested in an interface is implicitly public and static, so Impl serves only as a
     * holder for the static factory below.
     */
    class Impl {
        /**
         * Returns delegate itself when logger is null, so logging adds no wrapper object when
         * turned off; otherwise it returns an anonymous decorator that captures both final
         * parameters. The delegate is not checked, so it must be non-null for the decorator to
         * forward calls.
         */
        public static IMobileDeviceController wrapWithLogging(final IMobileDeviceController delegate, final LogHelper.LogSink logger) {
            // Both branches of the conditional have type IMobileDeviceController, so callers
            // cannot tell from the type whether they received the decorator or the original
            // delegate.
            return logger != null ? new IMobileDeviceController() {

                // Non-void methods follow one pattern: log the call with its arguments, call the
                // delegate, log the result, then return that same value. If the delegate throws,
                // the "returned" line is not written and the exception reaches the caller.
                @Override
                public boolean removeCameraPicture(final int requestId) {
                    logger.log("removeCameraPicture(" + requestId + ")");
                    final boolean removed = delegate.removeCameraPicture(requestId);
                    logger.log("removeCameraPicture() returned " + removed);
                    return removed;
                }

                // Void methods log only the call, so a log entry shows the request was made but
                // not that the delegate finished it.
                @Override
                public void removeCameraPicture(final MRVCCmdCameraPictureRemoveRequest req) {
                    logger.log("removeCameraPicture(" + req + ")");
                    delegate.removeCameraPicture(req);
                }

                @Override
                public void cameraPictureTakeRequest(final int pictureSourceType) {
                    logger.log("cameraPictureTakeRequest(" + pictureSourceType + ")");
                    delegate.cameraPictureTakeRequest(pictureSourceType);
                }

                @Override
                public void captureAudioRequest(final MRVCCmdCaptureAudioRequest req) {
                    logger.log("captureAudioRequest(" + req + ")");
                    delegate.captureAudioRequest(req);
                }

                @Override
                public void capturePictureRequest(final MRVCCmdCapturePictureRequest req) {
                    logger.log("capturePictureRequest(" + req + ")");
                    delegate.capturePictureRequest(req);
                }

                // The long id is concatenated verbatim, so the log shows its full decimal value.
                @Override
                public void captureRemoveRequest(final long capId) {
                    logger.log("captureRemoveRequest(" + capId + ")");
                    delegate.captureRemoveRequest(capId);
                }

                @Override
                public void captureVideoRequest(final MRVCCmdCaptureVideoRequest req) {
                    logger.log("captureVideoRequest(" + req + ")");
                    delegate.captureVideoRequest(req);
                }

                // Only the method name is logged before the call; the button value passed in does
                // not appear in the log.
                @Override
                public int getButtonTarget(final int button) {
                    logger.log("getButtonTarget()");
                    final int buttonTarget = delegate.getButtonTarget(button);
                    logger.log("getButtonTarget() returned " + buttonTarget);
                    return buttonTarget;
                }

                // Java string concatenation prints a null reference as "null", so a null location
                // is logged without throwing and then returned as null.
                @Override
                public String getCameraImageFileLocation(final int requestId) {
                    logger.log("getCameraImageFileLocation(" + requestId + ")");
                    final String location = delegate.getCameraImageFileLocation(requestId);
                    logger.log("getCameraImageFileLocation() returned " + location);
                    return location;
                }

                @Override
                public long getCameraPictureSize(final int requestId) {
                    logger.log("getCameraPictureSize(" + requestId + ")");
                    final long size = delegate.getCameraPictureSize(requestId);
                    logger.log("getCameraPictureSize() returned " + size);
                    return size;
                }

                @Override
                public int getDefaultScrollMode() {
                    logger.log("getDefaultScrollMode()");
                    final int mode = delegate.getDefaultScrollMode();
                    logger.log("getDefaultScrollMode() returned " + mode);
                    return mode;
                }

                // The returned object is logged through its own toString, so the log text depends
                // on how DeviceDefaults renders itself.
                @Override
                public DeviceDefaults getDeviceDefaults() {
                    logger.log("getDeviceDefaults()");
                    final DeviceDefaults defaults = delegate.getDeviceDefaults();
                    logger.log("getDeviceDefaults() returned " + defaults);
                    return defaults;
                }

                // DeviceInputInformation.toString gives text like DeviceInputInformation{flags=6}
                // for flags 6.
                @Override
                public DeviceInputInformation getDeviceInputInformation() {
                    logger.log("getDeviceInputInformation()");
                    final DeviceInputInformation information = delegate.getDeviceInputInformation();
                    logger.log("getDeviceInputInformation() returned " + information);
                    return information;
                }

                @Override
                public MrVcDisplayInfo getDisplayInfo() {
                    logger.log("getDisplayInfo()");
                    final MrVcDisplayInfo info = delegate.getDisplayInfo();
                    logger.log("getDisplayInfo() returned " + info);
                    return info;
                }

                // Logging the result calls KeyboardStateInformation.toString, which also renders
                // its nested DeviceInputInformation.
                @Override
                public KeyboardStateInformation getKeyboardStateInformation() {
                    logger.log("getKeyboardStateInformation()");
                    final KeyboardStateInformation info = delegate.getKeyboardStateInformation();
                    logger.log("getKeyboardStateInformation() returned " + info);
                    return info;
                }

                @Override
                public OrientationInformation getOrientationInfo() {
                    logger.log("getOrientationInfo()");
                    final OrientationInformation information = delegate.getOrientationInfo();
                    logger.log("getOrientationInfo() returned " + information);
                    return information;
                }

                @Override
                public int getOrientationMask() {
                    logger.log("getOrientationMask()");
                    final int mask = delegate.getOrientationMask();
                    logger.log("getOrientationMask() returned " + mask);
                    return mask;
                }

                @Override
                public int getPickerControlState() {
                    logger.log("getPickerControlState()");
                    final int state = delegate.getPickerControlState();
                    logger.log("getPickerControlState() returned " + state);
                    return state;
                }

                @Override
                public int getScrollMode() {
                    logger.log("getScrollMode()");
                    final int mode = delegate.getScrollMode();
                    logger.log("getScrollMode() returned " + mode);
                    return mode;
                }

                @Override
                public int getSupportedInputRemapMask() {
                    logger.log("getSupportedInputRemapMask()");
                    final int mask = delegate.getSupportedInputRemapMask();
                    logger.log("getSupportedInputRemapMask() returned " + mask);
                    return mask;
                }

                @Override
                public int getSupportedOrientations() {
                    logger.log("getSupportedOrientations()");
                    final int orientations = delegate.getSupportedOrientations();
                    logger.log("getSupportedOrientations() returned " + orientations);
                    return orientations;
                }

                @Override
                public int getSupportedOrientationsMask() {
                    logger.log("getSupportedOrientationsMask()");
                    final int mask = delegate.getSupportedOrientationsMask();
                    logger.log("getSupportedOrientationsMask() returned " + mask);
                    return mask;
                }

                @Override
                public int getSupportedScrollModes() {
                    logger.log("getSupportedScrollModes()");
                    final int modes = delegate.getSupportedScrollModes();
                    logger.log("getSupportedScrollModes() returned " + modes);
                    return modes;
                }

                @Override
                public ViewportInfo getViewportInfo() {
                    logger.log("getViewportInfo()");
                    final ViewportInfo info = delegate.getViewportInfo();
                    logger.log("getViewportInfo() returned " + info);
                    return info;
                }

                @Override
                public ViewportOriginInfo getViewportOriginInfo() {
                    logger.log("getViewportOriginInfo()");
                    final ViewportOriginInfo info = delegate.getViewportOriginInfo();
                    logger.log("getViewportOriginInfo() returned " + info);
                    return info;
                }

                // Request objects are concatenated into the log line, so the text shown is
                // whatever each command class's toString produces.
                @Override
                public void handleVdoContextSetRequest(final MRVCCmdVdoContextSetRequest req) {
                    logger.log("handleVdoContextSetRequest(" + req + ")");
                    delegate.handleVdoContextSetRequest(req);
                }

                @Override
                public void hideKeyboard() {
                    logger.log("hideKeyboard()");
                    delegate.hideKeyboard();
                }

                @Override
                public void hidePickerControl(final int controlType) {
                    logger.log("hidePickerControl(" + controlType + ")");
                    delegate.hidePickerControl(controlType);
                }

                @Override
                public void makePhoneCall(final MRVCCmdPhoneCallRequest req) {
                    logger.log("makePhoneCall(" + req + ")");
                    delegate.makePhoneCall(req);
                }

                @Override
                public void registerBatteryReceiver() {
                    logger.log("registerBatteryReceiver");
                    delegate.registerBatteryReceiver();
                }

                @Override
                public boolean removeFilteredCapture(final CapturedFiles capturedFiles) {
                    logger.log("removeFilteredCapture(" + capturedFiles + ")");
                    final boolean removed = delegate.removeFilteredCapture(capturedFiles);
                    logger.log("removeFilteredCapture() returned " + removed);
                    return removed;
                }

                @Override
                public void sendSms(final MRVCCmdMessageSmsSendRequest req) {
                    logger.log("sendSms(" + req + ")");
                    delegate.sendSms(req);
                }

                @Override
                public void setButtonTarget(final int buttonTarget) {
                    logger.log("setButtonTarget(" + buttonTarget + ")");
                    delegate.setButtonTarget(buttonTarget);
                }

                // The callback is logged through its toString; for a class that does not override
                // it, Object.toString gives the class name and hash code.
                @Override
                public void setMrVcEventsCallback(final IMrVcEventsCallback callback) {
                    logger.log("setMrVcEventsCallback(" + callback + ")");
                    delegate.setMrVcEventsCallback(callback);
                }

                @Override
                public void setOrientationInfo(final OrientationInformation o) {
                    logger.log("setOrientationInfo(" + o + ")");
                    delegate.setOrientationInfo(o);
                }

                @Override
                public void setScrollMode(final int o) {
                    logger.log("setScrollMode(" + o + ")");
                    delegate.setScrollMode(o);
                }

                @Override
                public void setSupportedOrientations(final int o) {
                    logger.log("setSupportedOrientations(" + o + ")");
                    delegate.setSupportedOrientations(o);
                }

                @Override
                public void setViewportInfo(final ViewportInfo viewInfo) {
                    logger.log("setViewportInfo(" + viewInfo + ")");
                    delegate.setViewportInfo(viewInfo);
                }

                @Override
                public void setViewportOriginInfo(final ViewportOriginInfo viewportInfo) {
                    logger.log("setViewportOriginInfo(" + viewportInfo + ")");
                    delegate.setViewportOriginInfo(viewportInfo);
                }

                // Both arguments are written in call order, separated by a comma, before
                // forwarding.
                @Override
                public void showKeyboard(final int requestId, final Rect rect) {
                    logger.log("showKeyboard(" + requestId + ", " + rect + ")");
                    delegate.showKeyboard(requestId, rect);
                }

                @Override
                public void showPickerControl(final MRVCCmdPickerControlShowRequest req) {
                    logger.log("showPickerControl(" + req + ")");
                    delegate.showPickerControl(req);
                }

                // The parameter is named rect here but virtualKeyboardWindowRect in the interface;
                // Java matches overrides by type, not by name, and this call is not logged.
                @Override
                public void updateCoveredWindowState(boolean enable, Rect rect) {
                    delegate.updateCoveredWindowState(enable, rect);
                }
            } : delegate;
        }
    }

    /**
     * Fields in an interface are implicitly public static final, so this is a single instance
     * shared by every user; it holds no state.
     */
    IMobileDeviceController NullMobileDeviceController = new IMobileDeviceController() {

        // Object getters on the null controller return null, so a caller that may hold it must
        // handle null results.
        @Override
        public DeviceInputInformation getDeviceInputInformation() {
            return null;
        }

        @Override
        public DeviceDefaults getDeviceDefaults() {
            return null;
        }

        // Numeric getters return 0 and boolean ones false, whatever arguments are passed.
        @Override
        public int getButtonTarget(int button) {
            return 0;
        }

        // Setters and request handlers have empty bodies, so their arguments are ignored and later
        // getters still return their fixed values.
        @Override
        public void setButtonTarget(int buttonTarget) {

        }

        @Override
        public boolean removeFilteredCapture(CapturedFiles capturedFiles) {
            return false;
        }

        @Override
        public void setMrVcEventsCallback(IMrVcEventsCallback callback) {

        }

        @Override
        public void registerBatteryReceiver() {

        }

        @Override
        public void showKeyboard(int requestId, Rect rect) {

        }

        @Override
        public void hideKeyboard() {

        }

        // Returns null rather than a KeyboardStateInformation, so there is also no
        // DeviceInputInformation to reach from it.
        @Override
        public KeyboardStateInformation getKeyboardStateInformation() {
            return null;
        }

        @Override
        public void captureRemoveRequest(long capAudioInt) {

        }

        @Override
        public OrientationInformation getOrientationInfo() {
            return null;
        }

        @Override
        public void setOrientationInfo(OrientationInformation o) {

        }

        @Override
        public int getOrientationMask() {
            return 0;
        }

        @Override
        public void setSupportedOrientations(int o) {

        }

        @Override
        public int getSupportedOrientations() {
            return 0;
        }

        @Override
        public ViewportInfo getViewportInfo() {
            return null;
        }

        @Override
        public void setViewportInfo(ViewportInfo viewInfo) {

        }

        @Override
        public void setViewportOriginInfo(ViewportOriginInfo viewportInfo) {

        }

        @Override
        public ViewportOriginInfo getViewportOriginInfo() {
            return null;
        }

        @Override
        public int getScrollMode() {
            return 0;
        }

        @Override
        public MrVcDisplayInfo getDisplayInfo() {
            return null;
        }

        @Override
        public void setScrollMode(int o) {

        }

        @Override
        public int getDefaultScrollMode() {
            return 0;
        }

        @Override
        public int getSupportedInputRemapMask() {
            return 0;
        }

        @Override
        public int getSupportedScrollModes() {
            return 0;
        }

        @Override
        public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest req) {

        }

        @Override
        public void hidePickerControl(int controlType) {

        }

        @Override
        public void makePhoneCall(MRVCCmdPhoneCallRequest req) {

        }

        @Override
        public void captureAudioRequest(MRVCCmdCaptureAudioRequest req) {

        }

        @Override
        public void captureVideoRequest(MRVCCmdCaptureVideoRequest req) {

        }

        @Override
        public void capturePictureRequest(MRVCCmdCapturePictureRequest req) {

        }

        @Override
        public void cameraPictureTakeRequest(int pictureSourceType) {

        }

        // A null file location means a caller cannot tell a missing picture from a null controller
        // by the result alone.
        @Override
        public String getCameraImageFileLocation(int requestId) {
            return null;
        }

        // Returns a size of 0 for any request id.
        @Override
        public long getCameraPictureSize(int requestId) {
            return 0;
        }

        @Override
        public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest req) {
        }

        // Always reports that nothing was removed, for any id.
        @Override
        public boolean removeCameraPicture(int requestId) {
            return false;
        }

        @Override
        public void sendSms(MRVCCmdMessageSmsSendRequest req) {

        }

        @Override
        public void showPickerControl(MRVCCmdPickerControlShowRequest req) {

        }

        @Override
        public int getPickerControlState() {
            return 0;
        }

        @Override
        public int getSupportedOrientationsMask() {
            return 0;
        }

        // Ignores both the flag and the Rect.
        @Override
        public void updateCoveredWindowState(boolean enable, Rect rect) {

        }
    };

}
