/*
 * Runs the VPN step of store authentication. execute asks the handler to start VPN setup and
 * waits. executeUI checks the profile's VPN capability and the network, then does one of four
 * things: asks for Android VPN permission, launches the service, tears down another profile's VPN,
 * or reports one already up. The VpnServiceCallbacks methods record the outcome in flags and end
 * the wait. execute then maps those flags onto the auth result and the profile's VPN-capable
 * setting, unregisters the callback if it was registered, clears bVPN and advances the thread.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;

import java.util.ArrayList;

public class AuthStateVPN extends AuthState implements VpnServiceCallbacks {

    private static final String TAG              = "AuthStateVPN";
    /**
     * Static, so all instances share it. launchVpnService sets it and execute reads it to decide
     * whether to remove the callback.
     */
    public static Boolean mRegisteredCallback;

    public Boolean mSuccess;
    private Boolean mRetryAfterDisconnect;
    private boolean hasValidCookie = false;
    private boolean bVpnError = false;
    

    @Override
    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

        // These three start each run at false so that an earlier run cannot leak into this one;
        // hasValidCookie and bVpnError are reset after use instead.
        mSuccess = false;
        mRetryAfterDisconnect = false;
        mRegisteredCallback = false;

        synchronized (mObject) {
            handler.doVpnInit(thread);
            waitHere();
        }

        // executeUI sets this after stopping another profile's VPN, and the second doVpnInit
        // repeats setup for this profile. Only one retry is made per execute.
        if (mRetryAfterDisconnect) {
            synchronized (mObject) {
                handler.doVpnInit(thread);
                waitHere();
            }
        }

        // Monitoring starts only when OnVPNEstablished fired or a VPN for this profile was already
        // connected.
        if (mSuccess) {
            thread.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
            handler.doVpnMonitoring(thread);
        }
        
        // Checked after mSuccess, so this case yields SUCCESSFUL without starting monitoring. The
        // flag is cleared here because execute does not reset it at entry.
        if(hasValidCookie){
            thread.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
            hasValidCookie = false;
        }
        // Once the profile is marked not VPN-capable, a later executeUI on the same profile data
        // takes the not-capable branch and ends the wait at once.
        if(bVpnError){
            ProfileData profileData = thread.mParams.authInfo.wProfileData;
            // check for null first
            if (profileData.m_agInfo != null && profileData.m_agInfo.m_authResult != null) {
                profileData.m_agInfo.m_authResult.setVpnCapable(false);
            }
            bVpnError = false;
        }
        if(mRegisteredCallback)
        	// After successful or any unsuccessful VPN connection, we don't need VPN Callback, since call happens asynchronously
        	VpnServiceMessenger.instance().removeCallback(this);

        // Cleared on every outcome, success or not.
        thread.mParams.bVPN = false;
        thread.setNextOptionalAuthState();
    }

    /**
     * Registers the callbacks with the messenger before launching, so that events from the new
     * service reach them. The static flag tells execute to unregister them afterwards.
     */
    public static void launchVpnService(ProfileData profileData, Activity activity, ProfileDatabase db, VpnServiceCallbacks callbacks) {
        //Get List of AllowedApps to Launch Permission Flow
        ArrayList<String> vpnAllowedApps = ManagedAppHelperService.getVpnAllowedApps(profileData.getProfileRowId(), db);
        mRegisteredCallback = true; 
        VpnServiceMessenger.instance().registerCallback(callbacks);
        VpnServiceUtil.launchVpnService(activity, profileData, vpnAllowedApps, callbacks);
    }
@SuppressLint("NewApi")
    public void executeUI(ProfileData profileData, Activity activity, ProfileDatabase db) {
        // Defaults to not capable; only a non-null chain profileData.m_agInfo.m_authResult can
        // turn it on.
        boolean bCapable = false;

        if (profileData == null) {
            Log.d(TAG, "profileData is null; assuming not VPN-capable");
        } else if(profileData.m_agInfo == null) {
            Log.d(TAG, "profileData.m_agInfo is null; assuming not VPN-capable");
        } else if(profileData.m_agInfo.m_authResult == null) {
            Log.d(TAG, "profileData.m_agInfo.m_authResult is null; assuming not VPN-capable");
        } else 
            bCapable = profileData.m_agInfo.m_authResult.vpnCapable();

        if (bCapable) {
        	if (!VpnServiceMessenger.instance().isConnected()) {
                if(!Platform.isConnectedOrConnecting(activity)){
                    Log.d(TAG, "Not Network Available, VPN cannot be established");
                    mSuccess = false;
                    stopWaiting();
                } else {
                    // VpnService.prepare returns an Intent while the user has not yet granted VPN
                    // permission and null once it is granted. The service is launched directly
                    // only in the null case. In the other case the consent screen is shown and
                    // this method does not end the wait.
                    Intent vpnPrepareIntent = VpnService.prepare(activity);
                    if (vpnPrepareIntent != null) {
                        activity.startActivityForResult(vpnPrepareIntent, 1001);
                    } else {
                        launchVpnService(profileData, activity, db, this);
                    }
                }
            } else if (VpnServiceMessenger.instance().isAnotherProfileConnected(profileData.getProfileRowId())){
                Log.d(TAG, "VPN requires teardown, wrong profile");
                mRetryAfterDisconnect = true;
                VpnServiceMessenger.instance().stopVPNService();
            } else {
                Log.d(TAG, "VPN already established");
                mSuccess = true;
                stopWaiting();
            }
        } else {
            Log.e(TAG, "not initializing VPN (capable="+bCapable+" build="+Build.VERSION.SDK_INT);
            mSuccess = false;
            stopWaiting();
        }
    }
    @Override
    public void OnVPNEstablished(int profileId) {
        Log.d(TAG, "VPN Established");
        mSuccess = true;
        stopWaiting();
    }
    @Override
    public void OnVPNDisconnected(int profileId) {
        // mSuccess is left unchanged, so after a teardown for another profile it stays false and
        // execute goes on to its retry.
        Log.d(TAG, "VPN Disconnected");
        // TODO: Do we need to go back to the connected state?
        stopWaiting();
    }
    @Override
    public void OnVPNError(int errorCode, int profileId) {
        Log.e(TAG, "VPN Error code = " + errorCode);
        bVpnError = true; // tells the execute() routine to turn off 'VPN-Capable' for this profile
        if(errorCode == 7006) {
            hasValidCookie = true; // execute() treats this error code as a successful authentication
        }
        stopWaiting();
    }
    @Override
    public void onVPNInvalidCookie(int profileId)
    {
        // Only ends the wait; mSuccess stays false, so execute reports no success for this run.
        Log.e(TAG, "onVPNInvalidCookie for profileRowId="+profileId);
        stopWaiting();
    }
    @Override
    public void onVPNSessionTimeout(int profileId)
    {
        // As with an invalid cookie, only the wait is ended and mSuccess stays false.
        Log.e(TAG, "onVPNSessionTimeout for profileRowId="+profileId);
        stopWaiting();
    }
}
