package com.pelvaro.client.pasdk.beacon;

import org.altbeacon.beacon.Beacon;

/**
 * A session on a hub, launched from a beacon in range or from a scanned QR code.
 */
public interface IHubSession {

    /** How an attempt to start the hub's session ended. */
    enum ConnectEvent {
        HUB_LAUNCHED,
        CANNOT_START_APP,
        ICAFormatInvalid,
        IOExceptionWhenStart,
        InitSSLContextFailed,
        SSLCertNotTrusted,
        SSLConnectionFailed,
        CANNOT_GET_SSL_INFO,
        ILLEGAL_SSL_PORT
    }

    interface HubSessionListener {
        void onSessionStopped(boolean userInitiated);

        void onConnectResult(boolean okay, ConnectEvent event);
    }

    interface ConnectionListener {
        void onLaunchEnd(boolean success, ConnectEvent connectEvt);

        void onSessionStopped(boolean success);
    }

    /** The beacon the session was launched from; null unless launched. */
    Beacon getBeacon();

    boolean isViaQrCode();

    /** The beacon is in range again: the session's countdown starts over. */
    void refreshCountdown();

    boolean isLaunched();

    void launch(String userToken);

    void stop(boolean userInitiated);

    /** The beacon was out of range for count ticks; the session closes when its countdown runs out. */
    void countDown(int count);

    String getHubAddress();
}
