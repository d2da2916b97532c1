/*
 * Starts the VPN service for a profile and requests the user's VPN permission beforehand.
 * launchVpnService derives the gateway host and port from the profile's gateway address, then
 * hands them to VpnServiceMessenger.connect along with the session cookie and user agent.
 * prepareVpnService either opens the system consent screen or, when consent already exists,
 * reports request 1001 as accepted straight to PNAgentCore.
 */
package com.pelvaro.client.vpnutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.httputilities.UserAgentHelper;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.util.ArrayList;

@TargetApi(14)
public class VpnServiceUtil
{
    public static boolean launchVpnService(Activity currentActivity, ProfileData activeChannel, ArrayList<String> vpnAllowedAppList, VpnServiceCallbacks callbacks)
    {
        String TAG = "VpnServiceUtil:launchVpnService";
        Log.d(TAG, "Starting vpn service");

        // Determining the IP and Port from AG
        AccessGatewayInformation agInfo = activeChannel.m_agInfo;
        String agAddress = null;
        String port = null;
        String gatewayAddress = agInfo.m_gateway.getAdress();
        String splitStrings[] = gatewayAddress.split(":");
        if (splitStrings.length < 3)
        {
            port = "443";
            agAddress = agInfo.m_gateway.getAdress();
        }
        else
        {
            agAddress = splitStrings[0] + ":" + splitStrings[1];
            port = splitStrings[2];
        }

        boolean success = VpnServiceMessenger.instance().connect(currentActivity,
                activeChannel.getProfileRowId(),
                agAddress,
                port,
                agInfo.m_authResult.get_NSC_AAAC_Cookie(),
                UserAgentHelper.instance().getUserAgentString(),
                vpnAllowedAppList);

        return success;
    }

    public static void prepareVpnService(PNAgentCore pnagentCore, Activity currentActivity)
    {
        // Preparing VPN plugin
        String TAG = "VpnServiceUtil:prepareVpnService";
        Log.d(TAG, "Preparing vpn service");
        Intent vpnIntent = VpnService.prepare(currentActivity);
        // vpnIntent = null indicates that user has previously accepted the intent
        if (vpnIntent != null)
        {
            currentActivity.startActivityForResult(vpnIntent, 1001);
        }
        else
        {
            // This uses the same request code as the consent activity, so PNAgentCore handles both
            // outcomes in one place.
            pnagentCore.onActivityResult(1001, Activity.RESULT_OK, null);
        }
    }
}
