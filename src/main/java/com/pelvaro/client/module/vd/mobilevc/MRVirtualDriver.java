/*
 * Connects a host virtual channel to device features such as the keyboard, display, camera,
 * capture, phone, SMS and notifications. processCommand reads each command header from vStream,
 * builds the matching command object and queues it, and a worker thread started in the constructor
 * drains that queue through processHost2ClientCommand. Each process method first looks up the
 * capability table received in the bind commit, then either calls display.uiConnection or writes a
 * response. Changes on the device side come back through eventsCallback, which skips events the
 * host filtered and reuses the transaction id of the last matching host command. Writes to vStream
 * from this class are made while holding m_vcWriteLock, and driverShutdown nulls both the queue
 * and the stream to stop the two paths.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapButtonSetTarget;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapCapture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDeviceInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapEventFilter;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapInput;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapNotification;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapOrientation;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPhoneCall;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPickerControl;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapScrollModes;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSms;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSupportedOrientations;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapTakePicture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapViewPort;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapVirtualDevice;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindCommit;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureFilenameGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureFilenameGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureTakeRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceBoolGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceBoolGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceStringGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceStringGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplaySettingsGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplaySettingsGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportOriginGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportOriginSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdEventFilterRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardHideRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdNotifyUserRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlHideRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdUpdateCoveredWindowState;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCHost2ClientCommand;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventAudioCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventBatteryStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventButtonPressed;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventButtonTargetChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCameraPictureRemoved;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCameraPictureTaken;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCaptureMediaRemoved;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventDisplaySettingsChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventFilterChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventInputPaneSizeChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventKeyboardStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventOrientationChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPhoneCallStarted;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPickerControlStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPictureCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventScrollModeChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventSmsStarted;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventSupportedOrientationChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventUserNotified;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventVdoContextSwitched;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventVideoCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import demo.citrix.com.externallibrary.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Overrides driverStart, driverShutdown and processCommand of VirtualDriver, and uses the vStream
 * and display fields it inherits from that base class.
 */
public final class MRVirtualDriver extends VirtualDriver
{
    private static final String TAG = "MRVirtualDriver";

    /**
     * Static parameters handed to the base constructor, so every instance of this driver registers
     * with the same values.
     */
    private static VirtualDriverParameters MRVC_VD_PARAMS = new VirtualDriverParameters("Mobile Receiver Virtual Channel",
            1, 1, "CTXMOB", 8192, 1, 0);

    /**
     * Stays null until initializeMrVcChannel runs. Notifications, device property responses, the
     * bind response and the phone, SMS and camera permission checks all read it, so it must be set
     * before the host sends those commands.
     */
    private Context m_context;

    /**
     * Maps an event id to a filter flag, where 1 means the host asked for that event to be
     * suppressed. A missing entry or any other value lets the event through. The dequeue thread
     * can replace the whole table while handler runnables read it, which is why a Hashtable is
     * used.
     */
    private Hashtable<Integer, Integer> m_eventFilter = new Hashtable<>();

    /**
     * Set by driverStart and cleared by driverShutdown. While it is false,
     * processHost2ClientCommand discards each dequeued command, so commands queued before start
     * are dropped rather than held.
     */
    private boolean m_bDriverRunning;

    /**
     * Serialises writes to vStream between the dequeue thread, the handler thread and direct
     * callers, so the bytes of two messages cannot interleave on the channel. driverShutdown also
     * takes it before nulling vStream.
     */
    private final Object m_vcWriteLock = new Object();

    /**
     * The last accepted capture-picture request. sendPictureCapturedEvent passes it to the event,
     * so the event answers the request that started the capture.
     */
    private MRVCCmdCapturePictureRequest m_capturePictureReqCmd;

    /**
     * The last accepted capture-video request, passed to the video captured event.
     */
    private MRVCCmdCaptureVideoRequest m_captureVideoReqCmd;

    /**
     * The last accepted capture-audio request, passed to the audio captured event.
     */
    private MRVCCmdCaptureAudioRequest m_captureAudioReqCmd;

    /**
     * The last capture-remove request, passed to the capture media removed event.
     */
    private MRVCCmdCaptureRemoveRequest m_captureRemoveReqCmd;

    /**
     * The last accepted camera take-picture request. Later state, filename and remove requests are
     * compared against its picture id and are ignored on a mismatch.
     */
    private MRVCCmdCameraPictureTakeRequest m_camPictureTakeReqCmd;

    /**
     * Camera picture state reported to the host. The picture taken event sets it to 1, or to 0
     * when that event is filtered.
     */
    private int m_cameraPictureState = 0;

    /**
     * The capability table from the bind commit, keyed by capability id. It is null until the
     * commit arrives, and processHost2ClientCommand accepts only bind commands while it is null.
     */
    Hashtable capabilities;

    /**
     * Maps a command id to the transaction id of the last host command with that id, so outbound
     * events can reuse it. Each bind request replaces it with an empty table.
     */
    Hashtable transactionIds;

    /**
     * Starts the dequeue thread once per instance. Java runs every field initializer after super
     * returns and before this body, so the queue, lock and condition declared further down already
     * exist when the thread first runs.
     */
    public MRVirtualDriver()
    {
        super(MRVC_VD_PARAMS);
        new CommandsDequeueAndProcessThread().start();
    }

    /**
     * Becomes true at bind commit when capability 25 is present and SessionManager reports no
     * session yet. It enables the delayed input pane size events that follow keyboard and
     * orientation changes.
     */
    boolean inputPaneEventsEnabled = false;

    /**
     * Tracks whether the last keyboard state event had bit 2 set. Orientation changes reschedule
     * the input pane event only while this is true.
     */
    private boolean isKeyboardVisible = false;

    /**
     * Callback handed to display.uiConnection in processBindCommit. Until then nothing on the UI
     * side can reach these methods through this driver.
     */
    IMrVcEventsCallback eventsCallback = new IMrVcEventsCallback()
    {
        // A single shared Runnable instance, so handler.removeCallbacks can cancel a pending input
        // pane event before a new one is scheduled.
        private final Runnable inputPaneSizeChangedRunnable = new Runnable()
        {
            @Override public void run()
            {
                sendInputPaneSizeChangedEvent();
            }
        };
        // the usage analytics for battery state changes are reported only once
        private boolean batteryStateChangedEventSent = false;

        // Checks the stream, the filter for event 63495 and the transaction id on handler's
        // thread, not the caller's. The id is the one last recorded for command 17, or a random
        // value when none is recorded.
        @Override
        public void sendEventButtonTargetChanged(int buttonId, int buttonTarget)
        {
            // This outer check only avoids posting work when the channel is already gone. The
            // inner check under the lock is still needed because driverShutdown can null vStream
            // between posting and running.
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Reading the filter inside the runnable means a filter change that
                        // arrives before the runnable runs still applies to this event.
                        Integer flag = (Integer) m_eventFilter.get(63495);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(17);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventButtonTargetChanged.send(vStream, transactionId, 0x00000001, buttonId,
                                        buttonTarget);
                            }
                        }
                    }
                });
            }
        }

        // The caller supplies the transaction id. processNotifyUserRequest passes the id of the
        // notify request it just handled, so the host can pair the event with that request.
        @Override
        public void sendEventUserNotified(final int transactionId, final int notificationId)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63505);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventUserNotified.send(vStream, transactionId, notificationId);
                            }
                        }
                    }
                });
            }
        }

        // Posted to handler like most events here. Its transaction id also comes from the last
        // command 17, the same one used for button target changes.
        @Override
        public void sendButtonPressedEvent(final int buttonId)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63488);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(17);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventButtonPressed.send(vStream, transactionId, buttonId);
                            }
                        }
                    }
                });
            }
        }

        // When event 63511 is filtered, the captured files go to removeFilteredCapture instead of
        // being reported. Otherwise the stored m_captureAudioReqCmd is sent with the event.
        @Override
        public void sendAudioCapturedEvent(final int statusCode, final int statusComponent, final CapturedFiles files,
                final CapturedAudioProperties props)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63511);
                        if (flag != null && flag == 1)
                        {
                            display.uiConnection.removeFilteredCapture(files);
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            // Returning inside the lock also skips the log line, so no report is
                            // logged for a capture that could not be sent.
                            if (vStream == null)
                            {
                                return;
                            }
                            LogFacade.v(TAG, logAudioStatement(statusCode, statusComponent, files, props));
                            // Any exception from the send is logged and swallowed, so a bad
                            // capture result does not break the handler thread.
                            try {
                                MRVCEventAudioCaptured.send(vStream, m_captureAudioReqCmd, statusCode, statusComponent,
                                        files, props);
                            } catch (Exception e) {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // No transaction id is attached to this event. The analytics call and log line run only
        // after a send that actually happened under the lock.
        @Override
        public void sendBatteryStateChangedEvent(final int batteryLevel, final int batteryState)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63516);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventBatteryStateChanged.send(vStream, batteryLevel, batteryState);
                                // The flag lives in the callback object, so it resets only if a
                                // new callback instance is created.
                                if (!batteryStateChangedEventSent)
                                {
                                    batteryStateChangedEventSent = true;
                                    sentTapUsageEvent("batteryStateChanged");
                                    LogFacade.v(TAG, "BatteryStateChangedEvent event sent to Host.");
                                }

                            }
                        }
                    }
                });
            }
        }

        // Runs on the calling thread with no posting. It is reached through
        // inputPaneSizeChangedRunnable on handler, after the delay set by keyboard or orientation
        // changes.
        @Override
        public void sendInputPaneSizeChangedEvent()
        {
            if (vStream == null)
            {
                return;
            }
            Integer flag = (Integer) m_eventFilter.get(63517);
            if (flag != null && flag == 1)
            {
                return;
            }
            // Uses the transaction id of the last keyboard show command, 129, which is shared with
            // the keyboard state event.
            int transactionId = getTransactionId(129);
            synchronized (m_vcWriteLock)
            {
                try
                {
                    ViewportInfo viewportInfo = display.uiConnection.getViewportInfo();
                    // For example, a session height of 1200 and a viewport height of 700 give an
                    // occlusion of 500. That is sent at zoom 1.0 if the threshold is below 500,
                    // and never sent at zoom 2.0.
                    int occlusionHeight = viewportInfo.getSessionSize().height() - viewportInfo.getViewportRect()
                            .height();
                    /*
                     * sending input pane size changed event only if the session is not zoomed
                     * and the occluded height exceeds the keyboard threshold
                     */
                    if (viewportInfo.getZoomFactor() == 1.0f
                            && occlusionHeight > SessionUiController.getInstance().getSessionUi()
                            .getKeyboardThreshold())
                    {
                        // The whole ViewportInfo is passed, not the computed occlusion height, so
                        // the host receives the raw sizes.
                        MRVCEventInputPaneSizeChanged.send(vStream, transactionId, viewportInfo);
                    }
                }
                catch (Exception e)
                {
                    // the event is skipped on failure
                }
            }
        }

        // The display info is read inside the runnable, at send time, so the host gets the
        // settings as they are when the event is written. The transaction id comes from command
        // 84.
        @Override
        public void sendEventDisplaySettingsChanged()
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63489);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(84);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventDisplaySettingsChanged.send(vStream, transactionId, display.uiConnection
                                        .getDisplayInfo());
                            }
                        }
                    }
                });
            }
        }
        // Runs synchronously on the caller's thread, unlike most events. The keyboard state is
        // sent first, and then a delayed input pane size event is rearmed while the lock is still
        // held.
        @Override
        public void sendEventKeyboardStateChanged(final int keyboardStateFlags)
        {
            if (vStream == null)
            {
                return;
            }
            Integer flag = (Integer) m_eventFilter.get(63492);
            if (flag != null && flag == 1)
            {
                return;
            }
            int transactionId = getTransactionId(129);
            synchronized (m_vcWriteLock)
            {
                // Combines the device input information read now with the flags passed in, so the
                // flags need not repeat what the UI reports.
                KeyboardStateInformation kbdStateInfo = new KeyboardStateInformation(display.uiConnection
                        .getDeviceInputInformation(), keyboardStateFlags);
                MRVCEventKeyboardStateChanged.send(vStream, transactionId, kbdStateInfo);
                if (inputPaneEventsEnabled)
                {
                    // Cancelling first collapses bursts into one send. For example, a show, hide
                    // and show within 300 ms leave a single input pane event 300 ms after the last
                    // show.
                    handler.removeCallbacks(inputPaneSizeChangedRunnable);
                    isKeyboardVisible = false;
                    if (kbdStateInfo.isSet(2))
                    {
                        isKeyboardVisible = true;
                        // The 300 ms delay lets the layout settle before the viewport is measured.
                        handler.postDelayed(inputPaneSizeChangedRunnable, 300);
                    }
                }
            }
        }

        // The orientation info is read when the posted runnable runs, and the transaction id comes
        // from command 81.
        @Override
        public void sendEventOrientationChanged()
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63490);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(81);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventOrientationChanged.send(vStream, transactionId, display.uiConnection
                                        .getOrientationInfo());
                            }
                        }
                    }
                });
                // Runs on the caller's thread right after posting. It pushes any pending input
                // pane event to 3000 ms from now, because a rotation with the keyboard up changes
                // the sizes the event measures.
                if (inputPaneEventsEnabled && isKeyboardVisible)
                {
                    handler.removeCallbacks(inputPaneSizeChangedRunnable);
                    handler.postDelayed(inputPaneSizeChangedRunnable, 3000);
                }
            }
        }

        // Sends the phone call id and number from the originating request with the caller's status
        // code. An encoding failure is logged and no event is written.
        @Override
        public void sendEventPhoneCallStarted(final MRVCCmdPhoneCallRequest phoneCallCmd, final int statusCode)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63499);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(160);
                        synchronized (m_vcWriteLock)
                        {
                            try
                            {
                                if (vStream != null)
                                {
                                    MRVCEventPhoneCallStarted.send(vStream, transactionId, phoneCallCmd.getPhoneCallId(),
                                            phoneCallCmd.getPhoneNumber(), statusCode);
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // Forwards the picker state values unchanged, with the transaction id of the last picker
        // show command, 176.
        @Override
        public void sendEventPickerControlStateChanged(final int controlId, final int pickerControllableState,
                final int pickerControllableIndex, final int pickerUIPickerViewIndex)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63500);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(176);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventPickerControlStateChanged.send(vStream, transactionId, controlId,
                                        pickerControllableState, pickerControllableIndex, pickerUIPickerViewIndex);
                            }
                        }
                    }
                });
            }
        }

        // The scroll mode is read from display.uiConnection at send time. The transaction id comes
        // from command 83.
        @Override
        public void sendEventScrollModeChanged()
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63491);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(83);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventScrollModeChanged.send(vStream, transactionId, display.uiConnection.getScrollMode());
                            }
                        }
                    }
                });
            }
        }

        // Mirrors sendEventPhoneCallStarted for SMS, taking the id and number from the send
        // request and the transaction id from command 146.
        @Override
        public void sendEventSmsStarted(final MRVCCmdMessageSmsSendRequest messageSmsSendCmd, final int statusCode)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {

                        Integer flag = (Integer) m_eventFilter.get(63497);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(146);
                        synchronized (m_vcWriteLock)
                        {
                            try
                            {
                                if (vStream != null)
                                {
                                    MRVCEventSmsStarted.send(vStream, transactionId, messageSmsSendCmd.getSmsId(),
                                            messageSmsSendCmd.getPhoneNumber(), statusCode);
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // The supported orientations are read at send time, with the transaction id from command
        // 90.
        @Override
        public void sendEventSupportedOrientationChanged()
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63512);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        int transactionId = getTransactionId(90);
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventSupportedOrientationChanged.send(vStream, transactionId, display.uiConnection
                                        .getSupportedOrientations());
                            }
                        }
                    }
                });
            }
        }

        // Writes the context values exactly as received and attaches no transaction id.
        @Override
        public void sendEventVdoContextSwitched(final int status, final int vdoContextId, final int vdoTopLeftXOffset,
                final int vdoTopLeftYOffset, final int vdoZOrder)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63513);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventVdoContextSwitched.send(vStream, status, vdoContextId, vdoTopLeftXOffset,
                                        vdoTopLeftYOffset, vdoZOrder);
                            }
                        }
                    }
                });
            }
        }

        // Runs synchronously on the caller's thread. The event is serialised into a fixed 46-byte
        // buffer with id 63493 and the transaction id from command 88, and is written only if the
        // stream is still set.
        @Override
        public void sendEventViewportChanged(final ViewportInfo viewportInfo)
        {
            if (vStream != null && !isFiltered(63493))
            {
                int transactionId = getTransactionId(88);
                synchronized (m_vcWriteLock)
                {
                    // The buffer length and the write length are both 46, so a change in
                    // ViewportInfo's serialised size must be matched in both places.
                    byte[] bytes = new byte[46];
                    viewportInfo
                            .serialize(63493, 12, transactionId, bytes, 0);
                    if (vStream != null)
                    {
                        vStream.writeBytes(bytes, 0, 46);
                    }
                }
            }
        }

        // Same pattern as the viewport event, with a fixed 20-byte buffer, event id 63494 and the
        // transaction id from command 86.
        @Override
        public void sendEventViewportOriginChanged(final ViewportOriginInfo viewportOriginInfo)
        {
            if (vStream != null && !isFiltered(63494))
            {
                int transactionId = getTransactionId(86);
                synchronized (m_vcWriteLock)
                {
                    byte[] bytes = new byte[20];
                    viewportOriginInfo.serialize(63494, transactionId, bytes, 0);
                    vStream.writeBytes(bytes, 0, 20);
                }
            }
        }

        // When event 63509 is filtered, the files are handed to removeFilteredCapture. Otherwise
        // the event carries m_capturePictureReqCmd and the properties are logged first.
        @Override
        public void sendPictureCapturedEvent(final int statusCode, final int statusComponent,
                final CapturedFiles files, final CapturedPictureProperties props)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63509);
                        if (flag != null && flag == 1)
                        {
                            display.uiConnection.removeFilteredCapture(files);
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream == null)
                            {
                                return;
                            }
                            LogFacade.v(TAG, logPictureStatement(statusCode, statusComponent, files, props));
                            try
                            {
                                MRVCEventPictureCaptured.send(vStream, m_capturePictureReqCmd, statusCode,
                                        statusComponent, files, props);
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // When event 63510 is filtered, the files are passed to removeFilteredCapture. Otherwise
        // the event carries m_captureVideoReqCmd, and only an encoding failure is caught and
        // logged.
        @Override
        public void sendVideoCapturedEvent(final int statusCode, final int statusComponent, final CapturedFiles files,
                final CapturedVideoProperties props)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63510);
                        if (flag != null && flag == 1)
                        {
                            display.uiConnection.removeFilteredCapture(files);
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream == null)
                            {
                                return;
                            }
                            LogFacade.v(TAG, logVideoStatement(statusCode, statusComponent, files, props));
                            try
                            {
                                MRVCEventVideoCaptured.send(vStream, m_captureVideoReqCmd, statusCode, statusComponent,
                                        files, props);
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // Reports the result of the last capture-remove request stored in m_captureRemoveReqCmd.
        // The log line is written only when the event is actually sent.
        @Override
        public void sendCaptureMediaRemovedEvent(final int statusCode, final int statusComponent)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63514);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventCaptureMediaRemoved.send(vStream, m_captureRemoveReqCmd, statusCode,
                                        statusComponent);
                                LogFacade.v(TAG, "CaptureMediaRemoved event sent to Host.");
                            }
                        }
                    }
                });
            }
        }

        // Sets the state that processCameraPictureStateGetRequest reports before trying to send. A
        // filtered event leaves state 0 and asks the UI to remove the picture by id.
        @Override
        public void sendCameraPictureTakenEvent(final int pictureid, final int statusCode, final int statusComponent,
                final long imageFileSize, final String imageFileName)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63501);
                        if (flag != null && flag == 1)
                        {
                            m_cameraPictureState = 0;
                            display.uiConnection.removeCameraPicture(pictureid);
                            return;
                        }
                        else
                        {
                            // State 1 is recorded before the write, so a later state request
                            // reports 1 even if the stream was gone and no event went out.
                            m_cameraPictureState = 1;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            try
                            {
                                if (vStream != null)
                                {
                                    MRVCEventCameraPictureTaken.send(vStream, m_camPictureTakeReqCmd, statusCode,
                                            statusComponent, imageFileSize, imageFileName);
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LogFacade.e(TAG, LogFacade.describeThrowable(e));
                            }
                        }
                    }
                });
            }
        }

        // Takes the transaction id and picture id from the remove request itself rather than from
        // transactionIds, so the event matches that exact request.
        @Override
        public void sendCameraPictureRemovedEvent(final MRVCCmdCameraPictureRemoveRequest cameraPictureRemoveCmd,
                final int retCode)
        {
            if (vStream != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        Integer flag = (Integer) m_eventFilter.get(63506);
                        if (flag != null && flag == 1)
                        {
                            return;
                        }
                        synchronized (m_vcWriteLock)
                        {
                            if (vStream != null)
                            {
                                MRVCEventCameraPictureRemoved.send(vStream, cameraPictureRemoveCmd
                                        .getVdCommandHeader().getTransactionId(), retCode, cameraPictureRemoveCmd
                                        .getPictureId());
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the driver. Posted event runnables run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Does nothing with the profile. The setup this driver needs comes from initializeMrVcChannel
     * and the bind commands.
     */
    @Override public void initialize(Profile appState) throws ModuleException
    {
    }

    /**
     * Supplies the Android context that the notification, device property, bind and permission
     * code reads later. It is not called from within this class.
     */
    public void initializeMrVcChannel(Context context)
    {
        m_context = context;
    }

    /**
     * Only raises the running flag. The dequeue thread already exists from the constructor, and
     * commands it dequeued before this point were discarded.
     */
    @Override
    protected void driverStart()
    {
        m_bDriverRunning = true;
        LogFacade.i(TAG, "MRVirtualDriver starting: Initializing command queue, setting up handlers, and preparing virtual channel resources.");
    }

    /**
     * Ends both paths. Nulling the queue under its lock makes the dequeue thread return the next
     * time it checks, and nulling vStream under the write lock makes pending event runnables skip
     * their writes.
     */
    @Override
    protected void driverShutdown()
    {
        m_bDriverRunning = false;
        // The same lock the worker holds while checking and awaiting, so the null queue and the
        // wake-up cannot be missed between its check and its await.
        m_h2cCommandsQueueLock.lock();
        try
        {
            if (m_h2cCommandsQueue != null)
            {
                m_h2cCommandsQueue = null;
            }
            // wakes the dequeue thread so that it can exit
            m_h2cCommandsNotEmpty.signalAll();
        }
        finally
        {
            m_h2cCommandsQueueLock.unlock();
        }
        // Taken after the queue lock is released, so the two locks are never held together here.
        synchronized (m_vcWriteLock)
        {
            vStream = null;
        }
        LogFacade.i(TAG, "MRVirtualDriver shutdown: Clearing command queue, releasing virtual channel resources, and stopping driver operations.");
    }

    /**
     * Each create method follows this shape. It makes an empty command and hands it the header and
     * the stream in initialise, so the payload after the header can be taken from the channel.
     * processCommand skips no bytes for these ids.
     */
    private MRVCCmdBindRequest createBindRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdBindRequest cmd = new MRVCCmdBindRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    /**
     * Same pattern as the bind request, plus it logs the committed capability values once the
     * payload is parsed.
     */
    private MRVCCmdBindCommit createBindCommit(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdBindCommit cmd = new MRVCCmdBindCommit();

        cmd.initialise(cmdHdr, this.vStream);

        LogFacade.i(TAG, String.format("Committed capabilities: %s", cmd.getCaps().values()));

        return cmd;
    }

    /**
     * Builds the display settings get command for id 84.
     */
    private MRVCCmdDisplaySettingsGetRequest createDisplaySettingsGetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdDisplaySettingsGetRequest cmd = new MRVCCmdDisplaySettingsGetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdKeyboardShowRequest createKeyboardShowRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdKeyboardShowRequest cmd = new MRVCCmdKeyboardShowRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    /**
     * Builds the covered window command for id 131. processUpdateCoveredWindowState later reads
     * its showing flag and edit field rectangle.
     */
    private MRVCCmdUpdateCoveredWindowState createUpdateCoveredWindowState(VdCommandHeader cmdHdr)
            throws EOFException
    {
        MRVCCmdUpdateCoveredWindowState cmd = new MRVCCmdUpdateCoveredWindowState();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdKeyboardHideRequest createKeyboardHideRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdKeyboardHideRequest cmd = new MRVCCmdKeyboardHideRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdKeyboardStateGetRequest createKeyboardStateGetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdKeyboardStateGetRequest cmd = new MRVCCmdKeyboardStateGetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    /**
     * Declared with IOException, not EOFException, like the notify, vdo, event filter, SMS and
     * picker builders. Both kinds are logged by the dequeue loop, but they end processCommand
     * here.
     */
    private MRVCCmdPhoneCallRequest createPhoneCallRequest(VdCommandHeader cmdHdr) throws IOException
    {
        MRVCCmdPhoneCallRequest cmd = new MRVCCmdPhoneCallRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdButtonTargetGetRequest createButtonTargetGetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdButtonTargetGetRequest cmd = new MRVCCmdButtonTargetGetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdButtonTargetSetRequest createButtonTargetSetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdButtonTargetSetRequest cmd = new MRVCCmdButtonTargetSetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdDeviceStringGetRequest createDeviceStringGetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdDeviceStringGetRequest cmd = new MRVCCmdDeviceStringGetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdDeviceBoolGetRequest createDeviceBoolGetRequest(VdCommandHeader cmdHdr) throws EOFException
    {
        MRVCCmdDeviceBoolGetRequest cmd = new MRVCCmdDeviceBoolGetRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    /**
     * Builds the notify command whose flags, text and id drive the notification in
     * processNotifyUserRequest.
     */
    private MRVCCmdNotifyUserRequest createNotifyUserRequest(VdCommandHeader cmdHdr) throws IOException
    {
        MRVCCmdNotifyUserRequest cmd = new MRVCCmdNotifyUserRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdVdoContextSetRequest createVdoContextSetRequest(VdCommandHeader cHeader) throws IOException
    {
        MRVCCmdVdoContextSetRequest cmd = new MRVCCmdVdoContextSetRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    /**
     * Builds the capture audio command that processCaptureAudioRequest may keep in
     * m_captureAudioReqCmd.
     */
    private MRVCCmdCaptureAudioRequest createCaptureAudioRequest(VdCommandHeader cHeader) throws EOFException
    {
        MRVCCmdCaptureAudioRequest cmd = new MRVCCmdCaptureAudioRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    /**
     * Builds the event filter command whose event id and flags update m_eventFilter.
     */
    private MRVCCmdEventFilterRequest createEventFilterRequest(VdCommandHeader cmdHdr) throws IOException
    {
        MRVCCmdEventFilterRequest cmd = new MRVCCmdEventFilterRequest();

        cmd.initialise(cmdHdr, this.vStream);

        return cmd;
    }

    private MRVCCmdCaptureRemoveRequest createCaptureRemoveRequest(VdCommandHeader cHeader) throws EOFException
    {
        MRVCCmdCaptureRemoveRequest cmd = new MRVCCmdCaptureRemoveRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    private MRVCCmdCaptureVideoRequest createCaptureVideoRequest(VdCommandHeader cHeader) throws EOFException
    {
        MRVCCmdCaptureVideoRequest cmd = new MRVCCmdCaptureVideoRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    private MRVCCmdCapturePictureRequest createCapturePictureRequest(VdCommandHeader cHeader)
            throws EOFException
    {
        MRVCCmdCapturePictureRequest cmd = new MRVCCmdCapturePictureRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    /**
     * Builds the camera take command whose picture id and format are checked against capability
     * 14.
     */
    private MRVCCmdCameraPictureTakeRequest createCameraPictureTakeRequest(VdCommandHeader cHeader)
            throws EOFException
    {
        MRVCCmdCameraPictureTakeRequest cmd = new MRVCCmdCameraPictureTakeRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    private MRVCCmdCameraPictureStateGetRequest createCameraPictureStateGetRequest(VdCommandHeader cHeader)
            throws EOFException
    {
        MRVCCmdCameraPictureStateGetRequest cmd = new MRVCCmdCameraPictureStateGetRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    private MRVCCmdCameraPictureFilenameGetRequest createCameraPictureFilenameGetRequest(VdCommandHeader cHeader)
            throws EOFException
    {
        MRVCCmdCameraPictureFilenameGetRequest cmd = new MRVCCmdCameraPictureFilenameGetRequest();

        cmd.initialise(cHeader, this.vStream);

        return cmd;
    }

    private MRVCCmdCameraPictureRemoveRequest createCameraPictureRemoveRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdCameraPictureRemoveRequest cmd = new MRVCCmdCameraPictureRemoveRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayOrientationGetRequest createDisplayOrientationGetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayOrientationGetRequest cmd = new MRVCCmdDisplayOrientationGetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayOrientationSetRequest createDisplayOrientationSetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayOrientationSetRequest cmd = new MRVCCmdDisplayOrientationSetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayViewportOriginSetRequest createDisplayViewportOriginSetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayViewportOriginSetRequest cmd = new MRVCCmdDisplayViewportOriginSetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    /**
     * Identical to the other builders even though it reads vStream without this.
     */
    private MRVCCmdDisplayViewportOriginGetRequest createDisplayViewportOriginGetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayViewportOriginGetRequest cmd = new MRVCCmdDisplayViewportOriginGetRequest();

        cmd.initialise(cHead, vStream);

        return cmd;
    }

    private MRVCCmdDisplayViewportGetRequest createDisplayViewportGetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayViewportGetRequest cmd = new MRVCCmdDisplayViewportGetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayViewportSetRequest createDisplayViewportSetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayViewportSetRequest cmd = new MRVCCmdDisplayViewportSetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;

    }

    private MRVCCmdDisplayScrollModeSetRequest createDisplayScrollModeSetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayScrollModeSetRequest cmd = new MRVCCmdDisplayScrollModeSetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayScrollModeGetRequest createDisplayScrollModeGetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayScrollModeGetRequest cmd = new MRVCCmdDisplayScrollModeGetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayOrientationSupportedSetRequest createDisplayOrientationSupportedSetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayOrientationSupportedSetRequest cmd = new MRVCCmdDisplayOrientationSupportedSetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    private MRVCCmdDisplayOrientationSupportedGetRequest createDisplayOrientationSupportedGetRequest(VdCommandHeader cHead)
            throws EOFException
    {
        MRVCCmdDisplayOrientationSupportedGetRequest cmd = new MRVCCmdDisplayOrientationSupportedGetRequest();

        cmd.initialise(cHead, this.vStream);

        return cmd;
    }

    /**
     * Builds the SMS command that processMessageSmsSendRequest passes to sendSms, and that later
     * carries the SMS id and number into the started event.
     */
    private MRVCCmdMessageSmsSendRequest createMessageSmsSendRequest(VdCommandHeader cHead) throws IOException
    {
        MRVCCmdMessageSmsSendRequest messageSmsSendRequest = new MRVCCmdMessageSmsSendRequest();

        messageSmsSendRequest.initialise(cHead, this.vStream);

        return messageSmsSendRequest;

    }

    /**
     * Builds the picker show command. The whole command goes to showPickerControl.
     */
    private MRVCCmdPickerControlShowRequest createPickerControlShowRequest(VdCommandHeader cHead) throws IOException
    {
        MRVCCmdPickerControlShowRequest pickerControlShowRequest = new MRVCCmdPickerControlShowRequest();

        pickerControlShowRequest.initialise(cHead, this.vStream);

        return pickerControlShowRequest;

    }

    private MRVCCmdPickerControlHideRequest createPickerControlHideRequest(VdCommandHeader cHead) throws IOException
    {
        MRVCCmdPickerControlHideRequest pickerControlHideRequest = new MRVCCmdPickerControlHideRequest();

        pickerControlHideRequest.initialise(cHead, this.vStream);

        return pickerControlHideRequest;

    }

    private MRVCCmdPickerControlStateGetRequest createPickerControlStateGetRequest(VdCommandHeader cHead)
            throws IOException
    {
        MRVCCmdPickerControlStateGetRequest pickerControlStateGetRequest = new MRVCCmdPickerControlStateGetRequest();

        pickerControlStateGetRequest.initialise(cHead, this.vStream);

        return pickerControlStateGetRequest;

    }

    /**
     * Answers with the client's side of the capabilities, built by the response from the host's
     * list, the UI connection and the context. capabilities stays unset until the commit.
     */
    private void processBindRequest(MRVCCmdBindRequest cmd) throws EOFException
    {
        Hashtable<Integer, WireCap> caps = cmd.getCaps();

        sendBindResponse(cmd.getVdCommandHeader(), caps);
    }

    /**
     * Installs the committed table that every later capability lookup uses. From here on the UI
     * can raise events through eventsCallback.
     */
    private void processBindCommit(MRVCCmdBindCommit cmd) throws EOFException
    {
        capabilities = cmd.getCaps();
        display.uiConnection.setMrVcEventsCallback(eventsCallback);
        // Capability 24 being present is what turns on battery reporting, so without it
        // sendBatteryStateChangedEvent is never reached through a registered receiver.
        if (capabilities.containsKey(24))
        {
            display.uiConnection.registerBatteryReceiver();
        }
        // The session check happens once at commit time, so a session created later does not
        // switch input pane events on or off.
        if (capabilities.containsKey(25) && !SessionManager.getInstance().hasSession())
        {
            inputPaneEventsEnabled = true;
        }
    }

    /**
     * Without capability 1 no response is written at all, so the host gets silence rather than an
     * error.
     */
    private void processKeyboardStateGetRequest(MRVCCmdKeyboardStateGetRequest cmd)
    {
        MRVCCapInput inputCaps = (MRVCCapInput) capabilities.get(1);

        if (inputCaps == null)
        {
            return;
        }

        KeyboardStateInformation deviceKeyboardStateInfo = display.uiConnection.getKeyboardStateInformation();

        sendKeyboardStateGetResponse(cmd.getVdCommandHeader(), deviceKeyboardStateInfo);
    }

    /**
     * Passes the host's keyboard flags and edit rectangle straight to the UI. Keyboard state
     * events then come back through sendEventKeyboardStateChanged.
     */
    @SuppressLint("NewApi")
    private void processKeyboardShowRequest(MRVCCmdKeyboardShowRequest cmd) throws EOFException
    {
        display.uiConnection.showKeyboard(cmd.getKeyboardStateFlags(), cmd.getEditFieldRectangle());
    }

    private void processKeyboardHideRequest(MRVCCmdKeyboardHideRequest cmd) throws EOFException
    {
        display.uiConnection.hideKeyboard();
    }

    /**
     * Passes the covered window state and the edit rectangle straight to the UI without a
     * capability check.
     */
    private void processUpdateCoveredWindowState(MRVCCmdUpdateCoveredWindowState cmd)
            throws EOFException
    {
        display.uiConnection.updateCoveredWindowState(cmd.isCoveredWindowShowing(), cmd.getEditFieldRectangle());
    }

    /**
     * Both capability 11 and the runtime check on m_context must pass, otherwise the request is
     * dropped without an event. The UI side reports the result through sendEventPhoneCallStarted.
     */
    private void processPhoneCallRequest(MRVCCmdPhoneCallRequest cmd) throws IOException
    {
        if ((MRVCCapPhoneCall) capabilities.get(11) == null
                || !MrVcUtil.canMakePhoneCalls(m_context))
        {
            return;
        }

        display.uiConnection.makePhoneCall(cmd);
    }

    private void processButtonTargetGetRequest(MRVCCmdButtonTargetGetRequest cmd) throws EOFException
    {
        MRVCCapButtonSetTarget buttonCaps = (MRVCCapButtonSetTarget) capabilities.get(7);
        if (buttonCaps != null)
        {
            // No response if buttonCap does not exist
            int status = 0x00000001;
            // For example, button 1 with a reported target of 3 gives status 0 and target 3.
            // Button 2 is never queried and gives status 1 and target 0.
            int buttonTarget = 0x00000000;
            int buttonId = cmd.getButtonId();
            if (buttonId == 0x00000001)
            {
                buttonTarget = display.uiConnection.getButtonTarget(buttonId);
                status = (buttonTarget != 0x00000000) ? 0x00000000 : 0x00000001;
            }
            sendButtonTargetGetResponse(cmd.getVdCommandHeader(), status, buttonId, buttonTarget);
        }
    }

    /**
     * Only button 1 is applied. Any other id is answered with a button target changed event for
     * button 2, using the same constant value that event method already passes.
     */
    private void processButtonTargetSetRequest(MRVCCmdButtonTargetSetRequest cmd) throws EOFException
    {
        MRVCCapButtonSetTarget buttonCaps = (MRVCCapButtonSetTarget) capabilities.get(7);
        if (buttonCaps != null)
        {
            // no response if button caps does not exist
            if (cmd.getButtonId() == 0x00000001)
            {
                display.uiConnection.setButtonTarget(cmd.getButtonTarget());
            }
            else
            {
                eventsCallback.sendEventButtonTargetChanged(2, 0x00000001);
            }
        }
    }

    /**
     * Logs the request, then answers only when capability 3 is present. The response looks up the
     * property through m_context.
     */
    private void processDeviceStringGetRequest(MRVCCmdDeviceStringGetRequest cmd) throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapDeviceInfo deviceCaps = (MRVCCapDeviceInfo) capabilities.get(3);
        if (deviceCaps == null)
        {
            return;
        }

        sendDeviceStringGetResponse(cmd.getVdCommandHeader(), cmd.getDevicePropertyId());
    }

    /**
     * Same gate as the string query, but for a boolean property.
     */
    private void processDeviceBoolGetRequest(MRVCCmdDeviceBoolGetRequest cmd) throws EOFException
    {
        MRVCCapDeviceInfo deviceCaps = (MRVCCapDeviceInfo) capabilities.get(3);
        if (deviceCaps == null)
        {
            return;
        }

        sendDeviceBoolGetResponse(cmd.getVdCommandHeader(), cmd.getDevicePropertyId());
    }

    /**
     * Needs capability 15, and turns the request flags into a notification. For example, flags 9
     * give content text and lights with default priority.
     */
    private void processNotifyUserRequest(MRVCCmdNotifyUserRequest cmd) throws EOFException
    {
        MRVCCapNotification notificationCaps = (MRVCCapNotification) capabilities
                .get(15);
        if (notificationCaps == null)
        {
            return;
        }

        Intent intent = new Intent();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code 0, so
        // each notification gets a fresh one built from an empty Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(m_context);
        notification.setAutoCancel(true);
        int notificationFlag = cmd.getNotificationFlags();

        // Bit 8 must be set for the host's text to be shown. Otherwise only the app name title
        // appears.
        if ((notificationFlag & 8) == 8)
        {
            notification.setContentText(cmd.getNotificationText());
        }

        // For example, flags 2 set PRIORITY_MAX, and flags 4 leave 0 and then OR in PRIORITY_HIGH.
        int priority = 0;
        if ((notificationFlag & 2) != 0)
        {
            priority = Notification.PRIORITY_MAX;
        }
        priority |= ((notificationFlag & 4) == 0) ? 0 : Notification.PRIORITY_HIGH;
        notification.setPriority(priority);

        // Bit 1 adds lights that are on for 300 ms and off for 1000 ms.
        if ((notificationFlag & 1) == 1)
        {
            notification.setLights(0x00FFFFFF, 300, 1000);
        }

        notification.setContentTitle(m_context.getString(R.string.app_name));
        notification.setContentIntent(pendingIntent);

        // Send Notification
        Notification nonemptyNotification = notification.build();
        NotificationManager notificationManager = (NotificationManager) m_context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the host's notification id, so a later request with the same id replaces the shown
        // notification through NotificationManager.
        notificationManager.notify(cmd.getNotificationId(), nonemptyNotification);

        // The event is sent only after notify returns, and it carries the request's own
        // transaction id.
        eventsCallback.sendEventUserNotified(cmd.getVdCommandHeader().getTransactionId(), cmd.getNotificationId());
    }

    /**
     * Needs capability 18. The whole command goes to the UI, which reports back through
     * sendEventVdoContextSwitched.
     */
    private void processVdoContextSetRequest(MRVCCmdVdoContextSetRequest cmd)
    {
        MRVCCapVirtualDevice virtualDeviceCaps = (MRVCCapVirtualDevice) capabilities
                .get(18);

        if (virtualDeviceCaps == null)
        {
            return;
        }

        display.uiConnection.handleVdoContextSetRequest(cmd);
    }

    /**
     * Needs capability 19. The request is stored before the UI call so that the removed event can
     * echo it.
     */
    private void processCaptureRemoveRequest(MRVCCmdCaptureRemoveRequest cmd) throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapCapture deviceCaps = (MRVCCapCapture) capabilities.get(19);
        if (deviceCaps == null)
        {
            return;
        }
        m_captureRemoveReqCmd = cmd;
        display.uiConnection.captureRemoveRequest(cmd.getCaptureId());
    }

    /**
     * Needs capability 19 with the audio bit, value 4. For example, capture flags 5 allow audio
     * and picture but not video.
     */
    private void processCaptureAudioRequest(MRVCCmdCaptureAudioRequest cmd) throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapCapture deviceCaps = (MRVCCapCapture) capabilities.get(19);
        if (deviceCaps == null)
        {
            return;
        }
        final int CAPTURE_AUDIO = 1 << 2;
        if ((deviceCaps.getCaptureFlags() & CAPTURE_AUDIO) <= 0)
        {
            return;
        }
        // Stored before the UI call, so a callback that fires quickly already sees this request.
        m_captureAudioReqCmd = cmd;
        display.uiConnection.captureAudioRequest(cmd);
    }

    /**
     * Applies host filter changes to m_eventFilter, then confirms with a filter changed event
     * unless event 63504 is itself filtered.
     */
    private void processEventFilterRequest(MRVCCmdEventFilterRequest cmd) throws EOFException
    {
        MRVCCapEventFilter eventFilterCaps = (MRVCCapEventFilter) capabilities
                .get(17);

        // Without capability 17 or its bit 1, every stored filter is cleared and no reply is sent,
        // so all events flow again.
        if ((eventFilterCaps == null) || ((eventFilterCaps.getEventFilterFlags() & 1) != 1))
        {
            m_eventFilter = new Hashtable<>();
            return;
        }

        int eventId = cmd.getEventId();

        int flags = cmd.getFilterFlags();
        // event id 65535 applies the flags to all events
        if (eventId == 65535)
        {
            if (flags == 1)
            {
                // Afterwards 63504 is set, so the confirmation below is suppressed. A request of
                // 65535 with flags 1 therefore gets no reply.
                filterAllEvents();
            }
            else
            {
                // Any flags other than 1 with 65535 clear every entry, including entries not
                // listed in filterAllEvents.
                m_eventFilter = new Hashtable<>();
            }
        }
        else
        {
            // For a single id the value is stored as given. Only 1 suppresses, and for example
            // storing 0 for 63488 lets button presses through again.
            m_eventFilter.put(eventId, flags);
        }

        Integer flag = (Integer) m_eventFilter.get(63504);
        if (flag != null && flag == 1)
        {
            return;
        }
        sendEventFilterChanged(cmd, 0);
    }

    /**
     * Needs capability 19 with the video bit, value 2. For example, capture flags 1 reject the
     * request and leave m_captureVideoReqCmd unchanged.
     */
    private void processCaptureVideoRequest(MRVCCmdCaptureVideoRequest cmd) throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapCapture deviceCaps = (MRVCCapCapture) capabilities.get(19);
        if (deviceCaps == null)
        {
            return;
        }
        final int CAPTURE_VIDEO = 1 << 1;
        if ((deviceCaps.getCaptureFlags() & CAPTURE_VIDEO) <= 0)
        {
            return;
        }
        m_captureVideoReqCmd = cmd;
        display.uiConnection.captureVideoRequest(cmd);

    }

    /**
     * Needs capability 19 with the picture bit, value 1. The accepted request is kept for
     * sendPictureCapturedEvent.
     */
    private void processCapturePictureRequest(MRVCCmdCapturePictureRequest cmd) throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapCapture deviceCaps = (MRVCCapCapture) capabilities.get(19);
        if (deviceCaps == null)
        {
            return;
        }
        final int CAPTURE_PICTURE = 1;
        if ((deviceCaps.getCaptureFlags() & CAPTURE_PICTURE) <= 0)
        {
            return;
        }
        m_capturePictureReqCmd = cmd;
        display.uiConnection.capturePictureRequest(cmd);
    }

    /**
     * Needs capability 5, and answers with the orientation the UI reports now.
     */
    private void processDisplayOrientationGetRequest(MRVCCmdDisplayOrientationGetRequest cmd)
    {
        MRVCCapOrientation orientationCaps = (MRVCCapOrientation) capabilities.get(5);

        if (orientationCaps == null)
        {
            return;
        }

        sendDisplayOrientationGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getOrientationInfo());
    }

    /**
     * Needs capability 5. The orientation is applied on the UI side, and any resulting change
     * comes back as an orientation event.
     */
    private void processDisplayOrientationSetRequest(MRVCCmdDisplayOrientationSetRequest cmd) throws EOFException
    {
        MRVCCapOrientation orientationCaps = (MRVCCapOrientation) capabilities.get(5);

        if (orientationCaps == null)
        {
            return;
        }

        display.uiConnection.setOrientationInfo(cmd.getOrientationInformation());
    }

    /**
     * Answers only for the picture id of the last accepted take request, with status 0, the state
     * from the taken event, and the file size.
     */
    private void processCameraPictureStateGetRequest(MRVCCmdCameraPictureStateGetRequest cmd)
            throws EOFException
    {
        MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) capabilities
                .get(14);
        if (takePictureCap == null || !MrVcUtil.canTakePicture(m_context)
                || (m_camPictureTakeReqCmd.getPictureId() != cmd.getPictureId()))
        {
            return;
        }

        // The long size is cast to int for the response, so sizes above 2147483647 bytes wrap.
        long fileSizeInBytes = display.uiConnection.getCameraPictureSize(cmd.getPictureId());
        sendCameraPictureStateGetResponse(cmd.getVdCommandHeader(), 0,
                m_camPictureTakeReqCmd.getPictureId(), m_cameraPictureState, (int) fileSizeInBytes);

    }

    /**
     * Needs capability 14 and the runtime check on m_context, and the requested format must equal
     * bit 1 of the image mask.
     */
    private void processCameraPictureTakeRequest(MRVCCmdCameraPictureTakeRequest cmd)
            throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());

        MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) capabilities
                .get(14);
        if (takePictureCap == null || !MrVcUtil.canTakePicture(m_context))
        {
            return;
        }

        int imageMask = 1;
        // For example, a mask of 3 yields 1, so only format 1 is accepted. A mask of 2 yields 0,
        // so only format 0 is accepted.
        if ((takePictureCap.getM_imageMask() & imageMask) != cmd.getPictureformat())
        {
            return;
        }
        m_camPictureTakeReqCmd = cmd;
        display.uiConnection.cameraPictureTakeRequest(cmd.getPictureId());
    }

    /**
     * Acts only on the picture id from the last take request. The UI side then reports through
     * sendCameraPictureRemovedEvent.
     */
    private void processCameraPictureRemoveRequest(MRVCCmdCameraPictureRemoveRequest cmd)
            throws EOFException
    {
        MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) capabilities
                .get(14);
        if (takePictureCap == null || !MrVcUtil.canTakePicture(m_context)
                || (m_camPictureTakeReqCmd.getPictureId() != cmd.getPictureId()))
        {
            return;
        }
        display.uiConnection.removeCameraPicture(cmd);
    }

    /**
     * Answers with the file location for the matching picture id. The response carries the stored
     * request's id, which the check has made equal to the asked one.
     */
    private void processCameraPictureFilenameGetRequest(MRVCCmdCameraPictureFilenameGetRequest cmd)
            throws EOFException
    {
        MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) capabilities
                .get(14);
        if (takePictureCap == null || !MrVcUtil.canTakePicture(m_context)
                || (m_camPictureTakeReqCmd.getPictureId() != cmd.getPictureId()))
        {
            return;
        }
        String fileName = display.uiConnection.getCameraImageFileLocation(cmd.getPictureId());

        sendCameraPictureDataResponse(cmd.getVdCommandHeader(), fileName);
    }

    /**
     * Needs capability 21, and answers with the supported orientations as a bit map.
     */
    private void processDisplayOrientationSupportedGetRequest(MRVCCmdDisplayOrientationSupportedGetRequest cmd)
    {
        MRVCCapSupportedOrientations supportedOrientationCaps = (MRVCCapSupportedOrientations) capabilities
                .get(21);
        if (supportedOrientationCaps == null)
        {
            return;
        }
        sendDisplayOrientationSupportedGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getSupportedOrientations());
    }

    /**
     * Needs capability 21. Any later change is reported through
     * sendEventSupportedOrientationChanged.
     */
    private void processDisplayOrientationSupportedSetRequest(MRVCCmdDisplayOrientationSupportedSetRequest cmd)
            throws EOFException
    {
        MRVCCapSupportedOrientations supportedOrientationCaps = (MRVCCapSupportedOrientations) capabilities
                .get(21);
        if (supportedOrientationCaps == null)
        {
            return;
        }
        display.uiConnection.setSupportedOrientations(cmd.getSupportedOrientations());
    }

    /**
     * This and the other three viewport handlers need capability 8 with bit 0x01 set in its
     * feature flags. For example, flags 2 disable all four.
     */
    private void processDisplayViewportOriginGetRequest(MRVCCmdDisplayViewportOriginGetRequest cmd)
    {
        MRVCCapViewPort viewPortCaps = (MRVCCapViewPort) capabilities.get(8);
        if (viewPortCaps == null || ((viewPortCaps.getM_viewportFeatureFlags() & 0x01) != 1))
        {
            return;
        }
        sendDisplayViewportOriginGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getViewportOriginInfo());
    }

    /**
     * Logs the request, then applies the new origin on the UI side.
     */
    private void processDisplayViewportOriginSetRequest(MRVCCmdDisplayViewportOriginSetRequest cmd)
            throws EOFException
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapViewPort viewPortCaps = (MRVCCapViewPort) capabilities.get(8);
        if (viewPortCaps == null || ((viewPortCaps.getM_viewportFeatureFlags() & 0x01) != 1))
        {
            return;
        }

        display.uiConnection.setViewportOriginInfo(cmd.getViewportOriginInfo());
    }

    /**
     * Answers with the raw 46-byte viewport layout written by sendDisplayViewportGetResponse.
     */
    private void processDisplayViewportGetRequest(MRVCCmdDisplayViewportGetRequest cmd)
    {
        MRVCCapViewPort viewPortCaps = (MRVCCapViewPort) capabilities.get(8);

        if (viewPortCaps == null || ((viewPortCaps.getM_viewportFeatureFlags() & 0x01) != 1))
        {
            return;
        }
        sendDisplayViewportGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getViewportInfo());

    }

    /**
     * Logs the request, then applies the viewport on the UI side.
     */
    private void processDisplayViewportSetRequest(MRVCCmdDisplayViewportSetRequest cmd)
    {
        LogFacade.d(TAG, cmd.toString());
        MRVCCapViewPort viewPortCaps = (MRVCCapViewPort) capabilities.get(8);
        if (viewPortCaps == null || ((viewPortCaps.getM_viewportFeatureFlags() & 0x01) != 1))
        {
            return;
        }
        display.uiConnection.setViewportInfo(cmd.getViewportInfo());
    }

    /**
     * Needs capability 2, and answers with the display info read at this moment.
     */
    private void processDisplaySettingsGetRequest(MRVCCmdDisplaySettingsGetRequest cmd)
    {
        MRVCCapDisplayInfo displayCaps = (MRVCCapDisplayInfo) capabilities.get(2);

        if (displayCaps == null)
        {
            return;
        }

        sendDisplaySettingsGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getDisplayInfo());
    }

    /**
     * Needs capability 6. Changes come back through sendEventScrollModeChanged.
     */
    private void processDisplayScrollModeSetRequest(MRVCCmdDisplayScrollModeSetRequest cmd)
            throws EOFException
    {
        MRVCCapScrollModes scrollModeCaps = (MRVCCapScrollModes) capabilities.get(6);
        if (scrollModeCaps == null)
        {
            return;
        }
        display.uiConnection.setScrollMode(cmd.getScrollMode());
    }

    /**
     * Needs capability 6, and answers with the current scroll mode.
     */
    private void processDisplayScrollModeGetRequest(MRVCCmdDisplayScrollModeGetRequest cmd)
    {
        MRVCCapScrollModes scrollModeCaps = (MRVCCapScrollModes) capabilities.get(6);
        if (scrollModeCaps == null)
        {
            return;
        }

        sendDisplayScrollModeGetResponse(cmd.getVdCommandHeader(), display.uiConnection.getScrollMode());
    }

    /**
     * Needs capability 12 and the runtime check on m_context. The UI side reports the outcome
     * through sendEventSmsStarted.
     */
    private void processMessageSmsSendRequest(MRVCCmdMessageSmsSendRequest cmd) throws IOException
    {
        MRVCCapSms smsCaps = (MRVCCapSms) capabilities.get(12);
        if (smsCaps == null || !MrVcUtil.canSendMessage(m_context))
        {
            return;
        }

        display.uiConnection.sendSms(cmd);
    }

    /**
     * Needs capability 10, and passes the whole command to the UI.
     */
    private void processPickerControlShowRequest(MRVCCmdPickerControlShowRequest cmd) throws EOFException
    {
        MRVCCapPickerControl pickerControlCaps = (MRVCCapPickerControl) capabilities
                .get(10);
        if (pickerControlCaps == null)
        {
            return;
        }
        display.uiConnection.showPickerControl(cmd);
    }

    /**
     * Needs capability 10, and hides the picker by its control id.
     */
    private void processPickerControlHideRequest(MRVCCmdPickerControlHideRequest cmd) throws EOFException
    {
        MRVCCapPickerControl pickerControlCaps = (MRVCCapPickerControl) capabilities
                .get(10);
        if (pickerControlCaps == null)
        {
            return;
        }
        display.uiConnection.hidePickerControl(cmd.getControlId());
    }

    /**
     * Needs capability 10. It echoes the requested control id with the single state the UI
     * reports.
     */
    private void processPickerControlStateGetRequest(MRVCCmdPickerControlStateGetRequest cmd)
            throws EOFException
    {
        MRVCCapPickerControl pickerControlCaps = (MRVCCapPickerControl) capabilities
                .get(10);
        if (pickerControlCaps == null)
        {
            return;
        }

        sendPickerControlStateGetResponse(cmd.getVdCommandHeader(), cmd.getControlId(), display.uiConnection
                .getPickerControlState());
    }

    // falls back to a random id when the host has not sent this command yet
    private synchronized int getTransactionId(int cmdId)
    {
        // Synchronised on this, like putTransactionId, because the dequeue thread records ids
        // while handler runnables and UI callers read them.
        Integer transId = (Integer) transactionIds.get(cmdId);
        return (transId != null) ? transId : ClientUtil.nextRandomInt();
    }

    /**
     * Overwrites any earlier id, so only the most recent command of each id is remembered.
     */
    private synchronized void putTransactionId(int cmdId, int transId)
    {
        transactionIds.put(cmdId, transId);
    }

    /**
     * Each send method below follows this shape. It builds the response with the request's
     * transaction id under m_vcWriteLock and then sends it, so responses cannot interleave with
     * events. This one uses status 0.
     */
    private void sendKeyboardStateGetResponse(VdCommandHeader cmdHdr,
            KeyboardStateInformation keyboardStateInfo)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdKeyboardStateGetResponse cmdResp = new MRVCCmdKeyboardStateGetResponse(
                    this.vStream, cmdHdr.getTransactionId(),
                    0, keyboardStateInfo);

            cmdResp.send();
        }
    }

    /**
     * The response carries the control id echoed from the request and the state from the UI.
     */
    private void sendPickerControlStateGetResponse(VdCommandHeader cmdHdr, int controlId, int state)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdPickerControlStateGetResponse cmdResp = new MRVCCmdPickerControlStateGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), controlId, state);

            cmdResp.send();
        }
    }

    /**
     * Writes the viewport in the same fixed 46-byte layout as the viewport changed event, but with
     * 100 and 5 in place of the event's values.
     */
    private void sendDisplayViewportGetResponse(VdCommandHeader cmdHdr,
            ViewportInfo viewportInfo)
    {
        synchronized (m_vcWriteLock)
        {
            byte[] bytes = new byte[46];
            viewportInfo.serialize(100,
                    5, cmdHdr.getTransactionId(), bytes, 0);
            this.vStream.writeBytes(bytes, 0, 46);
        }
    }

    /**
     * Writes the origin in the same 20-byte layout as the origin changed event, with 99 in place
     * of the event id.
     */
    private void sendDisplayViewportOriginGetResponse(VdCommandHeader cmdHdr,
            ViewportOriginInfo viewportOriginInfo)
    {
        synchronized (m_vcWriteLock)
        {
            byte[] bytes = new byte[20];
            viewportOriginInfo.serialize(99,
                    cmdHdr.getTransactionId(), bytes, 0);
            this.vStream.writeBytes(bytes, 0, 20);
        }
    }

    private void sendDisplaySettingsGetResponse(VdCommandHeader cmdHdr,
            MrVcDisplayInfo displayInfo)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDisplaySettingsGetResponse cmdResp = new MRVCCmdDisplaySettingsGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), displayInfo);

            cmdResp.send();
        }
    }

    private void sendDisplayScrollModeGetResponse(VdCommandHeader cmdHdr, int scrollMode)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDisplayScrollModeGetResponse cmdResp = new MRVCCmdDisplayScrollModeGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), scrollMode);

            cmdResp.send();
        }
    }

    private void sendDisplayOrientationGetResponse(VdCommandHeader cmdHdr, OrientationInformation orientationInfo)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDisplayOrientationGetResponse cmdResp = new MRVCCmdDisplayOrientationGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), orientationInfo);

            cmdResp.send();
        }
    }

    /**
     * The supported orientations travel as one int bit map.
     */
    private void sendDisplayOrientationSupportedGetResponse(VdCommandHeader cmdHdr, int bitMap)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDisplayOrientationSupportedGetResponse cmdResp = new MRVCCmdDisplayOrientationSupportedGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), bitMap);

            cmdResp.send();
        }
    }

    /**
     * m_context is passed so that the response can look up the boolean property itself.
     */
    private void sendDeviceBoolGetResponse(VdCommandHeader cmdHdr, int devicePropertyId)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDeviceBoolGetResponse cmdResp = new MRVCCmdDeviceBoolGetResponse(this.vStream,
                    cmdHdr.getTransactionId(), m_context, devicePropertyId);

            cmdResp.send();
        }
    }

    /**
     * m_context is passed so that the response can look up the string property itself.
     */
    private void sendDeviceStringGetResponse(VdCommandHeader cmdHdr, int devicePropertyId)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdDeviceStringGetResponse cmdResp = new MRVCCmdDeviceStringGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), m_context, devicePropertyId);

            cmdResp.send();
        }
    }

    private void sendButtonTargetGetResponse(VdCommandHeader cmdHdr, int status, int buttonId,
            int buttonTarget)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdButtonTargetGetResponse cmdResp = new MRVCCmdButtonTargetGetResponse(
                    this.vStream, cmdHdr.getTransactionId(), status, buttonId, buttonTarget);

            cmdResp.send();
        }
    }

    /**
     * The response receives the UI connection and context so it can decide which of the host's
     * capabilities to report back.
     */
    private void sendBindResponse(VdCommandHeader cmdHdr, Hashtable<Integer, WireCap> mobileVCCaps)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdBindResponse cmdResp = new MRVCCmdBindResponse(this.vStream,
                    cmdHdr.getTransactionId(), mobileVCCaps, display.uiConnection, m_context);

            cmdResp.send();
        }
    }

    /**
     * The reply carries the whole filter request and the return code, which
     * processEventFilterRequest always passes as 0.
     */
    private void sendEventFilterChanged(MRVCCmdEventFilterRequest cmd, int retCode)
    {
        synchronized (m_vcWriteLock)
        {

            MRVCEventFilterChanged.send(this.vStream, cmd, retCode);
        }
    }

    /**
     * Uses the picture id of the stored take request, which the caller has already checked equals
     * the requested id.
     */
    private void sendCameraPictureDataResponse(VdCommandHeader cmdHdr, String fileName)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdCameraPictureFilenameGetResponse cmdResp = new MRVCCmdCameraPictureFilenameGetResponse(
                    vStream, cmdHdr.getTransactionId(), m_camPictureTakeReqCmd
                    .getPictureId(), fileName);

            cmdResp.send();
        }

    }

    /**
     * The size arrives already cast to int by processCameraPictureStateGetRequest.
     */
    private void sendCameraPictureStateGetResponse(VdCommandHeader cmdHdr, int status, int pictureId, int state, int szImageInBytes)
    {
        synchronized (m_vcWriteLock)
        {
            MRVCCmdCameraPictureStateGetResponse cmdResp = new MRVCCmdCameraPictureStateGetResponse(
                    vStream, cmdHdr.getTransactionId(), status, pictureId, state, szImageInBytes);
            cmdResp.send();
        }

    }

    /**
     * Runs on the dequeue thread. It drops commands while the driver is stopped or before
     * negotiation, dispatches the rest, and records their transaction ids for later events.
     */
    void processHost2ClientCommand(MRVCHost2ClientCommand cmd) throws IOException
    {
        VdCommandHeader cmdHdr;
        int cmdId;

        if (!m_bDriverRunning)
        {
            return;
        }

        try
        {
            LogFacade.v(TAG, "processCommand(MRVCHost2ClientCommand cmd) command id: 0x"
                    + Integer.toHexString(cmd.getVdCommandHeader().getCommandId()));
            cmdHdr = cmd.getVdCommandHeader();
            cmdId = cmdHdr.getCommandId();

            // Before the commit only ids 1 and 3 pass. For example, a keyboard show, 129, arriving
            // before the commit is logged and rejected, and after the commit any id passes.
            if (((capabilities == null) && ((cmdId == 1) || (cmdId == 3)))
                    || (capabilities != null))
            {

                switch (cmdId)
                {
                    case 1:

                        processBindRequest((MRVCCmdBindRequest) (cmd));
                        break;
                    case 3:

                        processBindCommit((MRVCCmdBindCommit) (cmd));
                        break;

                    case 208:
                        processEventFilterRequest((MRVCCmdEventFilterRequest) (cmd));

                        break;
                    case 84:
                        processDisplaySettingsGetRequest((MRVCCmdDisplaySettingsGetRequest) (cmd));
                        break;
                    case 87:
                        processDisplayViewportGetRequest((MRVCCmdDisplayViewportGetRequest) (cmd));
                        break;
                    case 88:
                        processDisplayViewportSetRequest((MRVCCmdDisplayViewportSetRequest) (cmd));
                        break;
                    case 85:
                        processDisplayViewportOriginGetRequest((MRVCCmdDisplayViewportOriginGetRequest) (cmd));
                        break;
                    case 86:
                        processDisplayViewportOriginSetRequest((MRVCCmdDisplayViewportOriginSetRequest) (cmd));
                        break;

                    case 89:
                        processDisplayOrientationSupportedGetRequest((MRVCCmdDisplayOrientationSupportedGetRequest) (cmd));
                        break;

                    case 90:
                        processDisplayOrientationSupportedSetRequest((MRVCCmdDisplayOrientationSupportedSetRequest) (cmd));
                        break;

                    case 82:
                        processDisplayScrollModeGetRequest((MRVCCmdDisplayScrollModeGetRequest) (cmd));
                        break;

                    case 83:
                        processDisplayScrollModeSetRequest((MRVCCmdDisplayScrollModeSetRequest) (cmd));
                        break;

                    case 81:
                        processDisplayOrientationSetRequest((MRVCCmdDisplayOrientationSetRequest) (cmd));
                        break;

                    case 80:
                        processDisplayOrientationGetRequest((MRVCCmdDisplayOrientationGetRequest) (cmd));
                        break;

                    case 37:
                        processCameraPictureRemoveRequest((MRVCCmdCameraPictureRemoveRequest) (cmd));
                        break;

                    case 32:
                        processCameraPictureTakeRequest((MRVCCmdCameraPictureTakeRequest) (cmd));
                        break;

                    case 33:
                        processCameraPictureFilenameGetRequest((MRVCCmdCameraPictureFilenameGetRequest) (cmd));
                        break;

                    case 34:
                        processCameraPictureStateGetRequest((MRVCCmdCameraPictureStateGetRequest) (cmd));
                        break;

                    case 178:
                        processPickerControlStateGetRequest((MRVCCmdPickerControlStateGetRequest) (cmd));
                        break;
                    case 176:

                        processPickerControlShowRequest((MRVCCmdPickerControlShowRequest) (cmd));
                        break;

                    case 177:
                        processPickerControlHideRequest((MRVCCmdPickerControlHideRequest) (cmd));
                        break;

                    case 128:
                        processKeyboardStateGetRequest((MRVCCmdKeyboardStateGetRequest) (cmd));
                        break;

                    case 129:
                        processKeyboardShowRequest((MRVCCmdKeyboardShowRequest) (cmd));
                        break;

                    case 130:
                        processKeyboardHideRequest((MRVCCmdKeyboardHideRequest) (cmd));
                        break;

                    case 131:
                        processUpdateCoveredWindowState((MRVCCmdUpdateCoveredWindowState) (cmd));
                        break;

                    // These ids reach no handler. processCommand never enqueues them anyway,
                    // because it builds no command for them.
                    case 48:
                    case 49:
                    case 50:
                        break;

                    case 64:
                        processDeviceStringGetRequest((MRVCCmdDeviceStringGetRequest) (cmd));
                        break;


                    case 65:
                        processDeviceBoolGetRequest((MRVCCmdDeviceBoolGetRequest) (cmd));
                        break;

                    case 16:
                        processButtonTargetGetRequest((MRVCCmdButtonTargetGetRequest) (cmd));
                        break;

                    case 17:
                        processButtonTargetSetRequest((MRVCCmdButtonTargetSetRequest) (cmd));
                        break;

                    case 160:
                        processPhoneCallRequest((MRVCCmdPhoneCallRequest) (cmd));
                        break;

                    case 224:
                        processNotifyUserRequest((MRVCCmdNotifyUserRequest) (cmd));
                        break;

                    case 240:
                        processVdoContextSetRequest((MRVCCmdVdoContextSetRequest) (cmd));
                        break;

                    case 258:
                        processCaptureAudioRequest((MRVCCmdCaptureAudioRequest) (cmd));
                        break;
                    case 259:
                        processCaptureRemoveRequest((MRVCCmdCaptureRemoveRequest) (cmd));
                        break;
                    case 257:
                        processCaptureVideoRequest((MRVCCmdCaptureVideoRequest) (cmd));
                        break;
                    case 256:
                        processCapturePictureRequest((MRVCCmdCapturePictureRequest) (cmd));
                        break;
                    case 146:
                        processMessageSmsSendRequest((MRVCCmdMessageSmsSendRequest) (cmd));
                        break;
                    default:
                        // Returning here skips putTransactionId, so unknown ids are never
                        // recorded.
                        return;
                }

                // record this session's transaction Id for this command so that we can use it for any outbound
                // notifications
                putTransactionId(cmdId, cmdHdr.getTransactionId());
            }
            else
            {
                // A rejected command leaves no trace beyond this log line, and the host gets no
                // reply.
                LogFacade.i(TAG, "Rejecting command id " + cmdId + " since capabilities negotiation is incomplete");
            }

        }
        catch (RuntimeException e)
        {
            // RuntimeException, other Exception and any other Throwable are all logged, so a
            // failing handler cannot end the dequeue thread. The loop's own EOF and IO catches
            // then see nothing from here.
            LogFacade.e(TAG, LogFacade.describeThrowable(e));
        }
        catch (Exception e)
        {
            LogFacade.e(TAG, LogFacade.describeThrowable(e));
        }
        catch (Throwable e)
        {
            LogFacade.e(TAG, LogFacade.describeThrowable(e));
        }
    }

    /**
     * Guards m_h2cCommandsQueue, which is shared between the reading thread in processCommand, the
     * dequeue thread and driverShutdown.
     */
    private Lock m_h2cCommandsQueueLock = new ReentrantLock();

    /**
     * Signalled when a command is added and when shutdown nulls the queue.
     */
    private Condition m_h2cCommandsNotEmpty = m_h2cCommandsQueueLock.newCondition();

    /**
     * FIFO of parsed commands, so they are handled in the order they were read. Null after
     * shutdown means the worker should exit.
     */
    private LinkedList<MRVCHost2ClientCommand> m_h2cCommandsQueue = new LinkedList<>();

    /**
     * Reads one command from vStream. Parsing happens here so the stream stays in step, and
     * handling is left to the dequeue thread.
     */
    @Override
    protected void processCommand() throws Exception
    {
        MRVCHost2ClientCommand cmd;
        VdCommandHeader cmdHdr;
        int cmdId;

        // Header parsing and payload reads happen on this thread, before the lock is taken, so a
        // slow parse does not block the worker.
        cmdHdr = VdCommandHeader.createFromStream(this.vStream);
        cmdId = cmdHdr.getCommandId();
        LogFacade.v(TAG, "processCommand() command id: 0x" + Integer.toHexString(cmdId));

        cmd = null;

        switch (cmdId)
        {
            case 1:
                cmd = createBindRequest(cmdHdr);
                break;
            case 3:
                cmd = createBindCommit(cmdHdr);
                break;
            case 208:
                cmd = createEventFilterRequest(cmdHdr);
                break;

            case 84:
                cmd = createDisplaySettingsGetRequest(cmdHdr);
                break;
            case 87:
                cmd = createDisplayViewportGetRequest(cmdHdr);
                break;
            case 88:
                cmd = createDisplayViewportSetRequest(cmdHdr);
                break;

            case 85:
                cmd = createDisplayViewportOriginGetRequest(cmdHdr);
                break;
            case 86:
                cmd = createDisplayViewportOriginSetRequest(cmdHdr);
                break;
            case 89:
                cmd = createDisplayOrientationSupportedGetRequest(cmdHdr);
                break;
            case 90:
                cmd = createDisplayOrientationSupportedSetRequest(cmdHdr);
                break;

            case 82:
                cmd = createDisplayScrollModeGetRequest(cmdHdr);
                break;
            case 83:
                cmd = createDisplayScrollModeSetRequest(cmdHdr);
                break;

            case 80:
                cmd = createDisplayOrientationGetRequest(cmdHdr);
                break;
            case 81:
                cmd = createDisplayOrientationSetRequest(cmdHdr);
                break;

            case 32:
                cmd = createCameraPictureTakeRequest(cmdHdr);
                break;
            case 37:
                cmd = createCameraPictureRemoveRequest(cmdHdr);
                break;
            case 33:
                cmd = createCameraPictureFilenameGetRequest(cmdHdr);
                break;

            case 34:
                cmd = createCameraPictureStateGetRequest(cmdHdr);
                break;

            case 128:
                cmd = createKeyboardStateGetRequest(cmdHdr);
                break;
            case 129:
                cmd = createKeyboardShowRequest(cmdHdr);
                break;
            case 130:
                cmd = createKeyboardHideRequest(cmdHdr);
                break;
            case 131:
                cmd = createUpdateCoveredWindowState(cmdHdr);
                break;
            case 48:
            case 49:
            case 50:
                // no command is created for these; any payload after the header is skipped
                int dataArraySize = cmdHdr.getByteCount() - 6;
                // For example, a byte count of 10 skips 4 payload bytes, and a count of 6 or less
                // skips nothing.
                if (dataArraySize > 0)
                {
                    this.vStream.skipBytes(dataArraySize);
                }
                break;

            case 64:
                cmd = createDeviceStringGetRequest(cmdHdr);
                break;

            case 65:
                cmd = createDeviceBoolGetRequest(cmdHdr);
                break;

            case 16:
                cmd = createButtonTargetGetRequest(cmdHdr);
                break;
            case 17:
                cmd = createButtonTargetSetRequest(cmdHdr);
                break;

            case 160:
                cmd = createPhoneCallRequest(cmdHdr);
                break;
            case 224:
                cmd = createNotifyUserRequest(cmdHdr);
                break;

            case 240:
                cmd = createVdoContextSetRequest(cmdHdr);
                break;

            case 258:
                cmd = createCaptureAudioRequest(cmdHdr);
                break;
            case 259:
                cmd = createCaptureRemoveRequest(cmdHdr);
                break;
            case 257:
                cmd = createCaptureVideoRequest(cmdHdr);
                break;
            case 256:
                cmd = createCapturePictureRequest(cmdHdr);
                break;

            case 178:
                cmd = createPickerControlStateGetRequest(cmdHdr);
                break;

            case 176:
                cmd = createPickerControlShowRequest(cmdHdr);
                break;

            case 177:
                cmd = createPickerControlHideRequest(cmdHdr);
                break;

            case 146:
                cmd = createMessageSmsSendRequest(cmdHdr);
                break;

            default:
                // The byte count minus 6 gives the unread bytes. Skipping them keeps the next read
                // on the next header, so an unknown command of 26 bytes skips 20.
                int skipCount = cmdHdr.getByteCount() - 6;
                LogFacade.w(TAG, "processCommand, received unknown command: " + cmdId + ", skipping: " + skipCount + " bytes");
                if (skipCount > 0)
                {
                    this.vStream.skipBytes(skipCount);
                }
                break;

        }

        // Only commands that have a builder are queued. Skipped ids end here.
        if (cmd != null)
        {
            m_h2cCommandsQueueLock.lock();
            try
            {
                // A bind request drops queued commands and starts an empty id table. Events after
                // a rebind use random ids until the host sends each command again.
                if (cmdId == 1)
                {
                    m_h2cCommandsQueue.removeAll(m_h2cCommandsQueue);
                    transactionIds = new Hashtable();
                }
                m_h2cCommandsQueue.add(cmd);
                // signal wakes a single waiter, which is enough because only one dequeue thread is
                // started per instance.
                m_h2cCommandsNotEmpty.signal();
            }
            finally
            {
                m_h2cCommandsQueueLock.unlock();
            }
        }
    }

    /**
     * The single consumer of the command queue. It holds the lock only to take a command and runs
     * processHost2ClientCommand with the lock released, so processCommand can keep queuing
     * meanwhile.
     */
    private class CommandsDequeueAndProcessThread extends Thread
    {
        @Override
        public void run()
        {
            while (true)
            {
                MRVCHost2ClientCommand cmd = null;

                m_h2cCommandsQueueLock.lock();
                try
                {
                    // A null queue is the shutdown marker set by driverShutdown. It is checked
                    // before every poll.
                    if (m_h2cCommandsQueue == null)
                    {
                        return;
                    }

                    cmd = m_h2cCommandsQueue.poll();

                    // await releases the lock while waiting, so processCommand and driverShutdown
                    // can take it.
                    while (cmd == null)
                    {
                        try
                        {
                            // A null queue after waking means shutdown, not a spurious wake-up, so
                            // the thread returns.
                            m_h2cCommandsNotEmpty.await();
                            if (m_h2cCommandsQueue == null)
                            {
                                LogFacade.v(TAG, "Queue was null after the call to await - breaking out");
                                return;
                            }
                            cmd = m_h2cCommandsQueue.poll();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is treated like a wake-up. The queue is checked and
                            // polled again, and the loop does not end.
                            if (m_h2cCommandsQueue == null)
                            {
                                return;
                            }
                            cmd = m_h2cCommandsQueue.poll();
                        }
                    }
                }
                finally
                {
                    m_h2cCommandsQueueLock.unlock();
                }

                try
                {
                    // cmd can be null only if the polls above left it unset, which the inner loop
                    // prevents before it exits.
                    if (cmd != null)
                    {
                        processHost2ClientCommand(cmd);
                    }
                }
                catch (EOFException e)
                {
                    LogFacade.e(TAG, LogFacade.describeThrowable(e));
                }
                catch (IOException e)
                {
                    LogFacade.e(TAG, LogFacade.describeThrowable(e));
                }
            }
        }
    }

    /**
     * Sends one analytics event under the feature name with a single dimension, event mapped to
     * the given name. For example, batteryStateChanged is sent once per callback instance.
     */
    public static void sentTapUsageEvent(String eventName)
    {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("event", eventName);
        TapAnalytics.sendEventWithMap(TapEventName.FEATURE_VC_MRVC, dimensions);
    }

    /**
     * Builds a one-line summary. For example, it starts AudioCaptured event statusCode=0;
     * statusComponent=0; capture=..., followed by duration, encoding, fileSize and quality.
     */
    protected String logAudioStatement(int statusCode, int statusComponent, CapturedFiles files, CapturedAudioProperties props)
    {
        StringBuilder logBuilder = new StringBuilder();
        appendLogHeader(logBuilder, statusCode, statusComponent, files, "Audio");
        logBuilder.append("; duration=").append(props.getDuration())
                .append("; encoding=").append(props.getEncoding())
                .append("; fileSize=").append(props.getFileSize())
                .append("; quality=").append(props.getQuality());
        return logBuilder.toString();
    }

    /**
     * Appends camera, duration, encoding, size, dimensions and quality after the common header.
     */
    protected String logVideoStatement(int statusCode, int statusComponent, CapturedFiles files, CapturedVideoProperties props)
    {
        StringBuilder logBuilder = new StringBuilder();
        appendLogHeader(logBuilder, statusCode, statusComponent, files, "Video");
        logBuilder.append("; cameraSelection=").append(props.getCameraSelection())
                .append("; duration=").append(props.getDuration())
                .append("; encoding=").append(props.getEncoding())
                .append("; fileSize=").append(props.getFileSize())
                .append("; height=").append(props.getHeight())
                .append("; width=").append(props.getWidth())
                .append("; quality=").append(props.getQuality());
        return logBuilder.toString();
    }

    /**
     * Also reads the thumbnail path from files, so files must carry it for a picture capture.
     */
    protected String logPictureStatement(int statusCode, int statusComponent, CapturedFiles files, CapturedPictureProperties props)
    {
        StringBuilder logBuilder = new StringBuilder();
        appendLogHeader(logBuilder, statusCode, statusComponent, files, "Picture");
        logBuilder.append("; thumbnail=").append(files.getThumbnailFilePath())
                .append("; cameraSelection=").append(props.getCameraSelection())
                .append("; encoding=").append(props.getEncoding())
                .append("; fileSize=").append(props.getFileSize())
                .append("; quality=").append(props.getQuality())
                .append("; height=").append(props.getHeight())
                .append("; width=").append(props.getWidth())
                .append("; thumbnailType=").append(props.getThumbnailType())
                .append("; thumbnailHeight=").append(props.getThumbnailHeight())
                .append("; thumbnailWidth=").append(props.getThumbnailWidth());
        return logBuilder.toString();
    }

    /**
     * Writes the event type, status, capture path and metadata path that the three log builders
     * share.
     */
    private void appendLogHeader(StringBuilder logBuilder, int statusCode, int statusComponent, CapturedFiles files, String eventType)
    {
        logBuilder.append(eventType)
                .append("Captured event statusCode=").append(statusCode)
                .append("; statusComponent=").append(statusComponent)
                .append("; capture=").append(files.getCaptureFilePath())
                .append("; metadata=").append(files.getMetadataFilePath());
    }

    /**
     * Same test as the inline filter checks. Only a stored value of exactly 1 filters, and a
     * missing id is treated as allowed.
     */
    protected boolean isFiltered(int eventId)
    {
        Integer eventEntry = (Integer) m_eventFilter.get(eventId);
        return (eventEntry != null && eventEntry == 1);
    }

    /**
     * Sets 1 for the listed ids only. Ids not listed, such as 63509 to 63511, 63513 and 63514,
     * keep whatever entry they had, so a previously unfiltered capture event stays unfiltered.
     */
    protected void filterAllEvents()
    {
        m_eventFilter.put(63488, 1);
        m_eventFilter.put(63489, 1);
        m_eventFilter.put(63490, 1);
        m_eventFilter.put(63491, 1);
        m_eventFilter.put(63492, 1);
        m_eventFilter.put(63493, 1);
        m_eventFilter.put(63494, 1);
        m_eventFilter.put(63495, 1);
        m_eventFilter.put(63496, 1);
        m_eventFilter.put(63497, 1);
        m_eventFilter.put(63499, 1);
        m_eventFilter.put(63500, 1);
        m_eventFilter.put(63501, 1);
        m_eventFilter.put(63504, 1);
        m_eventFilter.put(63505, 1);
        m_eventFilter.put(63506, 1);
        m_eventFilter.put(63516, 1);
        m_eventFilter.put(63517, 1);
    }
}
