/*
 * Receives messages sent back by the VPN service and forwards each one, tagged with the profile id
 * fixed at construction, to the VpnServiceMessenger singleton. Any code that singleton does not
 * handle falls back to the default Handler handling.
 */
package com.pelvaro.client.vpnutils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class VPNServiceMessageHandler extends Handler
{
    private int m_profileId = -1;

    public VPNServiceMessageHandler(int ProfileId)
    {
        m_profileId = ProfileId;
    }

    @Override
    public synchronized void handleMessage(Message msg)
    {
        if (!VpnServiceMessenger.instance().handleMessage(m_profileId, msg))
        {
            Log.d("VPNServiceMessageHandler", "Unhandled message from VPNService: " + msg.what);
            super.handleMessage(msg);
        }
    }
}
