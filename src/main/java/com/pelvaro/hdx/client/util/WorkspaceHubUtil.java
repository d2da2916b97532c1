/*
 * Casts a session to a hub, turns QR scan results into a hub IP address, and stops casting.
 * startCast builds an input listener from the session's winstation driver and starts a HubCast
 * manager for the address, so hub mouse and key events reach the driver. The connection listener
 * resizes the session to the hub's size on connect, and restores display, resolution, keyboard and
 * button after a hub disconnect. UI changes are posted to the given Handler, while the resolution
 * change made on disconnect runs on a new thread.
 */
package com.pelvaro.hdx.client.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.client.hdxcast.HubUtil;
import com.pelvaro.client.hdxcast.HubCast;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.hdx.client.gui.SessionDisplayHelper;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SoftKeyboardController;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.session.NotConnectedException;
import com.pelvaro.hdx.client.session.Session;

import logging.Logger;

import resources.R;

import geometry.Position;
import geometry.Resolution;

import scanner.ScanResult;

import config.ConfigStore;

public class WorkspaceHubUtil {

    private static String TAG = "WorkspaceHubUtil";

    public static void startCast(String ipAddress, Session session, Activity activity, HubCast.ConnectionListener connectionListener) {
        Logger.info(TAG, "cast Session to: " + ipAddress);
        // createInputHandler returns null when the driver is not an ICA30WinstationDriver, and
        // that null is passed to start as the input listener.
        HubCast.Manager.create(ipAddress).start(connectionListener, createInputHandler(session), activity, 0);
    }

    public static HubCast.ConnectionListener createConnectionListener(Session session,
                                                                      Handler handler,
                                                                      SessionUi sessionUi,
                                                                      View rfxView,
                                                                      SoftKeyboardController keyboardController,
                                                                      ImageButton showImageButton,
                                                                      SessionDisplayHelper sessionDisplayHelper,
                                                                      Activity activity) {
        return new HubCast.ConnectionListener() {

            // called once connected to hub
            @Override
            public void onConnected(int width, int height) {
                try {
                    // The session is resized on the callback's thread before the UI work is
                    // posted; if NotConnectedException is thrown, the post is skipped and the UI
                    // keeps its local layout.
                    session.setResolution(new Resolution(width, height), true);
                    handler.post(() -> applyResolution(sessionUi, width, height, rfxView, keyboardController, showImageButton));
                } catch (NotConnectedException e1) {
                    Logger.error(TAG, "castSessionToHub.setResolution failed.NotConnectedException");
                    Logger.error(TAG, "Error message : " + Logger.getStackTraceString(e1));
                }
            }

            // called once disconnected from hub
            @Override
            public void onDisconnected(boolean disconnectedFromHub) {
                // Only a disconnect flagged as coming from the hub undoes the cast changes; any
                // other disconnect leaves display, keyboard and button as they are.
                if (!disconnectedFromHub) {
                    return;
                }
                sessionDisplayHelper.restore();
                // Orientation is read here, before the thread starts, so the resolution chosen
                // matches the orientation at the moment of disconnect.
                int orientation = activity.getResources().getConfiguration().orientation;
                // The resolution change runs on its own thread and the layout restore is posted to
                // the handler, so there is no set order between the two.
                new Thread(() -> updateResolution(session, sessionUi, orientation)).start();
                handler.post(() -> restoreLayout(keyboardController, showImageButton));
            }

            private static void applyResolution(SessionUi sessionUi,
                                                int width,
                                                int height,
                                                View rfxView,
                                                SoftKeyboardController keyboardController,
                                                ImageButton showImageButton) {
                // The centre is half the hub size with integer division, e.g. 1920x1080 gives
                // (960, 540) and an odd width of 1281 gives 640.
                sessionUi.getDisplay().setCenter(width / 2, height / 2);
                if (rfxView != null) {
                    rfxView.setVisibility(View.VISIBLE);
                    rfxView.requestLayout();
                    // The flags are refreshed only when this bit is set, and only after the view
                    // has been made visible and relaid out.
                    if (sessionUi.getFlags().isSet(268435456)) {
                        sessionUi.getFlags().refresh();
                    }
                }

                if (keyboardController != null) {
                    // The soft keyboard stays disabled while casting; restoreLayout enables it
                    // again with the same mode.
                    keyboardController.disable(ISoftKeyboard.Mode.DEFAULT);
                }
                if (showImageButton != null) {
                    // The active icon and the unclickable state keep the user from starting
                    // another cast while connected; restoreLayout reverses both.
                    showImageButton.setImageResource(R.drawable.hub_cast_active);
                    showImageButton.setClickable(false);
                }
            }

            // Width and height for the current orientation come from the session UI's resolution
            // info, which returns the session to its local size.
            private static void updateResolution(Session session, SessionUi sessionUi, int orientation) {
                try {
                    session.setResolution(new Resolution(sessionUi.getResolutionInfo().getWidth(orientation),
                            sessionUi.getResolutionInfo().getHeight(orientation)), true);
                } catch (NotConnectedException e) {
                    Logger.error(TAG, "onDisconnected.setResolution failed.NotConnectedException");
                    Logger.error(TAG, "Error message : " + Logger.getStackTraceString(e));
                }
            }

            private static void restoreLayout(SoftKeyboardController keyboardController,
                                              ImageButton showImageButton) {
                if (keyboardController != null) {
                    keyboardController.enable(ISoftKeyboard.Mode.DEFAULT);
                }
                if (showImageButton != null) {
                    showImageButton.setImageResource(R.drawable.hub_cast);
                    showImageButton.setClickable(true);
                }
            }

            @Override
            public void onConnectFailed(String reason) {
                // A failed connect is only logged, and no UI state was changed before this point.
                Logger.info(TAG, "Hub Connect Failed. " + reason);
            }
        };
    }

    /**
     * The driver is looked up and cast once, and both callbacks use that same driver instance.
     */
    public static HubCast.InputListener createInputHandler(Session session) {
        WinstationDriver rfWinstationDriver = session.getConnection().getWinstationDriver();
        if (!(rfWinstationDriver instanceof ICA30WinstationDriver)) {
            return null;
        }
        ICA30WinstationDriver icaDriver = (ICA30WinstationDriver) rfWinstationDriver;
        return new HubCast.InputListener() {
            @Override
            public void onMouseEvent(int x, int y, int flags, int delta, int eventTime) {
                // Flags are matched as exact values, so a combined value such as 3 falls into
                // default and is dropped. Values 1 through 16 are passed through unchanged.
                switch (flags) {
                    case 1:     // mouse move
                    case 2:     // left mouse button down
                    case 4:     // left mouse button up
                    case 8:     // right mouse button down
                    case 16:    // right mouse button up
                        icaDriver.writePacketMouse(new Position(x, y), flags);
                        break;
                    case 32:    // mouse wheel, negative delta
                        // Each wheel step is sent as a fixed delta of 60, with the sign chosen by
                        // flag 32 or 64, and the event's own delta is not used. Both directions
                        // pass 32 as the extended flag.
                        icaDriver.writePacketMouseExtended(new Position(x, y), 32, (short) -60);
                        break;
                    case 64:    // mouse wheel, positive delta
                        icaDriver.writePacketMouseExtended(new Position(x, y), 32, (short) 60);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onKeyEvent(short windowsVirtualKeyCode, int scanCode, int flags) {
                // Only the virtual key code and scan code are forwarded; the flags argument is not
                // used.
                icaDriver.writeKeyCharFromHub(windowsVirtualKeyCode, scanCode);
            }
        };
    }

    public static boolean isHubEnabled() {
        // Boolean.TRUE is passed as the default value for this setting.
        return ConfigStore.getInstance().getBoolean("rfandroid_workspace_hub", Boolean.TRUE);
    }

    /**
     * Each value names the stage where QR parsing stopped: no scan result, a scan without
     * contents, contents without an IP address, or success.
     */
    public enum ScanQrCodeResultEnum {
        NONE,
        NONE_CONTENT,
        NONE_IP_ADDRESS,
        SUCCESS;
    }
    /**
     * ipAddress stays null unless the two-argument constructor is used, which parseScanResult does
     * only for SUCCESS.
     */
    public static class QrScanResult {
        private ScanQrCodeResultEnum result;
        private String ipAddress = null;

        public QrScanResult(ScanQrCodeResultEnum result) {
            this.result = result;
        }

        public QrScanResult(ScanQrCodeResultEnum result, String ipAddress) {
            this.result = result;
            this.ipAddress = ipAddress;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public ScanQrCodeResultEnum getResult() {
            return result;
        }
    }

    /**
     * The checks run in order and the first one that fails decides the result. Only the missing IP
     * address case is logged as an error.
     */
    public static QrScanResult parseScanResult(ScanResult scanResult) {
        Logger.info(TAG, "onActivityResult.returned.");
        if (scanResult == null) {
            return new QrScanResult(ScanQrCodeResultEnum.NONE);
        }
        String contents = scanResult.getContents();
        if (contents == null) {
            return new QrScanResult(ScanQrCodeResultEnum.NONE_CONTENT);
        }
        String hubIpAddress = HubUtil.parseIpAddress(contents);
        if (hubIpAddress == null) {
            Logger.error(TAG, "castSessionToHub.can't get ip address of hub");
            return new QrScanResult(ScanQrCodeResultEnum.NONE_IP_ADDRESS);
        }

        return new QrScanResult(ScanQrCodeResultEnum.SUCCESS, hubIpAddress);
    }

    /**
     * Does nothing when the hub setting is off or no manager instance exists, so it can be called
     * when no cast was ever started.
     */
    public static void stopCast() {
        if (isHubEnabled()) {
            if (HubCast.Manager.hasInstance()) {
                HubCast.Manager.getInstance().stop(false);
            }
        }
    }

}
