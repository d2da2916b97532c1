package com.pelvaro.client.module.vd.sens;

/**
 * Told which location and sensor permission bits the user granted.
 */
public interface ISensVirtualChannelCallbackSink
{
    void onUserPermissions(int locationGrants, int sensorGrants);
}
