// Stand-in for the hub casting link (com.pelvaro.client.hdxcast.HubScreen, not in the first commit): the Workspace
// Hub is a device that these machines lack, so a connect reports the failure to its listener and nothing is cast.
// One instance per hub address, as IHubScreen.Factory hands it out. Used by IHubScreen.
package com.pelvaro.client.hdxcast;

import android.app.Activity;

public class HubScreen implements IHubScreen {
    private static HubScreen instance;

    private final String ipAddress;
    private ConnectListener connectListener;
    private HidListener hidListener;
    private boolean connected;

    private HubScreen(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public static synchronized HubScreen getInstance() {
        return instance;
    }

    public static synchronized HubScreen getInstance(String ipAddress) {
        if (instance == null || !instance.ipAddress.equals(ipAddress)) {
            if (instance != null) {
                instance.stopCasting(false);
            }
            instance = new HubScreen(ipAddress);
        }
        return instance;
    }

    public static synchronized boolean hubScreenConnected() {
        return instance != null && instance.isConnected();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setHIDListener(HidListener hidListener) {
        this.hidListener = hidListener;
    }

    @Override
    public void connectHub(ConnectListener connectListener, HidListener hidListener, Activity activity, int channelBufSize) {
        this.connectListener = connectListener;
        this.hidListener = hidListener;
        connected = false;
        if (connectListener != null) {
            connectListener.onConnectFailed("No hub device at " + ipAddress);
        }
    }

    @Override
    public void stopCasting(boolean notifyStop) {
        boolean wasConnected = connected;
        connected = false;
        if (notifyStop && wasConnected && connectListener != null) {
            connectListener.onDisconnected(true);
        }
    }

    @Override
    public int getDisplayWidth() {
        return 0;
    }

    @Override
    public int getDisplayHeight() {
        return 0;
    }

    @Override
    public void mousePositionToHub(int x, int y, int buttons) {
    }

    @Override
    public boolean h264ToHub(int ulPts, int ulDts, int ulFlags, int iSlice, byte[] frame, int iFrameSize) {
        return connected;
    }

    @Override
    public void endOfFrame() {
    }
}
