package com.pelvaro.client.pasdk.beacon.asynctasks.result;

import com.pelvaro.client.pasdk.beacon.IHubSession.ConnectEvent;

/**
 * Result of an application launch on the hub.
 */
public class StartAppResult {

    private boolean success;
    private String sessionId;
    private String appUrl;
    private ConnectEvent reason;

    private StartAppResult(boolean success, String sessionId, String appUrl, ConnectEvent reason) {
        this.success = success;
        this.sessionId = sessionId;
        this.appUrl = appUrl;
        this.reason = reason;
    }

    public static StartAppResult failedResult(ConnectEvent event) {
        return new StartAppResult(false, "", "", event);
    }

    public static StartAppResult successResult(String sessionId, String appUrl) {
        return new StartAppResult(true, sessionId, appUrl, ConnectEvent.HUB_LAUNCHED);
    }

    /**
     * Returns true if the application is started successfully.
     */
    public boolean startSuccess() {
        return success;
    }

    /**
     * Returns the session ID if server is started successfully otherwise returns an empty string
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the {@link ConnectEvent} if it is for the success/failure
     */
    public ConnectEvent getReason() {
        return reason;
    }

    /**
     * Returns the Application stream url if the session is established successfully, returns an empty string otherwise.
     */
    public String getAppUrl() {
        return appUrl;
    }
}
