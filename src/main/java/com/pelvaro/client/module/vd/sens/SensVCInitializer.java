/*
 * Builds a PermissionDialogController for a session and hooks it into the session manager.
 * initSensVC reads a localized message and takes the enabled flag from isSslEnabled for the window
 * context's profile and the name from getAppName. It then creates the controller, registers it
 * with the session handler under key 2, and hands it the session manager. Until initSensVC runs,
 * the held controller is null, so getSensVcCallbackHost returns null and a direct
 * registerCallbackHost call would register null.
 */
package com.pelvaro.client.module.vd.sens;

import app.receiver.PermissionDialogController;

import app.resources.ResourceIds;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.hdx.client.session.IcaSessionManager;

import app.store.SessionConnection;

public class SensVCInitializer
{
    private PermissionDialogController mSensVcCallbackHost;
    private Handler mHandler;
    private SessionConnection mSessionProperty;

    public SensVCInitializer(Handler handler, SessionConnection sessionProperty)
    {
        mSensVcCallbackHost = null;
        this.mHandler = handler;
        this.mSessionProperty = sessionProperty;
    }

    private void initSensVCCallbackHost(Context context, boolean isSensVCEnabled, String thisFarmName,
            String permissionMessage)
    {
        // A missing name is replaced by the permission message text, so the controller receives
        // that string as its fourth argument instead of null.
        if (thisFarmName == null)
        {
            thisFarmName = permissionMessage;
        }

        mSensVcCallbackHost = new PermissionDialogController(context, mHandler, isSensVCEnabled, thisFarmName);
    }

    void registerCallbackHost(IcaSessionManager icaSessionManager)
    {
        icaSessionManager.getSessionHandler().putInstance(2, mSensVcCallbackHost);
    }

    public PermissionDialogController getSensVcCallbackHost()
    {
        return mSensVcCallbackHost;
    }

    public void initSensVC(Context context, IcaSessionManager windowSessionManager)
    {
        String permissionMessage = context.getText(ResourceIds.permissionMessage).toString();
        initSensVCCallbackHost(context,
                mSessionProperty.isSslEnabled(windowSessionManager.getWindowContextInstance().getProfile()),
                mSessionProperty.getAppName(), permissionMessage);
        registerCallbackHost(windowSessionManager);
        mSensVcCallbackHost.setSessionManager(windowSessionManager);
    }
}
