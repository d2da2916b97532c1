package com.pelvaro.client.vpnutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.util.ArrayList;

// Singleton class
// Used to handle all the communication between the VPN Plugin and the VPN Service
// Notifications are sent to the listeners who have registered for that
public class VpnServiceMessenger
{
    private static final String TAG = "VpnServiceMessenger";
    /**
     * Lazily created single instance; all state below is shared across profiles, so only one
     * profile's connection is tracked at a time.
     */
    private static VpnServiceMessenger m_instance = null;
    /**
     * Reply messenger taken from MSG_VPN_ESTABLISHED; null means no commands can be sent to the
     * service.
     */
    private Messenger m_VpnMessenger;
    private ConnectionState m_ConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Row id of the profile passed to connect(); -1 when none.
     */
    private int m_profileRowId = -1;


    private ArrayList<VpnServiceCallbacks> mCallbacks;
    private Messenger m_receiverMessenger = null;

    private VpnServiceMessenger()
    {
        mCallbacks = new ArrayList<VpnServiceCallbacks>(2);// Increase according to the number of listeners
    }

    /**
     * synchronized to prevent creating multiple instances but nth the less will make will make
     * instance() calls slower
     */
    public synchronized static VpnServiceMessenger instance()
    {
        if (m_instance == null)
        {
            m_instance = new VpnServiceMessenger();

        }
        return m_instance;
    }

    /**
     * Keeps the state consistent with the messenger: a non-null messenger means CONNECTED, null
     * means DISCONNECTED and clears the profile id.
     */
    private synchronized void setMessanger(Messenger newMessenger)
    {
        m_VpnMessenger = newMessenger;

        if (m_VpnMessenger == null)
        {
            m_profileRowId = -1;
            m_ConnectionState = ConnectionState.DISCONNECTED;
        }
        else
        {
            m_ConnectionState = ConnectionState.CONNECTED;
        }
    }

    /**
     * Silently does nothing when no messenger is cached, so commands issued before the VPN is
     * established are dropped.
     */
    private synchronized void sendMessage(int msgCode, Bundle args)
    {
        if (m_VpnMessenger != null)
        {
            try
            {
                Log.d(TAG, "sending msg to vpn service : " + msgCode);

                Message msg = Message.obtain(null, msgCode);
                if (args != null)
                {
                    msg.setData(args);
                }
                m_VpnMessenger.send(msg);

                // State moves to DISCONNECTING only after send succeeds, which lets stopVPNService
                // ignore repeated stop requests.
                if (msgCode == VpnConstants.MSG_STOP_VPN_SERVICE)
                {
                    m_ConnectionState = ConnectionState.DISCONNECTING;
                }
            }
            catch (RemoteException e)
            {
                // this means that the vpn plugin is dead for some reason and that the messenger
                // needs to be removed
                Log.d(TAG, "VPN Service is dead. Sending notification to all listeners");
                // Saved before setMessanger(null) resets m_profileRowId to -1, so listeners still
                // get the real profile id.
                int profileId = m_profileRowId;
                setMessanger(null);
                // if we lose connectivity with vpn plugin, its considered as a disconnect
                // so lets send a disconnect notification to all the listeners
                for (VpnServiceCallbacks callback : mCallbacks)
                {
                    callback.OnVPNDisconnected(profileId);
                }
            }
        }
    }

    /**
     * This method is used to handle the messages received from the vpn plugin or sub-set of
     * plugin. Messages are redirected to the listeners who have registered for the notifications
     */
    public synchronized boolean handleMessage(int profileId, Message msg)
    {
        Log.d(TAG, "received message from VPNService: " + msg.what);
        boolean retVal = true;

        switch (msg.what)
        {
            case VpnConstants.MSG_VPN_ESTABLISHED:
                Log.d(TAG, "Vpn established ");

                // cache the messenger from the vpn plugin
                setMessanger(msg.replyTo);

                for (VpnServiceCallbacks callback : mCallbacks)
                {
                    callback.OnVPNEstablished(profileId);
                }
                break;

            case VpnConstants.MSG_VPN_DISCONNECTED:
                // remove the messenger cache
                setMessanger(null);

                for (VpnServiceCallbacks callback : mCallbacks)
                {
                    callback.OnVPNDisconnected(profileId);
                }
                break;

            case VpnConstants.MSG_SESSION_TIMEOUT:
                // A timeout while still connecting means the session never started, so it is
                // reported as an invalid cookie and no stop is sent.
                if (isConnecting())
                {
                    for (VpnServiceCallbacks callback : mCallbacks)
                    {
                        callback.onVPNInvalidCookie(profileId);
                    }
                    // remove the messenger cache
                    setMessanger(null);
                }
                else
                {
                    // Stop is sent before listeners are told, while the messenger is still cached;
                    // the state then stays DISCONNECTING until the service replies.
                    stopVPNService();
                    for (VpnServiceCallbacks callback : mCallbacks)
                    {
                        callback.onVPNSessionTimeout(profileId);
                    }
                }
                break;

            case VpnConstants.MSG_ERROR_UNKNOWN:
            case VpnConstants.MSG_ERROR_GETCONFIG:
            case VpnConstants.MSG_ERROR_INVALIDCONFIG:
            case VpnConstants.MSG_ERROR_DNS:
            case VpnConstants.MSG_ERROR_SSLEXCEPTION:
            case VpnConstants.MSG_ERROR_INTERFACE_CREATION:
            case VpnConstants.MSG_ERROR_INVALID_PARAMS:
            case VpnConstants.MSG_ERROR_UNEXPECTED:
                // remove the messenger cache
                setMessanger(null);

                for (VpnServiceCallbacks callback : mCallbacks)
                {
                    callback.OnVPNError(msg.what, profileId);
                }
                break;

            default:
                retVal = false;
                Log.d(TAG, "Unhandled message from VPNService: " + msg.what);
                break;
        }

        return retVal;
    }

    /**
     * Registers a VPN state change notification. {@link VpnServiceCallbacks}
     *
     * @param callback the interface to send the notifications to
     */
    public synchronized void registerCallback(VpnServiceCallbacks callback)
    {
        // Null and duplicate registrations are ignored so each listener is notified once per
        // event.
        if (callback != null && !mCallbacks.contains(callback))
        {
            mCallbacks.add(callback);
        }
    }

    /**
     * Removes a VPN state change notification. {@link VpnServiceCallbacks}
     *
     * @param callback the interface to stop notifications for
     */
    public synchronized void removeCallback(VpnServiceCallbacks callback)
    {
        mCallbacks.remove(callback);
    }

    /**
     * Not synchronized; the state check may race with sendMessage, which itself is synchronized.
     */
    public void stopVPNService()
    {
        if (m_ConnectionState != ConnectionState.DISCONNECTING)
        {
            sendMessage(VpnConstants.MSG_STOP_VPN_SERVICE, null);
        }
        else
        {
            Log.d(TAG, "stopVPNService has already been called");
        }
    }

    public void reconnectVPNService(String cookie)
    {
        Bundle b = new Bundle();
        b.putString(VpnConstants.COOKIE, cookie);
        sendMessage(VpnConstants.MSG_RECONNECT, b);
    }

    public void addAppsToAllowedList(ArrayList<String> packageList)
    {
        Bundle b = new Bundle();
        b.putStringArrayList(VpnConstants.ALLOWED_APP_LIST, packageList);
        sendMessage(VpnConstants.MSG_ADD_APP, b);
    }

    public void removeAppsFromAllowedList(ArrayList<String> packageList)
    {
        Bundle b = new Bundle();
        b.putStringArrayList(VpnConstants.ALLOWED_APP_LIST, packageList);
        sendMessage(VpnConstants.MSG_DELETE_APP, b);
    }

    public boolean isConnected()
    {
        // True for CONNECTING and DISCONNECTING as well as CONNECTED.
        return m_ConnectionState != ConnectionState.DISCONNECTED;
    }

    public boolean isConnecting()
    {
        return m_ConnectionState == ConnectionState.CONNECTING;
    }

    /**
     * For example, profile 3 connected and profile 5 asking gives true; nothing connected gives
     * false regardless of ids.
     */
    public boolean isAnotherProfileConnected(int profileId)
    {
        return isConnected() && (m_profileRowId != profileId);
    }

    public int profileConnected()
    {
        return m_profileRowId;
    }

    /**
     * A new handler is built per call so replies carry this profileId; the state becomes
     * CONNECTING before the service is started.
     */
    public synchronized boolean connect(Context context, int profileId, String agAddress,
                                        String port, String cookie, String userAgent, ArrayList<String> vpnAllowedAppList)
    {
        VPNServiceMessageHandler m_handler;
        m_handler = new VPNServiceMessageHandler(profileId);
        m_receiverMessenger = new Messenger(m_handler);

        Intent intent = new Intent(context, CitrixVpnService.class);
        intent.putExtra(VpnConstants.ADDRESS, agAddress);
        intent.putExtra(VpnConstants.PORT, port);
        intent.putExtra(VpnConstants.COOKIE, cookie);
        intent.putExtra(VpnConstants.MESSENGER, m_receiverMessenger);
        intent.putExtra(VpnConstants.USERAGENT, userAgent);
        intent.putExtra(VpnConstants.VPN_CONFIG_FILE_PATH, VpnConstants.VPN_CONFIG_FILE_PATH_DEFAULT);
        intent.putExtra(VpnConstants.PROFILE_ID, profileId);
        intent.putStringArrayListExtra(VpnConstants.ALLOWED_APP_LIST, vpnAllowedAppList);

        // Update the connection State
        m_ConnectionState = ConnectionState.CONNECTING;
        m_profileRowId = profileId;

        // try to start the service
        ComponentName name = context.startService(intent);

        // Only reports whether startService found the service, not whether the VPN came up; that
        // arrives later as a message.
        return name != null;
    }

    public enum ConnectionState
    {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public ConnectionState getVpnState()
    {
        return m_ConnectionState;
    }

    public boolean canDisconnect()
    {
        // True only when no listener remains registered.
        return mCallbacks.isEmpty();
    }
}
