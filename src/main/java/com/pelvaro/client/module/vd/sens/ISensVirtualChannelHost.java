package com.pelvaro.client.module.vd.sens;

import android.content.Context;

import com.pelvaro.hdx.client.session.SessionSettings;

/**
 * The user interface side of the location and sensor channel: it asks the user for permissions and
 * reports the answer to the callback sink.
 */
public interface ISensVirtualChannelHost
{
    void setSensVirtualChannelCallbackSink(ISensVirtualChannelCallbackSink sink);

    void alertUserForRequiredPermissions(int requiredLocation, int requiredSensorAvailability, SessionSettings session, Context context);

    void alertUserToEnableNetworks();

    void alertUserToEnableGpsSettings();

    void nonCSTFlow();
}
