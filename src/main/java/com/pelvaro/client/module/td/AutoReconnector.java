package com.pelvaro.client.module.td;

import com.pelvaro.hdx.client.icaprofile.IcaProfile;

/**
 * Holds the reconnect cookie and controls automatic reconnection of a session.
 */
public interface AutoReconnector
{
    IcaProfile getProfile();
    byte[] getCookie();
    void setCookie(byte[] newCookie);
    
    void requestReconnect();
    void cancelReconnect();
    boolean getReconnecting();

    /**
     * Seconds or milliseconds are not fixed here; callers must agree on the unit of the automatic
     * reconnect timeout.
     */
    int getAcrTimeout();
    void setAcrTimeout(int acrTimeout);
}
