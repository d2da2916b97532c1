/*
 * Listener for VPN state changes; each call carries the profile id the connection was started for.
 */
package com.pelvaro.client.vpnutils;

public interface VpnServiceCallbacks
{
    public void OnVPNEstablished(int profileId);
    public void OnVPNDisconnected(int profileId);
    public void OnVPNError(int errorCode, int profileId);
    public void onVPNInvalidCookie(int profileId);
    public void onVPNSessionTimeout(int profileId);
}
